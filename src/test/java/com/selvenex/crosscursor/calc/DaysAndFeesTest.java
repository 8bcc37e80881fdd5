/*
 * Drives four calculator screens through CalcScreens.openTool, which registers a new account and
 * opens the tool from the toolbox tab. Each test then fills fields, turns picker wheels and taps
 * toolbar icons, and compares the shown text or the last toast with figures worked out by hand.
 * Every test opens its own account and screen, so nothing carries from one test to the next.
 * Within a test, inputs must be set before the toolbar tap, because results are read from the
 * views straight after it. The first toolbar icon gives the result on the day-count screen; index
 * 1 is used on the other screens.
 */
package com.selvenex.crosscursor.calc;

import static com.selvenex.crosscursor.AppHost.clickText;
import static com.selvenex.crosscursor.AppHost.lastToast;
import static com.selvenex.crosscursor.AppHost.text;
import static com.selvenex.crosscursor.calc.CalcScreens.dialogText;
import static com.selvenex.crosscursor.calc.CalcScreens.openTool;
import static com.selvenex.crosscursor.calc.CalcScreens.pickDate;
import static com.selvenex.crosscursor.calc.CalcScreens.pickOption;
import static com.selvenex.crosscursor.calc.CalcScreens.toolbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Activity.Calculate.CalclutaeIndiviInterest;
import com.selvenex.crosscursor.Activity.Calculate.CalculationRiskAgentFee;
import com.selvenex.crosscursor.Activity.Calculate.DayCount;
import com.selvenex.crosscursor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Day count, custom-rate simple interest, the tiered risk-agency fee; figures by hand. */
@RunWith(RobolectricTestRunner.class)
public class DaysAndFeesTest {


    /**
     * 2024-01-01 (a Monday) to 2024-12-31: 366 natural days; 52 weeks and Monday 30 and Tuesday 31
     * December give 52 × 5 + 2 = 262 weekdays. Both ends left out: 364 and 260.
     */
    @Test
    public void dayCount() {
        // The day-count button has no id, so it is found by its tag and the id argument of 0 is
        // not used.
        BaseActivity a = (BaseActivity) openTool(0, "day_count_bt");
        assertTrue(a instanceof DayCount);
        pickDate(a, R.id.start_time_tv, "2024-01-01");
        pickDate(a, R.id.end_time_tv, "2024-12-31");
        // The first result counts both the start day and the end day: 31 + 29 + 31 + 30 + 31 + 30
        // + 31 + 31 + 30 + 31 + 30 + 31 = 366 days in leap year 2024.
        toolbar(a, 0);
        assertEquals("自然天数:366\n普通工作日数(仅除去周六周日): 262", text(a, R.id.res_info_tv));
        // date_mode4 leaves both ends out, so one day goes from each end. 2024-01-01 is a Monday
        // and 2024-12-31 a Tuesday, so both are weekdays and both counts drop by 2: 364 and 260.
        a.findViewById(R.id.date_mode4).performClick();
        // The result is read only after calculating again, so the text reflects the new mode.
        toolbar(a, 0);
        assertEquals("自然天数:364\n普通工作日数(仅除去周六周日): 260", text(a, R.id.res_info_tv));
    }

