/*
 * Stands in for com.haibin.calendarview.Calendar (the CalendarView library's day bean), which no
 * registry serves. One day of the month grid: year, month (1-12), day, its Chinese lunar text
 * (worked out with android.icu.util.ChineseCalendar), whether it is today / in the shown month,
 * and the scheme marks (one scheme text and colour, plus a list of Scheme bars) that
 * CalendarView.setSchemeDate puts on it. toString() is the "yyyyMMdd" key of setSchemeDate's map.
 */
package com.haibin.calendarview;

import java.util.ArrayList;
import java.util.List;

public class Calendar {

    private static final String[] LUNAR_MONTHS = {"正月", "二月", "三月", "四月", "五月", "六月",
            "七月", "八月", "九月", "十月", "冬月", "腊月"};
    private static final String[] LUNAR_DAY_TENS = {"初", "十", "廿", "三"};
    private static final String[] LUNAR_DIGITS = {"", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    private int year;
    private int month;
    private int day;
    private boolean currentMonth;
    private boolean currentDay;
    private String lunar;
    private String scheme;
    private int schemeColor;
    private List<Scheme> schemes;

    /** One mark of a day: a colour and a short text. */
    public static class Scheme {
        private final int shcemeColor;
        private final String scheme;

        public Scheme(int shcemeColor, String scheme) {
            this.shcemeColor = shcemeColor;
            this.scheme = scheme;
        }

        public int getShcemeColor() {
            return shcemeColor;
        }

        String getScheme() {
            return scheme;
        }
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
        lunar = null;
    }

    /** 1-12. */
    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
        lunar = null;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
        lunar = null;
    }

    /** Whether the day belongs to the month that the view shows (the grid also holds days of the months around it). */
    public boolean isCurrentMonth() {
        return currentMonth;
    }

    void setCurrentMonth(boolean currentMonth) {
        this.currentMonth = currentMonth;
    }

    public boolean isCurrentDay() {
        return currentDay;
    }

    void setCurrentDay(boolean currentDay) {
        this.currentDay = currentDay;
    }

    /** The lunar date: the month's name on its first day ("正月", "闰四月"), else the day ("初五", "廿三"). */
    public String getLunar() {
        if (lunar == null) lunar = lunarText(year, month, day);
        return lunar;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public int getSchemeColor() {
        return schemeColor;
    }

    public void setSchemeColor(int schemeColor) {
        this.schemeColor = schemeColor;
    }

    public List<Scheme> getSchemes() {
        return schemes;
    }

    public void addScheme(int schemeColor, String scheme) {
        if (schemes == null) schemes = new ArrayList<>();
        schemes.add(new Scheme(schemeColor, scheme));
    }

    boolean hasScheme() {
        return (scheme != null && !scheme.isEmpty()) || (schemes != null && !schemes.isEmpty());
    }

    /** Takes over the marks of the calendar given to setSchemeDate for this day (or drops them for null). */
    void mergeScheme(Calendar from) {
        scheme = from == null ? null : from.scheme;
        schemeColor = from == null ? 0 : from.schemeColor;
        schemes = from == null || from.schemes == null ? null : new ArrayList<>(from.schemes);
    }

    /** Days before, equal or after: compares year, month and day. */
    int compareTo(Calendar o) {
        return Integer.compare(key(), o.key());
    }

    private int key() {
        return year * 10000 + month * 100 + day;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Calendar)) return false;
        Calendar c = (Calendar) o;
        return year == c.year && month == c.month && day == c.day;
    }

    @Override
    public int hashCode() {
        return key();
    }

    @Override
    public String toString() {
        return year + (month < 10 ? "0" + month : String.valueOf(month)) + (day < 10 ? "0" + day : String.valueOf(day));
    }

    private static String lunarText(int year, int month, int day) {
        if (year <= 0 || month <= 0 || day <= 0) return "";
        java.util.Calendar solar = java.util.Calendar.getInstance();
        solar.clear();
        solar.set(year, month - 1, day, 12, 0, 0);
        android.icu.util.ChineseCalendar cc = new android.icu.util.ChineseCalendar(solar.getTime());
        int lunarDay = cc.get(android.icu.util.ChineseCalendar.DAY_OF_MONTH);
        if (lunarDay == 1) {
            int lunarMonth = cc.get(android.icu.util.ChineseCalendar.MONTH);
            boolean leap = cc.get(android.icu.util.ChineseCalendar.IS_LEAP_MONTH) == 1;
            return (leap ? "闰" : "") + LUNAR_MONTHS[lunarMonth];
        }
        if (lunarDay == 10) return "初十";
        if (lunarDay == 20) return "二十";
        if (lunarDay == 30) return "三十";
        return LUNAR_DAY_TENS[lunarDay / 10] + LUNAR_DIGITS[lunarDay % 10];
    }
}
