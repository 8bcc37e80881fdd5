/*
 * Computes LPR-based interest on a principal between two dates and shows the total, its uppercase
 * form and a per-period breakdown. LPR history is held in rate_datas, newest entry first.
 * InitLPRData reads it from DBHelper or fetches it, and then SetUpPVAndBtWhenDataReady builds the
 * pickers and fills in the start and end date strings. The calculate toolbar button reads the
 * inputs and takes one of two routes: it splits the range into LPR periods through
 * getRateAndTimeMuitplyRes, or it applies one rate picked by date. It then divides
 * days×rate×principal by 365. The include flags, rate mode, term and markup percent set by the
 * listeners are shared state that the calculation reads when it runs.
 */
package com.selvenex.crosscursor.Activity.Calculate;

import static com.selvenex.crosscursor.Helper.TimeHelper.yyyy_MM_dd;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.TimePickerView;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Bean.Interest.LprDataModel;
import com.selvenex.crosscursor.Bean.Interest.MutiplyTwoListRes;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Helper.DBHelper;
import com.selvenex.crosscursor.Helper.TimeHelper;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

//区间利息计算器
public class CalculateLPR extends BaseActivity {

    private EditText money_ed;
    private EditText promote_rate_ed;
    private TextView money_uppercase_tv;
    private TextView calculate_res_tv;
    private TextView calculate_res_uppercase_tv;
    private TextView calculate_res_phase_info_tv;
    private TextView assign_lpr_rate_tv;
    private TextView start_time_tv;
    private TextView end_time_tv;
    private TextView assign_lpr_rate_bt;
    private TextView gen_excel_file_bt;
    private TimePickerView start_time_pv;
    private TimePickerView end_time_pv;
    private OptionsPickerView assign_lpr_date_pv;
    private ImageView promote_line1;
    private ImageView promote_line2;
    private LinearLayout assign_rate_opt_lay;

    /**
     * money_input is the parsed principal and calculate_res is the interest. rate_lpr is not a
     * rate but the sum of days × yearly decimal rate over all periods, so interest is money_input
     * × rate_lpr / 365.
     */
    private double money_input = 0;
    private double calculate_res = 0;
    private double rate_lpr = 0;

    private String selected_start_time_str = "";
    private String selected_end_time_str = "";

    /**
     * Day count for the single-rate mode, set on each single-rate calculation from the dates and
     * include flags; it starts at -1.
     */
    private int intDifference = -1;
    private int is_include_start_time = 1;//+1 包含；0 不包含
    private int is_include_end_time = 1;//+1 包含；0 不包含

    /**
     * Percent values (for example 3.45 for 3.45%) of the LPR entry chosen in the date picker. They
     * stay 0.0 until a date is chosen, which makes the single-rate result zero.
     */
    private Double LPR_oneYearValue = 0.0;
    private Double LPR_fiveYearValue = 0.0;

    private int rate_type = 1;//0 自定 1 分段
    private int rate_phase_type = 0;//0:1年期 1:5年期以上
    /**
     * Final decimal rate in single-rate mode after the markup. promote_percent is the markup in
     * percent, so 10 means ×1.10.
     */
    private double assign_rate = 0;
    private double promote_percent=0.0;

    /**
     * Last segmented result; the breakdown text and the Excel export both read it after a
     * segmented calculation.
     */
    private MutiplyTwoListRes RateAndTimeMuitplyRes;

    /**
     * LPR history ordered newest first: index 0 is checked for staleness, and the last entry sets
     * the earliest date the start picker offers.
     */
    private List<LprDataModel> rate_datas = new ArrayList<>();

    @Override
    protected void onEventBusArrived(Object o) {
    }

    public CalculateLPR() {
        super("LPR计算");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lprcalculate;
    }

