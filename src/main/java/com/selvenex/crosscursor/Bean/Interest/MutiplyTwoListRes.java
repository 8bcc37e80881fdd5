/*
 * Bundles the inputs of a pairwise list product: integer counts in list1, the rates actually used
 * in list2, one label per entry, the unshifted rates and a shift percentage. The class computes
 * nothing itself; getters hand back the stored list references and setters replace them.
 */
package com.selvenex.crosscursor.Bean.Interest;

import java.util.ArrayList;
import java.util.List;

/**
 * 计算两个列表乘积的结果类
 */
public class MutiplyTwoListRes {
    private List<Integer> list1; // 用于计算的数值列表（如天数）
    private List<Double> list2;  // 当前计算用的利率列表（可能已经过平移调整）
    private List<String> dateRanges; // 日期标签
    private List<Double> originRates; // 原始利率值
    private double promotePercent; // 利率提升百分比（仅当有平移调整时使用）

    /**
     * Used when rates were not shifted: originRates becomes a new ArrayList copy of list2, so
     * later edits to list2 do not show in originRates, and promotePercent stays 0. A null list2
     * makes the copy throw NullPointerException.
     */
    public MutiplyTwoListRes(List<Integer> list1, List<Double> list2, List<String> dateRanges) {
        this.promotePercent = 0;
        this.list1 = list1;
        this.list2 = list2;
        this.dateRanges = dateRanges;
        // 默认情况下，原始利率值与list值相同
        this.originRates = new ArrayList<>(list2);
        this.promotePercent = 0; // 默认没有提升
    }
    
    /**
     * Stores originRates as passed without copying, so it shares the list with list2 if a caller
     * passes the same one.
     */
    public MutiplyTwoListRes(List<Integer> list1, List<Double> list2, List<String> dateRanges, 
                           List<Double> originRates, double promotePercent) {
        this.list1 = list1;
        this.list2 = list2;
        this.dateRanges = dateRanges;
        this.originRates = originRates;
        this.promotePercent = promotePercent;
    }
    
    public List<Integer> getList1() {
        return list1;
    }

    public void setList1(List<Integer> list1) {
        this.list1 = list1;
    }

    public List<Double> getList2() {
        return list2;
    }

    public void setList2(List<Double> list2) {
        this.list2 = list2;
    }

    public List<String> getDateRanges() {
        return dateRanges;
    }

    public void setDateRanges(List<String> dateRanges) {
        this.dateRanges = dateRanges;
    }
    
    public List<Double> getOriginRates() {
        return originRates;
    }

    public void setOriginRates(List<Double> originRates) {
        this.originRates = originRates;
    }

    public double getPromotePercent() {
        return promotePercent;
    }

    public void setPromotePercent(double promotePercent) {
        this.promotePercent = promotePercent;
    }
}
