/*
 * Works out simple interest from a principal, a rate and a duration, then shows the result, its
 * uppercase amount and a formula breakdown. Three option pickers set the rate period (year, month
 * or day), the rate unit (%, ‰ or ‱) and how the duration is given: either a length in years,
 * months or days, or a start and end date. Picker callbacks write shared fields (days per unit,
 * duration mode, inclusion offset, chosen date strings and day difference) and show or hide the
 * input layouts. The toolbar's calculate handler later reads those fields together with the text
 * inputs. The day count is the length times 365, 30 or 1, or calculateDateDifference's result plus
 * the inclusion offset.
 */
package com.selvenex.crosscursor.Activity.Calculate;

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

import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.TimePickerView;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * All setup happens in initChildView, and the toolbar handlers registered there do both the reset
 * and the calculation.
 */
public class CalclutaeIndiviInterest extends BaseActivity {
    /**
     * Principal, rate value and duration length inputs; all three are read as text and parsed only
     * when calculate is tapped.
     */
    private EditText money_ed, rate_value_ed, time_length_ed;
    private TextView money_uppercase_tv,
            rate_value_percent_type_tv,
            rate_value_time_type_tv,
            calculate_res_tv, calculate_res_uppercase_tv,
            interest_tv_timetype, interest_tv_timesize,
            interest_result_day_period_tv, interest_result_ratesize_tv,
            interest_result_day_difference_tv, interest_result_day_rate_tv,
            interest_result_day_money_tv, phase_info_self_tv;
    private TextView start_time_tv, end_time_tv;
    private LinearLayout time_length_input_lay, s_e_time_pv_lay, calculate_res_table_lay;
    private ImageView promote_line1, promote_line2;
    private TimePickerView start_time_pv, end_time_pv;
    private RadioGroup include_s_or_e_radio_group;
    private OptionsPickerView
            rate_value_time_type_pv,//利率-日、月、年期
            rate_value_dimens_type_pv,//利率类型-百分、千、一万
            time_length_type_pv;//时长-年、月、日、起止日期

    //创建List集合，并传入数据
    private final List<String> rate_value_time_types = new ArrayList<>(Arrays.asList("年", "月", "日"));
    /**
     * A picker index maps straight into this list, and the calculate handler matches the chosen
     * symbol against these same strings to pick its divisor, so both must stay in step.
     */
    private final List<String> rate_value_dimens_types = new ArrayList<>(Arrays.asList("%", "‰", "‱"));
    /**
     * The duration picker's callback switches on these exact strings.
     */
    private final List<String> time_length_types = new ArrayList<>(Arrays.asList("以年为单位", "以月为单位", "以日为单位", "起止日期"));

    /**
     * Filled by the calculate handler from the inputs and the computed interest; they keep the
     * last run's values between taps.
     */
    private double money_input = 0,
            calculate_res = 0,
            rate_value_input_double = 0; // 中间变量

    /**
     * True while the duration is a length in years, months or days, and false in start/end date
     * mode; the calculate handler picks its day-count path from it.
     */
    private boolean is_choose_time_length_pv = true;
    /**
     * intDifference holds the last date difference in days, input_time_length_int the days per
     * length unit (365, 30 or 1), and is_include_s_e_time the offset added to the difference: 1
     * counts both end dates, 0 one of them, -1 neither.
     */
    private int intDifference = 0, user_input_time = 0, input_time_length_int = 1, is_include_s_e_time = 1;// 默认包含起止日期
    /**
     * Both dates start equal, so an untouched date range gives a difference of 0 and a day count
     * equal to the inclusion offset.
     */
    private String selected_start_time_str = "2024-01-01", selected_end_time_str = "2024-01-01";

    /**
     * Set as a pair by the duration picker; after each choice one is true and the other false, and
     * together they decide which input layout is shown.
     */
    private boolean timesize_pop_up = false, datachoose_pop_up = false;

    /**
     * Hands this text to the BaseActivity constructor.
     */
    public CalclutaeIndiviInterest() {
        super("自定利率计算");
    }

