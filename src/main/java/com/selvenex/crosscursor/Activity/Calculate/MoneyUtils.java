/*
 * Computes a quantity-times-price total, and turns a non-negative decimal amount string into
 * Chinese uppercase money text. format checks the string with checkPrice, rounds it to two places
 * with the caller's RoundingMode and drops trailing zeros. It then renders the integer part with
 * getUpperInt and any fraction with getUpperDecimal, joined by 元. An amount with no fraction left
 * ends in 元整 instead. Three static tables map digits, integer place units and fraction units to
 * their characters.
 */
package com.selvenex.crosscursor.Activity.Calculate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Objects;

/**
 * 价格工具类.
 */
public class MoneyUtils {

    /**
     * 两集合乘积相加.
     *
     * @param listA 集合A.(数量)
     * @param listB 集合B.(价格)
     * @return 乘积之和.
     */
    public static double multiplyAndSumLists(List<Integer> listA, List<Double> listB) {
        // The loop sums only the first size-1 products and the last one is added after it, so an
        // empty listA fails at get(-1). listB must hold at least as many entries as listA.
        double result = 0;
        for (int i = 0; i < listA.size() - 1; i++) {
            result += listA.get(i) * listB.get(i);
        }
        result += listA.get(listA.size() - 1) * listB.get(listA.size() - 1);
        return result;
    }

    /**
     * 转换价格.
     *
     * @param price        金额.
     * @param roundingMode 取整模式.
     * @return 转换结果，格式如：拾贰元贰角叁分
     */
    public static String format(String price, RoundingMode roundingMode) {
        // 检测金额.
        checkPrice(price);

        // Only the exact string "0" takes this shortcut; other spellings of zero go through
        // rounding below.
        if ("0".equals(price)) {
            return "零元";
        }

        StringBuilder builder;

        final BigDecimal bigDecimal = new BigDecimal(price);
        // For example "12.50" becomes "12.5" and "12.00" becomes "12", so the dot test below
        // decides whether any fraction is left after rounding.
        final String priceText = bigDecimal.setScale(2, roundingMode).stripTrailingZeros().toPlainString();

        if (priceText.contains(".")) {

            final int indexPoint = priceText.indexOf(".");

            StringBuilder integer = getUpperInt(priceText.substring(0, indexPoint));
            StringBuilder decimal = getUpperDecimal(priceText.substring(indexPoint + 1));
            // For "12.23" this joins 壹拾贰, 元 and 贰角叁分.
            return integer.append("元").append(decimal).toString();

        } else {
            builder = getUpperInt(priceText);
            return builder.append("元整").toString();
        }

    }

    /**
     * 检验price参数.
     *
     * @param price 金额.
     * @throws IllegalArgumentException 参数不能为null，不能为空，不能小于0.
     */
    private static void checkPrice(String price) {
        Objects.isNull(price);
        if (price == null || price.isEmpty()) {
            throw new IllegalArgumentException("price参数为null或者为空");
        }

        // Only NumberFormatException is caught, so the negative-amount IllegalArgumentException
        // passes straight out. A string that can't be parsed is rethrown with the price in its
        // message.
        try {
            if (new BigDecimal(price).compareTo(BigDecimal.ZERO) < 0) {
                throw new IllegalArgumentException("price参数小于0,price:" + price);
            }
        } catch (NumberFormatException e) {
            throw new NumberFormatException("price参数无法被转换为数字,price:" + price);
        }

    }

    /**
     * 数字对应的大写字符.
     */
    private static final String[] UPPERCASE_NUMBER = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};

    /**
     * 整数部分对应的位数.
     */
    private static final String[] UPPERCASE_POSITION_NUMBER = {"", "拾", "佰", "仟", "万", "拾", "佰", "仟", "亿"};

    /**
     * 小数部分对应位数.
     */
    private static final String[] UPPERCASE_DECIMAL_NUMBER = {"", "角", "分"};


    /**
     * 转换整数部分.
     *
     * @param digit 整数部分.
     * @return 大写整数部分.
     */
    private static StringBuilder getUpperInt(String digit) {
        if ("0".equals(digit)) {
            return new StringBuilder("零");
        }

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < digit.length(); i++) {
            result.append(UPPERCASE_NUMBER[digit.charAt(i) - '0']);
        }

        // Units are inserted from the right so the lower indexes stay valid. j counts the digits
        // to the right of position i and wraps from 8 (亿) back to 1 (拾). For "1005", 壹零零伍 becomes
        // 壹仟零佰零拾伍.
        for (int i = digit.length() - 1, j = 1; i > 0; i--) {
            result.insert(i, UPPERCASE_POSITION_NUMBER[j]);
            if (j == 8) {
                j = 1;
            } else {
                j ++;
            }
        }

        // The cleanup runs in a fixed order: a zero followed by 拾, 佰 or 仟 collapses to 零, and a
        // zero before 万 or 亿 is dropped in favour of the unit. Runs of 零 are then merged, an empty
        // 万 group after 亿 is removed, and a trailing 零 is cut. For example 壹仟零佰零拾伍 ends as 壹仟零伍.
        while (result.indexOf("零拾") != -1) {
            result.replace(result.indexOf("零拾"), result.indexOf("零拾") + 2, "零");
        }
        while (result.indexOf("零佰") != -1) {
            result.replace(result.indexOf("零佰"), result.indexOf("零佰") + 2, "零");
        }
        while (result.indexOf("零仟") != -1) {
            result.replace(result.indexOf("零仟"), result.indexOf("零仟") + 2, "零");
        }
        while (result.indexOf("零万") != -1) {
            result.replace(result.indexOf("零万"), result.indexOf("零万") + 2, "万");
        }
        while (result.indexOf("零亿") != -1) {
            result.replace(result.indexOf("零亿"), result.indexOf("零亿") + 2, "亿");
        }
        while (result.indexOf("零零") != -1) {
            result.replace(result.indexOf("零零"), result.indexOf("零零") + 2, "零");
        }
        while (result.indexOf("亿万") != -1) {
            result.replace(result.indexOf("亿万"), result.indexOf("亿万") + 2, "亿");
        }
        // Strips the 零 left when the last digits are 0, so "10" goes from 壹拾零 to 壹拾.
        while (result.lastIndexOf("零") == result.length()-1) {
            result.delete(result.lastIndexOf("零"), result.lastIndexOf("零") + 1);
        }

        return result;
    }

    /**
     * 转换小数部分.
     *
     * @param digit 小数部分.
     * @return 大写小数部分.
     */
    private static StringBuilder getUpperDecimal(String digit) {
        StringBuilder result = new StringBuilder(digit);
        // Each digit becomes a one-character numeral, so the indexes stay aligned.
        for (int i = 0; i < result.length(); i++) {
            result.replace(i, i + 1, UPPERCASE_NUMBER[result.charAt(i) - '0']);
        }

        // Working right to left, the unit for fraction digit i (counting from 1) is inserted after
        // that digit. The table covers only two digits, which the scale of 2 in format ensures.
        // For example "05" becomes 零角伍分.
        for (int i = result.length(); i > 0; i--) {
            result.insert(i, UPPERCASE_DECIMAL_NUMBER[i]);
        }
        return result;
    }
}
