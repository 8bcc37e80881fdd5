/*
 * Computes a tiered risk-agency fee from an amount and five per-tier percentages entered by the
 * user. initChildView binds the amount field, the five rate fields and their plus/minus buttons,
 * then registers two toolbar actions: one clears the amount, the other splits the amount across
 * tiers bounded at 1, 5, 10 and 50 million, multiplies each slice by its tier rate and prints one
 * line per slice plus a total. The plus/minus buttons go through setupRateButton and adjustRate,
 * which step a rate field by one and clamp it to that tier's entry in minRates or maxRates.
 */
package com.selvenex.crosscursor.Activity.Calculate;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.R;

import java.text.DecimalFormat;

public class CalculationRiskAgentFee extends BaseActivity{
    private EditText[] rateInputs = new EditText[5];
    private EditText inputAmount;
    private TextView resultText;
    private final double[] minRates = {0, 0, 0, 0, 0}; // 最低比例
    /**
     * Upper limits in percent, shrinking from the lowest tier to the highest; they are applied
     * only by adjustRate when a plus button is pressed.
     */
    private final double[] maxRates = {18, 15, 12, 9, 6}; // 最大比例
    public CalculationRiskAgentFee() {
        super("风险代理费计算");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_risk_agent_fee_calculation;
    }

    @Override
    protected void initChildView() {
        // 初始化控件
        inputAmount = findViewById(R.id.input_amount);
        resultText = findViewById(R.id.text_result);

        rateInputs[0] = findViewById(R.id.input_rate1);
        rateInputs[1] = findViewById(R.id.input_rate2);
        rateInputs[2] = findViewById(R.id.input_rate3);
        rateInputs[3] = findViewById(R.id.input_rate4);
        rateInputs[4] = findViewById(R.id.input_rate5);

        // 设置各档位按钮监听器
        setupRateButton(R.id.btn_rate1_increase, R.id.btn_rate1_decrease, rateInputs[0],maxRates[0],minRates[0]);
        setupRateButton(R.id.btn_rate2_increase, R.id.btn_rate2_decrease, rateInputs[1],maxRates[1],minRates[1]);
        setupRateButton(R.id.btn_rate3_increase, R.id.btn_rate3_decrease, rateInputs[2],maxRates[2],minRates[2]);
        setupRateButton(R.id.btn_rate4_increase, R.id.btn_rate4_decrease, rateInputs[3],maxRates[3],minRates[3]);
        setupRateButton(R.id.btn_rate5_increase, R.id.btn_rate5_decrease, rateInputs[4],maxRates[4],minRates[4]);


        AddCustomToolBarItem(
                R.drawable.svg_reset, (View.OnClickListener) view -> inputAmount.setText(""),
                R.drawable.svg_calculate, (View.OnClickListener) view -> {
                    String amountStr = inputAmount.getText().toString().trim();
                    if (amountStr.isEmpty()) {
                        resultText.setText("请输入标的金额");
                        return;
                    }

                    // The outer catch covers only the amount parse; a bad rate field is handled
                    // inside the loop below, so one unreadable rate does not abort the whole
                    // result.
                    try {
                        double amount = Double.parseDouble(amountStr);
                        // Tier boundaries in yuan, computed as int products; the largest,
                        // 50,000,000, fits in an int before widening to double.
                        double[] thresholds = {100 * 10000, 500 * 10000, 1000 * 10000, 5000 * 10000};
                        String[] levelLabels = {
                                "0 - 100 万", "100 - 500 万", "500 - 1000 万", "1000 - 5000 万", "5000 万以上"
                        };
                        double[] rates = new double[5];

                        // 获取所有输入框的比例
                        for (int i = 0; i < 5; i++) {
                            try {
                                // Percent becomes a fraction, so 18 turns into 0.18; empty or
                                // non-numeric text counts as a zero rate and shows no message.
                                rates[i] = Double.parseDouble(rateInputs[i].getText().toString()) / 100.0;
                            } catch (NumberFormatException e) {
                                rates[i] = 0; // 默认值防止崩溃
                            }
                        }

                        double total = 0;
                        double prev = 0;
                        StringBuilder breakdown = new StringBuilder();
                        // Two decimals with thousands grouping, so 1234567.8 prints as
                        // 1,234,567.80.
                        DecimalFormat df = new DecimalFormat("#,##0.00");

                        // Walks the tiers in order with prev as the lower bound of the current
                        // slice. For 6,000,000: tier 0 takes 1,000,000, tier 1 takes 4,000,000,
                        // tier 2 takes min(6,000,000, 10,000,000) minus 5,000,000 = 1,000,000;
                        // prev then becomes 10,000,000, the amount is not greater, and the loop
                        // stops after three lines.
                        for (int i = 0; i < 5; i++) {
                            // The last tier has no fixed ceiling, so its bound is the amount
                            // itself and the slice is everything above 50,000,000.
                            double upper = (i < 4) ? thresholds[i] : amount;
                            // An amount ending exactly on a boundary, such as 1,000,000, stops at
                            // the next tier instead of printing a zero-length slice; zero or a
                            // negative amount prints no tier lines and a total of 0.00.
                            if (amount > prev) {
                                double segment = Math.min(amount, upper) - prev;
                                double fee = segment * rates[i];
                                total += fee;

                                // The rate is shown as a percent rounded to six decimals: 0.18
                                // times 1e8 rounds to 18,000,000, and dividing by 1e6 gives 18.0.
                                breakdown.append(levelLabels[i])
                                        .append("：")
                                        .append(df.format(segment))
                                        .append(" × ")
                                        .append(Math.round(rates[i] * 1e8) / 1e6)
                                        .append("% = ")
                                        .append("¥")
                                        .append(df.format(fee))
                                        .append("\n");
                            } else {
                                break;
                            }
                            prev = upper;
                        }

                        breakdown.append("总计：¥").append(df.format(total));
                        resultText.setText(breakdown.toString());

                    } catch (NumberFormatException e) {
                        resultText.setText("请输入有效的金额");
                    }
                }
        );
    }