    @Override
    protected int getLayoutId() {
        // Layout resource id handed to BaseActivity through this override.
        return R.layout.activity_indivi_interest;
    }

    @Override
    protected void initChildView() {
        // ----------------------Form------------------------
        money_ed = findViewById(R.id.money_ed);

        //设定EditText的小数位数和总长度限制
        money_ed.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2), // 设置小数位限制为2
                new InputFilter.LengthFilter(14)}); // 设置总长度限制为14

        // 添加文本变化监听器
        money_ed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 在文本更改前调用
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 在文本更改时调用
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 在文本更改后调用，这里进行实时转换和显示
                String input = s.toString();
                // An empty field restores the placeholder instead of formatting, since there is no
                // amount to convert.
                if (!TextUtils.isEmpty(input)) {
                    // Converts the typed text into the uppercase amount, rounding with
                    // RoundingMode.UP; it runs after every edit, so the label follows the field as
                    // the user types.
                    String capitalAmount = MoneyUtils.format(input, RoundingMode.UP);
                    money_uppercase_tv.setText(capitalAmount);
                } else {
                    money_uppercase_tv.setText("大写");
                }
            }
        });
        // The watcher above writes to this field although it is only assigned here; that works
        // because afterTextChanged fires on later edits, not when the watcher is registered.
        money_uppercase_tv = findViewById(R.id.money_uppercase_tv);
        // A long press shows the full uppercase text in a tip popup; returning false leaves the
        // long click unconsumed.
        money_uppercase_tv.setOnLongClickListener(v -> {
            Encapsulation.showTipPopupWindow(money_uppercase_tv, money_uppercase_tv.getText().toString());
            return false;
        });
        rate_value_time_type_tv = findViewById(R.id.rate_value_time_type_tv);
        rate_value_percent_type_tv = findViewById(R.id.rate_value_percent_type_tv);
        rate_value_ed = findViewById(R.id.interest_et_ratesize);
        interest_tv_timetype = findViewById(R.id.interest_tv_timetype);
        interest_tv_timesize = findViewById(R.id.interest_tv_timesize);
        start_time_tv = findViewById(R.id.start_time_tv);
        end_time_tv = findViewById(R.id.end_time_tv);
        calculate_res_tv = findViewById(R.id.calculate_res_tv);

        include_s_or_e_radio_group = findViewById(R.id.include_s_or_e_radio_group);

        time_length_input_lay = findViewById(R.id.time_length_input_lay);
        // Both duration layouts start hidden and are revealed by the duration picker's callback
        // once a mode is chosen.
        time_length_input_lay.setVisibility(View.GONE);
        s_e_time_pv_lay = findViewById(R.id.s_e_time_pv_lay);
        s_e_time_pv_lay.setVisibility(View.GONE);

        // ----------------------Phase------------------------
        phase_info_self_tv = findViewById(R.id.phase_info_self_tv);
        interest_result_day_period_tv = findViewById(R.id.interest_result_day_period_tv);
        interest_result_ratesize_tv = findViewById(R.id.interest_result_ratesize_tv);
        interest_result_day_difference_tv = findViewById(R.id.interest_result_day_difference_tv);
        interest_result_day_rate_tv = findViewById(R.id.interest_result_day_rate_tv);
        interest_result_day_money_tv = findViewById(R.id.interest_result_day_money_tv);
        calculate_res_table_lay = findViewById(R.id.calculate_res_table_lay);
        // The result table stays hidden until a calculation gets past all its checks.
        calculate_res_table_lay.setVisibility(View.GONE);

        // ----------------------Result------------------------
        calculate_res_uppercase_tv = findViewById(R.id.calculate_res_uppercase_tv);
        // Same long-press tip as the principal's uppercase label, for the result's uppercase text.
        calculate_res_uppercase_tv.setOnLongClickListener(v -> {
            Encapsulation.showTipPopupWindow(calculate_res_uppercase_tv, calculate_res_uppercase_tv.getText().toString());
            return false;
        });

        time_length_ed = findViewById(R.id.time_length_ed);

        // ----------------------line------------------------
        promote_line1 = findViewById(R.id.promote_line1);
        promote_line2 = findViewById(R.id.promote_line2);

        //-------------------------------------------------
        // 设置时长输入框的输入限制
        time_length_ed.setFilters(new InputFilter[]{
                new DecimalDigitsInputFilter(2), // 设置小数位限制为2
                new InputFilter.LengthFilter(6)}); // 设置总长度限制为6

        //-----------------------自定义Picker----------------------------
        rate_value_time_type_tv.setOnClickListener(v -> {
            // Each picker opens with the soft keyboard hidden.
            rate_value_time_type_pv.show();
            Encapsulation.hideKeyboard(rate_value_time_type_tv);
        });
        rate_value_percent_type_tv.setOnClickListener(v -> {
            rate_value_dimens_type_pv.show();
            Encapsulation.hideKeyboard(rate_value_percent_type_tv);
        });
        interest_tv_timetype.setOnClickListener(v -> {
            time_length_type_pv.show();
            Encapsulation.hideKeyboard(interest_tv_timetype);
        });
        // The click lambdas above read the picker fields only when tapped, so building the pickers
        // after wiring the clicks is fine; a show() before these two calls would hit a null field.
        init_rate_value_picker();
        init_s_e_time_picker();
        start_time_tv.setOnClickListener(v -> {
            start_time_pv.show();
            Encapsulation.hideKeyboard(start_time_tv);
        });
        end_time_tv.setOnClickListener(v -> {
            end_time_pv.show();
            Encapsulation.hideKeyboard(end_time_tv);
        });

        //-----------------------TopToolBar-------------------
        // 参数依次为：资源ID、点击事件
        AddCustomToolBarItem(new Object[]{R.drawable.svg_reset, (View.OnClickListener) v -> {
            // Reset clears the three inputs and the result labels, puts both dates back to the
            // same default, zeroes intDifference, and hides the date layout and the result table.
            money_ed.setText("");
            rate_value_ed.setText("");
            time_length_ed.setText("");
            calculate_res_uppercase_tv.setText("大写");
            selected_start_time_str = "2024-01-01";
            start_time_tv.setText("2024-01-01");
            intDifference = 0;
            selected_end_time_str = "2024-01-01";
            end_time_tv.setText("2024-01-01");
            calculate_res_tv.setText("0");
            phase_info_self_tv.setText("");
            interest_result_day_period_tv.setText("");
            s_e_time_pv_lay.setVisibility(View.GONE);
            calculate_res_table_lay.setVisibility(View.GONE);
        }, R.drawable.svg_calculate, (View.OnClickListener) v -> {
            // Calculate path: check money, rate and duration, derive a day count, divide by the
            // rate period's length in days and the unit divisor, then fill the result, the formula
            // text and the table.
            if (money_ed.getText().toString().isEmpty()) {
                ReApp.showToast("请输入金额", ToastType.Info);
                return;
            }
            // Each empty check returns before its parse, so nothing is computed from a blank
            // field.
            money_input = Double.parseDouble(money_ed.getText().toString());
            String rate_str = rate_value_ed.getText().toString();
            if (rate_str.isEmpty()) {
                ReApp.showToast("请输入利率值", ToastType.Info);
                return;
            }
            rate_value_input_double = Double.parseDouble(rate_str);
            int days;
            if (is_choose_time_length_pv) {
                String time_str = time_length_ed.getText().toString();
                if (time_str.isEmpty()) {
                    ReApp.showToast("请输入时间长度", ToastType.Info);
                    return;
                }
                BigDecimal time_length = new BigDecimal(time_str);
                // intValue truncates the product: 1.5 years gives 547.5 and then 547 days, while
                // 0.5 days gives 0, which the days < 1 check below rejects.
                days = time_length.multiply(BigDecimal.valueOf(input_time_length_int)).intValue();
                user_input_time = days;
            } else {
                calculateDateDifference(selected_start_time_str, selected_end_time_str);
                // Example: a 9-day difference gives 10 days when both ends count, 9 when one end
                // is dropped and 8 when both are.
                days = is_include_s_e_time + this.intDifference;
            }

            String time_type_str = rate_value_time_type_tv.getText().toString().trim();
            String temp_1 = "";
            double temp_2 = 1;
            // temp_1 tags the period for the formula text and the rate label, and temp_2 is how
            // many days one rate period spans: 365 for a year, 365/12 for a month, and 1 for a day
            // through its initial value.
            switch (time_type_str) {
                case "年":
                    temp_1 = "365";
                    temp_2 = 365;
                    break;
                case "月":
                    temp_1 = "30";
                    // Equals 365/12, which matches the ×12÷365 shown in the monthly formula text.
                    temp_2 = 30.416666666666668;
                    break;
                case "日":
                    temp_1 = "1";
                    break;
            }
            String rate_str_type = rate_value_percent_type_tv.getText().toString().trim();
            // 利率单位对应的除数
            double rate_divisor;
            // The divisor turns the entered number into a fraction: 5 with % becomes 0.05, with ‰
            // 0.005, and with ‱ 0.0005.
            switch (rate_str_type) {
                case "%":
                    rate_divisor = 100;
                    break;
                case "‰":
                    rate_divisor = 1000;
                    break;
                case "‱":
                    rate_divisor = 10000;
                    break;
                default:
                    rate_divisor = 0;
                    break;
            }
            // Checked only after both switches, so a length that truncates to zero and a date
            // range ending at least a day before its start both stop here.
            if (days < 1) {
                ReApp.showToast("时间间隔小于1天", ToastType.Info);
                return;
            }
            // Example: 10000 at 3.65 % per year for 365 days gives 365 × 10000 × 3.65 ÷ (365 ×
            // 100) = 365.00; the same principal at 1 % per month for 30 days gives 300000 ÷
            // 3041.67 ≈ 98.63.
            calculate_res = (days * money_input * rate_value_input_double) / (temp_2 * rate_divisor);
            // Clamps any negative product to zero.
            calculate_res = Math.max(0, calculate_res);
            // The two-decimal string is reused for the result label, the uppercase amount, the
            // formula and the table, so all four show the same rounded figure.
            String num_1 = String.format("%.2f", calculate_res);
            calculate_res_tv.setText(num_1);
            String capitalAmount = MoneyUtils.format(num_1, RoundingMode.UP);
            calculate_res_uppercase_tv.setText(capitalAmount);
            // The formula text mirrors the divisor chosen above: a daily rate is applied as
            // entered, a monthly one as ×12÷365 per day, and a yearly one as ÷365.
            if (temp_1.equals("1")) {
                phase_info_self_tv.setText("利息：\n" + days + "×" + rate_value_input_double + rate_str_type + "×" + money_input + "=" + num_1 + "元");
            } else if (temp_1.equals("30")) {
                phase_info_self_tv.setText("利息：\n" + days + "×(" + rate_value_input_double + rate_str_type + "×12÷365)×" + money_input + "=" + num_1 + "元");
            } else {
                phase_info_self_tv.setText("利息：\n" + days + "×(" + rate_value_input_double + rate_str_type + "÷365)×" + money_input + "=" + num_1 + "元");
            }
            calculate_res_table_lay.setVisibility(View.VISIBLE);
            // The period cell lists the two dates in date mode and is blanked in length mode.
            if (!is_choose_time_length_pv) {
                interest_result_day_period_tv.setText(selected_start_time_str + "\n" + selected_end_time_str);
            }
            if (is_choose_time_length_pv) {
                interest_result_day_period_tv.setText("");
            }
            // The same day count used in the product, after truncation or after adding the
            // inclusion offset.
            interest_result_day_difference_tv.setText("" + days);
            if (temp_1.equals("1")) {
                interest_result_ratesize_tv.setText("日利率");
            } else if (temp_1.equals("30")) {
                interest_result_ratesize_tv.setText("月利率");
            } else {
                interest_result_ratesize_tv.setText("年利率");
            }
            interest_result_day_rate_tv.setText(rate_value_input_double + rate_str_type);
            interest_result_day_money_tv.setText(num_1);
        }});
    }

    /** 时长、时间类型PV初始化，以及事件绑定 */
    private void init_rate_value_picker() {
        //初始化第一项PV
        rate_value_time_type_pv = new OptionsPickerView.Builder(this, (options1, options2, options3, v) -> rate_value_time_type_tv.setText(rate_value_time_types.get(options1))).setTitleText("时间选择").setCancelText("取消").setSubmitText("确定").setContentTextSize(20).setDividerColor(Color.LTGRAY).setSelectOptions(0, 1).setTitleColor(Color.BLACK).setSubmitColor(Color.GRAY).setCancelColor(Color.GRAY).setTitleBgColor(Color.WHITE).setBgColor(Color.WHITE).setTextColorCenter(Color.BLACK).isCenterLabel(false)//是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .setLabels("", "", "").setBackgroundId(0x66000000)         //设置外部遮罩颜色
                .build();
        /*添加数据源.*/
        rate_value_time_type_pv.setPicker(rate_value_time_types);
        //初始化第二项PV
        rate_value_dimens_type_pv = new OptionsPickerView.Builder(this, (options1, options2, options3, v) -> rate_value_percent_type_tv.setText(rate_value_dimens_types.get(options1))).setTitleText("利率类型选择").setCancelText("取消").setSubmitText("确定").setContentTextSize(20).setDividerColor(Color.LTGRAY).setSelectOptions(0, 1).setTitleColor(Color.BLACK).setSubmitColor(Color.GRAY).setCancelColor(Color.GRAY).setTitleBgColor(Color.WHITE).setBgColor(Color.WHITE).setTextColorCenter(Color.BLACK).isCenterLabel(false)//是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .setLabels("", "", "").setBackgroundId(0x66000000)         //设置外部遮罩颜色
                .build();
        /*添加数据源.*/
        rate_value_dimens_type_pv.setPicker(rate_value_dimens_types);
        //初始化第三项PV
        time_length_type_pv = new OptionsPickerView.Builder(this, (options1, options2, options3, v) -> {
            // Runs when the user confirms a duration type; options1 indexes time_length_types.
            String tx = time_length_types.get(options1);
            interest_tv_timetype.setText(tx);
            switch (tx) {
                case "以年为单位":
                    interest_tv_timesize.setText("年");
                    // Length units convert at 365 days a year and 30 days a month, so a length of
                    // 2 months becomes 60 days.
                    input_time_length_int = 365;
                    timesize_pop_up = true;
                    datachoose_pop_up = false;
                    is_choose_time_length_pv = true;
                    break;
                case "以月为单位":
                    interest_tv_timesize.setText("月");
                    input_time_length_int = 30;
                    timesize_pop_up = true;
                    datachoose_pop_up = false;
                    is_choose_time_length_pv = true;
                    break;
                case "以日为单位":
                    interest_tv_timesize.setText("日");
                    input_time_length_int = 1;
                    timesize_pop_up = true;
                    datachoose_pop_up = false;
                    is_choose_time_length_pv = true;
                    break;
                case "起止日期":
                    // Date mode leaves input_time_length_int unchanged; the calculate handler does
                    // not read it while is_choose_time_length_pv is false.
                    interest_tv_timesize.setText("");
                    timesize_pop_up = false;
                    datachoose_pop_up = true;
                    is_choose_time_length_pv = false;
                    // Each check change in the radio group attaches click listeners to the four
                    // buttons; those listeners set the inclusion offset and show the marker lines
                    // for the ends that are counted.
                    include_s_or_e_radio_group.setOnCheckedChangeListener((group, checkedId) -> {
                        findViewById(R.id.interest_Rb_by_date1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Both ends count, so one day is added to the difference.
                                is_include_s_e_time = 1;// 包含开始时间和结束时间
                                promote_line1.setVisibility(View.VISIBLE);
                                promote_line2.setVisibility(View.VISIBLE);
                            }
                        });
                        findViewById(R.id.interest_Rb_by_date2).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // One end is dropped, so the day count equals the difference.
                                is_include_s_e_time = 0;// 不包含开始时间，包含结束时间
                                promote_line1.setVisibility(View.VISIBLE);
                                promote_line2.setVisibility(View.INVISIBLE);
                            }
                        });
                        findViewById(R.id.interest_Rb_by_date3).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                is_include_s_e_time = 0;// 包含开始时间，不包含结束时间
                                promote_line1.setVisibility(View.INVISIBLE);
                                promote_line2.setVisibility(View.VISIBLE);
                            }
                        });
                        findViewById(R.id.interest_Rb_by_date4).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Neither end counts, so one day is taken off the difference.
                                is_include_s_e_time = -1;// 不包含开始时间和结束时间
                                promote_line1.setVisibility(View.INVISIBLE);
                                promote_line2.setVisibility(View.INVISIBLE);
                            }
                        });
                    });
                    break;
            }
            // Each case sets the flags as a pair, so exactly one of these branches runs and one
            // layout ends up visible.
            if (timesize_pop_up && !datachoose_pop_up) {
                time_length_input_lay.setVisibility(View.VISIBLE);
                s_e_time_pv_lay.setVisibility(View.GONE);
            } else if (!timesize_pop_up && datachoose_pop_up) {
                time_length_input_lay.setVisibility(View.GONE);
                s_e_time_pv_lay.setVisibility(View.VISIBLE);
            }
        }).setTitleText("时间类型选择").setCancelText("取消").setSubmitText("确定").setContentTextSize(20).setDividerColor(Color.LTGRAY).setSelectOptions(0, 1).setTitleColor(Color.BLACK).setSubmitColor(Color.GRAY).setCancelColor(Color.GRAY).setTitleBgColor(Color.WHITE).setBgColor(Color.WHITE).setTextColorCenter(Color.BLACK).isCenterLabel(false)//是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .setLabels("", "", "").setBackgroundId(0x66000000)         //设置外部遮罩颜色
                .build();
        /*添加数据源.*/
        time_length_type_pv.setPicker(time_length_types);
    }

    /** 日期PV初始化，以及事件绑定 */
    public void init_s_e_time_picker() {
        //控制时间范围
        //因为系统Calendar的月份是从0-11的,所以如果是调用Calendar的set方法来设置时间,月份的范围也要是从0-11
// 获取当前日期并设置时间选择器的默认日期
        Calendar selectedDate = Calendar.getInstance();
        // Both range bounds keep the current time of day; only year, month and day are set below,
        // and the pickers show only dates.
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        startDate.set(1950, 0, 1);
        endDate.set(2100, 11, 31);
        // 初始化开始日期选择器
        start_time_pv = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // Formats with yyyy-MM-dd, the same pattern calculateDateDifference parses, so the
                // stored string can be read back there.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String formattedDate = dateFormat.format(date);
                start_time_tv.setText(formattedDate);

                // 将所选日期记录为开始日期，供后续计算使用
                selected_start_time_str = formattedDate;
            }
        }).setType(new boolean[]{true, true, true, false, false, false})// 只显示年月日
                .setCancelText("取消")// 取消按钮文字
                .setSubmitText("确定")// 确认按钮文字
                .setContentSize(18)// 滚轮文字大小
                .setTitleSize(20)// 标题文字大小
                .setTitleText("日期选择")// 标题文字
                .setOutSideCancelable(true)// 点击屏幕，点在控件外部范围时，是否取消显示
                .isCyclic(true)// 是否循环滚动
                .setTitleColor(Color.BLACK)// 标题文字颜色
                .setSubmitColor(Color.GRAY)// 确定按钮文字颜色
                .setCancelColor(Color.GRAY)// 取消按钮文字颜色
                .setTitleBgColor(Color.WHITE)// 标题背景颜色
                .setBgColor(Color.WHITE)// 滚轮背景颜色
                .setDate(selectedDate)// 设置初始时间
                .setRangDate(startDate, endDate)// 设置时间范围
                .setLabel("年", "月", "日", "", "", "")// 设置年月日时分秒文字内容
                .isCenterLabel(false)// 是否只显示中间选中项的label文字，false则每项item全部都带有label
                .isDialog(false)// 是否以弹窗形式显示
                .build();

        // 初始化结束日期选择器
        end_time_pv = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // Same format as the start picker, for the same round trip through
                // calculateDateDifference.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String formattedDate = dateFormat.format(date);
                end_time_tv.setText(formattedDate);

                // 将所选日期记录为结束日期，供后续计算使用
                selected_end_time_str = formattedDate;
                // The difference is computed here and again at calculation, so a start date picked
                // afterwards counts too.
                calculateDateDifference(selected_start_time_str, selected_end_time_str);
            }
        }).setType(new boolean[]{true, true, true, false, false, false})// 只显示年月日
                .setCancelText("取消")// 取消按钮文字
                .setSubmitText("确定")// 确认按钮文字
                .setContentSize(18)// 滚轮文字大小
                .setTitleSize(20)// 标题文字大小
                .setTitleText("日期选择")// 标题文字
                .setOutSideCancelable(true)// 点击屏幕，点在控件外部范围时，是否取消显示
                .isCyclic(true)// 是否循环滚动
                .setTitleColor(Color.BLACK)// 标题文字颜色
                .setSubmitColor(Color.GRAY)// 确定按钮文字颜色
                .setCancelColor(Color.GRAY)// 取消按钮文字颜色
                .setTitleBgColor(Color.WHITE)// 标题背景颜色
                .setBgColor(Color.WHITE)// 滚轮背景颜色
                .setDate(selectedDate)// 设置初始时间
                .setRangDate(startDate, endDate)// 设置时间范围
                .setLabel("年", "月", "日", "", "", "")// 设置年月日时分秒文字内容
                .isCenterLabel(false)// 是否只显示中间选中项的label文字，false则每项item全部都带有label
                .isDialog(false)// 是否以弹窗形式显示
                .build();
    }

    // 用来计算起止日期之间相差的天数
    public void calculateDateDifference(String startDateStr, String endDateStr) {
        // 日期字符串格式为"yyyy-MM-dd"
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Parses with the same yyyy-MM-dd pattern the pickers write, so strings stored by either
        // picker are accepted.
        try {
            // 解析日期字符串为Date对象
            Date startDate = dateFormat.parse(startDateStr);
            Date endDate = dateFormat.parse(endDateStr);

            // 检查结束日期是否在开始日期之后
            if (endDate.before(startDate)) {
                // 如果结束日期在开始日期之前，提示错误
                GEDialog dialog = new GEDialog(0, true, "提示",
                        "结束日期小于开始日期");
                dialog.setConfirmBt("确认", v -> dialog.dismiss());
                // Still stores the negative difference, e.g. -9 for an end nine days before the
                // start, so the calculate handler's days < 1 check rejects the range; both
                // branches divide the millisecond gap by 86,400,000 and round, so a day spanning
                // 23 or 25 hours still counts as one.
                intDifference = (int) Math.round((endDate.getTime() - startDate.getTime()) / (1000.0 * 60 * 60 * 24));
                return;
            }

            // 计算日期差异
            long timeDifference = endDate.getTime() - startDate.getTime();
            // 将时间差转换为天数，四舍五入取整
            int daysDifference = (int) Math.round(timeDifference / (1000.0 * 60 * 60 * 24));

            // 保存结果为整数
            intDifference = daysDifference;
        } catch (ParseException e) {
            // On a parse failure the stack trace is printed and intDifference keeps its previous
            // value.
            e.printStackTrace();
        }
    }

    /**
     * No bus events are handled by this screen.
     */
    @Override
    protected void onEventBusArrived(Object o) {
    }
}