    @Override
    protected void initChildView() {
        money_ed = findViewById(R.id.money_input);
        promote_rate_ed=findViewById(R.id.promote_rate_input);
        // The Android length filters cap the markup field at 6 characters and the principal at 14.
        promote_rate_ed.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2),new InputFilter.LengthFilter(6)});
        money_ed.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2),new InputFilter.LengthFilter(14)});
        // Mirrors each principal edit into the uppercase field via MoneyUtils.format with rounding
        // up, or restores the placeholder when the field is empty. money_uppercase_tv is assigned
        // just below, before any user edit can fire this.
        money_ed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString();
                if (!TextUtils.isEmpty(input)) {
                    money_uppercase_tv.setText(MoneyUtils.format(input, RoundingMode.UP));
                } else {
                    money_uppercase_tv.setText("大写");
                }
            }
        });
        money_uppercase_tv = findViewById(R.id.money_uppercase_tv);
        // Long-press pops up the full uppercase text; returning false leaves the long-click event
        // unconsumed.
        money_uppercase_tv.setOnLongClickListener(v -> {
            Encapsulation.showTipPopupWindow(money_uppercase_tv, money_uppercase_tv.getText().toString());
            return false;
        });
        start_time_tv = findViewById(R.id.start_time_tv);

        // Pickers are null until LPR data is ready, so taps before that do nothing.
        start_time_tv.setOnClickListener(v -> {
            if (start_time_pv == null) return;
            start_time_pv.show();
            Encapsulation.hideKeyboard(start_time_tv);
        });
        end_time_tv = findViewById(R.id.end_time_tv);

        end_time_tv.setOnClickListener(v -> {
            if (end_time_pv == null) return;
            end_time_pv.show();
            Encapsulation.hideKeyboard(end_time_tv);
        });

        RadioGroup assign_lpr_type_rg = findViewById(R.id.assign_lpr_type_rg);

        assign_lpr_rate_bt = findViewById(R.id.assign_lpr_rate_bt);

        assign_lpr_rate_bt.setOnClickListener(v -> {
            if (assign_lpr_date_pv == null) return;
            assign_lpr_date_pv.show();
            Encapsulation.hideKeyboard(assign_lpr_rate_bt);
        });

        assign_lpr_rate_tv = findViewById(R.id.assign_lpr_rate_tv);
        assign_rate_opt_lay = findViewById(R.id.assign_lpr_rate_lay);
        // The picker for a specific LPR date starts hidden because segmented mode (rate_type 1) is
        // the default.
        assign_rate_opt_lay.setVisibility(View.GONE);

        RadioGroup lpr_type_rg = findViewById(R.id.lpr_type_rg);
        calculate_res_tv = findViewById(R.id.lpr_calculate_res_tv);
        calculate_res_uppercase_tv = findViewById(R.id.calculate_res_uppercase_tv);
        calculate_res_uppercase_tv.setOnLongClickListener(v -> {
            Encapsulation.showTipPopupWindow(calculate_res_uppercase_tv, calculate_res_uppercase_tv.getText().toString());
            return false;
        });

        calculate_res_phase_info_tv = findViewById(R.id.phase_info_tv);

        gen_excel_file_bt = findViewById(R.id.gen_excel_file_bt);

        // The Excel button appears only after a segmented calculation.
        gen_excel_file_bt.setVisibility(View.GONE);

        promote_line1 = findViewById(R.id.promote_line1);
        promote_line2 = findViewById(R.id.promote_line2);

        // Segmented mode splits the range at LPR change dates. The self-chosen mode applies one
        // LPR to the whole range and shows its date picker.
        assign_lpr_type_rg.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.interest_Rb_LPR_segement_rate) {
                rate_type = 1;
                assign_rate_opt_lay.setVisibility(View.GONE);
            } else if (checkedId == R.id.interest_Rb_LPR_self_rate) {
                rate_type = 0;
                assign_rate_opt_lay.setVisibility(View.VISIBLE);
            }
        });
        lpr_type_rg.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.interest_Rb_LPR_1year_rate) {
                rate_phase_type = 0;
            } else if (checkedId == R.id.interest_Rb_LPR_5years_rate) {
                rate_phase_type = 1;
            }
        });

        // There are four include options: both ends, start only, end only, neither. Each sets the
        // two flags read by the calculation and the end-date picker, and shows the matching marker
        // lines.
        findViewById(R.id.interest_Rb_LPR_by_date1).setOnClickListener(v -> {
            is_include_start_time = 1;
            is_include_end_time = 1;
            promote_line1.setVisibility(View.VISIBLE);
            promote_line2.setVisibility(View.VISIBLE);
        });

        findViewById(R.id.interest_Rb_LPR_by_date2).setOnClickListener(v -> {
            is_include_start_time = 1;
            is_include_end_time = 0;
            promote_line1.setVisibility(View.VISIBLE);
            promote_line2.setVisibility(View.INVISIBLE);
        });
        findViewById(R.id.interest_Rb_LPR_by_date3).setOnClickListener(v -> {
            is_include_start_time = 0;
            is_include_end_time = 1;
            promote_line1.setVisibility(View.INVISIBLE);
            promote_line2.setVisibility(View.VISIBLE);
        });
        findViewById(R.id.interest_Rb_LPR_by_date4).setOnClickListener(v -> {
            is_include_start_time = 0;
            is_include_end_time = 0;
            promote_line1.setVisibility(View.INVISIBLE);
            promote_line2.setVisibility(View.INVISIBLE);
        });

        // Reset clears the principal, markup and results but keeps the dates, include flags and
        // mode choices.
        AddCustomToolBarItem(new Object[]{R.drawable.svg_reset, (View.OnClickListener) v -> {
            money_ed.setText("");
            promote_rate_ed.setText("");
            promote_percent=0;
            gen_excel_file_bt.setVisibility(View.GONE);
            calculate_res_tv.setText("0");
            calculate_res_phase_info_tv.setText("");
            calculate_res_uppercase_tv.setText("大写");
        }, R.drawable.svg_calculate, (View.OnClickListener) v -> {
            if (money_ed.getText().toString().isEmpty()) {
                ReApp.showToast("请输入金额", ToastType.Err);
                return;
            }
            // Start and end strings are set only once LPR data is ready, so empty ones mean the
            // data never loaded.
            if (selected_start_time_str.isEmpty() || selected_end_time_str.isEmpty()) {
                ReApp.showToast("最新LPR数据获取失败", ToastType.Err);
                return;
            }
            // is_s_e_time_valid checks the range together with the include flags; on failure the
            // calculation stops here.
            if (!TimeHelper.is_s_e_time_valid(selected_start_time_str, is_include_start_time, selected_end_time_str, is_include_end_time)) {
                return;
            }
            money_input = Double.parseDouble(money_ed.getText().toString());

            String promote_in_str=promote_rate_ed.getText().toString();
            // An empty markup means 0. An unparsable one is also treated as no markup, and the
            // user is told so.
            try {
                promote_percent = TextUtils.isEmpty(promote_in_str) ? 0.0 : Double.parseDouble(promote_in_str);
            }catch (NumberFormatException exception)
            {
                 promote_percent = 0.0;
                 ReApp.showToast("上浮百分比输入有误，已按不上浮计算", ToastType.Err);
            }

            // Segmented mode stores its period lists in RateAndTimeMuitplyRes for the breakdown
            // and export below.
            if (rate_type == 1) {
                rate_lpr = getResOfRateMultiplyTime();
            } else if (rate_type == 0) {
                try {
                    Date startTime = yyyy_MM_dd.parse(selected_start_time_str);
                    Date endTime = yyyy_MM_dd.parse(selected_end_time_str);

                    // The inclusive length is GetGapDay + 1; subtracting 1 and adding both flags
                    // gives that when both ends count. From day 2 to day 11 this is 9 - 1 + 1 + 1
                    // = 10, then 9 with one end excluded, 8 with none.
                    intDifference = TimeHelper.GetGapDay(endTime, startTime) - 1 + is_include_end_time + is_include_start_time;
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // LPR values are stored in percent, so 3.45 becomes 0.0345; a markup of 10 then
                // gives 0.0345 × 1.10 = 0.03795.
                double temp_aimRate=(rate_phase_type == 0 ? LPR_oneYearValue : LPR_fiveYearValue) / 100.0;

                assign_rate =temp_aimRate * (1+promote_percent/100.0);
                rate_lpr = intDifference * assign_rate;
            }
            // -1 is the value getResOfRateMultiplyTime returns when its day and rate lists differ
            // in length.
            if (rate_lpr == -1) {
                ReApp.showToast("两个列表的大小不一致，无法进行相乘再相加操作", ToastType.Err);
                return;
            }
            // Actual/365 interest. Example: 10 days at 0.0345 gives rate_lpr 0.345, and 100000 ×
            // 0.345 / 365 shows as 94.52 after the two-decimal format below.
            calculate_res = money_input * rate_lpr / 365;

            String calculate_res_I_str = String.format("%.2f", calculate_res);
            calculate_res_tv.setText(calculate_res_I_str);
            calculate_res_uppercase_tv.setText(MoneyUtils.format(calculate_res_I_str, RoundingMode.UP));
            if (rate_type == 1) {
                String calculate_res_phase_info_str = "";
                // One block per period in list order, newest period first. Each block restates
                // days × (rate ÷ 365) × principal with its own rounded amount, so the block
                // amounts may not add up exactly to the rounded total.
                for (int i = 0; i < RateAndTimeMuitplyRes.getList1().size(); i++) {
                    String date_rate = RateAndTimeMuitplyRes.getDateRanges().get(i);
                    calculate_res_phase_info_str += "第" + (i + 1) + "段利息(" + date_rate + " 共" + RateAndTimeMuitplyRes.getList1().get(i) + "天):\n"
                            + RateAndTimeMuitplyRes.getList1().get(i) + "×(" + buildRateShow(RateAndTimeMuitplyRes.getOriginRates().get(i), RateAndTimeMuitplyRes.getList2().get(i)) + "÷365" + ")" + "×" + money_input + "="
                            + String.format("%.2f", RateAndTimeMuitplyRes.getList1().get(i) * (RateAndTimeMuitplyRes.getList2().get(i) / 365.0) * money_input) + "元" + "\n\n";
                }
                gen_excel_file_bt.setVisibility(View.VISIBLE);
                // The listener is replaced on each segmented calculation. It reads
                // RateAndTimeMuitplyRes and money_input when confirmed, so it exports the latest
                // calculation.
                gen_excel_file_bt.setOnClickListener(v1 -> {
                    GED = new GEDialog(4, true, "系统", "是否保存结果为Excel文件？");
                    GED.setNagativeBt("取消", v2 -> GED.dismiss());
                    GED.setConfirmBt("确认", v2 -> {
                        GED.dismiss();
                        Encapsulation.exportInterestToExcel(CalculateLPR.this, RateAndTimeMuitplyRes, money_input, "LPR");
                    });
                });
                calculate_res_phase_info_tv.setText(calculate_res_phase_info_str);
            } else {
                gen_excel_file_bt.setVisibility(View.GONE);
                // Shows the base LPR, the markup and assign_rate in the same form as a segmented
                // block.
                String proData=buildRateShow((rate_phase_type == 0 ? LPR_oneYearValue : LPR_fiveYearValue) / 100.0,assign_rate);
                calculate_res_phase_info_tv.setText(intDifference + "×(" + proData + "÷365)×" + money_input + "=" + String.format("%.2f", (intDifference * (assign_rate / 365.0) * money_input)) + "元");
            }
        }});


        // LPR loading starts only after every view and listener above is set up, since its
        // callbacks fill the date fields and build the pickers.
        runOnUiThread(() -> {
            InitLPRData();
        });
    }

    /**
     * Builds and stores the period lists, then returns Σ days × rate, or -1 when the two lists
     * differ in length. A date parse failure is rethrown unchecked.
     */
    public double getResOfRateMultiplyTime() {
        try {
            RateAndTimeMuitplyRes = getRateAndTimeMuitplyRes();
            // 计算两个列表相乘再相加的结果
            double result = -1;
            List<Integer> list1 = RateAndTimeMuitplyRes.getList1();
            List<Double> list2 = RateAndTimeMuitplyRes.getList2();
            if (list1.size() == list2.size()) {
                result = MoneyUtils.multiplyAndSumLists(list1, list2);
            } else {
                ReApp.debug("两个列表的大小不一致，无法进行相乘再相加操作。");
            }
            return result;
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Splits the selected range at the LPR change dates in rate_datas and returns parallel lists,
     * newest period first: day counts, marked-up decimal rates, date labels and the rates before
     * markup. Each change date belongs to the period it opens. Only the newest piece adds 1 for
     * its last day; the inner periods run from one change date up to the next.
     */
    private MutiplyTwoListRes getRateAndTimeMuitplyRes() throws ParseException {
        Date startTime = yyyy_MM_dd.parse(selected_start_time_str);
        Date endTime = yyyy_MM_dd.parse(selected_end_time_str);
        List<Integer> TimeRange = new ArrayList<>();
        List<Double> ProRate = new ArrayList<>();
        List<String> DateRange = new ArrayList<>();
        // Excluded ends are moved inward by one day, so the period logic below can treat both ends
        // as included.
        if (is_include_start_time == 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startTime);
            calendar.add(Calendar.DATE, 1);
            startTime = calendar.getTime();
        }
        if (is_include_end_time == 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endTime);
            calendar.add(Calendar.DATE, -1);
            endTime = calendar.getTime();
        }

        // With the list newest first, s_index is the first entry on or before the start, which is
        // the LPR in force at the start; e_index is the same for the end. A start before every
        // entry leaves s_index at -1, none of the branches runs, and the lists stay empty.
        int s_index = -1, e_index = -1;
        for (int i = 0; i < rate_datas.size(); i++) {
            Date tempStartTime = yyyy_MM_dd.parse(rate_datas.get(i).getDate());
            if ((tempStartTime.before(startTime) || tempStartTime.equals(startTime)) && s_index == -1) {
                s_index = i;
            }
            if ((tempStartTime.before(endTime) || tempStartTime.equals(endTime)) && e_index == -1) {
                e_index = i;
                continue;
            }
        }
        // The whole range lies in one period. Days are counted inclusive: start 2 and end 11 of a
        // month give 9 + 1 = 10.
        if (s_index >= 0 && s_index == e_index) {
            int time = TimeHelper.GetGapDay(endTime, startTime) + 1;
            Double rate_temp = Double.parseDouble(getRateByIdx(s_index) + "");
            TimeRange.add(time);//加上多一天
            ProRate.add(rate_temp);
            DateRange.add(yyyy_MM_dd.format(startTime) + " 至 " + yyyy_MM_dd.format(endTime));

        } else if (s_index > 0 && e_index == 0) {
            Date s_time = yyyy_MM_dd.parse(rate_datas.get(e_index).getDate());
            int time = TimeHelper.GetGapDay(endTime, s_time) + 1;
            Double rate_temp = Double.parseDouble(getRateByIdx(e_index) + "");
            TimeRange.add(time);
            ProRate.add(rate_temp);
            DateRange.add(yyyy_MM_dd.format(s_time) + " 至 " + yyyy_MM_dd.format(endTime));
            // Whole inner periods between consecutive change dates. Each takes the rate of its
            // older entry i + 1, and its label runs from that entry's date to the next newer one.
            for (int i = 0; i < s_index - 1; i++) {
                s_time = yyyy_MM_dd.parse(rate_datas.get(i).getDate());
                Date e_time = yyyy_MM_dd.parse(rate_datas.get(i + 1).getDate());
                time = TimeHelper.GetGapDay(s_time, e_time);
                rate_temp = Double.parseDouble(getRateByIdx(i + 1) + "");
                TimeRange.add(time);
                ProRate.add(rate_temp);
                DateRange.add(yyyy_MM_dd.format(e_time) + " 至 " + yyyy_MM_dd.format(s_time));
            }
            // The oldest piece runs from the start up to the change date that closes it, at the
            // rate in force at the start.
            s_time = yyyy_MM_dd.parse(rate_datas.get(s_index - 1).getDate());
            time = TimeHelper.GetGapDay(s_time, startTime);
            rate_temp = Double.parseDouble(getRateByIdx(s_index) + "");
            TimeRange.add(time);
            ProRate.add(rate_temp);
            DateRange.add(yyyy_MM_dd.format(startTime) + " 至 " + yyyy_MM_dd.format(s_time));
        } else if (s_index > 0 && e_index > 0) {
            Date s_time = yyyy_MM_dd.parse(rate_datas.get(e_index).getDate());
            int time = TimeHelper.GetGapDay(endTime, s_time) + 1;
            Double rate_temp = Double.parseDouble(getRateByIdx(e_index) + "");
            TimeRange.add(time);
            ProRate.add(rate_temp);
            DateRange.add(yyyy_MM_dd.format(s_time) + " 至 " + yyyy_MM_dd.format(endTime));
            for (int i = e_index; i < s_index - 1; i++) {
                s_time = yyyy_MM_dd.parse(rate_datas.get(i).getDate());
                Date e_time = yyyy_MM_dd.parse(rate_datas.get(i + 1).getDate());
                time = TimeHelper.GetGapDay(s_time, e_time);
                rate_temp = Double.parseDouble(getRateByIdx(i + 1) + "");
                TimeRange.add(time);
                ProRate.add(rate_temp);
                DateRange.add(yyyy_MM_dd.format(e_time) + " 至 " + yyyy_MM_dd.format(s_time));
            }
            s_time = yyyy_MM_dd.parse(rate_datas.get(s_index - 1).getDate());
            time = TimeHelper.GetGapDay(s_time, startTime);
            rate_temp = Double.parseDouble(getRateByIdx(s_index) + "");
            TimeRange.add(time);
            ProRate.add(rate_temp);
            DateRange.add(yyyy_MM_dd.format(startTime) + " 至 " + yyyy_MM_dd.format(s_time));
        }
        // The rates before markup are copied first so the result can show and export both. A
        // non-zero markup multiplies every rate by 1 + percent / 100.
        double base=promote_percent/100.0;
        List<Double> tempList=new ArrayList<>(ProRate);
        if(promote_percent!=0)
        {
            for(int i=0;i<ProRate.size();i++)
            {
                ProRate.set(i,ProRate.get(i) * (1+base));
            }
        }
        return new MutiplyTwoListRes(TimeRange, ProRate, DateRange, tempList,promote_percent);
    }

    /**
     * Reads the 1-year or 5-year LPR string of the entry and turns it into a decimal: "3.45%"
     * gives 0.0345. Any phase value other than 1 uses the 1-year rate.
     */
    private Double getRateByIdx(int index) {
        Double rate_temp = 0.0;
        switch (rate_phase_type) {
            case 1 -> {
                rate_temp = Double.parseDouble(rate_datas.get(index).getFive_year().replace("%", ""));
            }
            default -> {
                rate_temp = Double.parseDouble(rate_datas.get(index).getOne_year().replace("%", ""));
            }
        }
        return rate_temp / 100.0;
    }

    /**
     * BigDecimal(double) keeps the binary error of the value. Rounding to 6 places and stripping
     * zeros therefore turns 0.0345 × 100 into "3.45" rather than a long expansion.
     */
    private String fmtRateNum(double val) {
        return new BigDecimal(val).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
    /**
     * Only a positive markup is spelled out as base × (1 + markup) = final; a zero or negative
     * markup shows just the final rate.
     */
    private String buildRateShow(double originRateDec, double finalRateDec) {
        if (promote_percent > 0) {
            return fmtRateNum(originRateDec * 100) + "%×(1+" + fmtRateNum(promote_percent) + "%)=" + fmtRateNum(finalRateDec * 100) + "%";
        } else {
            return fmtRateNum(finalRateDec * 100) + "%";
        }
    }

    /**
     * On success the server list is reversed so index 0 is the newest entry, cached through
     * DBHelper, and used to build the pickers. On failure, any cached data still in rate_datas is
     * used. With none, the pickers stay null and a calculation reports the data failure.
     */
    private void GetLPRDataFormServer() {
        pro_bar.setVisibility(View.VISIBLE);
        Encapsulation.MyHttp(Constant.GetLPRData, new String[]{"isJson"}, new HttpIF() {
            @Override
            public void onSuc(int no, String content) {
                pro_bar.setVisibility(View.GONE);
                List<LprDataModel> datas = Encapsulation.parseJSONArray(content, LprDataModel.class);
                //数据顺序反转
                Collections.reverse(datas);
                rate_datas = datas;
                DBHelper.SetLPRData(JSON.toJSONString(datas));
                SetUpPVAndBtWhenDataReady();
            }

            @Override
            public void onErr(String err) {
                pro_bar.setVisibility(View.GONE);
                ReApp.showToast("最新LPR数据获取失败", ToastType.Err);
                if (!rate_datas.isEmpty()) {
                    SetUpPVAndBtWhenDataReady();
                }
            }
        });

    }

    /**
     * Cached data is used unless its newest entry is more than 40 days old; stale data is
     * refetched, and if that fetch fails the old cache is still used. An unparsable newest date
     * falls through to the cache.
     */
    public void InitLPRData() {
        rate_datas = DBHelper.GetLPRData();
        if (!rate_datas.isEmpty()) {
            try {
                //如果距离最新一条数据的时间超过40天，则重新获取
                Date final_time = yyyy_MM_dd.parse(rate_datas.get(0).getDate());
                Date today = new Date();
                int dayGap = TimeHelper.GetGapDay(today, final_time);
                if (dayGap > 40) {
                    GetLPRDataFormServer();
                    return;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SetUpPVAndBtWhenDataReady();
        } else {
            GetLPRDataFormServer();
        }
    }


    /**
     * Runs on every data arrival, rebuilding both pickers and resetting the start and end
     * defaults.
     */
    private void SetUpPVAndBtWhenDataReady() {
        init_assign_rate_time_picker();
        init_s_e_time_picker();
    }

    /**
     * Options follow rate_datas order, so the first choice is the newest date. Picking one copies
     * that entry's 1-year and 5-year percentages into LPR_oneYearValue and LPR_fiveYearValue for
     * single-rate mode and shows them.
     */
    private void init_assign_rate_time_picker() {
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < rate_datas.size(); i++) {
            dates.add(rate_datas.get(i).getDate());
        }
        assign_lpr_date_pv = new OptionsPickerView.Builder(CalculateLPR.this, (options1, options2, options3, v) -> {
            String tempDate = dates.get(options1);
            for (LprDataModel data : rate_datas) {
                if (data.getDate().equals(tempDate)) {
                    String one_year = data.getOne_year().replace("%", "");
                    String five_year = data.getFive_year().replace("%", "");
                    LPR_oneYearValue = Double.parseDouble(one_year);
                    LPR_fiveYearValue = Double.parseDouble(five_year);
                    assign_lpr_rate_tv.setText("1年期LPR为 " + one_year + "%,5年期以上LPR为 " + five_year + "%");
                    break;
                }
            }
            assign_lpr_rate_bt.setText(dates.get(options1));
        }).setTitleText("选择LPR日期项").setCancelText("取消").setSubmitText("确定").setContentTextSize(20).setDividerColor(Color.LTGRAY).setSelectOptions(0, 1).setTitleColor(Color.BLACK).setSubmitColor(Color.GRAY).setCancelColor(Color.GRAY).setTitleBgColor(Color.WHITE).setBgColor(Color.WHITE).setTextColorCenter(Color.BLACK).isCenterLabel(false).setLabels("", "", "").setBackgroundId(0x66000000).build();
        assign_lpr_date_pv.setPicker(dates);
    }

    public void init_s_e_time_picker() {
        // 让可拖动时间与选择器最小时间保持一致
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        // The last entry is the oldest, so it becomes both the default start and the earliest date
        // either picker allows; the default end is today.
        LocalDate localDate = java.time.LocalDate.parse(rate_datas.get(rate_datas.size() - 1).getDate());

        int startYear = localDate.getYear();
        // Calendar months are zero-based while LocalDate months start at 1.
        int startMonth = localDate.getMonthValue() - 1;
        int startDay = localDate.getDayOfMonth();
        start_time_tv.setText(rate_datas.get(rate_datas.size() - 1).getDate());
        selected_start_time_str = rate_datas.get(rate_datas.size() - 1).getDate();
        LocalDate currentDate = LocalDate.now();
        int year = currentDate.getYear();
        int month = currentDate.getMonthValue() - 1;
        int day = currentDate.getDayOfMonth();

        // 格式化日期
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String formattedDate = currentDate.format(formatter);

        end_time_tv.setText(formattedDate);
        selected_end_time_str = formattedDate;

        // Only the date fields are set; these Calendar objects keep the current time of day.
        startDate.set(startYear, startMonth, startDay);
        endDate.set(year, month, day);
        start_time_pv = new TimePickerView.Builder(CalculateLPR.this, (date, v) -> {
            selected_start_time_str = yyyy_MM_dd.format(date);
            start_time_tv.setText(selected_start_time_str);
        }).setType(new boolean[]{true, true, true, false, false, false}).setSubmitText("确定").setCancelText("取消").setContentSize(18).setTitleSize(20).setTitleText("起始日期选择").setOutSideCancelable(true).isCyclic(false).setTitleColor(Color.BLACK).setSubmitColor(Color.GRAY).setCancelColor(Color.GRAY).setTitleBgColor(0xFFFFFFFF).setBgColor(0xFFFFFFFF).setDate(startDate).setRangDate(startDate, endDate).setLabel("年", "月", "日", "", "", "").isCenterLabel(false).isDialog(false).build();
        // The end date is accepted only if TimeHelper.is_s_e_time_valid approves it against the
        // current start and include flags. Otherwise the previous end stays. The start picker does
        // not check this; a calculation does.
        end_time_pv = new TimePickerView.Builder(CalculateLPR.this, (date, v) -> {
            String tempSelectedTime = yyyy_MM_dd.format(date);
            boolean isTimeValid = TimeHelper.is_s_e_time_valid(selected_start_time_str, is_include_start_time, tempSelectedTime, is_include_end_time);
            if (isTimeValid) {
                end_time_tv.setText(tempSelectedTime);
                selected_end_time_str = tempSelectedTime;
            }
        }).setType(new boolean[]{true, true, true, false, false, false}).setSubmitText("确定").setCancelText("取消").setContentSize(18).setTitleSize(20).setTitleText("终止日期选择").setOutSideCancelable(true).isCyclic(false).setTitleColor(Color.BLACK).setSubmitColor(Color.GRAY).setCancelColor(Color.GRAY).setTitleBgColor(0xFFFFFFFF).setBgColor(0xFFFFFFFF).setDate(endDate).setRangDate(startDate, endDate).setLabel("年", "月", "日", "", "", "").isCenterLabel(false).isDialog(false).build();
    }
}
