/*
 * Formats dates and time spans into short Chinese labels such as relative age, time remaining or
 * decade of birth, counts natural and working days between date strings, sets ProgressBar progress
 * from elapsed time, and writes schedule tasks into the Android system calendar. All members are
 * static, and the only shared state is the unit constants and the formatter fields.
 * SimpleDateFormat fields work on Date and DateTimeFormatter fields on LocalDateTime, and most
 * string inputs must match "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd". For the calendar,
 * syncEventsToCalendar checks each task with isEventExist, then calls addCalendarEvent, which
 * inserts the event and then its reminder; deleteCalendarEventByTitleAndStartTime passes each
 * matching row to deleteCalendarEvent.
 */
package com.selvenex.crosscursor.Helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selvenex.crosscursor.Bean.Function.ScheduleTask;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.ReApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TimeHelper {
    /**
     * The unit constants are in seconds, so they are compared against differences of epoch
     * seconds, not milliseconds.
     */
    final private static long ONE_MINUTE = 60;
    final private static long ONE_HOUR = 3600;
    final private static long ONE_DAY = 86400;
    /**
     * A month is fixed at 30 days and a year at 12 of those, 360 days, so values built from them
     * are approximate.
     */
    final private static long ONE_MONTH = 30 * ONE_DAY;
    final private static long ONE_YEAR = 12 * ONE_MONTH;

    // 时间格式化类
    public static SimpleDateFormat yyyy_MM_dd =new SimpleDateFormat("yyyy-MM-dd");
    /**
     * These formatters are shared static instances, so every caller parses and formats through the
     * same objects and patterns.
     */
    public static SimpleDateFormat yyyy_MM_dd_HH_mm =new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static SimpleDateFormat yyyy_MM_dd_HH_mm_ss =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Pattern used by SetUpTimeProBarProgress4Event, so it and the per-call formatters elsewhere
     * accept the same strings.
     */
    public static DateTimeFormatter yyyy_MM_dd_HH_mm_ss_dtf=DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Used by formatTimestamp; M and d have no padding, so the month and day appear without
     * leading zeros.
     */
    public static final DateTimeFormatter mdhm_stf=DateTimeFormatter.ofPattern("M月d日 HH:mm");

    // 创建一个 SimpleDateFormat 对象来定义目标格式
    public static SimpleDateFormat yyyyMMddHHmmss =new SimpleDateFormat("yyyyMMddHHmmss");

    /// 例如：17M 3H 17M 2Day
    public static String fromDeadline(Date date) {

        // Both times are cut to whole seconds before subtracting. A past date gives a negative
        // sec, which falls into the first branch and yields a zero or negative minute count.
        long sec = date.getTime() / 1000 - new Date().getTime() / 1000;

        // Boundaries are inclusive: exactly 3600 s gives "60M", and 3601 s gives "1H 0M".
        if (sec <= ONE_HOUR) { // 1小时内
            long min = sec / 60;
            return min + "M";
        } else if (sec <= ONE_DAY) { // 1天内
            long hour = sec / 3600;
            long min = (sec % 3600) / 60;
            return hour + "H " + min + "M";
        } else { // 1天后
            // Days are truncated, so 47 hours gives "1Day".
            long day = sec / (ONE_DAY);
            return day + "Day";
        }
    }

    /// 例如：刚刚 5分钟前 5小时前 昨天 12:59 前天 12:59，更早则显示完整日期
    public static String fromToday(Date date) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        long sec = date.getTime() / 1000;
        long curr = new Date().getTime() / 1000;
        // Elapsed seconds from the date until now; a future date makes this negative and falls
        // into the first branch.
        long period = curr - sec;
        if (period <= ONE_HOUR) { // 1小时内
            long min = period / ONE_MINUTE;
            // Under 60 s, min is 0 and the label is "just now"; a date up to 59 s in the future
            // also yields 0.
            if (min == 0) return "刚刚";
            return min + "分钟前" ;
        }
        else if (period <= ONE_DAY) {
            long hour = period / ONE_HOUR;
            return hour + "小时前";
        }
        else if (period <=2 * ONE_DAY) { // 即2天前，即昨天
            return "昨天 " + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" +
                    String.format("%02d", cal.get(Calendar.MINUTE));
        }
        else if (period <= 3 * ONE_DAY) { // 即3天内
            return "前天 " + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" +
                    String.format("%02d", cal.get(Calendar.MINUTE));
        }
        else  {
            // Beyond three days the full date and minute is shown through the shared yyyy-MM-dd
            // HH:mm formatter.
            return yyyy_MM_dd_HH_mm.format(date);
        }

    }

    /// 例如：12:59 昨天 12:59 前天 12:59，更早则显示完整日期
    public static String fromToday4MsgList(Date date) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        long sec = date.getTime() / 1000;
        long curr = new Date().getTime() / 1000;
        long period = curr - sec;

        // Unlike fromToday, the first bucket covers the whole first 24 hours and shows only HH:mm
        // of the date itself.
        if (period <= ONE_DAY) {
            return String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" +
                    String.format("%02d", cal.get(Calendar.MINUTE));
        }
        else if (period <=2 * ONE_DAY) { // 即2天前，即昨天
            return "昨天 " + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" +
                    String.format("%02d", cal.get(Calendar.MINUTE));
        }
        else if (period <= 3 * ONE_DAY) { // 即3天内
            return "前天 " + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" +
                    String.format("%02d", cal.get(Calendar.MINUTE));
        }
        else  {
            return yyyy_MM_dd_HH_mm.format(date);
        }

    }



    /// 获取日程创建至截至的一个时间区间。传入开始与结束时间
    ///  例如：
    ///  时间间隔在24小时内，以小时计算： 5时
    ///  时间间隔超过一天，以小时加天计算：2天 5时
    public static String GetTimeInterval(String startTime, String endTime) {
        // A DateTimeParseException from either parse is not caught and reaches the caller.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        LocalDateTime startDateTime = LocalDateTime.parse(startTime, dtf); // 第一个时间点
        LocalDateTime endDateTime = LocalDateTime.parse(endTime, dtf); // 第二个时间点
        Duration duration = Duration.between(startDateTime, endDateTime); // 计算时间间隔
        // toDays truncates and toHours % 24 keeps the leftover hours: from 08:00 to 13:30 two days
        // later is 53 hours, giving "2天 5 时". Minutes are dropped, so a 40-minute span gives "0
        // 时".
        if (duration.toDays() == 0)
            return duration.toHours()%24 + " 时";
        else
            return duration.toDays() + "天 " + duration.toHours()%24 + " 时";

    }

    /// 获取当前时间，精确到秒：2023-09-15 14:30:45
    public static String GetCurrentTimeYMDHMS()
    {
        // Uses the device's default zone; the result has the same pattern as GetCurrentFormatTime.
        LocalDateTime ldt = LocalDateTime.now();
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String formattedDateTime = ldt.format(dtf);
        return formattedDateTime;
    }

    /// 获取当前时间，精确到日：2023-09-15
    public static String GetCurrentTimeYMD()
    {
        LocalDateTime ldt = LocalDateTime.now();
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String formattedDateTime = ldt.format(dtf);
        return formattedDateTime;
    }

    /// 获取今日：2023年09月06日
    public static String GetCurrentTimeYMDInChinese()
    {
        LocalDateTime ldt = LocalDateTime.now();
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy年MM月dd日");
        String formattedDateTime = ldt.format(dtf);
        return formattedDateTime;

    }

    // 距离结束有x天x时/x时/x分
    public static String GetRemainTime(String endTimeStr)
    {
        try
        {
            // The end time must match yyyy-MM-dd HH:mm:ss; otherwise the catch below returns a
            // format-error label instead of throwing.
            LocalDateTime endTime = LocalDateTime.parse(endTimeStr, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            LocalDateTime startTime = LocalDateTime.now();
            Duration duration = Duration.between(startTime, endTime);

            // days is truncated and hours is the remainder, so 27 h 40 min left gives days 1 and
            // hours 3.
            long days = duration.toDays();
            long hours = duration.toHours() % 24;

            // This branch catches both under an hour left and any past end, where days and hours
            // are zero or negative. Minutes then decide: 45 minutes left gives "剩余 45 分", and zero
            // or negative gives "已经结束".
            if (hours <= 0 && days <= 0) {
                long minutes = duration.toMinutes();
                if (minutes <= 0)
                    return "已经结束";
                return "剩余 " + minutes + " 分";
            }
            else
            {
                // With days 0 and hours at least 1 only hours are shown. Exactly 24 h gives days 1
                // and hours 0, shown as "剩余 1 天 0 时".
                if (days == 0)
                    return "剩余 " + hours + " 时";
                return "剩余 " + days + " 天 " + hours + " 时";
            }
        }
        catch (DateTimeParseException e){
            e.printStackTrace();
            return "时间格式错误";
        }
    }

    // 根据截至时间和创建时间，取出在创建时间到截至时间间隔中当前的百分比，并设置progressbar的进度
    // 百分比是递减的，从100开始，到终点为0
    public static int SetUpTimeProBarProgress(ProgressBar probar, String createTime, String endTime)
    {
        // 获取当前时间
        LocalDateTime currentDateTime = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"); // 句点时间格式

        LocalDateTime createDateTime = LocalDateTime.parse(createTime, formatter);
        // The end is built from TextHelper.getBefore(endTime, "时") with ":00:00" appended, and
        // that combined string must parse as yyyy-MM-dd HH:mm:ss. Whole hours are counted from the
        // creation time to that end.
        Duration totalDuration = Duration.between(createDateTime, LocalDateTime.parse(TextHelper.getBefore(endTime,"时") + ":00:00", formatter));
        long totalNum=totalDuration.toHours();
        // The bar's maximum and progress are both whole elapsed hours from creation, so the bar
        // fills as time passes.
        probar.setMax((int) totalDuration.toHours());

        Duration currentDuration = Duration.between(createDateTime, currentDateTime);
        long currentNum=currentDuration.toHours();
        probar.setProgress((int) currentNum);
        // The returned percentage runs down from 100: with 10 h in total and 3 h elapsed it is (1
        // - 0.3) * 100 = 70. It is floored at 0 once the end has passed but has no upper clamp.
        return Math.max(( int)((1 - (( double)currentNum /(double)totalNum)) * 100),0);
    }



    // 判断当前时间是否在比较时间之后
    public static boolean isAfter(String compareTime)
    {
        LocalDateTime currentTime = LocalDateTime.now(); //当前时间

        // 定义格式化对象
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // 将日期字符串解析为 LocalDateTime 对象
        LocalDateTime compareCDTime = LocalDateTime.parse(compareTime, formatter);
        // The comparison is strict, so a compare time equal to now gives false; a string that does
        // not parse throws DateTimeParseException.
        if (currentTime.isAfter(compareCDTime))
            return true;
        else
            return false;
    }

    // 获取以秒为单位的时间戳，例如 1546588374
    public static String GetTime()
    {
        // Integer division drops the milliseconds, so the value is whole epoch seconds as a
        // decimal string.
        return  String.valueOf(System.currentTimeMillis()/1000);
    }

    // 预警时间（开始时间减去设定的天数、小时数和分钟数）是否仍在当前时间之后
    public static boolean isEventTimeValid(String startTimeStr, int days, int hours, int minutes) {
        LocalDateTime currentDateTime = LocalDateTime.now();

        // 创建预警时间起始点
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime earlyDateTime = LocalDateTime.parse(startTimeStr, formatter);
        // Negative arguments move the warning time later than the start instead of earlier.
        Duration duration = Duration.ofDays(days).plusHours(hours).plusMinutes(minutes);
        // The warning time is start minus days, hours and minutes. With start 10:00, days 0, hours
        // 2 and minutes 30, that is 07:30. The check is strict, so a warning time equal to now
        // returns false.
        earlyDateTime=earlyDateTime.minus(duration);

        if( earlyDateTime.isAfter(currentDateTime))
            return true;
        else
            return false;
    }

    // 根据开始时间和设定的提前天数、小时数、分钟数计算预警时间
    public static String EarlyWarningTime(String startTimeStr, int days, int hours, int minutes) {
        // 创建预警时间起始点
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime earlyDateTime = LocalDateTime.parse(startTimeStr, formatter);
        // The same offset as isEventTimeValid, returned as text: start 10:00:00 with days 1, hours
        // 2, minutes 30 gives 07:30:00 on the day before.
        Duration duration = Duration.ofDays(days).plusHours(hours).plusMinutes(minutes);
        earlyDateTime=earlyDateTime.minus(duration);
        return earlyDateTime.format(formatter);
    }

    // 返回距目标时间的 {天数, 小时数}
    public static int[] getTargetTimeAfter(Date date)
    {
        int[] returnTime=new int[2];
        LocalDateTime startTime = LocalDateTime.now();
        // The Date is read in the device's default zone so it is compared on the same local clock
        // as LocalDateTime.now().
        LocalDateTime endDateTime = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime(); // 将 Date 转换为 LocalDateTime
        Duration duration = Duration.between(startTime, endDateTime); // 计算时间间隔

        // Both parts are truncated toward zero: 50 hours ahead gives {2, 2}, and a past date gives
        // zero or negative values in both slots.
        long days = duration.toDays();
        long hours = duration.toHours() % 24;
        returnTime[0]=(int)days;
        returnTime[1]=(int)hours;
        return returnTime;
    }

    // 获取当前时间添加上传进来的天时分后的时间值
    public static String getTargetTime(int day,int hour,int minute)
    {
        // Calendar.add carries overflow into larger fields: day 0, hour 0, minute 90 gives now
        // plus 1 hour 30, and negative arguments move back in time.
        Calendar calendar = Calendar.getInstance(); // 获取日历实例
        calendar.add(Calendar.DAY_OF_MONTH, day);
        calendar.add(Calendar.HOUR_OF_DAY, hour);
        calendar.add(Calendar.MINUTE, minute);

        Date activitySetupLongTimeTemDate = calendar.getTime();
        return yyyy_MM_dd_HH_mm_ss.format(activitySetupLongTimeTemDate);
    }

    // 返回_d1晚于_d2的整天数，_d1不晚于_d2时返回0
    public static int GetGapDay(Date _d1,Date _d2)
    {
        if(_d1.after(_d2)) {
            TimeZone tz = TimeZone.getDefault();
            // Whole days of local clock time, floored: 1 day 23 h gives 1, and a daylight-saving
            // change in between does not drop a day.
            long diff = (_d1.getTime() + tz.getOffset(_d1.getTime())) - (_d2.getTime() + tz.getOffset(_d2.getTime())); //时间差
            int days = (int) (diff / (1000 * 60 * 60 * 24)); //以天数为单位取整
            return days;
        }
        else
            return 0;
    }

    // 判断s和e时间是否合理：索引为0时开始日期后移一天、结束日期前移一天，再比较结束日期是否不早于开始日期
    public static boolean is_s_e_time_valid(String startTime,int s_index ,String endTime,int e_index)
    {
        Date sDate = null;
        Date eDate = null;
        try {
            // A parse failure only prints the trace and leaves the variable null.
            sDate = yyyy_MM_dd.parse(startTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            eDate = yyyy_MM_dd.parse(endTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // An index of 0 leaves out that boundary day: the start moves one day later and, below,
        // the end one day earlier.
        if(s_index==0){
            Calendar sCalendar = Calendar.getInstance();
            sCalendar.setTime(sDate);
            int sDays = 1;
            sCalendar.add(Calendar.DAY_OF_MONTH, sDays);
            sDate = sCalendar.getTime();
        }
        if(e_index==0){
            Calendar eCalendar = Calendar.getInstance();
            eCalendar.setTime(eDate);
            int eDays = -1;
            eCalendar.add(Calendar.DAY_OF_MONTH, eDays);
            eDate = eCalendar.getTime();
        }

        // Equal dates count as valid. Example: start and end one day apart with both indexes 0
        // become the end day and the start day swapped, so end is before start, a toast is shown
        // and false is returned.
        if(eDate.after(sDate)||eDate.equals(sDate))
            return true;
        else
        {
            ReApp.showToast("时间间隔少于1天", ToastType.Info);
            return false;
        }
    }

    public static String GetCurrentFormatTime(){
        Date now=new Date(System.currentTimeMillis());
        // Same text as GetCurrentTimeYMDHMS but through the shared SimpleDateFormat and a Date.
        return yyyy_MM_dd_HH_mm_ss.format(now);
    }

    // 设置tv的文本,传入text即可
    public static void SetTimeFormToday(TextView textView,String setupTime)
    {
        Date sDate = null;
        try {
            // setupTime must match yyyy-MM-dd HH:mm:ss; on failure the method returns and the
            // TextView keeps its old text.
            sDate = yyyy_MM_dd_HH_mm_ss.parse(setupTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }

        textView.setText(fromToday(sDate));
    }

    // 根据事件的截至与起始时间，将progressbar的进度设置到Currtime在其中的相对位置
    public static int SetUpTimeProBarProgress4Event(ProgressBar probar, String createTime, String endTime)
    {
        LocalDateTime currentDateTime = LocalDateTime.now();
        LocalDateTime createDateTime = LocalDateTime.parse(createTime, yyyy_MM_dd_HH_mm_ss_dtf);
        Duration totalDuration = Duration.between(createDateTime,  LocalDateTime.parse(endTime, yyyy_MM_dd_HH_mm_ss_dtf));
        // The span is truncated to whole hours and raised to at least 1, so the division below
        // never divides by zero and the bar always has a positive maximum.
        int totalNum=(int)totalDuration.toHours();
        if(totalNum<=0)
            totalNum=1;

        probar.setMax(totalNum);

        Duration currentDuration = Duration.between(createDateTime, currentDateTime);
        int currentNum=(int)currentDuration.toHours();

        // Progress is capped at the maximum once the end has passed; before the creation time it
        // stays negative.
        currentNum=Math.min(currentNum,totalNum);
        probar.setProgress(currentNum);

        // Unlike SetUpTimeProBarProgress, this returns the elapsed share rising from 0: 4 h of a
        // 10 h span gives 40. The two lines below clamp it into 0..100.
        int bfb = (int)(((double)currentNum /(double)totalNum) * 100);

        bfb=bfb>100?100:bfb;
        bfb=bfb<0?0:bfb;

        return bfb;
    }

    public static String getAgeGroup(String dateOfBirthStr) {
        // A null string would throw here, since isEmpty is called on it directly.
        if(dateOfBirthStr.isEmpty())
            return "--";
        // 定义格式化器
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        try {
            // 解析日期字符串
            LocalDate dateOfBirth = LocalDate.parse(dateOfBirthStr, formatter);

            // 获取出生年份
            int birthYear = dateOfBirth.getYear();

            // 根据出生年份确定年龄组
            if (birthYear >= 2010) {
                // Each bucket is a decade by birth year alone: 1995 gives "90后", and any year
                // before 1940 gives "40前".
                return "10后";
            } else if (birthYear >= 2000) {
                return "00后";
            } else if (birthYear >= 1990) {
                return "90后";
            } else if (birthYear >= 1980) {
                return "80后";
            } else if (birthYear >= 1970) {
                return "70后";
            } else if (birthYear >= 1960) {
                return "60后";
            } else if (birthYear >= 1950) {
                return "50后";
            } else if (birthYear >= 1940) {
                return "40后";
            } else {
                return "40前";
            }
        } catch (DateTimeParseException e) {
            // Only a parse failure is caught; a well-formed but out-of-range date such as day 32
            // also ends here.
            return "无效日期格式";
        }
    }

    // 注意，之所以使用字符串传入方法，是因为上游在选择时间会给字符串，如果是Date则在自然日和工作日选择的计算中时间精度会下沉到时分秒，
    // 导致如果没有时分秒定义的日期会因为00:00:00存在天数上的误差。所以直接用字符串传入算
    public static int calculateNaturalDays(String startTimeStr, int s_index, String endTimeStr, int e_index) throws ParseException {
        // Only the date part is parsed, so both calendars sit at local midnight and the day math
        // is not skewed by a time of day.
        Date start=yyyy_MM_dd.parse(startTimeStr);
        Date end=yyyy_MM_dd.parse(endTimeStr);
        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();
        startCalendar.setTime(start);
        endCalendar.setTime(end);

        // Index 0 excludes that boundary day, the same rule as is_s_e_time_valid.
        if(s_index==0){
            startCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        if(e_index==0){
            endCalendar.add(Calendar.DAY_OF_MONTH, -1);
        }

        long diffInMillis = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();
        // Rounding absorbs 23- or 25-hour days at daylight-saving changes, and the +1 makes the
        // count inclusive. From the 1st to the 5th with non-zero indexes gives 5; with s_index 0
        // it gives 4; with both 0 it gives 3. A reversed range is floored at 0 below.
        long days = Math.round(diffInMillis / (double) (1000 * 60 * 60 * 24)) + 1;
        days=Math.max(days, 0);
        return (int)days;
    }

    // 计算工作日
    public static int calculateWorkingDays(String startTimeStr, int s_index, String endTimeStr, int e_index)
            throws ParseException {
        // The strings are parsed with yyyy_MM_dd and a ParseException goes to the caller, as in
        // calculateNaturalDays.
        Date startDate=yyyy_MM_dd.parse(startTimeStr);
        Date endDate=yyyy_MM_dd.parse(endTimeStr);
        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();
        startCalendar.setTime(startDate);
        endCalendar.setTime(endDate);

        if(s_index==0){
            startCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        if(e_index==0){
            endCalendar.add(Calendar.DAY_OF_MONTH, -1);
        }

        int workingDays = 0;

        // Both ends are inclusive and the loop steps one day at a time, so it runs once per day in
        // the range. Friday to the next Monday with non-zero indexes gives 2, and a range whose
        // end is before its start gives 0. Public holidays are not considered.
        while (!startCalendar.after(endCalendar)) {
            int dayOfWeek = startCalendar.get(Calendar.DAY_OF_WEEK);

            // Saturday and Sunday are not counted as working days
            if (dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY) {
                workingDays++;
            }

            startCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        return workingDays;
    }


    // 系统日历类
    public static void addCalendarEvent(Context context, String summary, String description, long startTimeInMillis) {
        // Queries and inserts go through the Android calendar provider, which requires the
        // calendar read and write permissions.
        ContentResolver cr = context.getContentResolver();

        // 获取所有日历账户
        String[] projection = new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
        Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null);

        long calID = -1;

        if (cursor != null && cursor.moveToFirst()) {
            // Column 0 is _ID because it is first in the projection. The first calendar row
            // returned is used, whichever account it belongs to.
            int idCol = 0; // CalendarContract.Calendars._ID的索引
            calID = cursor.getLong(idCol);
        }
        if (cursor != null) {
            cursor.close();
        }

        // -1 is the sentinel for "no calendar row", in which case a toast is shown and nothing is
        // inserted.
        if (calID == -1) {
            ReApp.showToast("没有找到日历账户",ToastType.Info);
            return;
        }

        // 添加日历事件
        ContentValues eventValues = new ContentValues();
        eventValues.put(CalendarContract.Events.CALENDAR_ID, calID);
        eventValues.put(CalendarContract.Events.TITLE, summary);
        eventValues.put(CalendarContract.Events.DESCRIPTION, description);

        long start = startTimeInMillis; // 开始时间为传入的时间
        // Every event lasts exactly one hour from the given start in milliseconds.
        long end = start + (60 * 60 * 1000); // 持续一小时

        eventValues.put(CalendarContract.Events.DTSTART, start);
        eventValues.put(CalendarContract.Events.DTEND, end);
        eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        eventValues.put(CalendarContract.Events.HAS_ALARM, 1); // 设置为1则触发提醒

        // The event must be inserted before the reminder, because the reminder row needs the event
        // ID taken from the returned URI's last path segment.
        Uri newEvent = cr.insert(CalendarContract.Events.CONTENT_URI, eventValues);

        long eventID = Long.parseLong(newEvent.getLastPathSegment());

        // 添加提醒
        int reminderTimeInMinutes = 10; // 提前10分钟提醒
        ContentValues reminderValues = new ContentValues();
        reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventID);
        reminderValues.put(CalendarContract.Reminders.MINUTES, reminderTimeInMinutes);
        reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

        // The reminder alerts 10 minutes before DTSTART.
        cr.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);
    }


    public static void deleteCalendarEventByTitleAndStartTime(Context context, String title, long startTimeInMillis) {
        ContentResolver cr = context.getContentResolver();

        // 定义搜索条件
        String selection = CalendarContract.Events.TITLE + "=? AND " + CalendarContract.Events.DTSTART + "=?";
        // The match is exact on both title and DTSTART in milliseconds, the values
        // addCalendarEvent stores, so only events created with the same title and start are found.
        String[] selectionArgs = new String[]{title, String.valueOf(startTimeInMillis)};

        // 要检索的字段
        String[] projection = new String[]{CalendarContract.Events._ID};

        // 执行查询
        Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs, null);

        // 处理查询结果
        if (cursor != null) {
            // Each match is deleted one by one, and each deletion shows its own toast; no match
            // deletes nothing and shows no toast.
            while (cursor.moveToNext()) {
                // 获取事件ID
                long eventId = cursor.getLong(0);
                // 删除事件
                deleteCalendarEvent(context, eventId);
            }
            cursor.close();
        }
    }

    public static void deleteCalendarEvent(Context context, long eventId) {
        ContentResolver cr = context.getContentResolver();
        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        // rows is the number of deleted rows; 0 means no event had that ID and selects the failure
        // toast.
        int rows = cr.delete(deleteUri, null, null);

        if(rows > 0) {
            Toast.makeText(context, "日历事件删除成功", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "删除失败，事件可能不存在", Toast.LENGTH_SHORT).show();
        }
    }

    // 传入一个日程事件list，将未添加到系统日历中的事件添加到日历中
    public static void syncEventsToCalendar(Context context, List<Object> eventList){
        // Every element must be a ScheduleTask, because each one is cast without a check.
        for(Object tempEvent: eventList){
            String desc=((ScheduleTask)tempEvent).getContent();
            long startTime = 0;
            try {
                // The warning time, not the task's start, becomes the event start; a task whose
                // warning time does not parse as yyyy-MM-dd HH:mm:ss is skipped.
                startTime=TimeHelper.yyyy_MM_dd_HH_mm_ss.parse(((ScheduleTask)tempEvent).getWarning_stp()).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                continue;
            }

            // Existence is checked by the same title that is inserted,
            // Encapsulation.getShortContent(desc).
            if(!isEventExist(context, Encapsulation.getShortContent(desc), startTime))
                addCalendarEvent(context, Encapsulation.getShortContent(desc), desc, startTime);
        }
    }


    // 判断日历中是否已经存在此条日程，传入标题与事件时间戳毫秒单位
    private static boolean isEventExist(Context context, String title, long startTime) {
        ContentResolver cr = context.getContentResolver();

        // The same title-and-start match as the delete query, so events found here are the ones
        // addCalendarEvent created.
        String selection = CalendarContract.Events.TITLE + "=? AND " + CalendarContract.Events.DTSTART + "=?";
        String[] selectionArgs = new String[]{title, String.valueOf(startTime)};

        String[] projection = new String[]{CalendarContract.Events._ID}; // 查询参数

        Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {
            // moveToFirst is true when at least one row matches, so any match counts as existing.
            boolean result = cursor.moveToFirst();
            cursor.close();
            return result;
        }

        // A null cursor is reported as not existing, so syncEventsToCalendar then goes on to
        // insert.
        return false;
    }


    /**
     * Input must be yyyy-MM-dd HH:mm:ss. The output puts month and day without leading zeros, then
     * a line break, then HH:mm, dropping the seconds. Any exception gives an empty string.
     */
    public static String formatTimeMDHHMM(String timestampStr) {
        // 定义输入时间格式
        String inputFormat = "yyyy-MM-dd HH:mm:ss";
        // 定义输出时间格式
        String outputFormat = "M月d日\nHH:mm";
        try {
            // 创建输入格式的DateTimeFormatter实例
            DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern(inputFormat);
            // 解析输入字符串为LocalDateTime对象
            LocalDateTime localDateTime = LocalDateTime.parse(timestampStr, inputFormatter);
            // 创建输出格式的DateTimeFormatter实例
            DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern(outputFormat);
            // 将LocalDateTime对象格式化为输出格式的字符串
            return localDateTime.format(outputFormatter);
        } catch (Exception e) {
            // 如果解析或格式化过程中出现异常，返回空字符串
            return "";
        }
    }

    // 传入毫秒时间戳，格式化为 "M月d日 HH:mm" 形式
    public static String formatTimestamp(long timestamp) {
        // 使用Instant将时间戳转换为LocalDateTime
        LocalDateTime eventTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());

        // 格式化输出为 "M月d日 HH:mm" 形式
        String formattedDate = eventTime.format(mdhm_stf);

        // The epoch milliseconds are read in the device's default zone, and seconds are dropped by
        // the pattern.
        return formattedDate;
    }

}
