/*
 * Shows loan prime rate (LPR) rows and a set of reference statistics (monthly average salary by
 * region, per-capita disposable income and consumption spending by region, and national per-capita
 * disposable income by year) in four tabbed panels. initChildView binds the views, wires the tabs
 * and search boxes, then loads both data sets from DBHelper caches and asks the server through
 * Encapsulation.MyHttp when a cache is empty or stale. The toolbar refresh button forces both
 * fetches. LPR rows feed a RecyclerView adapter, while the statistics live in the shared rdData
 * object that every Render method reads together with the selected years and search keywords. Each
 * table is cleared and rebuilt from scratch on every render.
 */
package com.selvenex.crosscursor.Activity.Calculate;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Adapter.GERecycleListAdapter;
import com.selvenex.crosscursor.Bean.Interest.LprDataModel;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Helper.DBHelper;
import com.selvenex.crosscursor.Helper.TimeHelper;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LPRInquiry extends BaseActivity {

    // ===== LPR 主区 =====
    private TextView lprLatest1y, lprLatest1yDate, lprLatest5y, lprLatest5yDate;
    /**
     * Replaced as a whole by the cache load or by a server response. GetLatestLpr reads index 0,
     * so this list must hold at least one row before that method runs.
     */
    private List<LprDataModel> rate_datas = new ArrayList<>();

    // ===== 常用相关数据 =====
    private LinearLayout pillsSalary, pillsIncome;
    private TableLayout tableSalary, tableIncome, tableNational;
    private TextView    emptySalary, emptyIncome, emptyNational, nationalLatest;
    private EditText    searchSalary, searchIncome;

    /**
     * Parallel arrays built in initChildView: clicking tabs[i] shows panels[i], so both must keep
     * the same length and the same order.
     */
    private TextView[]  tabs;
    private View[]      panels;
    private int         currentTab   = 0;
    /**
     * Holds the "data" object of the relevant-data response, keyed by "average_salary",
     * "income_expenditure" and "national_disposable_income". It starts empty, so the render
     * methods find null sections and show their empty states before any data arrives.
     */
    private JSONObject  rdData       = new JSONObject();
    /**
     * Selected year keys. They stay null until RenderYearPills picks the newest year, and they
     * survive re-renders, so a refresh keeps the user's choice while that year still exists.
     */
    private String      salaryYear   = null;
    private String      incomeYear   = null;
    /**
     * Trimmed search text from the matching EditText; an empty string means no filtering.
     */
    private String      salaryKw     = "";
    private String      incomeKw     = "";

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, compared with the age of the cached relevant data.
     */
    private static final long EXPIRE_MS = 7L * 24 * 60 * 60 * 1000; // 7 天
    /**
     * Groups thousands and keeps at most two decimals, so 12345.678 prints "12,345.68" and 8000.0
     * prints "8,000".
     */
    private final DecimalFormat fmt = new DecimalFormat("#,##0.##");

    public LPRInquiry() {
        super("常用相关数据");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lprinquiry;
    }

    @Override
    protected void initChildView() {
        // ===== LPR 主区 =====
        lprLatest1y     = findViewById(R.id.rd_lpr_latest_1y);
        lprLatest1yDate = findViewById(R.id.rd_lpr_latest_1y_date);
        lprLatest5y     = findViewById(R.id.rd_lpr_latest_5y);
        lprLatest5yDate = findViewById(R.id.rd_lpr_latest_5y_date);
        xrlsv           = findViewById(R.id.lpr_rv_rate);

        // ===== 常用相关数据 =====
        pillsSalary    = findViewById(R.id.rd_salary_year_pills);
        pillsIncome    = findViewById(R.id.rd_income_year_pills);
        tableSalary    = findViewById(R.id.rd_salary_table);
        tableIncome    = findViewById(R.id.rd_income_table);
        tableNational  = findViewById(R.id.rd_national_table);
        emptySalary    = findViewById(R.id.rd_salary_empty);
        emptyIncome    = findViewById(R.id.rd_income_empty);
        emptyNational  = findViewById(R.id.rd_national_empty);
        nationalLatest = findViewById(R.id.rd_national_latest);
        searchSalary   = findViewById(R.id.rd_salary_search);
        searchIncome   = findViewById(R.id.rd_income_search);

        tabs   = new TextView[]{
                findViewById(R.id.rd_tab_lpr),
                findViewById(R.id.rd_tab_salary),
                findViewById(R.id.rd_tab_income),
                findViewById(R.id.rd_tab_national)
        };
        panels = new View[]{
                findViewById(R.id.rd_panel_lpr),
                findViewById(R.id.rd_panel_salary),
                findViewById(R.id.rd_panel_income),
                findViewById(R.id.rd_panel_national)
        };

        for (int i = 0; i < tabs.length; i++) {
            // A per-iteration copy, because the lambda can only capture an effectively final
            // value.
            final int idx = i;
            tabs[i].setOnClickListener(v -> SwitchTab(idx));
        }

        // Every edit rebuilds the table. The filter uses String.contains, so matching is by
        // substring and is case-sensitive.
        searchSalary.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable e) {
                salaryKw = e.toString().trim();
                RenderSalaryTable();
            }
        });
        searchIncome.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable e) {
                incomeKw = e.toString().trim();
                RenderIncomeTable();
            }
        });

        // Runs only after every view is bound, because both loaders may render from the cache
        // straight away.
        InitLPRData();
        InitRelevantData();

        // 工具栏刷新按钮：重新拉取 LPR 与常用相关数据
        AddCustomToolBarItem(new Object[]{
                R.drawable.svg_reset,
                (View.OnClickListener) v -> {
                    // The two fetches are independent, and each one renders when its own response
                    // arrives.
                    GetLPRDataFormServer();
                    FetchRelevantData();
                }
        });
    }

    // ===================== Tab 切换（常用相关数据） =====================
    private void SwitchTab(int idx) {
        // Indices 0–3 follow the tab order LPR, salary, income, national. Hidden panels are set to
        // GONE so they take no space.
        currentTab = idx;
        for (int i = 0; i < tabs.length; i++) {
            boolean on = (i == idx);
            tabs[i].setBackgroundResource(on ? R.drawable.bg_rd_tab_active : R.drawable.bg_rd_tab_normal);
            tabs[i].setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            tabs[i].setTextColor(Color.parseColor(on ? "#FFFFFF" : "#5A6A7E"));
            panels[i].setVisibility(on ? View.VISIBLE : View.GONE);
        }
    }

    // ===================== LPR 主区流程 =====================
    public void InitLPRData() {
        // Loads the cached LPR rows. With a usable cache, the list is rendered at once without
        // contacting the server.
        rate_datas = DBHelper.GetLPRData();
        // With no cached rows, or with the newest row more than 40 days old, the cached list is
        // not shown until the server answers; on a failure it is shown as it is.
        if (rate_datas.isEmpty()) {
            GetLPRDataFormServer();
            return;
        }

        try {
            // Parses the newest row's date as yyyy-MM-dd. If parsing fails, the cache is shown as
            // it is.
            Date latest_date = TimeHelper.yyyy_MM_dd.parse(GetLatestLpr().getDate());
            Date now_date = new Date();
            int diff_day = TimeHelper.GetGapDay(now_date, latest_date);
            // A reported gap of 45 days exceeds 40 and triggers a fetch; at exactly 40 days the
            // cache is still shown.
            if (diff_day > 40) {
                GetLPRDataFormServer();
                return;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SetUpLsv();
    }

    /**
     * Scans every row and keeps the greatest date string. Zero-padded year-month-day strings
     * compare in the same order as the dates they hold, so list order does not matter. Rows with a
     * null date are skipped, and the starting row at index 0 is replaced if its own date is null.
     * An empty list makes get(0) throw.
     */
    private LprDataModel GetLatestLpr() {
        LprDataModel latest_lpr = rate_datas.get(0);
        for (LprDataModel rate : rate_datas) {
            if (rate.getDate() == null) continue;
            if (latest_lpr.getDate() == null || rate.getDate().compareTo(latest_lpr.getDate()) > 0) {
                latest_lpr = rate;
            }
        }
        return latest_lpr;
    }

    private void SetUpLsv() {
        // Builds a fresh adapter on each call, so calling it again after a server response
        // replaces whatever list was on screen.
        RenderLprLatest();
        xradapter = new GERecycleListAdapter(rate_datas, "LprDataModel");
        xrlsv.setLayoutManager(new LinearLayoutManager(this));
        xrlsv.setAdapter(xradapter);
    }

    private void RenderLprLatest() {
        // With no rows, all four summary fields show "--".
        if (rate_datas == null || rate_datas.isEmpty()) {
            lprLatest1y.setText("--");
            lprLatest5y.setText("--");
            lprLatest1yDate.setText("--");
            lprLatest5yDate.setText("--");
            return;
        }
        LprDataModel latest = GetLatestLpr();
        // A null or empty rate shows "--"; otherwise "%" is appended, so a value of 3.45 shows as
        // "3.45%".
        lprLatest1y.setText((latest.getOne_year() != null && !latest.getOne_year().isEmpty())
                ? latest.getOne_year() + "%" : "--");
        lprLatest5y.setText((latest.getFive_year() != null && !latest.getFive_year().isEmpty())
                ? latest.getFive_year() + "%" : "--");
        // Both date labels show the same row's date, because the one-year and five-year rates come
        // from a single row.
        lprLatest1yDate.setText(latest.getDate());
        lprLatest5yDate.setText(latest.getDate());
    }

    private void GetLPRDataFormServer() {
        // Only this fetch shows the progress bar; FetchRelevantData shows none.
        pro_bar.setVisibility(View.VISIBLE);
        Encapsulation.MyHttp(Constant.GetLPRData, new String[]{"isJson"}, new HttpIF() {
            @Override
            public void onSuc(int result, String result_data) {
                pro_bar.setVisibility(View.GONE);
                List<LprDataModel> rates = Encapsulation.parseJSONArray(result_data, LprDataModel.class);
                // Reverses the server order before caching and display, and the adapter lists rows
                // in this reversed order. GetLatestLpr does not depend on the order because it
                // compares dates.
                Collections.reverse(rates);
                rate_datas = rates;
                // The cache stores the reversed list, so the next InitLPRData sees the same order.
                DBHelper.SetLPRData(JSON.toJSONString(rates));
                SetUpLsv();
            }

            @Override
            public void onErr(String msg) {
                pro_bar.setVisibility(View.GONE);
                // On failure the cached rows, even old ones, are shown.
                ReApp.showToast("最新LPR数据获取失败", ToastType.Err);
                // With an empty cache nothing is rendered, and the summary fields keep their
                // layout text.
                if (!rate_datas.isEmpty()) {
                    SetUpLsv();
                }
            }
        });
    }

    // ===================== 常用相关数据 =====================
    private void InitRelevantData() {
        String cached = DBHelper.GetRelevantData();
        long   ts     = DBHelper.GetRelevantDataTimestamp();
        // The data counts as expired when there is no timestamp (≤ 0) or when it is at least
        // EXPIRE_MS old. At 8 days old, 691,200,000 ≥ 604,800,000, so the stale cache is still
        // rendered first and a fetch follows.
        boolean expired = ts <= 0 || (System.currentTimeMillis() - ts >= EXPIRE_MS);

        if (cached != null) {
            try {
                rdData = JSON.parseObject(cached);
            } catch (Exception e) {
                // An unparseable cache falls back to an empty object, so the render methods show
                // their empty states.
                rdData = new JSONObject();
            }
            RenderRelevantData();
        }
        // 无缓存 or 过期 → 拉新数据
        if (cached == null || expired) {
            FetchRelevantData();
        }
    }

    private void FetchRelevantData() {
        Encapsulation.MyHttp(Constant.GetRelevantData, new String[]{"isJson"}, new HttpIF() {
            @Override
            public void onSuc(int result, String result_data) {
                try {
                    JSONObject resp = JSON.parseObject(result_data);
                    // Only code 0 with a non-null data object replaces rdData. Any other answer
                    // leaves the earlier data on screen and shows no toast.
                    if (resp != null && resp.getIntValue("code") == 0 && resp.getJSONObject("data") != null) {
                        rdData = resp.getJSONObject("data");
                        DBHelper.SetRelevantData(rdData.toJSONString());
                        RenderRelevantData();
                    }
                } catch (Exception e) {
                    // Parse failures are only logged; the screen keeps its previous content.
                    e.printStackTrace();
                }
            }

            @Override
            public void onErr(String msg) {
                ReApp.showToast("常用相关数据同步失败", ToastType.Err);
            }
        });
    }

    private void RenderRelevantData() {
        // The pills must run first: they pick salaryYear and incomeYear when those are null, and
        // the tables read both fields.
        RenderYearPills(pillsSalary, rdData.getJSONObject("average_salary"), true);
        RenderYearPills(pillsIncome, rdData.getJSONObject("income_expenditure"), false);
        RenderSalaryTable();
        RenderIncomeTable();
        RenderNational();
    }

    private void RenderYearPills(LinearLayout linearLayout, JSONObject yearMap, boolean isSalary) {
        linearLayout.removeAllViews();
        if (yearMap == null || yearMap.isEmpty()) return;

        // Year keys sorted as strings and then reversed, so four-digit years come newest first.
        // get(0) is reached only after the non-empty check.
        List<String> years = new ArrayList<>(yearMap.keySet());
        Collections.sort(years);
        Collections.reverse(years);

        String cur = isSalary ? salaryYear : incomeYear;
        // Falls back to the newest year when nothing is selected or the selected year disappeared
        // after a refresh.
        if (cur == null || years.indexOf(cur) < 0) {
            cur = years.get(0);
            if (isSalary) salaryYear = cur;
            else incomeYear = cur;
        }

        for (String y : years) {
            final String yf = y;
            boolean active = y.equals(cur);
            TextView pill = new TextView(this);
            pill.setText(y + "年");
            pill.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 11);
            pill.setGravity(Gravity.CENTER);
            pill.setPadding(dp(12), dp(5), dp(12), dp(5));
            pill.setBackgroundResource(active ? R.drawable.bg_rd_tab_active : R.drawable.bg_rd_pill_normal);
            pill.setTextColor(Color.parseColor(active ? "#FFFFFF" : "#5A6A7E"));
            if (active) pill.setTypeface(Typeface.DEFAULT_BOLD);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(6);

            // A click stores the year, rebuilds the whole pill row so the highlight moves, and
            // re-renders only the matching table.
            pill.setOnClickListener(v -> {
                if (isSalary) salaryYear = yf;
                else          incomeYear  = yf;
                RenderYearPills(linearLayout, yearMap, isSalary);
                if (isSalary) RenderSalaryTable();
                else        RenderIncomeTable();
            });
            linearLayout.addView(pill, lp);
        }
    }

    private void RenderSalaryTable() {
        tableSalary.removeAllViews();
        // Null when the section is missing or no year was chosen; RenderYearPills leaves the year
        // null when the section is empty.
        JSONObject yearData = (rdData.getJSONObject("average_salary") == null || salaryYear == null)
                ? null : rdData.getJSONObject("average_salary").getJSONObject(salaryYear);
        if (yearData == null || yearData.isEmpty()) {
            emptySalary.setVisibility(View.VISIBLE);
            return;
        }

        List<String> regions = new ArrayList<>(yearData.keySet());
        if (!salaryKw.isEmpty()) {
            List<String> filtered = new ArrayList<>();
            for (String r : regions) {
                if (r.contains(salaryKw)) filtered.add(r);
            }
            regions = filtered;
        }
        if (regions.isEmpty()) {
            emptySalary.setVisibility(View.VISIBLE);
            emptySalary.setText("未找到与“" + salaryKw + "”匹配的地区。");
            return;
        }

        final JSONObject sortData = yearData;
        // Highest value first: a region at 12000 is listed above one at 9000.
        regions.sort((a, b) -> Double.compare(sortData.getDoubleValue(b), sortData.getDoubleValue(a)));
        emptySalary.setVisibility(View.GONE);
        tableSalary.addView(MakeRow(new String[]{"地区", "月平均工资（元/月）"}, true, false));
        // Drives the striping: rows at odd idx get the light grey "#FAFBFC" background, the others
        // white.
        int idx = 0;

        for (String r : regions) {
            tableSalary.addView(MakeRow(new String[]{r, Fmt(yearData.get(r))}, false, idx % 2 == 1));
            idx++;
        }
    }

    private void RenderIncomeTable() {
        tableIncome.removeAllViews();
        JSONObject yearData = (rdData.getJSONObject("income_expenditure") == null || incomeYear == null)
                ? null : rdData.getJSONObject("income_expenditure").getJSONObject(incomeYear);
        if (yearData == null || yearData.isEmpty()) {
            emptyIncome.setVisibility(View.VISIBLE);
            return;
        }

        List<String> regions = new ArrayList<>(yearData.keySet());
        if (!incomeKw.isEmpty()) {
            List<String> filtered = new ArrayList<>();
            for (String r : regions) {
                if (r.contains(incomeKw)) filtered.add(r);
            }
            regions = filtered;
        }
        if (regions.isEmpty()) {
            emptyIncome.setVisibility(View.VISIBLE);
            emptyIncome.setText("未找到与“" + incomeKw + "”匹配的地区。");
            return;
        }

        final JSONObject safeData = yearData;
        // Orders by the nested "income" value, highest first. An entry that is not an object
        // counts as 0 and sinks to the bottom.
        regions.sort((a, b) -> {
            JSONObject ya = safeData.getJSONObject(a);
            JSONObject yb = safeData.getJSONObject(b);
            double va = ya == null ? 0 : ya.getDoubleValue("income");
            double vb = yb == null ? 0 : yb.getDoubleValue("income");
            return Double.compare(vb, va); // 降序
        });

        emptyIncome.setVisibility(View.GONE);
        tableIncome.addView(MakeRow(new String[]{"地区", "人均可支配收入（元/年）", "人均消费支出（元/年）"}, true, false));

        int idx = 0;
        for (String r : regions) {
            JSONObject item = yearData.getJSONObject(r);
            // A missing entry shows "--" in both numeric columns.
            String income = item == null ? "--" : Fmt(item.get("income"));
            String expenditure = item == null ? "--" : Fmt(item.get("expenditure"));
            tableIncome.addView(MakeRow(new String[]{r, income, expenditure}, false, idx % 2 == 1));
            idx++;
        }
    }

    private void RenderNational() {
        tableNational.removeAllViews();
        JSONObject map = rdData.getJSONObject("national_disposable_income");
        if (map == null || map.isEmpty()) {
            emptyNational.setVisibility(View.VISIBLE);
            nationalLatest.setText("--");
            return;
        }

        List<String> years = new ArrayList<>(map.keySet());
        // Reverse string order puts the newest year first, both for the headline value and for the
        // table rows.
        years.sort(Collections.reverseOrder());
        String latestYear = years.get(0);

        // A value of 12345.5 displays as "12,345.5 元（<year>年）".
        nationalLatest.setText(Fmt(map.get(latestYear)) + " 元（" + latestYear + "年）");
        emptyNational.setVisibility(View.GONE);
        tableNational.addView(MakeRow(new String[]{"年份", "人均可支配收入（元/年）"}, true, false));

        int idx = 0;
        for (String y : years) {
            tableNational.addView(MakeRow(new String[]{y + "年", Fmt(map.get(y))}, false, idx % 2 == 1));
            idx++;
        }
    }

    /**
     * Gives each cell a TextView with width 0 and weight 1, so every column takes an equal share
     * of the row. The first column is left-aligned and bold; the others are right-aligned. Header
     * rows use blue bold text on light blue, and body rows alternate between two backgrounds
     * according to isEven.
     */
    private TableRow MakeRow(String[] cells, boolean isHeader, boolean isEven) {
        TableRow row = new TableRow(this);
        for (int i = 0; i < cells.length; i++) {
            TextView tv = new TextView(this);
            tv.setText(cells[i]);
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setPadding(dp(8), dp(7), dp(8), dp(7));
            tv.setGravity(i == 0 ? Gravity.START : Gravity.END);

            if (isHeader) {
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                tv.setTextColor(Color.parseColor("#2563EB"));
            } else {
                tv.setTypeface(i == 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                tv.setTextColor(Color.parseColor(i == 0 ? "#3D4A5C" : "#1E293B"));
            }

            TableRow.LayoutParams lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f);
            row.addView(tv, lp);
        }
        row.setBackgroundColor(Color.parseColor(isHeader ? "#E8F1FB" : (isEven ? "#FAFBFC" : "#FFFFFF")));
        return row;
    }

    /**
     * Null gives "--". Anything whose text parses as a double is formatted with fmt, so "1234.5"
     * becomes "1,234.5". Other text, such as "N/A", is returned unchanged.
     */
    private String Fmt(Object val) {
        if (val == null) return "--";
        try {
            double d = Double.parseDouble(String.valueOf(val));
            return fmt.format(d);
        } catch (NumberFormatException e) {
            return String.valueOf(val);
        }
    }

    private int dp(int val) {
        // Multiplies by the screen density and adds 0.5 so the cast rounds to the nearest pixel:
        // at density 2.75, 5 dp gives 13.75 + 0.5 = 14.25, which becomes 14.
        return (int) (val * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * No event-bus messages are handled on this screen.
     */
    @Override
    protected void onEventBusArrived(Object msg) { }
}
