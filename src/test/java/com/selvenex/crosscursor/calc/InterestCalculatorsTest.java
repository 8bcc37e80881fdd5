package com.selvenex.crosscursor.calc;

import static com.selvenex.crosscursor.AppHost.clickText;
import static com.selvenex.crosscursor.AppHost.lastToast;
import static com.selvenex.crosscursor.AppHost.text;
import static com.selvenex.crosscursor.calc.CalcScreens.openTool;
import static com.selvenex.crosscursor.calc.CalcScreens.pickDate;
import static com.selvenex.crosscursor.calc.CalcScreens.pickOption;
import static com.selvenex.crosscursor.calc.CalcScreens.toolbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Activity.Calculate.CalculateBenchmark;
import com.selvenex.crosscursor.Activity.Calculate.CalculateLPR;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;

import java.io.File;
import java.io.FileInputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.server.TestHooks;

/**
 * Benchmark-rate interest, LPR interest, the breakdown exported to .xlsx, the amount in capitals.
 * Interest = principal × Σ(days × annual rate) / 365, each period at the rate in force then; the
 * expected figures below are worked out by hand from the published rate tables.
 */
@RunWith(RobolectricTestRunner.class)
public class InterestCalculatorsTest {


    /**
     * 10,000 from 2015-01-01 to 2015-12-31, 1-3 year column, both ends counted: six periods,
     * 59 d × 6.00% + 71 × 5.75% + 48 × 5.50% + 59 × 5.25% + 59 × 5.00% + 69 × 4.75% = 1958.75 %·d,
     * so 10,000 × 19.5875 / 365 = 536.64; exported to interest_result.xlsx and opened.
     */
    @Test
    public void benchmarkSegmentsAndExport() throws Exception {
        BaseActivity a = (BaseActivity) openTool(R.id.benchmark_calculate_bt, null);
        assertTrue(a instanceof CalculateBenchmark);
        ((EditText) a.findViewById(R.id.money_ed)).setText("10000");
        assertEquals("壹万元整", text(a, R.id.money_uppercase_tv));
        a.findViewById(R.id.interest_Rb_BM_1to3years_rate).performClick();
        pickDate(a, R.id.start_time_tv, "2015-01-01");
        pickDate(a, R.id.end_time_tv, "2015-12-31");
        toolbar(a, 1);
        assertEquals("536.64", text(a, R.id.calculate_res_tv));
        assertEquals("伍佰叁拾陆元陆角肆分", text(a, R.id.calculate_res_uppercase_tv));
        String phases = text(a, R.id.phase_info_tv);
        assertTrue(phases, phases.startsWith("第1段利息(2015-10-24 至 2015-12-31 共69天)"));
        assertTrue(phases, phases.contains("第6段利息(2015-01-01 至 2015-03-01 共59天)"));

        // On a phone the public Downloads folder exists (NewProcess puts the public folders in the
        // shared storage; Robolectric makes none).
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        a.findViewById(R.id.gen_excel_file_bt).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认", false);
        Intent opened;
        do {
            opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (opened != null && !Intent.ACTION_VIEW.equals(opened.getAction()));
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("content", opened.getData().getScheme());
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(new File(downloads, "interest_result.xlsx")))) {
            Sheet s = wb.getSheet("利息明细");
            assertEquals("基准利率值", s.getRow(0).getCell(3).getStringCellValue());
            Row first = s.getRow(1);
            assertEquals("2015-10-24 至 2015-12-31", first.getCell(1).getStringCellValue());
            assertEquals("69", first.getCell(2).getStringCellValue());
            assertEquals("4.75%", first.getCell(3).getStringCellValue());
            // 69 × 4.75% / 365 × 10,000 = 89.79
            assertEquals("89.79", first.getCell(5).getStringCellValue());
            assertEquals("59", s.getRow(6).getCell(2).getStringCellValue());
            assertEquals("合计利息", s.getRow(7).getCell(4).getStringCellValue());
            assertEquals("536.64", s.getRow(7).getCell(5).getStringCellValue());
        }
    }

    /**
     * Start and end in one older period: 2013-01-01..2013-12-31 lies in the period from 2012-07-06
     * (over 5 years: 6.55%): 365 days, 10,000 × 6.55% = 655.00; with both
     * ends left out 363 days, 655 × 363 / 365 = 651.41. Assigned mode: the 2015-10-24 rates (over
     * 5 years 4.90%) over 2024 (366 days): 490 × 366 / 365 = 491.34.
     */
    @Test
    public void benchmarkOnePeriodIncludeFlagsAndAssignedRate() {
        BaseActivity a = (BaseActivity) openTool(R.id.benchmark_calculate_bt, null);
        ((EditText) a.findViewById(R.id.money_ed)).setText("10000");
        pickDate(a, R.id.start_time_tv, "2013-01-01");
        pickDate(a, R.id.end_time_tv, "2013-12-31");
        toolbar(a, 1);
        assertEquals("655.00", text(a, R.id.calculate_res_tv));
        assertTrue(text(a, R.id.phase_info_tv), text(a, R.id.phase_info_tv).startsWith("第1段利息(2013-01-01 至 2013-12-31 共365天)"));
        // a start after the end is refused at calculation; the result stays
        pickDate(a, R.id.start_time_tv, "2014-06-01");
        toolbar(a, 1);
        assertEquals("时间间隔少于1天", lastToast());
        assertEquals("655.00", text(a, R.id.calculate_res_tv));
        pickDate(a, R.id.start_time_tv, "2013-01-01");
        a.findViewById(R.id.interest_Rb_BM_by_date4).performClick();
        toolbar(a, 1);
        assertEquals("651.41", text(a, R.id.calculate_res_tv));

        a.findViewById(R.id.interest_Rb_BM_by_date1).performClick();
        a.findViewById(R.id.interest_Rb_BM_self_rate).performClick();
        pickOption(a, R.id.assign_rate_choose_bt, "2015-10-24");
        assertTrue(text(a, R.id.assign_rate_show_tv), text(a, R.id.assign_rate_show_tv).contains("5年以上 4.90%"));
        pickDate(a, R.id.start_time_tv, "2024-01-01");
        pickDate(a, R.id.end_time_tv, "2024-12-31");
        toolbar(a, 1);
        assertEquals("491.34", text(a, R.id.calculate_res_tv));
        assertEquals("肆佰玖拾壹元叁角肆分", text(a, R.id.calculate_res_uppercase_tv));

        // A long press on the capitals offers to copy them
        a.findViewById(R.id.calculate_res_uppercase_tv).performLongClick();
        AppHost.idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.copy_tv).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("肆佰玖拾壹元叁角肆分", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * LPR rows from the server (1-year): 100,000 over 2024 = 203 d × 3.45% + 91 × 3.35% + 72 ×
     * 3.10% = 1228.40 %·d → 100,000 × 12.284 / 365 = 3365.48; with a 50% markup every rate × 1.5
     * → 5048.22. Within one older
     * month (2024-03-21..2024-04-19, 30 days at 3.45%): 283.56.
     */
    @Test
    public void lprSegmentsMarkupAndOneMonth() {
        BaseActivity a = (BaseActivity) openTool(R.id.lpr_calculate_bt, null);
        assertTrue(a instanceof CalculateLPR);
        // the rows come from GetLPRData; the start date opens on the oldest one
        assertTrue(AppHost.waitFor(() -> text(a, R.id.start_time_tv).equals("2019-08-20"), 10000));
        assertTrue(TestHooks.received("Main/GetLPRData").contains("GET"));
        ((EditText) a.findViewById(R.id.money_input)).setText("100000");
        assertEquals("壹拾万元整", text(a, R.id.money_uppercase_tv));
        pickDate(a, R.id.start_time_tv, "2024-01-01");
        pickDate(a, R.id.end_time_tv, "2024-12-31");
        toolbar(a, 1);
        assertEquals("3365.48", text(a, R.id.lpr_calculate_res_tv));
        assertEquals("叁仟叁佰陆拾伍元肆角捌分", text(a, R.id.calculate_res_uppercase_tv));

        ((EditText) a.findViewById(R.id.promote_rate_input)).setText("50");
        toolbar(a, 1);
        assertEquals("5048.22", text(a, R.id.lpr_calculate_res_tv));
        assertTrue(text(a, R.id.phase_info_tv), text(a, R.id.phase_info_tv).contains("3.1%×(1+50%)=4.65%"));

        ((EditText) a.findViewById(R.id.promote_rate_input)).setText("");
        pickDate(a, R.id.start_time_tv, "2024-03-21");
        pickDate(a, R.id.end_time_tv, "2024-04-19");
        toolbar(a, 1);
        assertEquals("283.56", text(a, R.id.lpr_calculate_res_tv));
        assertTrue(text(a, R.id.phase_info_tv), text(a, R.id.phase_info_tv).startsWith("第1段利息(2024-03-21 至 2024-04-19 共30天)"));
    }

    /**
     * Assigned mode with the over-5-years column: the LPR of 2024-07-22 (3.85%) over 2024, 366
     * days: 100,000 × 3.85% × 366 / 365 = 3860.55. Nothing is computed without an amount, and an
     * end before the start is refused (the earlier end stays).
     */
    @Test
    public void lprAssignedRateAndItsChecks() {
        BaseActivity a = (BaseActivity) openTool(R.id.lpr_calculate_bt, null);
        assertTrue(AppHost.waitFor(() -> text(a, R.id.start_time_tv).equals("2019-08-20"), 10000));
        toolbar(a, 1);
        assertEquals("请输入金额", lastToast());
        ((EditText) a.findViewById(R.id.money_input)).setText("100000");
        a.findViewById(R.id.interest_Rb_LPR_self_rate).performClick();
        a.findViewById(R.id.interest_Rb_LPR_5years_rate).performClick();
        pickOption(a, R.id.assign_lpr_rate_bt, "2024-07-22");
        assertEquals("1年期LPR为 3.35%,5年期以上LPR为 3.85%", text(a, R.id.assign_lpr_rate_tv));
        pickDate(a, R.id.start_time_tv, "2024-01-01");
        pickDate(a, R.id.end_time_tv, "2024-12-31");
        pickDate(a, R.id.end_time_tv, "2023-12-31");
        assertEquals("时间间隔少于1天", lastToast());
        assertEquals("2024-12-31", text(a, R.id.end_time_tv));
        toolbar(a, 1);
        assertEquals("3860.55", text(a, R.id.lpr_calculate_res_tv));
        assertEquals("366×(3.85%÷365)×100000.0=3860.55元", text(a, R.id.phase_info_tv));
    }
}