    /**
     * The increase listener receives only max and the decrease listener only min, so each
     * direction clamps against its own bound.
     */
    private void setupRateButton(int increaseId, int decreaseId, EditText target,double max,double min) {
        Button btnIncrease = findViewById(increaseId);
        Button btnDecrease = findViewById(decreaseId);

        btnIncrease.setOnClickListener(v -> adjustRate(target, 1, max));
        btnDecrease.setOnClickListener(v -> adjustRate(target, -1, min));
    }

    /**
     * Clamping is checked only in the direction of delta: with max 18 and current 17.5, plus gives
     * 18.5 and is cut to 18; with min 0 and current 0.5, minus gives -0.5 and is raised to 0.
     * Unparseable text is reset to 0.0 instead of stepped.
     */
    private void adjustRate(EditText target, double delta, double bound) {
        try {
            double current = Double.parseDouble(target.getText().toString());
            double target_value = current + delta;
            if(delta > 0 && target_value > bound)    target_value = bound;
            if(delta < 0 && target_value < bound)    target_value = bound;
            target.setText(String.valueOf(target_value));
        } catch (NumberFormatException e) {
            target.setText("0.0"); // 异常时设置为0
        }
    }

    // 核心计算逻辑
    private double calculateRiskFee(double amount) {
        // 阈值 (单位：元)
        double[] thresholds = {100*10000, 500*10000, 1000*10000, 5000*10000}; // 100万,500万,1000万,5000万
        double[] rates = new double[5]; // 5个档位比例

        // 从输入框获取比例 (带安全解析)
        for (int i = 0; i < 5; i++) {
            try {
                rates[i] = Double.parseDouble(rateInputs[i].getText().toString()) / 100;
            } catch (NumberFormatException e) {
                rates[i] = 0; // 解析失败时设为0
            }
        }

        double fee = 0;
        if (amount <= thresholds[0]) {
            fee = amount * rates[0];
        } else if (amount <= thresholds[1]) {
            fee = thresholds[0] * rates[0]
                    + (amount - thresholds[0]) * rates[1];
        } else if (amount <= thresholds[2]) {
            fee = thresholds[0] * rates[0]
                    + (thresholds[1] - thresholds[0]) * rates[1]
                    + (amount - thresholds[1]) * rates[2];
        } else if (amount <= thresholds[3]) {
            fee = thresholds[0] * rates[0]
                    + (thresholds[1] - thresholds[0]) * rates[1]
                    + (thresholds[2] - thresholds[1]) * rates[2]
                    + (amount - thresholds[2]) * rates[3];
        } else {
            fee = thresholds[0] * rates[0]
                    + (thresholds[1] - thresholds[0]) * rates[1]
                    + (thresholds[2] - thresholds[1]) * rates[2]
                    + (thresholds[3] - thresholds[2]) * rates[3]
                    + (amount - thresholds[3]) * rates[4];
        }
        return fee;
    }

    @Override
    protected void onEventBusArrived(Object event) {

    }
}
