package com.selvenex.crosscursor.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.haibin.calendarview.MonthView;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Helper.TimeHelper;
import com.selvenex.crosscursor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;

import standin.server.TestHooks;

/** The '协作' tab's calendar pane: warning events (jobs J1-J4, J6-J8 of the calendar survey). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CalendarEventsTest {

    static String stp(LocalDateTime t) {
        return t.truncatedTo(ChronoUnit.SECONDS).format(TimeHelper.yyyy_MM_dd_HH_mm_ss_dtf);
    }

    static long ms(String stp) throws Exception {
        return TimeHelper.yyyy_MM_dd_HH_mm_ss.parse(stp).getTime();
    }

    /** Stores an event of the phone on the server: it ends at end, with a warning an hour before. */
    static JSONObject seed(String phone, String content, LocalDateTime end, String... imgs) {
        JSONObject e = new JSONObject();
        e.put("phone", phone);
        e.put("upper_phone", phone);
        e.put("upper_name", "张律师");
        e.put("content", content);
        e.put("create_stp", System.currentTimeMillis() - 3600_000L);
        e.put("end_stp", stp(end));
        e.put("warning_stp", stp(end.minusHours(1)));
        e.put("imgs", JSON.toJSONString(imgs));
        return JSON.parseObject(TestHooks.putEvent(e.toJSONString()));
    }

    static MonthView monthView(View calendarView) {
        java.util.List<MonthView> found = new java.util.ArrayList<>();
        Collab.collect(calendarView, MonthView.class, found);
        return found.get(0);
    }

    /** Index of the day in the shown month's grid (6 weeks from the Sunday on or before the 1st). */
    static int cell(LocalDate day, LocalDate shownMonth) {
        LocalDate first = shownMonth.withDayOfMonth(1);
        LocalDate start = first.minusDays(first.getDayOfWeek().getValue() % 7);
        return (int) ChronoUnit.DAYS.between(start, day);
    }

    /** Whether the day's cell holds a pixel of the colour (the scheme bars FullMonthView draws). */
    static boolean cellHas(MonthView mv, int cell, int color) {
        Bitmap bmp = Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888);
        mv.draw(new Canvas(bmp));
        int w = mv.getWidth() / 7, h = mv.getHeight() / 6, x0 = (cell % 7) * w, y0 = (cell / 7) * h;
        for (int x = x0; x < x0 + w; x++) {
            for (int y = y0; y < y0 + h; y++) {
                if (bmp.getPixel(x, y) == color) return true;
            }
        }
        return false;
    }

    static void tapDay(View calendarView, LocalDate day) {
        MonthView mv = monthView(calendarView);
        int c = cell(day, LocalDate.now());
        int w = mv.getWidth() / 7, h = mv.getHeight() / 6;
        Collab.tap(mv, (c % 7) * w + w / 2f, (c / 7) * h + h / 2f);
    }

    static java.util.List<String> rows(RecyclerView list) {
        java.util.List<String> out = new java.util.ArrayList<>();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.event_content)).getText().toString());
        }
        return out;
    }

    @Test
    public void monthMarksOngoingEventsAndTheSystemCalendarGetsEachOnce() throws Exception {
        SystemCalendar cal = SystemCalendar.install();
        String phone = Collab.newAccount("张律师");
        LocalDateTime end = LocalDate.now().plusDays(2).atTime(18, 0);
        JSONObject ev = seed(phone, "提交上诉状并缴纳上诉费，联系书记员确认立案", end);
        seed(phone, "已经结束的旧事件", LocalDateTime.now().minusDays(1));

        FragmentActivity main = Collab.openTab(phone);
        View tab = Collab.calendar(main).getView();
        AppHost.waitFor(() -> !cal.events().isEmpty(), 5000);

        MonthView mv = monthView(tab.findViewById(R.id.calendarView));
        assertTrue(cellHas(mv, cell(end.toLocalDate(), LocalDate.now()), 0xFF13ACF0));
        assertFalse(cellHas(mv, cell(end.toLocalDate().plusDays(1), LocalDate.now()), 0xFF13ACF0));
        Collab.click(tab, R.id.side_switch1);
        assertEquals(Collections.singletonList(ev.getString("content")), rows(tab.findViewById(R.id.event_lsv1)));

        String entry = Encapsulation.getShortContent(ev.getString("content")) + "@" + ms(ev.getString("warning_stp"));
        assertEquals(Collections.singletonList(entry), cal.events());
        // a second refresh finds the entry by the title it was written under
        Collab.pull(tab.findViewById(R.id.event_refreshlayout1), 600);
        Collab.received("archive/GetEvent", 2);
        AppHost.idle();
        assertEquals(Collections.singletonList(entry), cal.events());
        AppHost.screen(main, "calendar_month");
    }
}
