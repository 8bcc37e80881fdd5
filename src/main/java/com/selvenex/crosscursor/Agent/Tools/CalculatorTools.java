/*
 * Provides five stateless arithmetic tools for the agent, each logging its arguments and result
 * through ReApp.debug. divide and round build BigDecimal values from each double's decimal string,
 * so HALF_UP rounding works on the digits the caller sees rather than the binary value.
 */
package com.selvenex.crosscursor.Agent.Tools;

import com.selvenex.crosscursor.ReApp;

import dev.langchain4j.agent.tool.Tool;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class CalculatorTools {

    @Tool("对一组数字进行求和运算。参数 numbers 是一个数字数组，返回所有数字的总和。")
    public double sum(List<Double> numbers) {
        ReApp.debug("INFO: Tool Call - sum | numbers=" + numbers);
        // A null or empty list sums to 0.0.
        if (numbers == null || numbers.isEmpty()) {
            return 0.0;
        }
        double result = numbers.stream().mapToDouble(Double::doubleValue).sum();
        ReApp.debug("INFO: Tool Result - sum | result=" + result);
        return result;
    }

    @Tool("对一组数字进行乘法运算。参数 numbers 是一个数字数组，返回所有数字的乘积。")
    public double multiply(List<Double> numbers) {
        ReApp.debug("INFO: Tool Call - multiply | numbers=" + numbers);
        // A null or empty list returns 0.0, while a one-element list returns that element because
        // the reduction starts at 1.0.
        if (numbers == null || numbers.isEmpty()) {
            return 0.0;
        }
        double result = numbers.stream().mapToDouble(Double::doubleValue).reduce(1.0, (a, b) -> a * b);
        ReApp.debug("INFO: Tool Result - multiply | result=" + result);
        return result;
    }

    @Tool("进行除法运算。参数 dividend 是被除数，divisor 是除数，scale 是保留小数位数（默认2位）。如果除数为0，返回Double.MAX_VALUE表示错误。")
    public double divide(double dividend, double divisor, int scale) {
        ReApp.debug("INFO: Tool Call - divide | dividend=" + dividend + ", divisor=" + divisor + ", scale=" + scale);
        // A zero divisor, including -0.0, returns the Double.MAX_VALUE marker, so callers must
        // check for it rather than expect an exception.
        if (divisor == 0) {
            ReApp.debug("INFO: Tool Result - divide | Error: divisor is 0");
            return Double.MAX_VALUE;  // 错误标记
        }
        // With dividend 10, divisor 3 and scale 2 the result is 3.33; a NaN or infinite argument
        // makes the BigDecimal constructor throw NumberFormatException.
        BigDecimal bd = new BigDecimal(String.valueOf(dividend));
        BigDecimal result = bd.divide(new BigDecimal(String.valueOf(divisor)), scale, RoundingMode.HALF_UP);
        double value = result.doubleValue();
        ReApp.debug("INFO: Tool Result - divide | result=" + value);
        return value;
    }

    @Tool("进行减法运算。参数 minuend 是被减数，subtrahend 是减数，返回差值。")
    public double subtract(double minuend, double subtrahend) {
        ReApp.debug("INFO: Tool Call - subtract | minuend=" + minuend + ", subtrahend=" + subtrahend);
        double result = minuend - subtrahend;
        ReApp.debug("INFO: Tool Result - subtract | result=" + result);
        return result;
    }

    @Tool("四舍五入运算。参数 value 是要四舍五入的数字，scale 是保留的小数位数。")
    public double round(double value, int scale) {
        ReApp.debug("INFO: Tool Call - round | value=" + value + ", scale=" + scale);
        // Going through the string, 2.675 with scale 2 rounds to 2.68, and HALF_UP sends -2.5 with
        // scale 0 to -3.
        BigDecimal bd = new BigDecimal(String.valueOf(value));
        BigDecimal result = bd.setScale(scale, RoundingMode.HALF_UP);
        double rounded = result.doubleValue();
        ReApp.debug("INFO: Tool Result - round | result=" + rounded);
        return rounded;
    }

}
