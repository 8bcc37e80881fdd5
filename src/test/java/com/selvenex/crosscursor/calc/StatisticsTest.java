/*
 * Opens the LPR inquiry tool and checks what it builds from the server's GetLPRData and
 * GetRelevantData replies. That covers the latest rates, the history list newest first, and the
 * salary, income and national tables with their tabs, year pills and search box. The private
 * helpers table and cells flatten a TableLayout, or any row of TextViews, into nested lists, so a
 * whole table can be compared as one string. The loads run in the background, so both tests wait
 * on a view before reading. The refresh check counts the requests recorded in TestHooks.received,
 * which it parses as a JSON array.
 */
package com.selvenex.crosscursor.calc;

import static com.selvenex.crosscursor.AppHost.text;
import static com.selvenex.crosscursor.calc.CalcScreens.openTool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Activity.Calculate.LPRInquiry;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.TestHooks;

/**
 * The LPR history and the statistics tabs of LPRInquiry (常用相关数据), on the data the stand-in
 * server ships: the LPR published monthly from 2019-08-20 to 2025-12-22 (77 rows, the last 3.00% /
 * 3.50%), and the salary, income and national tables.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {


    @Test
    public void lprHistoryNewestFirst() {
        Activity a = openTool(R.id.lpr_quiry_bt, null);
        assertTrue(a instanceof LPRInquiry);
        // Waits up to 10 s for the LPR reply; the newest 1-year rate is filled in once that reply
        // has been handled.
        assertTrue(AppHost.waitFor(() -> text(a, R.id.rd_lpr_latest_1y).equals("3.00%"), 10000));
        assertEquals("3.50%", text(a, R.id.rd_lpr_latest_5y));
        assertEquals("2025-12-22", text(a, R.id.rd_lpr_latest_1y_date));
        RecyclerView rv = a.findViewById(R.id.lpr_rv_rate);
        // All 77 published rows are in the adapter, not just one page of them.
        assertEquals(77, rv.getAdapter().getItemCount());
        // Lets the RecyclerView lay out, so positions 0 and 1 have views to read.
        AppHost.idle();
        // Position 0 holds the newest publication date, so the list runs newest first.
        assertEquals("[2025-12-22, 3.00, 3.50]", cells((ViewGroup) rv.getLayoutManager().findViewByPosition(0)).toString());
        assertEquals("[2025-11-20, 3.00, 3.50]", cells((ViewGroup) rv.getLayoutManager().findViewByPosition(1)).toString());
        // Opening the screen also sent the relevant-data request as a GET.
        assertTrue(TestHooks.received("Main/GetRelevantData").contains("GET"));

        // the refresh icon asks the server for both again
        int lpr = JSON.parseArray(TestHooks.received("Main/GetLPRData")).size();
        // The number of requests recorded so far, taken before tapping refresh.
        int data = JSON.parseArray(TestHooks.received("Main/GetRelevantData")).size();
        ((BaseActivity) a).tool_bar_lay.getChildAt(0).performClick();
        // Each count must rise by exactly one, so a single tap on refresh sends one request to
        // each endpoint.
        assertTrue(AppHost.waitFor(() -> JSON.parseArray(TestHooks.received("Main/GetLPRData")).size() == lpr + 1
                && JSON.parseArray(TestHooks.received("Main/GetRelevantData")).size() == data + 1, 10000));
    }

    /**
     * Salary 2023 by value, highest first; a search keeps the regions that contain the text, and the
     * 2022 pill shows that year. Income rows by income; the national tab shows the newest year.
     */
    @Test
    public void statisticsTabsPillsAndSearch() {
        Activity a = openTool(R.id.lpr_quiry_bt, null);
        // The salary table is filled only after the data arrives, so the test waits until it has
        // rows.
        assertTrue(AppHost.waitFor(() -> ((TableLayout) a.findViewById(R.id.rd_salary_table)).getChildCount() > 0, 10000));
        // Tabs swap panels: the salary panel becomes visible and the LPR panel is hidden.
        a.findViewById(R.id.rd_tab_salary).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rd_panel_salary).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rd_panel_lpr).getVisibility());
        LinearLayout pills = a.findViewById(R.id.rd_salary_year_pills);
        // The pills list years newest first, and the table below shows 2023 before any pill is
        // tapped.
        assertEquals("[2023年, 2022年]", cells(pills).toString());
        // The header row comes first, then the regions by monthly salary, highest first.
        assertEquals("[[地区, 月平均工资（元/月）], [北京, 16,940], [上海, 16,021], [浙江, 10,821], [广东, 10,430], [四川, 8,812]]",
                table(a, R.id.rd_salary_table));

        ((EditText) a.findViewById(R.id.rd_salary_search)).setText("上");
        // The search keeps only regions whose name contains the text; 上 matches just 上海, and the
        // header stays.
        assertEquals("[[地区, 月平均工资（元/月）], [上海, 16,021]]", table(a, R.id.rd_salary_table));
        ((EditText) a.findViewById(R.id.rd_salary_search)).setText("深圳");
        // When nothing matches, the table has no rows at all, not even the header, and the empty
        // message quotes the search text.
        assertEquals("[]", table(a, R.id.rd_salary_table));
        assertEquals("未找到与“深圳”匹配的地区。", text(a, R.id.rd_salary_empty));
        ((EditText) a.findViewById(R.id.rd_salary_search)).setText("");
        // The search is cleared first, so the second pill shows the full 2022 table.
        pills.getChildAt(1).performClick();
        assertTrue(table(a, R.id.rd_salary_table), table(a, R.id.rd_salary_table).startsWith("[[地区, 月平均工资（元/月）], [北京, 16,056], [上海, 15,245]"));

        a.findViewById(R.id.rd_tab_income).performClick();
        // Income rows are ordered by income, and the nationwide 全国 row takes its place among the
        // regions by value.
        assertTrue(table(a, R.id.rd_income_table), table(a, R.id.rd_income_table).startsWith(
                "[[地区, 人均可支配收入（元/年）, 人均消费支出（元/年）], [上海, 84,834, 52,508], [北京, 81,752, 47,586], [广东, 49,327, 34,083], [全国, 39,218, 26,796]"));

        a.findViewById(R.id.rd_tab_national).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rd_panel_national).getVisibility());
        // The national tab's headline shows the newest year's figure with that year.
        assertEquals("41,314 元（2024年）", text(a, R.id.rd_national_latest));
        assertEquals("[[年份, 人均可支配收入（元/年）], [2024年, 41,314], [2023年, 39,218], [2022年, 36,883], [2021年, 35,128], [2020年, 32,189], [2019年, 30,733]]",
                table(a, R.id.rd_national_table));
    }

    /**
     * Every child of the table is read as a TableRow; an empty table gives "[]".
     */
    private static String table(Activity a, int id) {
        TableLayout t = a.findViewById(id);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < t.getChildCount(); i++) rows.add(cells((TableRow) t.getChildAt(i)));
        return rows.toString();
    }

    /**
     * Every child is read as a TextView. The same helper serves table rows, list rows and the pill
     * bar.
     */
    private static List<String> cells(ViewGroup row) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) out.add(((TextView) row.getChildAt(i)).getText().toString());
        return out;
    }
}
