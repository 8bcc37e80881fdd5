package com.selvenex.crosscursor.Bean.Interest;

/**
 * LPR数据模型类
 * 用于存储LPR(贷款市场报价利率)数据
 */
public class LprDataModel {
    /**
     * Rates stay as strings and are never parsed or checked here. The accessor names follow these
     * underscore field names, so renaming a field renames its getter and setter.
     */
    private String date; // 时间
    private String one_year; // 1年期LPR
    private String five_year; // 5年期LPR

    public LprDataModel() {
    }

    /**
     * Parameter order is date, one-year, five-year. All are Strings, so a swap is not caught at
     * compile time.
     */
    public LprDataModel(String date, String one_year, String five_year) {
        this.date = date;
        this.one_year = one_year;
        this.five_year = five_year;
    }

    /**
     * 获取日期
     * @return 日期字符串
     */
    public String getDate() {
        return date;
    }

    /**
     * 设置日期
     * @param date 日期字符串
     */
    public void setDate(String date) {
        this.date = date;
    }

    /**
     * 获取1年期LPR
     * @return 1年期LPR字符串
     */
    public String getOne_year() {
        return one_year;
    }

    /**
     * 设置1年期LPR
     * @param one_year 1年期LPR字符串
     */
    public void setOne_year(String one_year) {
        this.one_year = one_year;
    }

    /**
     * 获取5年期LPR
     * @return 5年期LPR字符串
     */
    public String getFive_year() {
        return five_year;
    }

    /**
     * 设置5年期LPR
     * @param five_year 5年期LPR字符串
     */
    public void setFive_year(String five_year) {
        this.five_year = five_year;
    }
}
