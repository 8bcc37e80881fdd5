/*
 * Exercises the warning events of the collaboration tab's calendar pane against the server that
 * TestHooks drives. Events are either stored straight on the server with seed or created through
 * the app's form. The tab is then opened through the Collab helpers and checked on the month grid,
 * the ongoing, finished and per-day lists, the create and revise forms, and the entries that
 * SystemCalendar records. The static helpers turn times into second-precision strings and
 * milliseconds, map a date to its cell in a six-week month grid, look for a drawn colour by
 * rendering the MonthView to a bitmap, and force a RecyclerView to lay out all its rows. Native
 * graphics and a fixed screen size make drawing and pixel reads work with stable cell sizes. Each
 * test starts from a new account.
 */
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
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Helper.TimeHelper;
import com.selvenex.crosscursor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;

import standin.server.TestHooks;

/** The '协作' tab's calendar pane: warning events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CalendarEventsTest {

    /**
     * Truncating to whole seconds before formatting makes two strings for the same time equal,
     * which the comparisons against seed and the sent requests rely on.
     */
    static String stp(LocalDateTime t) {
        return t.truncatedTo(ChronoUnit.SECONDS).format(TimeHelper.yyyy_MM_dd_HH_mm_ss_dtf);
    }

    /**
     * Parses with the app's own format, so the milliseconds can be compared with the times in the
     * system calendar entries.
     */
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
        // The event counts as created an hour ago.
        e.put("create_stp", System.currentTimeMillis() - 3600_000L);
        e.put("end_stp", stp(end));
        // The warning is set one hour before the end, in the same string format as end_stp.
        e.put("warning_stp", stp(end.minusHours(1)));
        // imgs is stored as a JSON string holding the array, not as a nested array.
        e.put("imgs", JSON.toJSONString(imgs));
        // Returns the event as the server stored it, so callers can read fields such as its id and
        // warning_stp.
        return JSON.parseObject(TestHooks.putEvent(e.toJSONString()));
    }

    static MonthView monthView(View calendarView) {
        // The calendar may hold several month pages; the first MonthView found is the one the
        // tests draw and tap.
        return AppHost.all(calendarView, MonthView.class).get(0);
    }

    /** Index of the day in the shown month's grid (6 weeks from the Sunday on or before the 1st). */
    static int cell(LocalDate day, LocalDate shownMonth) {
        LocalDate first = shownMonth.withDayOfMonth(1);
        // getValue is 1 for Monday to 7 for Sunday, and % 7 turns Sunday into 0. For a month whose
        // 1st is a Wednesday (3), the grid starts 3 days earlier, on the Sunday before.
        LocalDate start = first.minusDays(first.getDayOfWeek().getValue() % 7);
        // A day outside the six-week grid gives an index below 0 or above 41, which cellHas and
        // tapDay would map outside the view.
        return (int) ChronoUnit.DAYS.between(start, day);
    }

    /** Whether the day's cell holds a pixel of the colour (the scheme bars FullMonthView draws). */
    static boolean cellHas(MonthView mv, int cell, int color) {
        // The whole view is drawn once into an off-screen bitmap, so every pixel can be read back.
        Bitmap bmp = Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888);
        mv.draw(new Canvas(bmp));
        // Cell sizes come from integer division, so a few pixels at the right and bottom edges are
        // never scanned.
        int w = mv.getWidth() / 7, h = mv.getHeight() / 6, x0 = (cell % 7) * w, y0 = (cell / 7) * h;
        for (int x = x0; x < x0 + w; x++) {
            for (int y = y0; y < y0 + h; y++) {
                // The match is exact, ARGB included, so blended edge pixels do not count.
                if (bmp.getPixel(x, y) == color) return true;
            }
        }
        return false;
    }

    static void tapDay(View calendarView, LocalDate day) {
        MonthView mv = monthView(calendarView);
        // The index is worked out against the current month, so the day must fall inside the grid
        // now shown.
        int c = cell(day, LocalDate.now());
        int w = mv.getWidth() / 7, h = mv.getHeight() / 6;
        // Taps the centre of the cell, so rounding in the cell size does not land the tap on a
        // neighbouring day.
        Collab.tap(mv, (c % 7) * w + w / 2f, (c / 7) * h + h / 2f);
    }

    static java.util.List<String> rows(RecyclerView list) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // An exact 1000 px width and up to 20,000 px height let every row be laid out at once, so
        // getChildCount covers the whole list and not just the rows a screen would show.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is read by its event_content view, so the list compares as plain texts.
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.event_content)).getText().toString());
        }
        return out;
    }

    @Test
    public void monthMarksOngoingEventsAndTheSystemCalendarGetsEachOnce() throws Exception {
        // The recorder is installed before the tab opens, so the first sync to the system calendar
        // is captured.
        SystemCalendar cal = SystemCalendar.install();
        String phone = Collab.newAccount("张律师");
        // Ends two days ahead at 18:00, so the event is still ongoing and its end day falls in the
        // grid shown now.
        LocalDateTime end = LocalDate.now().plusDays(2).atTime(18, 0);
        JSONObject ev = seed(phone, "提交上诉状并缴纳上诉费，联系书记员确认立案", end);
        // This event ended yesterday; it must appear neither in the ongoing list nor in the system
        // calendar.
        seed(phone, "已经结束的旧事件", LocalDateTime.now().minusDays(1));

        FragmentActivity main = Collab.openTab(phone);
        View tab = Collab.calendar(main).getView();
        // Waits for the first entry written to the system calendar.
        AppHost.waitFor(() -> !cal.events().isEmpty(), 5000);

        MonthView mv = monthView(tab.findViewById(R.id.calendarView));
        // The end day's cell holds the compared colour and the next day's cell does not, so the
        // mark stops at the end day.
        assertTrue(cellHas(mv, cell(end.toLocalDate(), LocalDate.now()), 0xFF13ACF0));
        assertFalse(cellHas(mv, cell(end.toLocalDate().plusDays(1), LocalDate.now()), 0xFF13ACF0));
        Collab.click(tab, R.id.side_switch1);
        // Only the ongoing event is listed; the finished one is left out.
        assertEquals(Collections.singletonList(ev.getString("content")), rows(tab.findViewById(R.id.event_lsv1)));

        // Entries are recorded as the short title, then @, then the warning time in milliseconds.
        String entry = Encapsulation.getShortContent(ev.getString("content")) + "@" + ms(ev.getString("warning_stp"));
        assertEquals(Collections.singletonList(entry), cal.events());
        // a second refresh finds the entry by the title it was written under
        AppHost.pull(tab.findViewById(R.id.event_refreshlayout1), 600);
        // A pull to refresh sends a second archive/GetEvent request for this phone.
        Collab.received("archive/GetEvent", phone, 2);
        AppHost.idle();
        // After the second refresh there is still one entry, so a refresh does not add a
        // duplicate.
        assertEquals(Collections.singletonList(entry), cal.events());
        AppHost.screen(main, "calendar_month");
    }

    static RecyclerView.ViewHolder row(RecyclerView list, int i) {
        // Calls rows only for its layout side effect, so that a view holder exists for every
        // position.
        rows(list);
        return list.findViewHolderForAdapterPosition(i);
    }

    @Test
    public void ongoingEventsLoadTheNextPageAfterTheLargestIdLoaded() throws Exception {
        String phone = Collab.newAccount("张律师");
        List<String> all = new java.util.ArrayList<>();
        // created first, ending last: the list (by end time) and the ids run opposite ways
        for (int i = 1; i <= 12; i++) {
            // Event i ends 30 − i days ahead, so 事件12, created last, ends first. add(0, …) builds
            // the expected order 事件12 … 事件1.
            seed(phone, "事件" + i, LocalDate.now().plusDays(30 - i).atTime(10, 0));
            all.add(0, "事件" + i);
        }
        FragmentActivity main = Collab.openTab(phone);
        View tab = Collab.calendar(main).getView();
        Collab.click(tab, R.id.side_switch1);
        RecyclerView list = tab.findViewById(R.id.event_lsv1);
        // The first page holds 10 of the 12 events.
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 10, 5000);
        // Waits out the refresh header, which closes 2 s after the reply, before loading more.
        Collab.later(2500);
        Collab.loadMore(list, tab.findViewById(R.id.event_refreshlayout1));
        AppHost.waitFor(() -> list.getAdapter().getItemCount() > 10, 5000);
        // The two extra events must follow the first ten in end-time order with none repeated or
        // missing, even though the ids run the other way.
        assertEquals(all, rows(list));
    }

    @Test
    public void tappingADayListsItsEventsInTheSheet() throws Exception {
        String phone = Collab.newAccount("张律师");
        LocalDate day = LocalDate.now().plusDays(3);
        // Two events on the same day, created in the reverse of their time order, plus one on the
        // next day that must not show.
        seed(phone, "下午开庭", day.atTime(15, 0));
        seed(phone, "上午提交证据", day.atTime(9, 30));
        seed(phone, "另一天的事件", day.plusDays(1).atTime(9, 30));
        FragmentActivity main = Collab.openTab(phone);
        View tab = Collab.calendar(main).getView();
        // Waits until all three ongoing events are loaded before tapping the day.
        AppHost.waitFor(() -> ((RecyclerView) tab.findViewById(R.id.event_lsv1)).getAdapter().getItemCount() == 3, 5000);

        tapDay(tab.findViewById(R.id.calendarView), day);
        // The day's sheet lists only that day's events, ordered by time rather than by creation.
        assertEquals(java.util.Arrays.asList("上午提交证据", "下午开庭"), rows(tab.findViewById(R.id.today_event_info_lsv)));
        // Tapping a day also expands the bottom sheet.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED,
                BottomSheetBehavior.from(tab.findViewById(R.id.bottom_sheet_container)).getState());
        assertEquals(day.getMonthValue() + "月" + day.getDayOfMonth() + "日",
                ((TextView) tab.findViewById(R.id.tv_month_day)).getText().toString());

        // the header opens the year's months; the today button comes back to today
        Collab.click(tab, R.id.tv_month_day);
        // In the year view, the header shows the year and the lunar line is hidden.
        assertEquals(String.valueOf(day.getYear()), ((TextView) tab.findViewById(R.id.tv_month_day)).getText().toString());
        assertEquals(View.GONE, tab.findViewById(R.id.tv_lunar).getVisibility());
        // fl_current brings back today's date in the header and shows the lunar line again.
        Collab.click(tab, R.id.fl_current);
        LocalDate today = LocalDate.now();
        assertEquals(today.getMonthValue() + "月" + today.getDayOfMonth() + "日",
                ((TextView) tab.findViewById(R.id.tv_month_day)).getText().toString());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tv_lunar).getVisibility());
    }

    @Test
    public void anEventCopiedToTheWholeTeamReachesEachColleague() {
        String phone = Collab.newAccount("张律师");
        // The new account's firm id, later expected as the copy target of the event.
        int firm = JSON.parseObject(TestHooks.user(phone)).getIntValue("firm_id");
        // The colleague's phone keeps the digits after the first three and uses the prefix 137.
        String colleague = "137" + phone.substring(3);
        TestHooks.signUp(colleague, "pw123456", "李律师");
        // Puts the colleague in the same firm, so a copy to the whole team reaches them.
        TestHooks.ownFirm(colleague, firm);
        FragmentActivity main = Collab.openTab(phone);
        Collab.click(Collab.calendar(main).getView(), R.id.create_event_bt);
        Activity form = AppHost.next(main);
        ((TextView) form.findViewById(R.id.event_content_ed)).setText("团队例会");
        Collab.click(form.getWindow().getDecorView(), R.id.after_time_tv);
        // Sets the deadline to one day ahead, then the warning to one hour before it.
        Collab.pick(1, 0, 0);
        Collab.click(form.getWindow().getDecorView(), R.id.warning_tv);
        Collab.pick(0, 1, 0);
        // Marks the event to be copied to the whole team.
        Collab.click(form.getWindow().getDecorView(), R.id.copy_for_check);
        ViewGroup bar = form.findViewById(R.id.toolbar_linlay);
        // The last icon in the toolbar submits, after the confirmation dialog.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        AppHost.press(AppHost.dialog(), "确认", false);
        assertTrue(AppHost.waitFor(form::isFinishing, 10000));

        // When the event is copied to the team, is_cpoy carries the firm id; an event that is not
        // copied sends -1.
        assertEquals(String.valueOf(firm), Collab.received("archive/CreateEvent", phone, 1).getJSONObject(0).getString("is_cpoy"));
        // The colleague gets their own copy, which keeps the creator's name and phone as the upper
        // fields.
        JSONObject copy = JSON.parseArray(AppHost.post("archive/GetEvent", "phone", colleague, "type", "0")).getJSONObject(0);
        assertEquals("团队例会", copy.getString("content"));
        assertEquals("张律师", copy.getString("upper_name"));
        assertEquals(phone, copy.getString("upper_phone"));
        // The creator still has exactly one event, so the copy is not added back to them.
        assertEquals(1, JSON.parseArray(AppHost.post("archive/GetEvent", "phone", phone, "type", "0")).size());
    }

    @Test
    public void finishedEventsLoadOnAPullAndPageByEndTime() throws Exception {
        String phone = Collab.newAccount("张律师");
        // Event i ended i days ago at 10:00, so 已结束1 is the most recent.
        for (int i = 1; i <= 12; i++) seed(phone, "已结束" + i, LocalDate.now().minusDays(i).atTime(10, 0));
        FragmentActivity main = Collab.openTab(phone);
        View tab = Collab.calendar(main).getView();
        RecyclerView list = tab.findViewById(R.id.finish_event_info_lsv);
        Collab.click(tab, R.id.side_switch2);
        // Finished events are not loaded when the switch is flipped; the list stays empty until a
        // pull.
        assertEquals(0, list.getAdapter().getItemCount());

        AppHost.pull(tab.findViewById(R.id.finish_event_refreshlayout), 600);
        // The pull loads a page of 10, with the most recently ended first.
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 10, 5000);
        assertEquals("已结束1", rows(list).get(0));
        Collab.later(2500); // the refresh header closes 2 s after the reply
        Collab.loadMore(list, tab.findViewById(R.id.finish_event_refreshlayout));
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 12, 5000);
        JSONObject more = Collab.received("archive/GetMoreFinishEvent", phone, 1).getJSONObject(0);
        // The next-page request starts at the end time of the tenth event loaded, the one that
        // ended 10 days ago, so paging runs by end time.
        assertEquals(stp(LocalDate.now().minusDays(10).atTime(10, 0)), more.getString("start_at"));
        // The last two events are added after the first page, and the oldest ends the list.
        assertEquals("已结束12", rows(list).get(11));
    }

    @Test
    public void createWarningEventWithAnImage() throws Exception {
        SystemCalendar cal = SystemCalendar.install();
        String phone = Collab.newAccount("张律师");
        FragmentActivity main = Collab.openTab(phone);
        View tab = Collab.calendar(main).getView();
        Collab.click(tab, R.id.create_event_bt);
        Activity form = AppHost.next(main);

        // Granting the image permissions lets the picker open without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constant.pickup_img_permissions);
        Collab.click(form.getWindow().getDecorView(), R.id.event_img_bt);
        // The picker is answered with a generated PNG, which becomes the form's only image.
        Collab.answerPicker(form, Collab.png("evidence.png", "证据"));
        ViewGroup imgs = form.findViewById(R.id.event_img_ls_view);
        assertEquals(1, imgs.getChildCount());
        AppHost.screen(form, "event_create");

        ((TextView) form.findViewById(R.id.event_content_ed)).setText("提交答辩状");
        Collab.click(form.getWindow().getDecorView(), R.id.after_time_tv);
        Collab.pick(2, 0, 0);                 // in 2 days
        Collab.click(form.getWindow().getDecorView(), R.id.warning_tv);
        Collab.pick(0, 1, 6);                 // 1 hour 30 minutes before
        // The warning view shows hours and minutes as picked.
        assertEquals("1 时 30 分", ((TextView) form.findViewById(R.id.warning_tv)).getText().toString());
        ViewGroup bar = form.findViewById(R.id.toolbar_linlay);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        AppHost.press(AppHost.dialog(), "确认", false);

        JSONObject sent = Collab.received("archive/CreateEvent", phone, 1).getJSONObject(0);
        assertEquals(phone, sent.getString("phone"));
        assertEquals("提交答辩状", sent.getString("content"));
        assertEquals("-1", sent.getString("is_cpoy"));
        LocalDateTime end = LocalDateTime.parse(sent.getString("end_stp"), TimeHelper.yyyy_MM_dd_HH_mm_ss_dtf);
        // The warning is 90 minutes before the end time the form sent.
        assertEquals(stp(end.minusMinutes(90)), sent.getString("warning_stp"));
        JSONArray urls = JSON.parseArray(sent.getString("imgs"));
        // The uploaded image's URL is EventImgPath, then digits, then .png.
        assertTrue(urls.getString(0), urls.getString(0).matches(java.util.regex.Pattern.quote(Constant.EventImgPath) + "\\d+\\.png"));
        assertTrue(form.isFinishing());
        // The bucket key is eventImg/ followed by the URL without its EventImgPath prefix.
        String key = "eventImg/" + urls.getString(0).substring(Constant.EventImgPath.length());
        // The upload finishes after the form has closed, so the test waits for the object to
        // appear in the bucket.
        assertTrue(AppHost.waitFor(() -> TestHooks.bucketObject(key) != null, 10000));

        AppHost.idle();
        assertEquals(Collections.singletonList("提交答辩状"), rows(tab.findViewById(R.id.event_lsv1)));
        // The new event is listed and written once to the system calendar at its warning time.
        assertEquals(Collections.singletonList("提交答辩状@" + ms(sent.getString("warning_stp"))), cal.events());
    }

    @Test
    public void reviseEventAndBrowseItsImages() throws Exception {
        SystemCalendar cal = SystemCalendar.install();
        String phone = Collab.newAccount("张律师");
        String img1 = Constant.EventImgPath + "1001.jpg", img2 = Constant.EventImgPath + "1002.jpg";
        // Only 1001.jpg is put in the bucket, so its removal after the revision can be seen.
        TestHooks.putBucketObject("eventImg/1001.jpg", new byte[]{1});
        JSONObject ev = seed(phone, "调解", LocalDate.now().plusDays(4).atTime(14, 0), img1, img2);
        FragmentActivity main = Collab.openTab(phone);
        View tab = Collab.calendar(main).getView();
        AppHost.waitFor(() -> cal.events().size() == 1, 5000);
        Collab.click(tab, R.id.side_switch1);
        RecyclerView list = tab.findViewById(R.id.event_lsv1);

        // Both stored images show as thumbnails in the row.
        ViewGroup thumbs = row(list, 0).itemView.findViewById(R.id.event_img_container_lay);
        assertEquals(2, thumbs.getChildCount());
        thumbs.getChildAt(1).findViewById(R.id.img).performClick();
        android.content.Intent browse = shadowOf(main).getNextStartedActivity();
        // Tapping the second thumbnail opens the browser at index 1, with every path of the event.
        assertEquals(1, browse.getIntExtra("current_idx", -1));
        assertEquals(java.util.Arrays.asList(img1, img2), browse.getStringArrayListExtra("img_paths"));
        Activity pictures = AppHost.start(browse);
        // The counter is one-based: the second of two.
        assertEquals("2/2", ((TextView) pictures.findViewById(R.id.img_num_tv)).getText().toString());
        pictures.finish();

        row(list, 0).itemView.findViewById(R.id.event_modify_bt).performClick();
        Activity revise = AppHost.next(main);
        ((TextView) revise.findViewById(R.id.event_content_ed)).setText("调解（改到下午三点，带齐证据原件）");
        ViewGroup imgs = revise.findViewById(R.id.event_img_ls_view);
        // Removes the first image (1001.jpg) after the confirmation dialog.
        imgs.getChildAt(0).findViewById(R.id.delete_bt).performClick();
        AppHost.press(AppHost.dialog(), "确认", false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constant.pickup_img_permissions);
        Collab.click(revise.getWindow().getDecorView(), R.id.event_img_bt);
        Collab.answerPicker(revise, Collab.png("receipt2.png", "收据"));
        // One image is kept and one is added, so the form again shows two.
        assertEquals(2, imgs.getChildCount());
        AppHost.screen(revise, "event_revise");
        ViewGroup bar = revise.findViewById(R.id.toolbar_linlay);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        AppHost.press(AppHost.dialog(), "确认", false);

        // The ReviseEvent request is picked out by the kept image's path.
        JSONObject sent = Collab.received("archive/ReviseEvent", img2, 1).getJSONObject(0);
        assertEquals(ev.getString("id"), sent.getString("id"));
        List<String> kept = JSON.parseArray(sent.getString("imgs"), String.class);
        // The kept image stays first and the new upload is added after it.
        assertEquals(img2, kept.get(0));
        assertTrue(kept.get(1), kept.get(1).matches(java.util.regex.Pattern.quote(Constant.EventImgPath) + "\\d+\\.png"));
        // The removed image is deleted from the bucket and the new one is stored, both after the
        // form closes.
        assertTrue(AppHost.waitFor(() -> TestHooks.bucketObject("eventImg/1001.jpg") == null
                && TestHooks.bucketObject("eventImg/" + kept.get(1).substring(Constant.EventImgPath.length())) != null, 10000));
        AppHost.idle();
        assertEquals(Collections.singletonList("调解（改到下午三点，带齐证据原件）"), rows(list));
        // The system calendar entry now carries the new short title at the same warning time, and
        // there is still just one entry.
        assertEquals(Collections.singletonList(Encapsulation.getShortContent("调解（改到下午三点，带齐证据原件）")
                + "@" + ms(ev.getString("warning_stp"))), cal.events());
    }

    @Test
    public void deleteEvent() throws Exception {
        SystemCalendar cal = SystemCalendar.install();
        String phone = Collab.newAccount("张律师");
        TestHooks.putBucketObject("eventImg/2001.jpg", new byte[]{1});
        JSONObject ev = seed(phone, "缴纳诉讼费", LocalDate.now().plusDays(5).atTime(9, 0), Constant.EventImgPath + "2001.jpg");
        FragmentActivity main = Collab.openTab(phone);
        View tab = Collab.calendar(main).getView();
        AppHost.waitFor(() -> cal.events().size() == 1, 5000);
        Collab.click(tab, R.id.side_switch1);
        RecyclerView list = tab.findViewById(R.id.event_lsv1);

        row(list, 0).itemView.findViewById(R.id.event_delete_bt).performClick();
        AppHost.press(AppHost.dialog(), "确认", false);
        // The DeleteEvent request carries the seeded event's id.
        assertEquals(ev.getString("id"), Collab.received("archive/DeleteEvent", "\"id\":\"" + ev.getString("id") + "\"", 1).getJSONObject(0).getString("id"));
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 0, 5000);
        assertTrue(cal.events().isEmpty());
        // The server no longer returns the event, and its image is removed from the bucket as
        // well.
        assertEquals("[]", AppHost.post("archive/GetEvent", "phone", phone, "type", "0"));
        assertTrue(AppHost.waitFor(() -> TestHooks.bucketObject("eventImg/2001.jpg") == null, 10000));
    }

    @Test
    public void createRefusesAnIncompleteFormAndAWarningBeforeNow() {
        String phone = Collab.newAccount("张律师");
        FragmentActivity main = Collab.openTab(phone);
        Collab.click(Collab.calendar(main).getView(), R.id.create_event_bt);
        Activity form = AppHost.next(main);
        View root = form.getWindow().getDecorView();
        ViewGroup bar = form.findViewById(R.id.toolbar_linlay);
        Collab.click(root, R.id.after_time_tv);
        Collab.pick(0, 2, 0);                 // in 2 hours
        Collab.click(root, R.id.warning_tv);
        Collab.pick(1, 0, 0);                 // a day before: already past
        // Submitting with no content is refused even before the warning time is checked.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        AppHost.press(AppHost.dialog(), "确认", false);
        // The empty content is the reason reported here.
        assertEquals("请完整填写表单", AppHost.lastToast());

        ((TextView) form.findViewById(R.id.event_content_ed)).setText("提交证据");
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        AppHost.press(AppHost.dialog(), "确认", false);
        // A warning time already in the past is refused; the form stays open and no CreateEvent
        // request is sent for this phone.
        assertEquals("预警的时间在今天之前！", AppHost.lastToast());
        assertFalse(form.isFinishing());
        assertFalse(TestHooks.received("archive/CreateEvent").contains(phone));
    }

    @Test
    public void smartFillReadsTheImagesThroughOcrAndTheLlm() throws Exception {
        String phone = Collab.newAccount("张律师");
        // Gives the account an allowance, so the smart fill is not refused the way it is in the
        // last test.
        TestHooks.grantTokens(phone, 100000, 0);
        FragmentActivity main = Collab.openTab(phone);
        Collab.click(Collab.calendar(main).getView(), R.id.create_event_bt);
        Activity form = AppHost.next(main);
        ViewGroup bar = form.findViewById(R.id.toolbar_linlay);
        View robot = bar.getChildAt(0);
        assertFalse(robot.isEnabled());            // no image yet

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constant.pickup_img_permissions);
        Collab.click(form.getWindow().getDecorView(), R.id.event_img_bt);
        Collab.answerPicker(form, Collab.png("notice.png", "开庭通知\n2027年1月15日 9:30\n第三法庭开庭审理"));
        // Picking an image enables the robot icon.
        assertTrue(robot.isEnabled());
        robot.performClick();
        TextView content = form.findViewById(R.id.event_content_ed);
        // OCR and the model reply can take long, so the wait is up to 120 s.
        assertTrue(AppHost.waitFor(() -> content.getText().length() > 0, 120000));
        assertTrue(content.getText().toString(), content.getText().toString().contains("开庭"));
        // The deadline is taken from the date and time printed in the image.
        assertEquals("2027-01-15 09:30:00", ((TextView) form.findViewById(R.id.deadline_tv)).getText().toString());
        // The warning is set to one hour, with no minutes part after it.
        assertEquals("1 时 ", ((TextView) form.findViewById(R.id.warning_tv)).getText().toString());
        // The model request carries the instruction text, and its body includes the year read from
        // the image.
        JSONObject asked = Collab.received("chat/completions", "提取唯一一条预警事件", 1).getJSONObject(0);
        assertTrue(asked.getString("_body").contains("2027"));
    }

    @Test
    public void smartFillIsRefusedWithoutTokens() throws Exception {
        String phone = Collab.newAccount("张律师");
        FragmentActivity main = Collab.openTab(phone);
        Collab.click(Collab.calendar(main).getView(), R.id.create_event_bt);
        Activity form = AppHost.next(main);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constant.pickup_img_permissions);
        Collab.click(form.getWindow().getDecorView(), R.id.event_img_bt);
        Collab.answerPicker(form, Collab.png("notice2.png", "开庭通知"));
        ((ViewGroup) form.findViewById(R.id.toolbar_linlay)).getChildAt(0).performClick();
        // Without an allowance the request is refused with a toast, and the progress bar is hidden
        // again.
        assertEquals("AI辅助额度不足", AppHost.lastToast());
        assertEquals(View.GONE, form.findViewById(R.id.progress_bar).getVisibility());
    }
}