    /**
     * 10,000 at 3.65% a year for 2 years typed (730 days): 730 × 10,000 × 3.65 / (365 × 100) = 730.00.
     * 4.1 months typed: 30 × 4.1 = 123 days, 123.00.
     */
    @Test
    public void customRateTypedDuration() {
        // The custom-rate button has an id, so no tag is passed.
        BaseActivity a = (BaseActivity) openTool(R.id.indiv_calculate_bt, null);
        assertTrue(a instanceof CalclutaeIndiviInterest);
        ((EditText) a.findViewById(R.id.money_ed)).setText("10000");
        ((EditText) a.findViewById(R.id.interest_et_ratesize)).setText("3.65");
        // With the year unit, the typed length counts 365 days per year, so a typed 2 becomes the
        // 730 days that appear in the day-difference view.
        pickOption(a, R.id.interest_tv_timetype, "以年为单位");
        ((EditText) a.findViewById(R.id.time_length_ed)).setText("2");
        toolbar(a, 1);
        assertEquals("730.00", text(a, R.id.calculate_res_tv));
        assertEquals("柒佰叁拾元整", text(a, R.id.calculate_res_uppercase_tv));
        // The breakdown keeps the rate as typed and divides it by 365 per day; the amount is
        // printed as a double (10000.0).
        assertEquals("利息：\n730×(3.65%÷365)×10000.0=730.00元", text(a, R.id.phase_info_self_tv));
        assertEquals("730", text(a, R.id.interest_result_day_difference_tv));
        assertEquals("年利率", text(a, R.id.interest_result_ratesize_tv));

        // The same screen is reused, so the amount and rate typed above stay. Each month counts as
        // 30 days: 4.1 × 30 = 123 days, and 123 × 10,000 × 3.65 / 36,500 = 123.00.
        pickOption(a, R.id.interest_tv_timetype, "以月为单位");
        ((EditText) a.findViewById(R.id.time_length_ed)).setText("4.1");
        toolbar(a, 1);
        assertEquals("123.00", text(a, R.id.calculate_res_tv));
        assertEquals("123", text(a, R.id.interest_result_day_difference_tv));
    }

    /**
     * A monthly rate of 5‰ is 6% a year. By dates 2024-01-01..2024-03-31 with both ends: 91 days,
     * 10,000 × 6% × 91 / 365 = 149.59; with neither end 89 days: 146.30. A daily 5‱ for 10 typed
     * days: 10 × 10,000 × 5 / 10,000 = 50.00.
     */
    @Test
    public void customRateDatesPeriodsAndUnits() {
        BaseActivity a = (BaseActivity) openTool(R.id.indiv_calculate_bt, null);
        ((EditText) a.findViewById(R.id.money_ed)).setText("10000");
        ((EditText) a.findViewById(R.id.interest_et_ratesize)).setText("5");
        // A typed 5 with the month unit and ‰ means 5‰ a month, which is 0.5% × 12 = 6% a year.
        pickOption(a, R.id.rate_value_time_type_tv, "月");
        pickOption(a, R.id.rate_value_percent_type_tv, "‰");
        // Choosing 起止日期 takes the length from the two dates instead of the typed field.
        pickOption(a, R.id.interest_tv_timetype, "起止日期");
        pickDate(a, R.id.start_time_tv, "2024-01-01");
        pickDate(a, R.id.end_time_tv, "2024-03-31");
        toolbar(a, 1);
        // 31 + 29 + 31 = 91 days with both ends counted, and 10,000 × 0.06 × 91 / 365 = 149.589,
        // which rounds to 149.59.
        assertEquals("149.59", text(a, R.id.calculate_res_tv));
        assertEquals("91", text(a, R.id.interest_result_day_difference_tv));
        assertEquals("2024-01-01\n2024-03-31", text(a, R.id.interest_result_day_period_tv));
        assertEquals("月利率", text(a, R.id.interest_result_ratesize_tv));
        // interest_Rb_by_date4 leaves both ends out, giving 89 days: 10,000 × 0.06 × 89 / 365 =
        // 146.30.
        a.findViewById(R.id.interest_Rb_by_date4).performClick();
        toolbar(a, 1);
        assertEquals("146.30", text(a, R.id.calculate_res_tv));
        // only the start date moved: the span follows it
        pickDate(a, R.id.start_time_tv, "2024-02-01");
        // Both ends are still left out: 2024-02-01..2024-03-31 is 29 + 31 = 60 days, minus 2 gives
        // 58.
        toolbar(a, 1);
        assertEquals("58", text(a, R.id.interest_result_day_difference_tv));

        // Day unit with ‱ makes the rate 5‱ a day, so 10 typed days give 10 × 10,000 × 0.0005 =
        // 50.00 with no division by 365.
        pickOption(a, R.id.rate_value_time_type_tv, "日");
        pickOption(a, R.id.rate_value_percent_type_tv, "‱");
        pickOption(a, R.id.interest_tv_timetype, "以日为单位");
        ((EditText) a.findViewById(R.id.time_length_ed)).setText("10");
        toolbar(a, 1);
        assertEquals("50.00", text(a, R.id.calculate_res_tv));
        assertEquals("日利率", text(a, R.id.interest_result_ratesize_tv));
    }

