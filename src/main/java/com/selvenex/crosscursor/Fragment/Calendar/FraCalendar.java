/*
 * Shows a month calendar of the user's ongoing schedule events, with a second tab that hosts a
 * tracking fragment. Events load into the inherited Datas list through
 * setup_xlsv_xadapter_refreshLayout. After each load, setEventCanves turns their end times into
 * day markers, and tapping a day copies that day's events from Datas into today_schedule_tasks for
 * the bottom sheet. A separate finished-events list is filled over HTTP by pull-to-refresh and
 * load-more. Event-bus messages for created, revised and deleted events patch Datas, the day list,
 * the markers and the TimeHelper calendar entries in place.
 */
package com.selvenex.crosscursor.Fragment.Calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.selvenex.crosscursor.Adapter.GERecycleListAdapter;
import com.selvenex.crosscursor.Bean.Function.ScheduleTask;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Fragment.BaseFragment;
import com.selvenex.crosscursor.Fragment.Calendar.Tracking.FraTracking;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.Helper.TimeHelper;
import com.selvenex.crosscursor.Interface.ClickListenerIF;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.Interface.SucOrErrIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FraCalendar extends BaseFragment {
    /**
     * Status 0 serves two roles: the status filter in the query string and the type parameter of
     * the GetEvent and GetMoreEvent requests below.
     */
    private static final int STATUS_ONGOING_EVENT = 0;

    private CalendarView mCalendarView;
    private TextView mTextYear;
    private TextView mTextMonthDay;
    private TextView mTextLunar;
    /**
     * Year of the last selected day; the year selector opens at it, and the header shows it while
     * that selector is up.
     */
    private int mYear;
    /**
     * Controls the sheet that holds the day's event list: it expands on a tapped day that has
     * events, hides on the tracking tab and collapses on return.
     */
    private BottomSheetBehavior bottomSheetBehavior;

    private RecyclerView today_event_info_lsv;
    private RecyclerView finish_event_info_lsv;
    private LinearLayout event_detail_lay1;
    private LinearLayout event_detail_lay2;
    private ImageView side_switch1;
    private ImageView side_switch2;
    private GERecycleListAdapter finish_event_info_adapter;
    private GERecycleListAdapter today_event_info_adapter;
    private RefreshLayout finish_event_refreshlayout = null;

    /**
     * At most one of the two detail panels is open, because opening either one closes the other.
     */
    private boolean is_switch1_on = false;
    private boolean is_switch2_on = false;
    /**
     * Passed to today_event_info_adapter at construction; the field stays the same final instance
     * and is cleared, refilled or edited in place before each notify call.
     */
    private final List<ScheduleTask> today_schedule_tasks = new ArrayList<>();
    /**
     * Backs finish_event_info_adapter the same way; its last element's end timestamp is the cursor
     * for load-more.
     */
    private final List<ScheduleTask> finish_schedule_tasks = new ArrayList<>();

    private ImageView tab_calendar;
    private ImageView tab_tracking;
    private FrameLayout calendar_content_container;
    private FrameLayout tracking_container;
    private LinearLayout tracking_actions_lay;
    private LinearLayout calendar_actions_lay;
    private FraTracking fraTracking;
    /**
     * False at start, so the calendar tab counts as current before any tap.
     */
    private boolean is_tracking_tab = false;

    @Override
    public View setLayoutView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent discards the root's XML layout parameters, hence the
        // explicit MATCH_PARENT params set next.
        View view = inflater.inflate(R.layout.flay_calendar, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        return view;
    }

    @Override
    public void initView(View view) {
        View bottomSheetView = view.findViewById(R.id.bottom_sheet_container);
        // BottomSheetBehavior.from throws IllegalArgumentException unless the view's layout params
        // carry a BottomSheetBehavior inside a CoordinatorLayout.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        today_event_info_lsv = view.findViewById(R.id.today_event_info_lsv);
        finish_event_info_lsv = view.findViewById(R.id.finish_event_info_lsv);
        finish_event_refreshlayout = view.findViewById(R.id.finish_event_refreshlayout);
        event_detail_lay1 = view.findViewById(R.id.event_detail_lay1);
        event_detail_lay2 = view.findViewById(R.id.event_detail_lay2);
        side_switch1 = view.findViewById(R.id.side_switch1);
        // Toggles panel 1 and swaps its arrow icon; opening it also closes panel 2 if that panel
        // is open.
        side_switch1.setOnClickListener(v -> {
            if (is_switch1_on) {
                is_switch1_on = false;
                side_switch1.setImageResource(R.drawable.svg_arrow_up_1);
                Encapsulation.LayVG(event_detail_lay1, false);
            } else {
                is_switch1_on = true;
                side_switch1.setImageResource(R.drawable.svg_arrow_down_1);
                Encapsulation.LayVG(event_detail_lay1, true);

                if (is_switch2_on) {
                    is_switch2_on = false;
                    Encapsulation.LayVG(event_detail_lay2, false);
                }
            }
        });
        side_switch2 = view.findViewById(R.id.side_switch2);
        // Panel 2 has no icon of its own, but closing panel 1 from here resets panel 1's arrow to
        // the up icon, so that icon stays in step with is_switch1_on.
        side_switch2.setOnClickListener(v -> {
            if (is_switch2_on) {
                is_switch2_on = false;
                Encapsulation.LayVG(event_detail_lay2, false);
            } else {
                is_switch2_on = true;
                Encapsulation.LayVG(event_detail_lay2, true);

                if (is_switch1_on) {
                    is_switch1_on = false;
                    side_switch1.setImageResource(R.drawable.svg_arrow_up_1);
                    Encapsulation.LayVG(event_detail_lay1, false);
                }
            }
        });
        mTextMonthDay = view.findViewById(R.id.tv_month_day);
        mTextYear = view.findViewById(R.id.tv_year);
        mTextLunar = view.findViewById(R.id.tv_lunar);
        TextView mTextCurrentDay = view.findViewById(R.id.tv_current_day);
        mCalendarView = view.findViewById(R.id.calendarView);
        // Opens the year grid at mYear and leaves only the year in the header; the next
        // onCalendarSelect makes the lunar and year views visible again.
        mTextMonthDay.setOnClickListener(v -> {
            mCalendarView.showYearSelectLayout(mYear);
            mTextLunar.setVisibility(View.GONE);
            mTextYear.setVisibility(View.GONE);
            mTextMonthDay.setText(String.valueOf(mYear));
        });
        view.findViewById(R.id.fl_current).setOnClickListener(v -> mCalendarView.scrollToCurrent());
        mCalendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            // Out-of-range picks are ignored.
            @Override
            public void onCalendarOutOfRange(Calendar calendar) {
            }

            @Override
            public void onCalendarSelect(Calendar calendar, boolean isClick) {
                mTextLunar.setVisibility(View.VISIBLE);
                mTextYear.setVisibility(View.VISIBLE);

                // The header joins month and day with Chinese unit characters, so month 3, day 5
                // gives 3月5日.
                mTextMonthDay.setText(calendar.getMonth() + "月" + calendar.getDay() + "日");
                mTextYear.setText(String.valueOf(calendar.getYear()));
                mTextLunar.setText(calendar.getLunar());
                mYear = calendar.getYear();

                // Only selections reported with isClick true rebuild the day list; other
                // selections update the header alone.
                if (isClick) {
                    today_schedule_tasks.clear();
                    // Keeps every event in Datas whose end timestamp falls on the selected day,
                    // comparing year, month and day only, so an end at 23:59 still matches. A
                    // string that does not fit TimeHelper.yyyy_MM_dd_HH_mm_ss_dtf makes
                    // LocalDateTime.parse throw DateTimeParseException, which is not caught here.
                    for (int i = 0; i < Datas.size(); i++) {
                        ScheduleTask scheduleTask = (ScheduleTask) Datas.get(i);

                        String end_st = scheduleTask.getEnd_stp();
                        LocalDateTime endDateTime = LocalDateTime.parse(end_st, TimeHelper.yyyy_MM_dd_HH_mm_ss_dtf);

                        int year = endDateTime.getYear();
                        int month = endDateTime.getMonthValue();
                        int day = endDateTime.getDayOfMonth();

                        if (year == calendar.getYear() && month == calendar.getMonth() && day == calendar.getDay()) {
                            today_schedule_tasks.add(scheduleTask);
                        }
                    }
                    // Orders the day's events by end time, earliest first; a null entry would map
                    // to LocalDateTime.MAX and sort last.
                    today_schedule_tasks.sort(Comparator.comparing(task -> {
                        if (task != null) {
                            return LocalDateTime.parse(task.getEnd_stp(), TimeHelper.yyyy_MM_dd_HH_mm_ss_dtf);
                        } else {
                            return LocalDateTime.MAX;
                        }
                    }));
                    today_event_info_adapter.notifyDataSetChanged();

                    // An empty day leaves the sheet in whatever state it already had.
                    if (!today_schedule_tasks.isEmpty()) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }
        });
        // While the year grid is open, paging through years keeps the header showing the displayed
        // year.
        mCalendarView.setOnYearChangeListener(year -> mTextMonthDay.setText(String.valueOf(year)));
        // The initial header shows today's date, with a fixed label in the lunar slot until the
        // first selection replaces it.
        mTextYear.setText(String.valueOf(mCalendarView.getCurYear()));
        mYear = mCalendarView.getCurYear();
        mTextMonthDay.setText(mCalendarView.getCurMonth() + "月" + mCalendarView.getCurDay() + "日");
        mTextLunar.setText("今日");
        mTextCurrentDay.setText(String.valueOf(mCalendarView.getCurDay()));

        view.findViewById(R.id.create_event_bt).setOnClickListener(v -> Encapsulation.MyIntent(CreatEventActivity.class));

        today_event_info_adapter = new GERecycleListAdapter(today_schedule_tasks, "ScheduleTask");
        today_event_info_lsv.setLayoutManager(new LinearLayoutManager(getContext()));
        today_event_info_lsv.setAdapter(today_event_info_adapter);

        finish_event_info_adapter = new GERecycleListAdapter(finish_schedule_tasks, "ScheduleTask");
        finish_event_info_lsv.setLayoutManager(new LinearLayoutManager(getContext()));
        finish_event_info_lsv.setAdapter(finish_event_info_adapter);
        // Pull-to-refresh replaces the whole finished list with the GetFinishEvent reply for the
        // signed-in phone. On success the indicator is closed with 2000 passed as the delay; on
        // error it is closed as failed and toast BF3 is shown, leaving the list unchanged.
        finish_event_refreshlayout.setOnRefreshListener(refreshLayout -> Encapsulation.MyHttp(Constant.GetFinishEvent,
                new String[]{"phone", ReApp.LUInfo.getPhone()},
                new String[]{"isJson"}, new HttpIF() {
                    @Override
                    public void onSuc(int code, String msg) {
                        List<ScheduleTask> res = Encapsulation.parseJSONArray(msg, ScheduleTask.class);
                        finish_schedule_tasks.clear();
                        finish_schedule_tasks.addAll(res);
                        finish_event_info_adapter.notifyDataSetChanged();
                        finish_event_refreshlayout.finishRefresh(2000);
                    }

                    @Override
                    public void onErr(String msg) {
                        finish_event_refreshlayout.finishRefresh(false);
                        ReApp.showToast("异常 ErrCode:BF3", ToastType.Err);
                    }
                }));
        // Load-more asks GetMoreFinishEvent for entries after a cursor, the end timestamp of the
        // list's last item, and appends the reply. With an empty list there is no cursor, so only
        // the load indicator is closed and no request is sent.
        finish_event_refreshlayout.setOnLoadMoreListener(refreshLayout -> {
            if (!finish_schedule_tasks.isEmpty()) {
                Encapsulation.MyHttp(Constant.GetMoreFinishEvent, new String[]{"phone", ReApp.LUInfo.getPhone(),
                                "start_at", finish_schedule_tasks.get(finish_schedule_tasks.size() - 1).getEnd_stp()}, new String[]{"isJson"},
                        new HttpIF() {
                            @Override
                            public void onSuc(int code, String msg) {
                                List<ScheduleTask> res = Encapsulation.parseJSONArray(msg, ScheduleTask.class);
                                finish_schedule_tasks.addAll(res);
                                finish_event_info_adapter.notifyDataSetChanged();
                                finish_event_refreshlayout.finishLoadMore(2000);
                            }

                            @Override
                            public void onErr(String msg) {
                                finish_event_refreshlayout.finishLoadMore(false);
                                ReApp.showToast("异常 ErrCode:BF4", ToastType.Err);
                            }
                        });
            } else {
                finish_event_refreshlayout.finishLoadMore(2000);
            }
        });

        // Passes setup_xlsv_xadapter_refreshLayout a query-style filter and ordering, a callback,
        // no-op item clicks, the GetEvent endpoint with its parameters and callback, and
        // GetMoreEvent with a supplier of its parameters and a callback. The first callback only
        // redraws markers; the two after GetEvent and GetMoreEvent also hand Datas to
        // TimeHelper.syncEventsToCalendar.
        setup_xlsv_xadapter_refreshLayout("rcy_lsv", R.id.event_lsv1,
                R.id.event_refreshlayout1, ScheduleTask.class,
                "phone=\"" + ReApp.LUInfo.getPhone() + "\" AND status=" + STATUS_ONGOING_EVENT, "create_stp ASC",
                new SucOrErrIF() {
                    @Override
                    public void onSuc() {
                        setEventCanves();
                    }

                    @Override
                    public void onErr() {
                    }
                }, new ClickListenerIF() {
            @Override
            public void onClick(int position) {
            }

            @Override
            public void onLongClick(int position) {
            }
        }, Constant.GetEvent, new String[]{"phone", ReApp.LUInfo.getPhone(),
                        "type", "" + STATUS_ONGOING_EVENT},
                new SucOrErrIF() {
                    @Override
                    public void onSuc() {
                        setEventCanves();
                        TimeHelper.syncEventsToCalendar(getContext(), Datas);
                    }

                    @Override
                    public void onErr() {
                    }
                }, Constant.GetMoreEvent, () -> {
                    // Unlike the finished list, this cursor is an id: the largest in Datas, since
                    // Datas is sorted by end time, not by id. Returns null when Datas is empty.
                    String[] url_para = null;
                    if (!Datas.isEmpty()) {
                        // Starting at 0, the scan keeps the largest id, so ids 4, 9 and 7 give
                        // start_at 9.
                        int last_id = 0;
                        for (Object o : Datas) last_id = Math.max(last_id, ((ScheduleTask) o).getId());
                        url_para = new String[]{
                                "phone",
                                ReApp.LUInfo.getPhone(),
                                "type",
                                "" + STATUS_ONGOING_EVENT,
                                "start_at",
                                "" + last_id
                        };
                    }
                    return url_para;
                }, new SucOrErrIF() {
                    @Override
                    public void onSuc() {
                        setEventCanves();
                        TimeHelper.syncEventsToCalendar(getContext(), Datas);
                    }

                    @Override
                    public void onErr() {
                    }
                });

        initLeftTabs(view);
    }

    private void initLeftTabs(View view) {
        tab_calendar = view.findViewById(R.id.tab_calendar);
        tab_tracking = view.findViewById(R.id.tab_tracking);
        calendar_content_container = view.findViewById(R.id.calendar_content_container);
        tracking_container = view.findViewById(R.id.tracking_container);
        tracking_actions_lay = view.findViewById(R.id.tracking_actions_lay);
        calendar_actions_lay = view.findViewById(R.id.calendar_actions_lay);

        // Both tabs go through switchTab, which ignores a tap on the tab already current.
        tab_calendar.setOnClickListener(v -> switchTab(false));
        tab_tracking.setOnClickListener(v -> switchTab(true));

        View side_new_tracking = view.findViewById(R.id.side_new_tracking);
        side_new_tracking.setOnClickListener(v -> {
            // Each side action reaches FraTracking only once it exists and is added, so these taps
            // do nothing before the tracking tab is first opened.
            if (fraTracking != null && fraTracking.isAdded()) {
                fraTracking.onNewTrackingClicked();
            }
        });
        View side_edit_tracking = view.findViewById(R.id.side_edit_tracking);
        side_edit_tracking.setOnClickListener(v -> {
            if (fraTracking != null && fraTracking.isAdded()) {
                fraTracking.onEditTrackingClicked();
            }
        });
        View side_finish_tracking = view.findViewById(R.id.side_finish_tracking);
        side_finish_tracking.setOnClickListener(v -> {
            if (fraTracking != null && fraTracking.isAdded()) {
                fraTracking.onFinishTrackingClicked();
            }
        });
        View side_delete_tracking = view.findViewById(R.id.side_delete_tracking);
        side_delete_tracking.setOnClickListener(v -> {
            if (fraTracking != null && fraTracking.isAdded()) {
                fraTracking.onDeleteTrackingClicked();
            }
        });
        View side_brief = view.findViewById(R.id.side_brief);
        side_brief.setOnClickListener(v -> {
            if (fraTracking != null && fraTracking.isAdded()) {
                fraTracking.onBriefClicked();
            }
        });
    }

    private void switchTab(boolean tracking) {
        // The early return keeps a same-tab tap from re-creating the fragment or changing the
        // sheet state.
        if (is_tracking_tab == tracking) {
            return;
        }

        is_tracking_tab = tracking;

        // The two branches mirror each other: the chosen tab gets bg_tab_selected_orange and one
        // tint, and the other tab gets bg_tab_normal and a second tint.
        if (tracking) {
            tab_tracking.setBackgroundResource(R.drawable.bg_tab_selected_orange);
            tab_tracking.setColorFilter(0xFFFFFFFF);
            tab_calendar.setBackgroundResource(R.drawable.bg_tab_normal);
            tab_calendar.setColorFilter(0xFF4A5B70);
        } else {
            tab_calendar.setBackgroundResource(R.drawable.bg_tab_selected_orange);
            tab_calendar.setColorFilter(0xFFFFFFFF);
            tab_tracking.setBackgroundResource(R.drawable.bg_tab_normal);
            tab_tracking.setColorFilter(0xFF4A5B70);
        }

        // Each of the four containers is visible in exactly one tab.
        calendar_content_container.setVisibility(tracking ? View.GONE : View.VISIBLE);
        tracking_container.setVisibility(tracking ? View.VISIBLE : View.GONE);
        tracking_actions_lay.setVisibility(tracking ? View.VISIBLE : View.GONE);
        calendar_actions_lay.setVisibility(tracking ? View.GONE : View.VISIBLE);

        if (!tracking) {
            // Leaving tracking collapses the sheet, so a sheet hidden by the tracking branch comes
            // back collapsed rather than expanded.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            VorGEmptyTv();
        } else {
            // FraTracking is created on the first switch to tracking and reused while it is still
            // added; replace puts it into tracking_container. commitAllowingStateLoss lets the
            // commit run even after the host's state is saved, and the transaction may then be
            // lost on restore.
            if (fraTracking == null || !fraTracking.isAdded()) {
                fraTracking = new FraTracking();
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.tracking_container, fraTracking)
                        .commitAllowingStateLoss();
            }

            // HIDDEN is set only when the sheet is not already hidden.
            if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }

            // The null check covers the inherited empty-state view being absent.
            if (empty_data_remain_lay != null) {
                empty_data_remain_lay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds all markers from scratch: each event in Datas becomes one scheme Calendar on its
     * end day, and setSchemeDate receives the full new map. The map is keyed by the Calendar's
     * toString, so events whose Calendars give equal strings keep only the last one put. An end
     * string that fails to parse is logged and skipped.
     */
    private void setEventCanves() {
        Map<String, Calendar> map = new HashMap<>();
        for (int i = 0; i < Datas.size(); i++) {
            String date_st = ((ScheduleTask) Datas.get(i)).getEnd_stp();
            try {
                Date date = TimeHelper.yyyy_MM_dd_HH_mm_ss.parse(date_st);
                // Date counts years from 1900 and months from 0, so a getMonth of 0 becomes month
                // 1; getDate is already 1-based.
                int year = date.getYear() + 1900;
                int month = date.getMonth() + 1;
                int day = date.getDate();

                map.put(getSchemeCalendar(year, month, day, 0xFF13ACF0,
                                ((ScheduleTask) Datas.get(i)).getContent()).toString(),
                        getSchemeCalendar(year, month, day, 0xFF13ACF0,
                                ((ScheduleTask) Datas.get(i)).getContent()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        mCalendarView.setSchemeDate(map);
    }

    /**
     * Builds a marker with the given color and text plus three sub-schemes. The first sub-scheme
     * uses the given color; the other two take a color pair picked by day parity, so day 14 gets
     * the first of each pair and day 15 the second.
     */
    private Calendar getSchemeCalendar(int year, int month, int day, int color, String text) {

        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);
        calendar.setScheme(text);
        calendar.addScheme(color, "假");
        calendar.addScheme(day % 2 == 0 ? 0xFF00CD00 : 0xFFD15FEE, "节");
        calendar.addScheme(day % 2 == 0 ? 0xFF660000 : 0xFF4169E1, "记");
        return calendar;
    }

    @Override
    public void lazyDataLoad() {
        // Shows the progress bar before the inherited SilentRefresh runs.
        pro_bar.setVisibility(View.VISIBLE);
        SilentRefresh();
    }

    @Override
    public void onEventBusArrived(Object event) {
        if (event instanceof BaseEvent) {
            BaseEvent mEvent = (BaseEvent) event;
            switch (mEvent.getEvent()) {
                // A new event is appended to Datas and the markers are redrawn; the day list and
                // calendar sync are not touched here.
                case CreateEventEvent:
                    ScheduleTask cr_event = (ScheduleTask) mEvent.getObj();
                    InsertItemIntoRecycleViewAtLastPosition(cr_event);
                    setEventCanves();
                    break;
                case ReviseEventEvent:
                    ScheduleTask rvs_event = (ScheduleTask) mEvent.getObj();

                    // Finds the revised event by id and copies only its content and images, so the
                    // end time and the markers stay as they were.
                    for (int i = 0; i < Datas.size(); i++) {
                        ScheduleTask data = (ScheduleTask) Datas.get(i);

                        if (data.getId() == rvs_event.getId()) {
                            // If the warning time fails to parse, 0 is used as the start time for
                            // both the delete and the re-add.
                            long timestamp_ml = 0;
                            try {
                                timestamp_ml = TimeHelper.yyyy_MM_dd_HH_mm_ss.parse(data.getWarning_stp()).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Must run before setContent below, because the calendar entry is
                            // looked up by the old short content and warning time. The day list
                            // holds these same objects, so this is the only place that still sees
                            // the old content.
                            TimeHelper.deleteCalendarEventByTitleAndStartTime(getActivity(),
                                    Encapsulation.getShortContent(data.getContent())
                                    , timestamp_ml);
                            data.setContent(rvs_event.getContent());
                            data.setImgs(rvs_event.getImgs());
                            // Re-adds the entry under the new short content and the unchanged
                            // warning time.
                            TimeHelper.addCalendarEvent(getActivity(), Encapsulation.getShortContent(data.getContent()), data.getContent(), timestamp_ml);

                            xradapter.notifyItemChanged(i);
                            break;
                        }
                    }

                    // Notifies the day adapter at the matching index so an open sheet shows the
                    // new text.
                    for (int i = 0; i < today_schedule_tasks.size(); i++) {
                        if (today_schedule_tasks.get(i).getId() == rvs_event.getId()) {
                            today_schedule_tasks.get(i).setContent(rvs_event.getContent());
                            today_schedule_tasks.get(i).setImgs(rvs_event.getImgs());
                            today_event_info_adapter.notifyItemChanged(i);
                            break;
                        }
                    }
                    break;
                case DeleteEventEvent:
                    // Only the first event in Datas with del_id triggers a DeleteEvent request,
                    // and the local removal happens in its callback; if no event matches, no
                    // request is sent.
                    int del_id = ((ScheduleTask) mEvent.getObj()).getId();
                    pro_bar.setVisibility(View.VISIBLE);

                    for (int i = 0; i < Datas.size(); i++) {
                        ScheduleTask st = (ScheduleTask) Datas.get(i);

                        if (st.getId() == del_id) {
                            Encapsulation.MyHttp(Constant.DeleteEvent, new String[]{"id", "" + del_id}
                                    , new String[]{"Suc"}, new HttpIF() {
                                        @Override
                                        public void onSuc(int code, String msg) {
                                            pro_bar.setVisibility(View.GONE);
                                            // Image files are deleted only when the event's upper
                                            // phone equals the signed-in phone. Each URL is split
                                            // on eventImg/ and the part after the first occurrence
                                            // is re-prefixed, so a URL ending in eventImg/a.jpg
                                            // passes tcia and eventImg/a.jpg to deleteBosFile.
                                            // URLs without that segment are only logged.
                                            if (st.getUpper_phone().equals(ReApp.LUInfo.getPhone())) {
                                                String img_url = st.getImgs();
                                                List<String> img_url_list = Encapsulation.parseJSONArray(img_url, String.class);
                                                for (int k = 0; k < img_url_list.size(); k++) {
                                                    String[] split = img_url_list.get(k).split("eventImg/");
                                                    if (split.length > 1) {
                                                        FileHelper.deleteBosFile("tcia", "eventImg/" + split[1]);
                                                    } else {
                                                        ReApp.debug("图片路径不包含 eventImg/: " + img_url_list.get(k));
                                                    }
                                                }
                                            }
                                            // Removes by the event's current index, looked up by
                                            // id.
                                            for (int j = 0; j < Datas.size(); j++) {
                                                if (((ScheduleTask) Datas.get(j)).getId() == del_id) {
                                                    DeleteItemFormDatas(j);
                                                    break;
                                                }
                                            }

                                            // The day list is searched on its own, and the adapter
                                            // is fully refreshed after removal.
                                            for (int j = 0; j < today_schedule_tasks.size(); j++) {
                                                if (today_schedule_tasks.get(j).getId() == del_id) {
                                                    today_schedule_tasks.remove(j);
                                                    today_event_info_adapter.notifyDataSetChanged();
                                                    break;
                                                }
                                            }
                                            // Markers are redrawn from what remains in Datas after
                                            // the removal.
                                            setEventCanves();

                                            // Uses st, captured before removal, so its old content
                                            // and warning time still locate the calendar entry; a
                                            // parse failure leaves the time at 0.
                                            long timestamp_ml = 0;
                                            try {
                                                timestamp_ml = TimeHelper.yyyy_MM_dd_HH_mm_ss.parse(st.getWarning_stp()).getTime();
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                            TimeHelper.deleteCalendarEventByTitleAndStartTime(getActivity(),
                                                    Encapsulation.getShortContent(st.getContent())
                                                    , timestamp_ml);
                                        }

                                        @Override
                                        public void onErr(String msg) {
                                            // On failure nothing is removed locally: the bar is
                                            // hidden and toast FTC1 is shown.
                                            pro_bar.setVisibility(View.GONE);
                                            ReApp.showToast("异常 ErrCode:FTC1", ToastType.Err);
                                        }
                                    });
                            break;
                        }
                    }
                    break;
                case TrackingAddedCalendarEvent:
                    // Reloads the ongoing events through the inherited SilentRefresh.
                    SilentRefresh();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Nothing runs here when the fragment becomes visible.
     */
    @Override
    public void onVisibleToUser() {
    }
}
