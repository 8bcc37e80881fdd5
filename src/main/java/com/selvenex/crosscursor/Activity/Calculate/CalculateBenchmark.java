/*
 * Computes interest on an entered principal from a built-in table of benchmark loan rates, either
 * split across every rate change between the chosen start and end dates or at one fixed rate set
 * picked from the table. The calculate toolbar action reads the principal, validates the two
 * dates, and gets a day-weighted rate total in one of two ways. The segmented path builds paired
 * lists of day counts, rates and date ranges and stores them in a field. The fixed path multiplies
 * an inclusive day count by one tier rate. The total times the principal is divided by 365, then
 * shown with a breakdown of the steps and an uppercase amount. The start-inclusion, end-inclusion
 * and rate-tier selections are kept in fields that the click listeners set and the calculation
 * reads.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.TimePickerView;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Bean.Interest.BenchmarkDataModel;
import com.selvenex.crosscursor.Bean.Interest.MutiplyTwoListRes;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Helper.TimeHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

import java.math.RoundingMode;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The date pickers, the rate picker and the rate table are filled in initChildView, which builds
 * the whole screen and wires every listener.
 */
public class CalculateBenchmark extends BaseActivity {
    // 定义变量
    private TimePickerView start_time_pv, end_time_pv;
    private OptionsPickerView assign_rate_pv;
    private EditText money_ed;
    private TextView assign_rate_choose_bt, assign_rate_show_tv, calculate_res_tv, calculate_res_uppercase_tv, start_time_tv, calculate_res_phase_info_tv, end_time_tv;
    private TextView money_uppercase_tv, gen_excel_file_bt;
    private LinearLayout assign_rate_opt_lay;
    private ImageView promote_line1, promote_line2;
    /**
     * money_input and calculate_res keep the latest calculation, and the Excel export and
     * breakdown text read them. rate_bm is the sum of days × fractional rate before it is
     * multiplied by the principal and divided by 365.
     */
    private double money_input = 0, calculate_res = 0, rate_bm = 0;

    /**
     * Placeholders only, because init_s_e_time_picker overwrites both with the oldest table date
     * and today before the user can pick.
     */
    private String selected_start_time_str = "2015-10-24", selected_end_time_str = "2024-01-01";
    /**
     * Day count for the fixed-rate mode. It stays -1 until a fixed-rate calculation parses both
     * dates.
     */
    private int intDifference = -1;
    /**
     * Each flag is 1 to count that boundary day and 0 to drop it. The fixed-rate formula adds the
     * values to the day count, and the segmented path shifts the dates instead.
     */
    private int is_include_end_time = 1, is_include_start_time = 1;

    // 基准利率表
    private double
        BM_SixMonthValue = 0.0, // 半年以内
        BM_SixToOneYearValue = 0.0, // 半年到一年
        BM_OneToThreeValue = 0.0,   // 一年到三年
        BM_ThreeToFiveValue = 0.0,  // 三年到五年
        BM_FiveYearValue = 0.0;  // 五年以上
    /**
     * Last segmented result (days, rates, ranges). It is reused after the calculation for the
     * breakdown text and by the Excel export button.
     */
    private MutiplyTwoListRes RateAndTimeMuitplyRes;
    /**
     * rate_phase_type 1 to 5 selects the tier column, in the same order as ids and as the cases in
     * getRateByIdx. The default of 5 matches the five-year-plus column.
     */
    private int rate_type = 1, rate_phase_type = 5; //1:区间利率, 0:指定利率
    private double assign_rate = 0; // 指定利率（已经计算为小数）

    // 自定义利率选择RadioButton
    private final List<RadioButton> radioButtons = new ArrayList<>();

    /**
     * The order must match radioButtons and the tier numbers: index i sets rate_phase_type to i +
     * 1.
     */
    private final int[] ids = {R.id.interest_Rb_BM_6month_rate, R.id.interest_Rb_BM_6mouthto1year_rate,
            R.id.interest_Rb_BM_1to3years_rate, R.id.interest_Rb_BM_3to5years_rate, R.id.interest_Rb_BM_5years_rate};

    // 所有基准利率数据
    private final List<BenchmarkDataModel> rate_datas = new ArrayList<>();

    public CalculateBenchmark() {
        super("基准利率计算");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_benchmark_calculate_v2;
    }