    /**
     * What the custom-rate calculator asks for before it computes: the amount, the rate, the
     * length, in that order; by dates, an end before the start is refused, and a span of less than
     * a day (one date, both ends left out) is not computed.
     */
    @Test
    public void customRateAsksForWhatIsMissing() {
        // Nothing is filled in yet, so the first check, the one for the amount, is the toast
        // shown.
        BaseActivity a = (BaseActivity) openTool(R.id.indiv_calculate_bt, null);
        toolbar(a, 1);
        assertEquals("请输入金额", lastToast());
        ((EditText) a.findViewById(R.id.money_ed)).setText("10000");
        toolbar(a, 1);
        assertEquals("请输入利率值", lastToast());
        ((EditText) a.findViewById(R.id.interest_et_ratesize)).setText("3.65");
        // A duration unit is chosen but the length field is left empty, so the calculation reaches
        // the third check.
        pickOption(a, R.id.interest_tv_timetype, "以日为单位");
        toolbar(a, 1);
        assertEquals("请输入时间长度", lastToast());

        pickOption(a, R.id.interest_tv_timetype, "起止日期");
        pickDate(a, R.id.start_time_tv, "2024-03-01");
        // An end date before the start is refused as soon as it is picked, with a dialog, before
        // any calculation.
        pickDate(a, R.id.end_time_tv, "2024-02-01");
        assertTrue(dialogText(), dialogText().contains("结束日期小于开始日期"));
        // The warning dialog is closed first, so that the next date picker is the dialog on
        // screen.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认", false);
        pickDate(a, R.id.end_time_tv, "2024-03-01");
        // With start and end on the same day and both ends left out, the span is under one day;
        // the tool shows a toast instead of a result.
        a.findViewById(R.id.interest_Rb_by_date4).performClick();
        toolbar(a, 1);
        assertEquals("时间间隔小于1天", lastToast());
    }

    /**
     * 6,000,000 at the caps: 1,000,000 × 18% + 4,000,000 × 15% + 1,000,000 × 12% = 900,000.00. The
     * + button stops at the band's cap (18), - steps down one point: 17% gives 890,000.00.
     */
    @Test
    public void riskAgentFeeBandsAndSteps() {
        // This button is also found by its tag.
        BaseActivity a = (BaseActivity) openTool(0, "risk_agent_fee_bt");
        assertTrue(a instanceof CalculationRiskAgentFee);
        toolbar(a, 1);
        // A missing amount is reported in the result view itself, not as a toast.
        assertEquals("请输入标的金额", text(a, R.id.text_result));
        ((EditText) a.findViewById(R.id.input_amount)).setText("6000000");
        toolbar(a, 1);
        String r = text(a, R.id.text_result);
        // The bands are 0-1,000,000 at 18%, 1,000,000-5,000,000 and 5,000,000-10,000,000 at 12%,
        // so 6,000,000 fills the first two bands and 1,000,000 of the third.
        assertTrue(r, r.startsWith("0 - 100 万：1,000,000.00 × 18.0% = ¥180,000.00\n100 - 500 万：4,000,000.00 × "));
        // Only the middle band's product is fixed here: 600,000.00 on 4,000,000, which means 15%.
        assertTrue(r, r.contains("% = ¥600,000.00\n500 - 1000 万：1,000,000.00 × 12.0% = ¥120,000.00\n"));
        assertTrue(r, r.endsWith("总计：¥900,000.00"));

        // Rate 1 already sits at the band cap of 18, so + leaves it at 18.0; − then lowers it by
        // one point to 17.0.
        a.findViewById(R.id.btn_rate1_increase).performClick();
        assertEquals("18.0", text(a, R.id.input_rate1));
        a.findViewById(R.id.btn_rate1_decrease).performClick();
        assertEquals("17.0", text(a, R.id.input_rate1));
        toolbar(a, 1);
        // Only the first band changes: 1,000,000 × 1% = 10,000 less, and 900,000 − 10,000 =
        // 890,000.00.
        assertTrue(text(a, R.id.text_result), text(a, R.id.text_result).endsWith("总计：¥890,000.00"));
    }
}
