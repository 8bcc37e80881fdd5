/*
 * Counts the days between two dates chosen with wheel pickers, under one of four choices of
 * whether the start and end dates are included. Both dates start at today; each picker's confirm
 * callback asks TimeHelper.is_s_e_time_valid about the candidate pair and stores and displays the
 * date only if it passes. The four mode buttons set the two include flags and the visibility of
 * two marker images, and the toolbar calculate action passes the stored strings and flags to
 * TimeHelper for natural and working-day counts shown in the result text.
 */
package com.selvenex.crosscursor.Activity.Calculate;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Helper.TimeHelper;
import com.selvenex.crosscursor.R;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

public class DayCount extends BaseActivity {
    private TextView res_info_tv,start_time_tv,end_time_tv;
    private TimePickerView start_time_pv,end_time_pv;
    /**
     * Held in yyyy-MM-dd form; these strings, not the text views, are what validation and
     * calculation read.
     */
    private String selected_start_time_str = "";
    private String selected_end_time_str = "";
    /**
     * 1 or 0, set only by the mode buttons and passed unchanged to TimeHelper; both start at 1,
     * matching date_mode1.
     */
    private int is_include_start_time = 1;
    private int is_include_end_time = 1;
    private ImageView promote_line1,promote_line2;
    public DayCount() {
        super("天数计算");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_day_count;
    }

    @Override
    protected void initChildView() {
        res_info_tv = findViewById(R.id.res_info_tv);
        start_time_tv = findViewById(R.id.start_time_tv);
        // start_time_pv is assigned later in init_s_e_time_picker; clicks can only arrive after
        // initChildView returns, by which point it exists.
        start_time_tv.setOnClickListener(v -> {
            start_time_pv.show();
            Encapsulation.hideKeyboard(start_time_tv);
        });
        end_time_tv = findViewById(R.id.end_time_tv);
        end_time_tv.setOnClickListener(v-> {
            end_time_pv.show();
            Encapsulation.hideKeyboard(end_time_tv);
        });

        promote_line1 = findViewById(R.id.promote_line1);
        promote_line2 = findViewById(R.id.promote_line2);

        // Flag pairs (start/end) per mode: mode1 1/1, mode2 1/0, mode3 0/1, mode4 0/0;
        // promote_line1 follows the start flag and promote_line2 the end flag.
        findViewById(R.id.date_mode1).setOnClickListener(v->{
            is_include_start_time = 1;
            is_include_end_time = 1;
            promote_line1.setVisibility(View.VISIBLE);
            promote_line2.setVisibility(View.VISIBLE);
        });
        findViewById(R.id.date_mode2).setOnClickListener(v->{
            is_include_start_time = 1;
            is_include_end_time = 0;
            promote_line1.setVisibility(View.VISIBLE);
            promote_line2.setVisibility(View.INVISIBLE);
        });
        findViewById(R.id.date_mode3).setOnClickListener(v->{
            is_include_start_time = 0;
            is_include_end_time = 1;
            promote_line1.setVisibility(View.INVISIBLE);
            promote_line2.setVisibility(View.VISIBLE);
        });
        findViewById(R.id.date_mode4).setOnClickListener(v->{
            is_include_start_time = 0;
            is_include_end_time = 0;
            promote_line1.setVisibility(View.INVISIBLE);
            promote_line2.setVisibility(View.INVISIBLE);
        });

        AddCustomToolBarItem(R.drawable.svg_calculate, (View.OnClickListener) view -> {
            try {
                int nature_days = TimeHelper.calculateNaturalDays(selected_start_time_str,is_include_start_time,selected_end_time_str,is_include_end_time);
                int working_days = TimeHelper.calculateWorkingDays(selected_start_time_str,is_include_start_time,selected_end_time_str,is_include_end_time);
                res_info_tv.setText("自然天数:" + nature_days + "\n普通工作日数(仅除去周六周日): " + working_days);
            } catch (ParseException e) {
                // A ParseException from TimeHelper is rethrown unchecked, so it is not turned into
                // a message on screen.
                throw new RuntimeException(e);
            }
        });

        // Must run after start_time_tv and end_time_tv are found, since it writes today's date
        // into them.
        init_s_e_time_picker();
    }

    @Override
    protected void onEventBusArrived(Object event) {

    }
    public void init_s_e_time_picker(){
        // The current time, used as each picker's initial wheel position.
        Calendar selected_date = Calendar.getInstance();
        String todayFormatted  = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        Calendar startDate = Calendar.getInstance();
        // Calendar months are zero-based, so month 0 is January and the range runs from 1 January
        // 1900 to 1 January 2100.
        startDate.set(1900, 0, 1);
        selected_start_time_str = todayFormatted;
        start_time_tv.setText(todayFormatted);
        Calendar endDate = Calendar.getInstance();
        endDate.set(2100, 0, 1);
        selected_end_time_str = todayFormatted;
        end_time_tv.setText(todayFormatted);
        // The setType array keeps only the year, month and day wheels; the last three false
        // entries hide hour, minute and second.
        start_time_pv = new TimePickerView.Builder(this, (date, v) -> {
            String str = TimeHelper.yyyy_MM_dd.format(date);
            // The new start is checked against the stored end with the current flags; a rejected
            // choice leaves both the string and the text view unchanged.
            if(TimeHelper.is_s_e_time_valid(str,is_include_start_time,selected_end_time_str,is_include_end_time)){
                //验证合法才能赋值
                selected_start_time_str = str;
                start_time_tv.setText(selected_start_time_str);
            }
        }).setType(new boolean[]{true, true, true, false, false, false})
                .setCancelText("取消")
                .setSubmitText("确定")
                .setContentSize(18)
                .setTitleSize(20)
                .setTitleText("起始日期选择")
                .setOutSideCancelable(true)
                .isCyclic(false)
                .setTitleColor(Color.BLACK)
                .setSubmitColor(Color.GRAY)
                .setCancelColor(Color.GRAY)
                .setTitleBgColor(Color.WHITE)
                .setBgColor(Color.WHITE)
                .setDate(selected_date)// 如果不设置的话，默认是系统时间
                .setRangDate(startDate, endDate)//起始终止年月日设定
                .setLabel("年", "月", "日","", "", "")//年月日标签
                .isCenterLabel(false)
                .isDialog(false)
                .build();
        end_time_pv = new TimePickerView.Builder(this, (date, v) -> {
            String str = TimeHelper.yyyy_MM_dd.format(date);
            // Mirrors the start picker: the candidate end is checked against the stored start.
            if(TimeHelper.is_s_e_time_valid(selected_start_time_str,is_include_start_time,str,is_include_end_time)){
                //验证合法才能赋值
                selected_end_time_str = str;
                end_time_tv.setText(selected_end_time_str);
            }
        }).setType(new boolean[]{true, true, true, false, false, false})
                .setCancelText("取消")
                .setSubmitText("确定")
                .setContentSize(18)
                .setTitleSize(20)
                .setTitleText("终止日期选择")
                .setOutSideCancelable(true)
                .isCyclic(false)
                .setTitleColor(Color.BLACK)
                .setSubmitColor(Color.GRAY)
                .setCancelColor(Color.GRAY)
                .setTitleBgColor(Color.WHITE)
                .setBgColor(Color.WHITE)
                .setDate(selected_date)// 如果不设置的话，默认是系统时间
                .setRangDate(startDate, endDate)//起始终止年月日设定
                .setLabel("年", "月", "日","", "", "")//年月日标签
                .isCenterLabel(false)
                .isDialog(false)
                .build();
    }
}