    @Override
    protected void initChildView() {
        // 初始化数据
        InitInterestRateData();

        // 导出Excel按钮
        gen_excel_file_bt = findViewById(R.id.gen_excel_file_bt);
        // Stays hidden until a segmented calculation succeeds, because only that path produces the
        // per-segment lists the export needs.
        gen_excel_file_bt.setVisibility(View.GONE);
        money_ed = findViewById(R.id.money_ed); // 本金输入框
        // The filters run in order on each edit, so input must pass the two-decimal rule and a
        // 14-character cap.
        money_ed.setFilters(new InputFilter[]{
                new DecimalDigitsInputFilter(2),
                new InputFilter.LengthFilter(14) // 设置最大长度为14位
        }); // 设置只允许输入数字和一个小数点，并最多输入两位小数
        money_ed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This watcher reads money_uppercase_tv, which is assigned a few lines below. It
                // works because the callback fires only on later edits.
                String input = s.toString();
                if (!TextUtils.isEmpty(input)) {
                    String formattedAmount =
                            MoneyUtils.format(input, RoundingMode.UP);
                    money_uppercase_tv.setText(formattedAmount);
                } else {
                    // An empty box puts the placeholder label back instead of formatting an empty
                    // amount.
                    money_uppercase_tv.setText("大写");
                }
            }
        });

        money_uppercase_tv = findViewById(R.id.money_uppercase_tv); // 红色的大写金额
        // Returning false leaves the long press unconsumed, so the view's default long-click
        // handling still runs after the popup opens.
        money_uppercase_tv.setOnLongClickListener(v -> {
            Encapsulation.showTipPopupWindow(money_uppercase_tv, money_uppercase_tv.getText().toString());
            return false;
        });

        assign_rate_choose_bt = findViewById(R.id.assign_rate_choose_bt); // 选择指定利率按钮

        assign_rate_show_tv = findViewById(R.id.assign_rate_show_tv); // 指定利率显示组件
        start_time_tv = findViewById(R.id.start_time_tv); // 起息时间TV
        end_time_tv = findViewById(R.id.end_time_tv); // 到期时间TV
        RadioGroup rg = findViewById(R.id.include_s_or_e_radio_group); // 是否包含起息日和到期日的组件
        assign_rate_opt_lay = findViewById(R.id.assign_rate_opt_lay);
        // Hidden at start to match rate_type's default of 1, the segmented mode, where no fixed
        // rate date is needed.
        assign_rate_opt_lay.setVisibility(View.GONE);
        RadioGroup rba = findViewById(R.id.seg_or_assign_interest_rg); // 逐段利率或者指定利率

        // 对计算结果赋值
        calculate_res_tv = findViewById(R.id.calculate_res_tv);
        calculate_res_uppercase_tv = findViewById(R.id.calculate_res_uppercase_tv);
        calculate_res_phase_info_tv = findViewById(R.id.phase_info_tv);
        calculate_res_uppercase_tv.setOnLongClickListener(v -> {
            Encapsulation.showTipPopupWindow(calculate_res_uppercase_tv, calculate_res_uppercase_tv.getText().toString());
            return false;
        });

        promote_line1 = findViewById(R.id.promote_line1);
        promote_line2 = findViewById(R.id.promote_line2);
        // The four options cover every combination of the two inclusion flags. promote_line1
        // follows the start flag and promote_line2 follows the end flag.
        findViewById(R.id.interest_Rb_BM_by_date1).setOnClickListener(v -> {
            is_include_end_time = 1;
            is_include_start_time = 1;
            promote_line1.setVisibility(View.VISIBLE);
            promote_line2.setVisibility(View.VISIBLE);
        });
        findViewById(R.id.interest_Rb_BM_by_date2).setOnClickListener(v -> {
            is_include_start_time = 1;
            is_include_end_time = 0;
            promote_line1.setVisibility(View.VISIBLE);
            promote_line2.setVisibility(View.INVISIBLE);
        });
        findViewById(R.id.interest_Rb_BM_by_date3).setOnClickListener(v -> {
            is_include_start_time = 0;
            is_include_end_time = 1;
            promote_line1.setVisibility(View.INVISIBLE);
            promote_line2.setVisibility(View.VISIBLE);
        });
        findViewById(R.id.interest_Rb_BM_by_date4).setOnClickListener(v -> {
            is_include_start_time = 0;
            is_include_end_time = 0;
            promote_line1.setVisibility(View.INVISIBLE);
            promote_line2.setVisibility(View.INVISIBLE);
        });
        // Must run before any tier button is tapped, because it fills radioButtons, which CheckRBt
        // indexes.
        setupRadioBtView();

        // Only switches the mode flag and the fixed-rate panel. The next calculation reads
        // rate_type and picks its path.
        rba.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.interest_Rb_BM_segement_rate) {
                rate_type = 1;
                assign_rate_opt_lay.setVisibility(View.GONE);
            } else if (checkedId == R.id.interest_Rb_BM_self_rate) {
                rate_type = 0;
                assign_rate_opt_lay.setVisibility(View.VISIBLE);
            }
        });

        // Both pickers read rate_datas and the text views found above, so InitInterestRateData and
        // the findViewById calls must come first.
        init_s_e_time_picker(); // 初始化起息和到期日的TimePicker
        assign_rate_picker(); // 初始化指定利率的弹窗
        start_time_tv.setOnClickListener(e -> {
            start_time_pv.show();// 选择起息时间按钮
            Encapsulation.hideKeyboard(start_time_tv);
        });
        end_time_tv.setOnClickListener(e -> {
            end_time_pv.show(); // 选择结束时间按钮
            Encapsulation.hideKeyboard(end_time_tv);
        });
        assign_rate_choose_bt.setOnClickListener(e -> {
            assign_rate_pv.show(); // 选择指定利率按钮
            Encapsulation.hideKeyboard(assign_rate_choose_bt);
        });

        // 重置和计算按钮
        AddCustomToolBarItem(new Object[]{R.drawable.svg_reset, (View.OnClickListener) r -> {
            // Clears the inputs and outputs but leaves the dates, the mode, the tier and the Excel
            // button's visibility as they are.
            money_ed.setText("");
            calculate_res_tv.setText("0");
            calculate_res_phase_info_tv.setText("");
            calculate_res_uppercase_tv.setText("大写");
        }, R.drawable.svg_calculate, (View.OnClickListener) c -> {
            // Calculate: an empty principal stops here with a toast. Anything the input filters
            // let through is parsed as a double.
            String money_ed_text = money_ed.getText().toString();
            if (money_ed_text.isEmpty()) {
                ReApp.showToast("请输入金额", ToastType.Info);
                return;
            }

            money_input = Double.parseDouble(money_ed_text);
            // A date pair that fails TimeHelper's check ends the calculation without touching the
            // previous result. The same check guards the end-date picker.
            if (!TimeHelper.is_s_e_time_valid(selected_start_time_str, is_include_start_time, selected_end_time_str, is_include_end_time)) {
                return;
            }
            if (rate_type == 1) { // 逐段利率
                // Also stores RateAndTimeMuitplyRes, which the breakdown loop below depends on.
                rate_bm = getResOfRateMultiplyTime();
            } else if (rate_type == 0) {
                try {
                    Date start_datetime = TimeHelper.yyyy_MM_dd.parse(selected_start_time_str);  // 将字符串转换为Date对象
                    Date end_datetime = TimeHelper.yyyy_MM_dd.parse(selected_end_time_str);  // 将字符串转换为Date对象
                    // Inclusive count: with both boundaries included this is gap + 1, and with
                    // neither it is gap - 1. For example, a gap of 10 gives 11, 10 or 9 days.
                    intDifference = TimeHelper.GetGapDay(end_datetime, start_datetime) - 1 + is_include_end_time + is_include_start_time;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The BM_ fields hold percent numbers such as 4.35, so dividing by 100 gives the
                // fraction. They stay 0 until a date is chosen in the fixed-rate picker, which
                // makes the result 0.
                switch (rate_phase_type) {
                    case 1:
                        assign_rate = BM_SixMonthValue / 100;
                        break;
                    case 2:
                        assign_rate = BM_SixToOneYearValue / 100;
                        break;
                    case 3:
                        assign_rate = BM_OneToThreeValue / 100;
                        break;
                    case 4:
                        assign_rate = BM_ThreeToFiveValue / 100;
                        break;
                    case 5:
                        assign_rate = BM_FiveYearValue / 100;
                        break;
                }
                // The whole span is charged at one rate, e.g. 365 days × 0.0435 = 15.8775.
                rate_bm = intDifference * assign_rate;
            }
            // -1 is the sentinel that getResOfRateMultiplyTime returns when the day and rate lists
            // differ in length.
            if (rate_bm == -1) {
                ReApp.showToast("两个列表的大小不一致，无法进行相乘再相加操作", ToastType.Err);
            } else {
                // Example: principal 10000 and rate_bm 15.8775 give 10000 × 15.8775 / 365 =
                // 435.00.
                calculate_res = (money_input * rate_bm) / 365; // 获取日利率后计算
                String res_show = String.format("%.2f", calculate_res);
                calculate_res_tv.setText(res_show);
                // Formats the already rounded two-decimal string, so the uppercase text matches
                // the displayed figure.
                String formattedAmount = MoneyUtils.format(res_show, RoundingMode.UP);
                calculate_res_uppercase_tv.setText(formattedAmount);
                if (rate_type == 1) {
                    String info_gener = "";
                    // One paragraph per segment in list order, newest rate period first. Each line
                    // repeats days × (rate% ÷ 365) × principal, rounded to two decimals. The
                    // segment amounts can differ from the total by rounding.
                    for (int i = 0; i < RateAndTimeMuitplyRes.getList1().size(); i++) {
                        info_gener += ("第" + (i + 1) + "段利息(" + RateAndTimeMuitplyRes.getDateRanges().get(i) + " 共" + RateAndTimeMuitplyRes.getList1().get(i) + "天):\n" +
                                RateAndTimeMuitplyRes.getList1().get(i) + "×(" + (RateAndTimeMuitplyRes.getList2().get(i) * 100) + "%÷365)×" +
                                money_input + "=" + String.format("%.2f", RateAndTimeMuitplyRes.getList1().get(i) * (RateAndTimeMuitplyRes.getList2().get(i) / 365) * money_input) + "元\n\n");
                    }
                    gen_excel_file_bt.setVisibility(View.VISIBLE);
                    // The listener reads RateAndTimeMuitplyRes and money_input when it is tapped,
                    // so the export reflects the latest calculation.
                    gen_excel_file_bt.setOnClickListener(sav_exr_bt -> {
                        GED = new GEDialog(4, true, "系统", "是否保存结果为Excel文件？");
                        GED.setNagativeBt("取消", nag_bt -> GED.dismiss());
                        GED.setConfirmBt("确认", conf_bt -> {
                            GED.dismiss();
                            Encapsulation.exportInterestToExcel(CalculateBenchmark.this, RateAndTimeMuitplyRes, money_input, "基准");
                        });
                    });

                    calculate_res_phase_info_tv.setText(info_gener);
                } else {
                    gen_excel_file_bt.setVisibility(View.GONE);
                    // Same formula shape as the segmented breakdown, with one line for the whole
                    // span. The button is hidden because this mode builds no segment lists.
                    calculate_res_phase_info_tv.setText(intDifference + "×(" + (assign_rate * 100) + "%÷365)×" + money_input + "=" + String.format("%.2f", intDifference * (assign_rate / 365) * money_input) + "元");
                }
            }
        }});
    }

    /**
     * Binds each of the five tier buttons by hand. Tapping one records its 1-based tier and
     * unchecks the others through CheckRBt.
     */
    private void setupRadioBtView() {
        // 将RadioButton组件添加到集合中
        for (int i = 0; i < ids.length; i++) {
            RadioButton rb = findViewById(ids[i]);
            final int index = i;
            rb.setOnClickListener(v -> {
                rate_phase_type = index + 1;
                CheckRBt(ids[index]);
            });
            radioButtons.add(rb);
        }
    }

    /**
     * Checks only the button whose id matches and clears the rest. This relies on radioButtons and
     * ids sharing the same order.
     */
    private void CheckRBt(int id) {
        for (int i = 0; i < ids.length; i++) {
            radioButtons.get(i).setChecked(id == ids[i]);
        }
    }

    // 获取逐段利率的结果
    public double getResOfRateMultiplyTime() {
        // Stores the segment lists in a field before checking them, so the breakdown text uses the
        // same data as the total.
        try {
            MutiplyTwoListRes res = getRateAndTimeMuitplyRes();
            RateAndTimeMuitplyRes = res;
            List<Integer> dateDifferences = res.getList1();
            List<Double> interestRates = res.getList2();
            // 检查两个列表的大小是否一致
            if (dateDifferences.size() != interestRates.size()) {
                // The helper below pairs the lists element by element, so equal lengths are
                // required. The calculate handler treats -1 as this mismatch.
                ReApp.debug("两个列表的大小不一致，无法进行相乘再相加操作。");
                return -1;
            }
            // 调用工具类方法进行计算
            return MoneyUtils.multiplyAndSumLists(dateDifferences, interestRates);
        } catch (ParseException e) {
            // A parse failure is rethrown unchecked and leaves the calculate click handler, so it
            // is not reported as the -1 mismatch.
            throw new RuntimeException(e);
        }
    }

    // 返回各时间段的天数、对应的利率以及时间区间
    private MutiplyTwoListRes getRateAndTimeMuitplyRes() throws ParseException {
        // 获取起息日和到期日的 Date
        Date start_datetime = TimeHelper.yyyy_MM_dd.parse(selected_start_time_str);  // 将字符串转换为Date对象
        Date end_datetime = TimeHelper.yyyy_MM_dd.parse(selected_end_time_str);  // 将字符串转换为Date对象
        // Builds three parallel lists, ordered from the end date back to the start date. Each
        // entry is one period of constant rate bounded by table dates. All lists stay empty when
        // no table date falls on or before the adjusted start.
        List<Integer> intDifferences = new ArrayList<>(); // 天数
        List<Double> rates = new ArrayList<>(); // 利率
        List<String> dateRanges = new ArrayList<>(); // 时间区间
        // Index of the newest table date on or before the start and end dates. -1 means none was
        // found.
        int startIdx = -1, endIdx = -1;

        // 调整日期以考虑包含/排除选项
        if (is_include_start_time == 0) {
            // 如果不包含起息日，则将起息日加一天
            Calendar startCal = Calendar.getInstance();
            // Excluding a boundary day is done by moving the date inward, so the day counts below
            // always count both adjusted ends.
            startCal.setTime(start_datetime);
            startCal.add(Calendar.DAY_OF_MONTH, 1);
            start_datetime = startCal.getTime();
        }
        if (is_include_end_time == 0) {
            // 如果不包含到期日，则将到期日减一天
            Calendar endCal = Calendar.getInstance();
            // Same idea for the end: it moves back one day so the end day is not counted.
            endCal.setTime(end_datetime);
            endCal.add(Calendar.DAY_OF_MONTH, -1);
            end_datetime = endCal.getTime();
        }

        // 遍历日期数组，找到起息日和到期日所在的日期索引
        for (int i = 0; i < rate_datas.size(); i++) {
            // rate_datas runs newest first, so the first index whose date is not after a target is
            // the rate period covering that target. The == -1 checks keep that first hit. Because
            // start is not after end, endIdx is never larger than startIdx.
            Date mid_datetime = TimeHelper.yyyy_MM_dd.parse(rate_datas.get(i).getDate());  // 将字符串转换为Date对象
            // 找到起息日在rateDates中的最靠后日期
            if ((mid_datetime.before(start_datetime) || mid_datetime.equals(start_datetime)) && startIdx == -1) {
                startIdx = i;
            }
            // 找到到期日在rateDates中的最靠后日期
            if ((mid_datetime.before(end_datetime) || mid_datetime.equals(end_datetime)) && endIdx == -1) {
                endIdx = i;
            }
        }

        // 根据起息日和到期日的位置进行计算
        if (startIdx >= 0 && startIdx == endIdx) {
            // 情况1: 起息日和到期日在同一利率期间（含最新的利率日期之后）

            // 计算总天数，包括起息日和到期日
            int totalDays = TimeHelper.GetGapDay(end_datetime, start_datetime) + 1;
            // Single period: the whole span is counted inclusively (gap + 1) at the rate of the
            // period covering the start.
            intDifferences.add(totalDays);
            // 使用该期间的利率
            rates.add(getRateByIdx(startIdx));
            dateRanges.add(TimeHelper.yyyy_MM_dd.format(start_datetime) + " 至 " + TimeHelper.yyyy_MM_dd.format(end_datetime));
        } else if (startIdx > 0 && endIdx == 0) {
            // 情况2: 起息日在rateDates中，到期日不早于最新的利率日期

            // 计算到期日单独的总天数
            Date endIdx_day = TimeHelper.yyyy_MM_dd.parse(rate_datas.get(endIdx).getDate());  // 将字符串转换为Date对象
            // End falls in the newest period (index 0). The first segment runs from that rate date
            // to the end date, counted inclusively.
            int lastTotalDays = TimeHelper.GetGapDay(end_datetime, endIdx_day) + 1;
            intDifferences.add(lastTotalDays);
            // 使用到期日期的利率
            rates.add(getRateByIdx(endIdx));
            dateRanges.add(TimeHelper.yyyy_MM_dd.format(endIdx_day) + " 至 " + TimeHelper.yyyy_MM_dd.format(end_datetime));

            // 下面的几组相当于循环里面对每一个日期都进行了单独的计算
            for (int i = 0; i < startIdx - 1; i++) {
                // 获取当前和下一个日期之间的天数差
                Date current_date = TimeHelper.yyyy_MM_dd.parse(rate_datas.get(i).getDate());  // 将字符串转换为Date对象
                // Covers each whole period between table entries i+1 and i, charged at entry i+1's
                // rate. Example: with startIdx 2 and endIdx 0 the loop runs once (i = 0), giving
                // three segments in all.
                Date next_date = TimeHelper.yyyy_MM_dd.parse(rate_datas.get(i + 1).getDate());  // 将字符串转换为Date对象
                intDifferences.add(TimeHelper.GetGapDay(current_date, next_date));
                // 获取当前日期对应的利率
                rates.add(getRateByIdx(i + 1));
                dateRanges.add(TimeHelper.yyyy_MM_dd.format(next_date) + " 至 " + TimeHelper.yyyy_MM_dd.format(current_date));
            }
            // 计算起息日与付息日之间的天数差
            Date current_date2 = TimeHelper.yyyy_MM_dd.parse(rate_datas.get(startIdx - 1).getDate());  // 将字符串转换为Date对象
            // The last segment runs from the start date to the next newer rate date, at the start
            // period's rate.
            intDifferences.add(TimeHelper.GetGapDay(current_date2, start_datetime));
            // 使用起息日的利率
            rates.add(getRateByIdx(startIdx));
            dateRanges.add(TimeHelper.yyyy_MM_dd.format(start_datetime) + " 至 " + TimeHelper.yyyy_MM_dd.format(current_date2));
        } else if (startIdx > 0 && endIdx > 0) {
            // 情况3: 起息日和到期日均在rateDates中

            // 计算到期日单独的总天数
            Date endIdx_day = TimeHelper.yyyy_MM_dd.parse(rate_datas.get(endIdx).getDate());  // 将字符串转换为Date对象
            // Same structure as the branch above, but the end falls in an older period, so the
            // middle loop starts at endIdx instead of 0.
            int lastTotalDays = TimeHelper.GetGapDay(end_datetime, endIdx_day) + 1;
            intDifferences.add(lastTotalDays);
            rates.add(getRateByIdx(endIdx));
            dateRanges.add(TimeHelper.yyyy_MM_dd.format(endIdx_day) + " 至 " + TimeHelper.yyyy_MM_dd.format(end_datetime));
            // 下面的几组相当于循环里面对每一个日期都进行了单独的计算
            for (int i = endIdx; i < startIdx - 1; i++) {
                // 获取当前和下一个日期之间的天数差
                Date current_date = TimeHelper.yyyy_MM_dd.parse(rate_datas.get(i).getDate());  // 将字符串转换为Date对象
                // Walks the whole periods between the end's period and the start's period. With
                // startIdx = endIdx + 1 it runs zero times, leaving two segments.
                Date next_date = TimeHelper.yyyy_MM_dd.parse(rate_datas.get(i + 1).getDate());  // 将字符串转换为Date对象
                intDifferences.add(TimeHelper.GetGapDay(current_date, next_date));
                // 获取当前日期对应的利率
                rates.add(getRateByIdx(i + 1));
                dateRanges.add(TimeHelper.yyyy_MM_dd.format(next_date) + " 至 " + TimeHelper.yyyy_MM_dd.format(current_date));
            }
            // The oldest segment runs from the start date to the date of the period just newer
            // than the start's period.
            Date current_date2 = TimeHelper.yyyy_MM_dd.parse(rate_datas.get(startIdx - 1).getDate());  // 将字符串转换为Date对象
            intDifferences.add(TimeHelper.GetGapDay(current_date2, start_datetime));
            rates.add(getRateByIdx(startIdx));
            dateRanges.add(TimeHelper.yyyy_MM_dd.format(start_datetime) + " 至 " + TimeHelper.yyyy_MM_dd.format(current_date2));
        }

        // 返回包含天数差、利率和时间区间的结果
        return new MutiplyTwoListRes(intDifferences, rates, dateRanges);
    }

    // 根据列表的索引返回利率
    private Double getRateByIdx(int idx) {
        // Picks the column chosen by the tier buttons, strips every percent sign, and converts the
        // result to a fraction. For example, "4.35%" gives 0.0435.
        switch (rate_phase_type) {
            case 1:
                return Double.parseDouble(rate_datas.get(idx).getSixMonth().replace("%", "")) / 100;
            case 2:
                return Double.parseDouble(rate_datas.get(idx).getSixToOneYear().replace("%", "")) / 100;
            case 3:
                return Double.parseDouble(rate_datas.get(idx).getOneToThreeYear().replace("%", "")) / 100;
            case 4:
                return Double.parseDouble(rate_datas.get(idx).getThreeToFiveYear().replace("%", "")) / 100;
            default:
                // Tier 5 and any other value fall back to the five-year-plus column.
                return Double.parseDouble(rate_datas.get(idx).getFiveYear().replace("%", "")) / 100;
        }
    }

    public void InitInterestRateData() {
        // 时间格式： yyyy-MM-dd
        rate_datas.clear();
        // The entries must stay in newest-first order, because the index search and the segment
        // loops depend on it. Each row holds a date and five tier rates as percent strings in the
        // tier order used by getRateByIdx.
        rate_datas.add(new BenchmarkDataModel("2015-10-24", "4.35%", "4.35%", "4.75%", "4.75%", "4.90%"));
        rate_datas.add(new BenchmarkDataModel("2015-08-26", "4.60%", "4.60%", "5.00%", "5.00%", "5.15%"));
        rate_datas.add(new BenchmarkDataModel("2015-06-28", "4.85%", "4.85%", "5.25%", "5.25%", "5.40%"));
        rate_datas.add(new BenchmarkDataModel("2015-05-11", "5.10%", "5.10%", "5.50%", "5.50%", "5.65%"));
        rate_datas.add(new BenchmarkDataModel("2015-03-01", "5.35%", "5.35%", "5.75%", "5.75%", "5.90%"));
        rate_datas.add(new BenchmarkDataModel("2014-11-22", "5.60%", "5.60%", "6.00%", "6.00%", "6.15%"));
        rate_datas.add(new BenchmarkDataModel("2012-07-06", "5.60%", "6.00%", "6.15%", "6.40%", "6.55%"));
        rate_datas.add(new BenchmarkDataModel("2012-06-08", "5.85%", "6.31%", "6.40%", "6.65%", "6.80%"));
        rate_datas.add(new BenchmarkDataModel("2011-07-07", "6.10%", "6.56%", "6.65%", "6.90%", "7.05%"));
        rate_datas.add(new BenchmarkDataModel("2011-04-06", "5.85%", "6.31%", "6.40%", "6.65%", "6.80%"));
        rate_datas.add(new BenchmarkDataModel("2011-02-09", "5.60%", "6.06%", "6.10%", "6.45%", "6.60%"));
        rate_datas.add(new BenchmarkDataModel("2010-12-26", "5.35%", "5.81%", "5.85%", "6.22%", "6.40%"));
        rate_datas.add(new BenchmarkDataModel("2010-10-20", "5.10%%", "5.56%", "5.60%", "5.96%", "6.14%"));
        rate_datas.add(new BenchmarkDataModel("2008-12-23", "4.86%", "5.31%", "5.40%", "5.76%", "5.94%"));
        rate_datas.add(new BenchmarkDataModel("2008-11-27", "5.04%", "5.58%", "5.67%", "5.94%", "6.12%"));
        rate_datas.add(new BenchmarkDataModel("2008-10-30", "6.03%", "6.66%", "6.75%", "7.02%", "7.20%"));
        rate_datas.add(new BenchmarkDataModel("2008-10-09", "6.12%", "6.93%", "7.02%", "7.29%", "7.47%"));
        rate_datas.add(new BenchmarkDataModel("2008-09-16", "6.21%", "7.20%", "7.29%", "7.56%", "7.74%"));
        rate_datas.add(new BenchmarkDataModel("2007-12-21", "6.57%", "7.47%", "7.56%", "7.74%", "7.83%"));
        rate_datas.add(new BenchmarkDataModel("2007-09-15", "6.48%", "7.29%", "7.47%", "7.65%", "7.83%"));
        rate_datas.add(new BenchmarkDataModel("2007-08-22", "6.21%", "7.02%", "7.20%", "7.38%", "7.56%"));
        rate_datas.add(new BenchmarkDataModel("2007-07-21", "6.03%", "6.84%", "7.02%", "7.20%", "7.38%"));
        rate_datas.add(new BenchmarkDataModel("2007-05-19", "5.85%", "6.57%", "6.75%", "6.93%", "7.20%"));
        rate_datas.add(new BenchmarkDataModel("2007-03-18", "5.67%", "6.39%", "6.57%", "6.75%", "7.11%"));
        rate_datas.add(new BenchmarkDataModel("2006-08-19", "5.58%", "6.12%", "6.30%", "6.48%", "6.84%"));
        rate_datas.add(new BenchmarkDataModel("2006-04-28", "5.40%", "5.85%", "6.03%", "6.12%", "6.39%"));
        rate_datas.add(new BenchmarkDataModel("2004-10-29", "5.22%", "5.58%", "5.76%", "5.85%", "6.12%"));
        rate_datas.add(new BenchmarkDataModel("2002-02-21", "5.04%", "5.31%", "5.49%", "5.58%", "5.76%"));
        rate_datas.add(new BenchmarkDataModel("1999-06-10", "5.58%", "5.85%", "5.94%", "6.03%", "6.21%"));
        rate_datas.add(new BenchmarkDataModel("1998-12-07", "6.12%", "6.39%", "6.66%", "7.20%", "7.56%"));
        rate_datas.add(new BenchmarkDataModel("1998-07-01", "6.57%", "6.93%", "7.11%", "7.65%", "8.01%"));
        rate_datas.add(new BenchmarkDataModel("1998-03-25", "7.02%", "7.92%", "9.00%", "9.72%", "10.35%"));
        rate_datas.add(new BenchmarkDataModel("1997-10-23", "7.65%", "8.64%", "9.36%", "9.90%", "10.53%"));
        rate_datas.add(new BenchmarkDataModel("1996-08-23", "9.18%", "10.08%", "10.98%", "11.70%", "12.42%"));
        rate_datas.add(new BenchmarkDataModel("1996-05-01", "9.72%", "10.98%", "13.14%", "14.94%", "15.12%"));
        rate_datas.add(new BenchmarkDataModel("1995-07-01", "10.08%", "12.06%", "13.50%", "15.12%", "15.3%"));
        rate_datas.add(new BenchmarkDataModel("1995-01-01", "9.00%", "10.98%", "12.96%", "14.58%", "14.76%"));
        rate_datas.add(new BenchmarkDataModel("1993-07-11", "9.00%", "10.98%", "12.24%", "13.86%", "14.04%"));
        rate_datas.add(new BenchmarkDataModel("1993-05-15", "8.82%", "9.36%", "10.80%", "12.06%", "12.24%"));
        rate_datas.add(new BenchmarkDataModel("1991-04-21", "8.10%", "8.64%", "9.00%", "9.54%", "9.72%"));
    }

    // 指定利率弹窗
    private void assign_rate_picker() {
        // Lists the table dates in table order, so the picker's index maps directly to a row of
        // rate_datas.
        List<String> pv_data = new ArrayList<>();
        for (int i = 0; i < rate_datas.size(); i++) { // 将List<BenchmarkDataModel> 转换成普通的 List<String>
            pv_data.add(rate_datas.get(i).getDate());
        }
        assign_rate_pv = new OptionsPickerView.Builder(this, (options1, options2, options3, v) -> {
            //返回的分别是三个级别的选中位置
            String tx = pv_data.get(options1);
            // Shows the chosen date on the button and loads that row's five tier values, still in
            // percent, into the BM_ fields for the fixed-rate mode.
            assign_rate_choose_bt.setText(tx);
            // Finds the row by matching its date string and stops at the first match.
            for (BenchmarkDataModel data : rate_datas) {
                if (data.getDate().equals(tx)) {
                    String six_mon = data.getSixMonth().replace("%", ""),
                            six_mon_to_one = data.getSixToOneYear().replace("%", ""),
                            one_to_three = data.getOneToThreeYear().replace("%", ""),
                            three_to_five = data.getThreeToFiveYear().replace("%", ""),
                            more_than_five = data.getFiveYear().replace("%", "");
                    // Parsing here means the calculation needs no string handling later. The /100
                    // happens when the tier is applied.
                    BM_SixMonthValue = Double.parseDouble(six_mon);
                    BM_SixToOneYearValue = Double.parseDouble(six_mon_to_one);
                    BM_OneToThreeValue = Double.parseDouble(one_to_three);
                    BM_ThreeToFiveValue = Double.parseDouble(three_to_five);
                    BM_FiveYearValue = Double.parseDouble(more_than_five);
                    assign_rate_show_tv.setText("6月内 " + six_mon + "%, 6月-1年 " + six_mon_to_one + "%, 1年-3年 " + one_to_three + "%, 3-5年 " + three_to_five + "%, 5年以上 " + more_than_five + "%");
                    break;
                }
            }

        }).setTitleText("选择基准利率日期").setCancelText("取消")//取消按钮
                .setSubmitText("确定")//确定按钮文字
                .setContentTextSize(20)//设置滚轮文字大小
                .setDividerColor(Color.LTGRAY)//设置分割线的颜色
                .setSelectOptions(0, 1)//默认选中项
                .setTitleColor(Color.BLACK).setSubmitColor(Color.GRAY).setCancelColor(Color.GRAY).setTitleBgColor(Color.WHITE).setBgColor(Color.WHITE).setTextColorCenter(Color.BLACK)
                .isCenterLabel(false).setLabels("", "", "").setBackgroundId(0x66000000) //设置外部遮罩颜色
                .build();

        // Without this data the picker has nothing to show. It must come after build, because the
        // Builder only sets up the dialog.
        assign_rate_pv.setPicker(pv_data);//添加数据
    }

    /**
     * Sets the default dates, from the oldest table date to today, and limits both pickers to that
     * range, so every selectable start has a covering rate period.
     */
    public void init_s_e_time_picker() {
        // 起息日时间选择器
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        // The last table entry is the oldest. Calendar months are 0-based, hence getMonthValue() -
        // 1.
        int startYear = LocalDate.parse(rate_datas.get(rate_datas.size() - 1).getDate()).getYear(),
                startMonth = LocalDate.parse(rate_datas.get(rate_datas.size() - 1).getDate()).getMonthValue() - 1,
                startDay = LocalDate.parse(rate_datas.get(rate_datas.size() - 1).getDate()).getDayOfMonth();
        start_time_tv.setText(rate_datas.get(rate_datas.size() - 1).getDate());
        // The displayed text and the stored string are set together, because the calculation reads
        // only the string field.
        selected_start_time_str = rate_datas.get(rate_datas.size() - 1).getDate();

        // Today becomes the default end date and the upper limit for both pickers.
        LocalDate currentDate = LocalDate.now();
        int endYear = currentDate.getYear(),
                endMonth = currentDate.getMonthValue() - 1,
                endDay = currentDate.getDayOfMonth();

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        // 格式化并设置TextView文本
        end_time_tv.setText(currentDate.format(formatter)); // 输出当前日期
        selected_end_time_str = currentDate.format(formatter);

        startDate.set(startYear, startMonth, startDay);
        endDate.set(endYear, endMonth, endDay);

        // The start picker stores whatever date is chosen without checking it against the end. The
        // calculate step runs that check later.
        start_time_pv = new TimePickerView.Builder(this, (date, v) -> {
            selected_start_time_str = TimeHelper.yyyy_MM_dd.format(date);
            start_time_tv.setText(selected_start_time_str);
        }).setType(new boolean[]{true, true, true, false, false, false}).setCancelText("取消").setSubmitText("确定").setContentSize(18).setTitleSize(20).setTitleText("日期选择").setOutSideCancelable(true)
                .isCyclic(false)
                .setTitleColor(Color.BLACK).setSubmitColor(Color.GRAY).setCancelColor(Color.GRAY).setTitleBgColor(Color.WHITE).setBgColor(Color.WHITE).setDate(startDate).setRangDate(startDate, endDate)// 设置起始和结束日期
                .setLabel("年", "月", "日", "", "", "").isCenterLabel(false).isDialog(false)
                .build();

        // 结束日期时间选择器
        end_time_pv = new TimePickerView.Builder(this, (date, v) -> {
            String inputDateStr = TimeHelper.yyyy_MM_dd.format(date);
            // A chosen end date is kept only if TimeHelper accepts it together with the current
            // start and inclusion flags. Otherwise the previous end date stays.
            if (TimeHelper.is_s_e_time_valid(selected_start_time_str, is_include_start_time, inputDateStr, is_include_end_time)) {
                end_time_tv.setText(inputDateStr);
                selected_end_time_str = inputDateStr;
            }
        }).setType(new boolean[]{true, true, true, false, false, false}).setCancelText("取消").setSubmitText("确定").setContentSize(18).setTitleSize(20).setTitleText("日期选择").setOutSideCancelable(true)
                .isCyclic(false)
                .setTitleColor(Color.BLACK).setSubmitColor(Color.GRAY).setCancelColor(Color.GRAY).setTitleBgColor(Color.WHITE).setBgColor(Color.WHITE).setDate(endDate).setRangDate(startDate, endDate)// 设置起始和结束日期
                .setLabel("年", "月", "日", "", "", "").isCenterLabel(false).isDialog(false)
                .build();

    }

    @Override
    protected void onEventBusArrived(Object model) {

    }
}
