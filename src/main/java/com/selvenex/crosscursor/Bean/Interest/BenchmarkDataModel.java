/*
 * Holds one dated row of benchmark rates split into five term bands, from six months or less up to
 * over five years, with every value kept as a String exactly as supplied. It has no logic:
 * instances are filled either through the six-argument constructor or through the no-argument
 * constructor plus setters.
 */
package com.selvenex.crosscursor.Bean.Interest;

public class BenchmarkDataModel {
    private String date; // 时间
    private String sixMonth; // 六个月以内(含)
    private String sixToOneYear; // 六个月至一年(含)
    private String oneToThreeYear; // 一至三年(含)
    private String threeToFiveYear; // 三至五年(含)
    private String fiveYear; // 五年以上
    
    public BenchmarkDataModel() {
    }
    
    /**
     * Arguments follow field order, date first and then the bands from shortest to longest term;
     * swapping two Strings here still compiles but stores a rate under the wrong band.
     */
    public BenchmarkDataModel(String date, String sixMonth, String sixToOneYear, String oneToThreeYear, String threeToFiveYear, String fiveYear) {
        this.date = date;
        this.sixMonth = sixMonth;
        this.sixToOneYear = sixToOneYear;
        this.oneToThreeYear = oneToThreeYear;
        this.threeToFiveYear = threeToFiveYear;
        this.fiveYear = fiveYear;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSixMonth() {
        return sixMonth;
    }

    public void setSixMonth(String sixMonth) {
        this.sixMonth = sixMonth;
    }

    public String getSixToOneYear() {
        return sixToOneYear;
    }

    public void setSixToOneYear(String sixToOneYear) {
        this.sixToOneYear = sixToOneYear;
    }

    public String getOneToThreeYear() {
        return oneToThreeYear;
    }

    public void setOneToThreeYear(String oneToThreeYear) {
        this.oneToThreeYear = oneToThreeYear;
    }

    public String getThreeToFiveYear() {
        return threeToFiveYear;
    }

    public void setThreeToFiveYear(String threeToFiveYear) {
        this.threeToFiveYear = threeToFiveYear;
    }

    public String getFiveYear() {
        return fiveYear;
    }

    public void setFiveYear(String fiveYear) {
        this.fiveYear = fiveYear;
    }
}
