/*
 * Runs the tracking screen, which has two list tabs, a keyword search tab and a detail view. The
 * list tabs show ongoing and finished events, loaded from the server page by page, and the detail
 * view shows a node timeline where users post text, images and files, edit nodes and create
 * calendar warnings. Cached pages live in ongoingEvents and finishedEvents, and displayEvents is a
 * copy of the active tab's page for its adapter; the selected event is tracked by id across those
 * lists and searchResults. Detail edits change currentDetailEvent in place, rebuild the timeline,
 * and then go through saveEventWithCallback, which posts the whole event and swaps the returned or
 * conflicting server copy into every list. Attachments are uploaded under imFile/ keys and are
 * removed from storage only after the matching save succeeds. A brief sheet fetches the firm's
 * ongoing events, streams a generated markdown summary, and can copy it or render it into a
 * gallery image.
 */
package com.selvenex.crosscursor.Fragment.Calendar.Tracking;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.selvenex.crosscursor.Activity.Function.BrowsePictureActivity;
import com.selvenex.crosscursor.Activity.Function.ChooseFileActivity;
import com.selvenex.crosscursor.Bean.Tracking.TrackingEvent;
import com.selvenex.crosscursor.Bean.Tracking.TrackingNode;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Fragment.BaseFragment;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.core.CorePlugin;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.ext.tables.TableTheme;

import java.io.File;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 跟踪事件 Fragment
 * 负责跟踪事件列表、详情、搜索等功能
 */
public class FraTracking extends BaseFragment {
    // UI
    private ImageButton bt_refresh;
    /**
     * openDetail hides this screen and shows tracking_detail_screen, and backToList reverses that,
     * so the pair is swapped together.
     */
    private LinearLayout tracking_list_screen;
    // Tab 切换
    private TextView tab_ongoing, tab_finished, tab_search;
    // 列表 Tab 内容
    private LinearLayout list_tab_content;
    /**
     * Shared by both list tabs; every path through loadTrackingEvents and loadMoreTrackingEvents,
     * including the error branches, ends its spinner with finishRefresh or finishLoadMore.
     */
    private RefreshLayout tracking_refreshlayout;
    private RecyclerView tracking_event_lsv;
    // 查找 Tab 内容
    private LinearLayout search_tab_content;
    /**
     * doSearch reads these by position, not by label: field 0 sends "name" and 1 sends
     * "creator_name"; status position 0 sends 0 and 1 sends 1.
     */
    private Spinner search_field_spinner, search_status_spinner;
    private EditText search_keyword_ed;
    private ImageButton bt_search, bt_search_clear;
    /**
     * A pull here reruns doSearch with whatever is in the form; switchListTab finishes it in case
     * a refresh is still spinning when the user leaves the tab.
     */
    private RefreshLayout search_refreshlayout;
    private RecyclerView search_result_lsv;

    // 详情界面
    private LinearLayout tracking_detail_screen;
    private ImageButton bt_detail_back;
    private TextView detail_title_tv, detail_progress_tv;
    private EditText timeline_search_ed;
    private ImageButton bt_timeline_search, bt_timeline_search_clear;
    private TextView timeline_search_result_tv;
    /**
     * searchTimeline scrolls this list by the row that timelineAdapter.getNodePosition returns for
     * a node index, not by the node index itself.
     */
    private RecyclerView timeline_lsv;
    // 操作界面
    private ImageButton bt_send_img, bt_send_file;
    /**
     * sendMessage always adds the typed text to getCurrentNode (the first unfinished node), not to
     * the node the user tapped, and clears this field after adding.
     */
    private EditText message_input_ed;
    private TextView bt_send_message;

    /**
     * Request code for the image-picking permission prompt; onRequestPermissionsResult matches on
     * it and calls pickImageMessage again once all are granted.
     */
    private static final int REQUEST_PERMISSION_PICKUP_IMG = 10241;

    // 数据
    private final List<TrackingEvent> ongoingEvents = new ArrayList<>();
    /**
     * Per-tab page caches: loadTrackingEvents replaces their contents and loadMoreTrackingEvents
     * appends to them, so switching tabs shows cached cards without a new request.
     */
    private final List<TrackingEvent> finishedEvents = new ArrayList<>();
    /**
     * searchAdapter holds this same list object, so doSearch and the clear button empty and refill
     * it in place and then notify the adapter.
     */
    private final List<TrackingEvent> searchResults = new ArrayList<>();
    /**
     * The list object given to displayAdapter; refreshEventCards copies the active tab's cache
     * into it, so the adapter never holds ongoingEvents or finishedEvents directly.
     */
    private final List<TrackingEvent> displayEvents = new ArrayList<>();
    /**
     * Both adapters get the same tap and long-press behaviour and both carry selectedEventId, so a
     * selection made in one list is highlighted in the other.
     */
    private TrackingListAdapter displayAdapter;
    private TrackingListAdapter searchAdapter;
    // 当前状态
    private int currentTabType = 0;  // 0=正在进行, 1=已结束
    /**
     * While true, bt_refresh reruns the search and refreshEventCards hides the empty placeholder;
     * currentTabType keeps the last list tab for when the user switches back.
     */
    private boolean isSearchTab = false;

    // 分页相关
    private String ongoingLastId = null, finishedLastId = null;
    /**
     * A flag is true when the last page received held at least 10 events: a first page of 10 keeps
     * paging on, and a page of 7 turns it off, so the load-more listener ends at once.
     */
    private boolean ongoingHasMore = false, finishedHasMore = false;
    /**
     * Each flag is set after the first successful load of its tab; switchListTab loads a tab only
     * while its flag is false, and lazyDataLoad only while both are false.
     */
    private boolean ongoingLoaded = false, finishedLoaded = false;
    /**
     * Stops loadMoreTrackingEvents from starting a second request while one is in flight; both
     * callbacks reset it.
     */
    private boolean isLoadingMore = false;

    // 当前选中的事件
    private String selectedEventId = null;

    // 当前详情页的事件
    private TrackingEvent currentDetailEvent = null;
    // 当前详情页选中的节点
    private String selectedNodeId = null;
    /**
     * Renders currentDetailEvent's nodes and their messages; buildTimeline is the only place here
     * that pushes data into it.
     */
    private TrackingTimelineAdapter timelineAdapter;
    /**
     * False only between openDetail and the next buildTimeline, so a scroll-to-current request
     * takes effect just once per opened event.
     */
    private boolean timelineInitialized = false;

    /**
     * Built once by ensureBriefSheet and reused for every later brief request, so status and
     * content updates go to the same sheet.
     */
    private BottomSheetDialog briefDialog;
    private TextView briefStatusTv;
    private TextView briefContentTv;
    /**
     * Created together with its table theme on first use; updateBriefDialog does nothing until
     * this and both text views exist.
     */
    private Markwon briefMarkwon;
    /**
     * Holds the last non-empty markdown shown in the sheet and is null while only a status is
     * shown; copyBriefAsText and saveBriefAsImage read it and refuse when it is null or blank.
     */
    private String briefCurrentMarkdown = null;

    @Override
    public View setLayoutView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params from XML are dropped; match-parent
        // params are set here, and onViewCreated sets them again after attachment.
        View thisView = inflater.inflate(R.layout.flay_tracking, null);
        RelativeLayout.LayoutParams fl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        thisView.setLayoutParams(fl);
        return thisView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Once the view is attached it may carry params from the container, so width and height
        // are forced back to MATCH_PARENT; no params means nothing to adjust.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(lp);
        }
    }

    // 公共方法：供外部调用
    public void onNewTrackingClicked() {
        // A null event tells the editor activity to start a new tracking instead of editing one.
        openTrackingEditor(null);
    }

    public void onEditTrackingClicked() {
        // Needs an earlier long press: getSelectedEvent resolves the stored id against the cached
        // lists and returns null if nothing is selected or the event is gone.
        TrackingEvent selected = getSelectedEvent();
        if (selected == null) {
            ReApp.showToast("请先长按选择一个跟踪", ToastType.Err);
            return;
        }
        openTrackingEditor(selected);
    }

    public void onFinishTrackingClicked() {
        TrackingEvent selected = getSelectedEvent();
        if (selected == null) {
            ReApp.showToast("请先长按选择一个跟踪", ToastType.Err);
            return;
        }
        // Toggles the event: a finished event is sent status 0 to reopen it, and any other event
        // is sent 1; these codes match currentTabType.
        int targetStatus = selected.isFinished() ? 0 : 1;
        String msg = selected.isFinished() ? "已恢复为进行中" : "已标记为完成";
        setTrackingStatus(selected.getId(), targetStatus, msg);
    }

    public void onDeleteTrackingClicked() {
        TrackingEvent selected = getSelectedEvent();
        if (selected == null) {
            ReApp.showToast("请先长按选择一个跟踪", ToastType.Err);
            return;
        }
        confirmDeleteEvent(selected);
    }

    public void onBriefClicked() {
        // Opens the brief sheet at once and then fills it as data and the generated summary
        // arrive.
        requestTrackingBrief();
    }

    @Override
    public void initView(View thisView) {
        // ===== 绑定 UI =====
        bt_refresh = thisView.findViewById(R.id.bt_refresh);
        // Refreshes whichever tab is visible: the search tab reruns the query, and a list tab
        // reloads its first page.
        bt_refresh.setOnClickListener(v -> {
            if (isSearchTab) {
                doSearch();
            } else {
                loadTrackingEvents(currentTabType);
            }
        });
        tracking_list_screen = thisView.findViewById(R.id.tracking_list_screen);
        tab_ongoing = thisView.findViewById(R.id.tab_ongoing);
        tab_finished = thisView.findViewById(R.id.tab_finished);
        tab_search = thisView.findViewById(R.id.tab_search);
        list_tab_content = thisView.findViewById(R.id.list_tab_content);
        search_tab_content = thisView.findViewById(R.id.search_tab_content);

        // Tab 切换
        tab_ongoing.setOnClickListener(v -> switchListTab(0));
        tab_finished.setOnClickListener(v -> switchListTab(1));
        tab_search.setOnClickListener(v -> switchSearchTab());

        // ===== 初始化列表 =====
        tracking_refreshlayout = thisView.findViewById(R.id.tracking_refreshlayout);
        tracking_event_lsv = thisView.findViewById(R.id.tracking_event_lsv);
        // Taps open the detail screen; long presses first select the event so the action sheet and
        // the external edit, finish and delete buttons act on it.
        displayAdapter = new TrackingListAdapter(this.displayEvents, new TrackingListAdapter.OnEventListener() {
            @Override
            public void onEventClick(TrackingEvent event) {
                openDetail(event);
            }

            @Override
            public void onEventLongClick(TrackingEvent event) {
                selectEvent(event);
                showActionSheet(event);
            }
        });
        tracking_event_lsv.setLayoutManager(new LinearLayoutManager(getContext()));
        tracking_event_lsv.setAdapter(displayAdapter);
        // A pull reloads the first page of the current tab, which replaces its cache and resets
        // its last-id cursor.
        tracking_refreshlayout.setOnRefreshListener(refreshlayout -> {
            loadTrackingEvents(currentTabType);
        });
        tracking_refreshlayout.setOnLoadMoreListener(refreshlayout -> {
            // With no further pages the footer ends after 2000 ms without sending a request;
            // otherwise the next page is fetched after the current tab's last id.
            if ((currentTabType == 0 ? !ongoingHasMore : !finishedHasMore)) {
                refreshlayout.finishLoadMore(2000);
            } else {
                loadMoreTrackingEvents();
            }
        });

        // ===== 初始化搜索表单 =====
        search_field_spinner = thisView.findViewById(R.id.search_field_spinner);
        search_status_spinner = thisView.findViewById(R.id.search_status_spinner);
        search_keyword_ed = thisView.findViewById(R.id.search_keyword_ed);
        bt_search = thisView.findViewById(R.id.bt_search);
        bt_search_clear = thisView.findViewById(R.id.bt_search_clear);
        search_refreshlayout = thisView.findViewById(R.id.search_refreshlayout);
        search_result_lsv = thisView.findViewById(R.id.search_result_lsv);
        // 设置 Spinner
        ArrayAdapter<String> fieldAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new String[]{"跟踪名称", "创建人"});
        fieldAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        search_field_spinner.setAdapter(fieldAdapter);
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new String[]{"正在进行", "已结束"});
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        search_status_spinner.setAdapter(statusAdapter);
        // 搜索结果适配器
        searchAdapter = new TrackingListAdapter(searchResults, new TrackingListAdapter.OnEventListener() {
            @Override
            public void onEventClick(TrackingEvent event) {
                openDetail(event);
            }

            @Override
            public void onEventLongClick(TrackingEvent event) {
                selectEvent(event);
                showActionSheet(event);
            }
        });
        search_result_lsv.setLayoutManager(new LinearLayoutManager(getContext()));
        search_result_lsv.setAdapter(searchAdapter);
        // 搜索按钮
        bt_search.setOnClickListener(v -> doSearch());
        // Any editor action from the keyboard runs the search, and returning true consumes the
        // event.
        search_keyword_ed.setOnEditorActionListener((v, actionId, event) -> {
            doSearch();
            return true;
        });
        // 清除搜索
        bt_search_clear.setOnClickListener(v -> {
            search_keyword_ed.setText("");
            search_field_spinner.setSelection(0);
            search_status_spinner.setSelection(0);
            searchResults.clear();
            searchAdapter.notifyDataSetChanged();
        });
        search_refreshlayout.setOnRefreshListener(refreshlayout -> doSearch());

        // ===== 初始化详情 =====
        tracking_detail_screen = thisView.findViewById(R.id.tracking_detail_screen);
        bt_detail_back = thisView.findViewById(R.id.bt_detail_back);
        detail_title_tv = thisView.findViewById(R.id.detail_title_tv);
        detail_progress_tv = thisView.findViewById(R.id.detail_progress_tv);
        timeline_search_ed = thisView.findViewById(R.id.timeline_search_ed);
        bt_timeline_search = thisView.findViewById(R.id.bt_timeline_search);
        bt_timeline_search_clear = thisView.findViewById(R.id.bt_timeline_search_clear);
        timeline_search_result_tv = thisView.findViewById(R.id.timeline_search_result_tv);
        timeline_lsv = thisView.findViewById(R.id.timeline_lsv);
        bt_send_img = thisView.findViewById(R.id.bt_send_img);
        bt_send_file = thisView.findViewById(R.id.bt_send_file);
        message_input_ed = thisView.findViewById(R.id.message_input_ed);
        bt_send_message = thisView.findViewById(R.id.bt_send_message);

        bt_detail_back.setOnClickListener(v -> backToList());
        // 点击标题栏其他区域也返回
        View detailTopBar = thisView.findViewById(R.id.tracking_detail_top_bar);
        detailTopBar.setOnClickListener(v -> backToList());

        // 初始化时间轴列表
        timeline_lsv.setLayoutManager(new LinearLayoutManager(getContext()));
        // A node tap selects it and rebuilds the timeline, and a long press also opens the node
        // actions; message long presses, image taps and file taps go to their handlers.
        timelineAdapter = new TrackingTimelineAdapter(new TrackingTimelineAdapter.TimelineListener() {
            @Override
            public void onNodeClick(TrackingNode node, int position) {
                selectNode(node);
            }

            @Override
            public void onNodeLongClick(TrackingNode node, int position) {
                selectNode(node);
                showNodeActionSheet(node);
            }

            @Override
            public void onMessageLongClick(TrackingNode node, int position, JSONObject msg, int msgIndex) {
                showMessageActionSheet(node, msg, msgIndex);
            }

            @Override
            public void onImageClick(String imgUrl) {
                previewImage(imgUrl);
            }

            @Override
            public void onFileClick(String fileUrl, String fileName) {
                downloadAndOpen(fileUrl, fileName);
            }
        });
        timeline_lsv.setAdapter(timelineAdapter);

        // 时间轴搜索
        bt_timeline_search.setOnClickListener(v -> searchTimeline());
        timeline_search_ed.setOnEditorActionListener((v, actionId, event) -> {
            searchTimeline();
            return true;
        });
        // 清除搜索
        bt_timeline_search_clear.setOnClickListener(v -> {
            timeline_search_ed.setText("");
            timeline_search_result_tv.setText("");
            buildTimeline(false);
        });

        // 发送按钮
        bt_send_message.setOnClickListener(v -> sendMessage());
        bt_send_img.setOnClickListener(v -> pickImageMessage());
        bt_send_file.setOnClickListener(v -> pickFileMessage());

        // 加载数据
        loadTrackingEvents(currentTabType);
    }

    @Override
    public void lazyDataLoad() {
        // Loads only when neither tab has loaded yet, and shows the progress bar for that request.
        if (!ongoingLoaded && !finishedLoaded) {
            pro_bar.setVisibility(View.VISIBLE);
            loadTrackingEvents(currentTabType);
        }
    }

    // Tab切换函数
    private void switchListTab(int tabType) {
        // Leaving search mode keeps currentTabType as the source of truth for which cache is
        // displayed.
        isSearchTab = false;
        currentTabType = tabType;
        updateTabStyles();
        list_tab_content.setVisibility(View.VISIBLE);
        search_tab_content.setVisibility(View.GONE);
        // Ends a search refresh that may still be spinning, since its tab is being hidden.
        search_refreshlayout.finishRefresh(2000);

        // Each tab is fetched once on first visit; later visits use the cache until the user
        // refreshes.
        if (tabType == 0 && !ongoingLoaded) {
            loadTrackingEvents(0);
        } else if (tabType == 1 && !finishedLoaded) {
            loadTrackingEvents(1);
        }
        // Shows the cached cards right away, possibly an empty list; when the load finishes, its
        // callback refreshes again if the tab is still current.
        refreshEventCards();
    }

    private void switchSearchTab() {
        isSearchTab = true;
        updateTabStyles();
        list_tab_content.setVisibility(View.GONE);
        search_tab_content.setVisibility(View.VISIBLE);
        // refreshEventCards never shows the placeholder in search mode, but one already shown by a
        // list tab has to be hidden here.
        if (empty_data_remain_lay != null) {
            empty_data_remain_lay.setVisibility(View.GONE);
        }
    }

    /**
     * The active tab is drawn blue and bold, the other two grey and normal; in search mode both
     * list tabs are grey.
     */
    private void updateTabStyles() {
        if (isSearchTab) {
            tab_ongoing.setTextColor(0xFF666666);
            tab_ongoing.setTypeface(null, Typeface.NORMAL);
            tab_finished.setTextColor(0xFF666666);
            tab_finished.setTypeface(null, Typeface.NORMAL);
            tab_search.setTextColor(0xFF1E88E5);
            tab_search.setTypeface(null, Typeface.BOLD);
        } else {
            tab_search.setTextColor(0xFF666666);
            tab_search.setTypeface(null, Typeface.NORMAL);
            if (currentTabType == 0) {
                tab_ongoing.setTextColor(0xFF1E88E5);
                tab_ongoing.setTypeface(null, Typeface.BOLD);
                tab_finished.setTextColor(0xFF666666);
                tab_finished.setTypeface(null, Typeface.NORMAL);
            } else {
                tab_finished.setTextColor(0xFF1E88E5);
                tab_finished.setTypeface(null, Typeface.BOLD);
                tab_ongoing.setTextColor(0xFF666666);
                tab_ongoing.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    // 加载函数
    public void loadTrackingEvents(int type) {
        // Every request needs the firm id from the logged-in user, so nothing is sent while it is
        // null.
        if (ReApp.LUInfo == null) {
            ReApp.showToast("请先登录账号", ToastType.Err);
            return;
        }
        pro_bar.setVisibility(View.VISIBLE);
        String url = Constant.GetTrackingEvents;
        // Asks for the first page of one tab: type 0 for ongoing, 1 for finished, scoped to the
        // user's firm.
        Encapsulation.MyHttp(url, new String[]{"firm_id", String.valueOf(ReApp.LUInfo.getFirm_id()), "type", String.valueOf(type)}, new String[]{"isJson"}, new HttpIF() {
            @Override
            public void onSuc(int statusCode, String response) {
                ReApp.debug("GetTrackingEvents response: " + response);
                // Can return null or an empty list, and both leave the tab's cache empty below.
                List<TrackingEvent> events = parseTrackingEvents(response);
                pro_bar.setVisibility(View.GONE);

                if (type == 0) {
                    ongoingEvents.clear();
                    if (events != null) {
                        ongoingEvents.addAll(events);
                    }
                    // The cursor is the id of the last cached event: ten events ending in id "e10"
                    // make the next page request last_id "e10"; an empty cache stores null, which
                    // stops load-more.
                    ongoingLastId = ongoingEvents.isEmpty() ? null : ongoingEvents.get(ongoingEvents.size() - 1).getId();
                    // A full page of 10 or more means more may follow.
                    ongoingHasMore = ongoingEvents.size() >= 10;
                    ongoingLoaded = true;
                } else {
                    finishedEvents.clear();
                    if (events != null) {
                        finishedEvents.addAll(events);
                    }
                    finishedLastId = finishedEvents.isEmpty() ? null : finishedEvents.get(finishedEvents.size() - 1).getId();
                    finishedHasMore = finishedEvents.size() >= 10;
                    finishedLoaded = true;
                }

                // The response can arrive after the user has switched tabs, so the cards are
                // redrawn only when this type is still the one shown.
                if (type == currentTabType) {
                    refreshEventCards();
                }
                // Ends the pull spinner after a 2000 ms delay.
                tracking_refreshlayout.finishRefresh(2000);
            }

            @Override
            public void onErr(String errMsg) {
                pro_bar.setVisibility(View.GONE);
                // finishRefresh(false) ends the spinner as a failed refresh; the cache and the
                // loaded flags stay unchanged.
                tracking_refreshlayout.finishRefresh(false);
                ReApp.showToast("加载跟踪列表失败", ToastType.Err);
            }
        });
    }

    private void loadMoreTrackingEvents() {
        // Ignores further load-more triggers until the current request returns.
        if (isLoadingMore) return;
        // A null cursor means the tab has no cached events, so the footer is simply ended.
        String lastId = currentTabType == 0 ? ongoingLastId : finishedLastId;
        if (lastId == null) {
            tracking_refreshlayout.finishLoadMore(2000);
            return;
        }
        isLoadingMore = true;
        // The type is captured so the response goes to the cache it was requested for, even if the
        // tab changes before it arrives.
        final int type = currentTabType;
        String url = Constant.GetMoreTrackingEvents;
        // Same request shape as loadTrackingEvents, plus last_id so the server returns events
        // after the cursor.
        Encapsulation.MyHttp(url, new String[]{"firm_id", String.valueOf(ReApp.LUInfo.getFirm_id()), "type", String.valueOf(type), "last_id", lastId}, new String[]{"isJson"}, new HttpIF() {
            @Override
            public void onSuc(int statusCode, String response) {
                List<TrackingEvent> events = parseTrackingEvents(response);
                isLoadingMore = false;
                // An empty or unparsable page ends paging for that tab until its next full reload
                // resets the flag.
                if (events == null || events.isEmpty()) {
                    if (type == 0) {
                        ongoingHasMore = false;
                    } else {
                        finishedHasMore = false;
                    }
                    tracking_refreshlayout.finishLoadMore(2000);
                    ReApp.showToast("没有更多数据了", ToastType.Info);
                    return;
                }
                if (type == 0) {
                    ongoingEvents.addAll(events);
                    ongoingLastId = ongoingEvents.get(ongoingEvents.size() - 1).getId();
                    // hasMore looks at this page alone: a page of 10 keeps paging on, and a page
                    // of 3 turns it off.
                    ongoingHasMore = events.size() >= 10;
                } else {
                    finishedEvents.addAll(events);
                    finishedLastId = finishedEvents.get(finishedEvents.size() - 1).getId();
                    finishedHasMore = events.size() >= 10;
                }
                // Redraws only when the requested tab is still shown; otherwise the new events
                // wait in the cache.
                if (type == currentTabType) {
                    refreshEventCards();
                }
                tracking_refreshlayout.finishLoadMore(2000);
            }

            @Override
            public void onErr(String errMsg) {
                isLoadingMore = false;
                tracking_refreshlayout.finishLoadMore(false);
                ReApp.showToast("加载更多失败", ToastType.Err);
            }
        });
    }

    private void doSearch() {
        if (ReApp.LUInfo == null) {
            ReApp.showToast("请先登录账号", ToastType.Err);
            return;
        }
        // The keyword is trimmed, so input made only of spaces counts as empty and ends the
        // refresh without a request.
        String keyword = search_keyword_ed.getText().toString().trim();
        if (keyword.isEmpty()) {
            ReApp.showToast("请输入检索关键字", ToastType.Info);
            search_refreshlayout.finishRefresh(2000);
            return;
        }
        // Spinner positions become request values: position 0 searches by name, position 1 by
        // creator name; status position 0 sends 0, position 1 sends 1.
        String field = search_field_spinner.getSelectedItemPosition() == 0 ? "name" : "creator_name";
        int status = search_status_spinner.getSelectedItemPosition() == 0 ? 0 : 1;

        pro_bar.setVisibility(View.VISIBLE);
        String url = Constant.SearchTrackingEvents;
        // Search is not paged: each call replaces searchResults with the full response.
        Encapsulation.MyHttp(url, new String[]{"firm_id", String.valueOf(ReApp.LUInfo.getFirm_id()), "keyword", keyword, "field", field, "status", String.valueOf(status),}, new String[]{"isJson"}, new HttpIF() {
            @Override
            public void onSuc(int statusCode, String response) {
                List<TrackingEvent> events = parseTrackingEvents(response);
                pro_bar.setVisibility(View.GONE);
                // The results list is refilled in place because searchAdapter holds a reference to
                // it.
                searchResults.clear();
                if (events != null) {
                    searchResults.addAll(events);
                }
                searchAdapter.notifyDataSetChanged();
                // An empty result keeps the cleared list and only shows an info toast.
                if (searchResults.isEmpty()) {
                    ReApp.showToast("未检索到相关跟踪", ToastType.Info);
                }
                search_refreshlayout.finishRefresh(2000);
            }

            @Override
            public void onErr(String errMsg) {
                pro_bar.setVisibility(View.GONE);
                search_refreshlayout.finishRefresh(false);
                ReApp.showToast("检索失败", ToastType.Err);
            }
        });
    }

    // 卡片刷新函数
    private void refreshEventCards() {
        // Copies the active tab's cache into the adapter's own list, so later loads can change the
        // caches without touching what the adapter holds until this runs again.
        displayEvents.clear();
        displayEvents.addAll(currentTabType == 0 ? ongoingEvents : finishedEvents);
        displayAdapter.notifyDataSetChanged();
        if (empty_data_remain_lay != null) {
            // The placeholder shows only for an empty list tab, never in search mode.
            boolean showEmpty = (!isSearchTab && displayEvents.isEmpty());
            empty_data_remain_lay.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
            if (showEmpty) {
                // Raised to the front so it covers the list area whenever it is shown.
                empty_data_remain_lay.bringToFront();
            }
        }
    }

    // 选中事件函数
    private void selectEvent(TrackingEvent event) {
        // Only the id is kept, so the selection still resolves after a reload replaces the event
        // objects.
        selectedEventId = event.getId();
        displayAdapter.setSelectedEventId(selectedEventId);
        searchAdapter.setSelectedEventId(selectedEventId);
        // Both adapters are notified so the highlight is right in whichever list is visible.
        displayAdapter.notifyDataSetChanged();
        searchAdapter.notifyDataSetChanged();
    }

    private TrackingEvent getSelectedEvent() {
        // Looks in ongoing, then finished, then search results and returns the first match; null
        // when nothing is selected or the id is in no cached list.
        if (selectedEventId == null) return null;
        TrackingEvent event = findEventById(ongoingEvents, selectedEventId);
        if (event == null) event = findEventById(finishedEvents, selectedEventId);
        if (event == null) event = findEventById(searchResults, selectedEventId);
        return event;
    }

    private TrackingEvent findEventById(List<TrackingEvent> list, String id) {
        for (TrackingEvent event : list) {
            // Compares with the stored id as the receiver, so an event whose id is null never
            // matches.
            if (id.equals(event.getId())) return event;
        }
        return null;
    }

    // 跟踪事件操作界面
    // 弹出事件操作底部菜单
    private void showActionSheet(TrackingEvent event) {
        // A new sheet is built on every long press, so its labels always reflect the event's
        // current state.
        BottomSheetDialog sheet = new BottomSheetDialog(requireContext());
        View sheetView = LayoutInflater.from(requireContext()).inflate(R.layout.sheet_tracking_actions, null);
        sheet.setContentView(sheetView);

        TextView finishText = sheetView.findViewById(R.id.action_finish_tv);
        if (finishText != null) {
            // The label names the reverse of the event's current state.
            finishText.setText(event.isFinished() ? "恢复为进行中" : "标记为已完成");
        }

        sheetView.findViewById(R.id.action_edit).setOnClickListener(v -> {
            sheet.dismiss();
            openTrackingEditor(event);
        });
        sheetView.findViewById(R.id.action_finish).setOnClickListener(v -> {
            sheet.dismiss();
            // Same toggle as onFinishTrackingClicked: finished becomes 0, anything else becomes 1.
            int targetStatus = event.isFinished() ? 0 : 1;
            String msg = event.isFinished() ? "已恢复为进行中" : "已标记为完成";
            setTrackingStatus(event.getId(), targetStatus, msg);
        });
        sheetView.findViewById(R.id.action_delete).setOnClickListener(v -> {
            sheet.dismiss();
            confirmDeleteEvent(event);
        });
        sheetView.findViewById(R.id.action_brief).setOnClickListener(v -> {
            sheet.dismiss();
            requestTrackingBrief();
        });
        sheetView.findViewById(R.id.action_cancel).setOnClickListener(v -> sheet.dismiss());
        sheet.show();
    }

    // 设置跟踪事件状态
    public void setTrackingStatus(String eventId, int status, String successMessage) {
        // Sends only the id and the new status; the full event is not posted.
        String url = Constant.SetTrackingStatus;
        Encapsulation.MyHttp(url, new String[]{"id", eventId, "status", String.valueOf(status)}, new String[]{"isJson"}, new HttpIF() {
            @Override
            public void onSuc(int statusCode, String response) {
                // A null or empty message falls back to a generic success toast.
                if (successMessage == null || successMessage.isEmpty()) {
                    ReApp.showToast("状态更新成功", ToastType.Suc);
                } else {
                    ReApp.showToast(successMessage, ToastType.Suc);
                }
                // Reloads only the tab currently shown, from its first page.
                loadTrackingEvents(currentTabType);
            }

            @Override
            public void onErr(String errMsg) {
                ReApp.showToast("状态更新失败: " + errMsg, ToastType.Err);
            }
        });
    }

    // 跟踪事件删除
    private void confirmDeleteEvent(TrackingEvent event) {
        // Nothing is sent until the user confirms here.
        GEDialog sDialog = new GEDialog(4, true, "删除确认", "确定要删除该跟踪吗？此操作不可恢复。");
        sDialog.setNagativeBt("取消", v -> {
            sDialog.dismiss();
        });
        sDialog.setConfirmBt("确认", v -> {
            sDialog.dismiss();
            pro_bar.setVisibility(View.VISIBLE);
            String url = Constant.DeleteTrackingEvent;
            // The server delete runs first; local lists and stored attachments change only after
            // it succeeds.
            Encapsulation.MyHttp(url, new String[]{"id", event.getId()}, new String[]{"isJson"}, new HttpIF() {
                @Override
                public void onSuc(int statusCode, String response) {
                    pro_bar.setVisibility(View.GONE);
                    // 删除数据库成功后，删除百度云盘上的附件
                    deleteBosFilesFromEvent(event);
                    ReApp.showToast("删除成功", ToastType.Suc);
                    // Removes the event from all three lists so it disappears from every tab
                    // without a reload.
                    ongoingEvents.remove(event);
                    finishedEvents.remove(event);
                    searchResults.remove(event);
                    // Clears a selection that pointed at the deleted event, so the edit, finish
                    // and delete buttons ask for a new long press.
                    if (selectedEventId != null && selectedEventId.equals(event.getId())) {
                        selectedEventId = null;
                        displayAdapter.setSelectedEventId(null);
                        searchAdapter.setSelectedEventId(null);
                    }
                    refreshEventCards();
                    searchAdapter.notifyDataSetChanged();
                    // If the deleted event is open in the detail view, the screen goes back to the
                    // list and the detail reference is dropped.
                    if (currentDetailEvent != null && currentDetailEvent.getId().equals(event.getId())) {
                        backToList();
                        currentDetailEvent = null;
                    }
                }

                @Override
                public void onErr(String errMsg) {
                    pro_bar.setVisibility(View.GONE);
                    ReApp.showToast("删除失败: " + errMsg, ToastType.Err);
                }
            });
        });
    }

    /**
     * 删除跟踪事件中所有节点的百度云盘文件
     */
    private void deleteBosFilesFromEvent(TrackingEvent event) {
        // Does nothing when the event or its node list is null.
        if (event == null || event.getNodes() == null) {
            return;
        }
        for (TrackingNode node : event.getNodes()) {
            deleteBosFilesFromNode(node);
        }
    }

    /**
     * 解析节点的 im_info，删除对应的百度云盘文件
     */
    public static void deleteBosFilesFromNode(TrackingNode node) {
        // Static and uses only the node passed in, so it needs no fragment state; nodes with null
        // or empty im_info are skipped.
        if (node == null || node.getIm_info() == null || node.getIm_info().isEmpty()) {
            return;
        }
        try {
            List<JSONObject> msgs = JSON.parseArray(node.getIm_info(), JSONObject.class);
            for (JSONObject msg : msgs) {
                int type = msg.getIntValue("type");
                // Only type 1 (image) and type 2 (file) messages hold uploaded URLs; type 0 text
                // is skipped.
                if (type == 1 || type == 2) { // 图片或文件
                    String url = msg.getString("content");
                    if (url != null && !url.isEmpty()) {
                        // 从url提取 imFile/xxx 作为objectName
                        String objectName = null;
                        // The storage key is everything from "imFile/" onward: a URL ending in
                        // ".../imFile/123.jpg" gives "imFile/123.jpg", the key the upload used;
                        // URLs without that marker are left alone.
                        int idx = url.indexOf("imFile/");
                        if (idx != -1) {
                            objectName = url.substring(idx);
                        }
                        if (objectName != null) {
                            FileHelper.deleteBosFile("tcia", objectName);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure stops cleanup for this node and is only printed; no toast is shown.
            e.printStackTrace();
        }
    }

    // 展示页
    // 打开详情
    public void openDetail(TrackingEvent event) {
        // Keeps the list's own event object, so node edits made in the detail view also reach the
        // list cards when they are refreshed.
        currentDetailEvent = event;
        selectEvent(event);
        selectedNodeId = null;
        // Resetting the flag lets buildTimeline(true) below scroll to the current node for this
        // opening only.
        timelineInitialized = false;

        tracking_list_screen.setVisibility(View.GONE);
        tracking_detail_screen.setVisibility(View.VISIBLE);

        detail_title_tv.setText(event.getName());
        // Clears any timeline search text and hint left over from the previously opened event.
        timeline_search_ed.setText("");
        timeline_search_result_tv.setText("");

        updateDetailProgress();
        buildTimeline(true);
    }

    // 返回列表页
    public void backToList() {
        // Only swaps visibility; currentDetailEvent and selectedNodeId keep their values.
        tracking_detail_screen.setVisibility(View.GONE);
        tracking_list_screen.setVisibility(View.VISIBLE);
    }

    // 刷新进度
    public void updateDetailProgress() {
        // Counts finished nodes against all nodes: 5 nodes with 2 finished show "进度 2/5", and a
        // null node list shows "进度 0/0".
        if (currentDetailEvent == null) return;
        int total = currentDetailEvent.getNodes() != null ? currentDetailEvent.getNodes().size() : 0;
        int done = 0;
        if (currentDetailEvent.getNodes() != null) {
            for (TrackingNode n : currentDetailEvent.getNodes()) {
                if (n.isFinished()) done++;
            }
        }
        detail_progress_tv.setText("进度 " + done + "/" + total);
    }

    // 构建时间线
    private void buildTimeline(boolean scrollToCurrent) {
        // The adapter scrolls only when the caller asks and the timeline is not yet initialized:
        // openDetail passes true && !false, so it scrolls once, and later rebuilds pass false.
        timelineAdapter.setData(currentDetailEvent, selectedNodeId, scrollToCurrent && !timelineInitialized);
        timelineInitialized = true;
        updateDetailProgress();

        // An event without nodes shows a notice; otherwise the hint is cleared only when the
        // search box is empty, so a search result message survives rebuilds.
        if (timelineAdapter.isEmpty() && currentDetailEvent != null) {
            timeline_search_result_tv.setText("该跟踪暂无节点");
        } else if (timeline_search_ed.getText().toString().trim().isEmpty()) {
            timeline_search_result_tv.setText("");
        }
    }

    // 选中节点
    private void selectNode(TrackingNode node) {
        // Selection is by node id, so it still matches after a save replaces the node objects with
        // parsed copies.
        selectedNodeId = node.getId();
        buildTimeline(false);
    }

    // ==================== 节点操作 ====================

    private void showNodeActionSheet(TrackingNode node) {
        // Built on every long press, like the event action sheet.
        BottomSheetDialog sheet = new BottomSheetDialog(requireContext());
        View sheetView = LayoutInflater.from(requireContext()).inflate(R.layout.sheet_tracking_node_actions, null);
        sheet.setContentView(sheetView);

        TextView finishText = sheetView.findViewById(R.id.action_finish_node_tv);
        if (finishText != null) {
            // The label names the opposite of the node's current state.
            finishText.setText(node.isFinished() ? "标记未完成" : "标记完成");
        }

        sheetView.findViewById(R.id.action_add_node).setOnClickListener(v -> {
            sheet.dismiss();
            // The long-pressed node becomes the anchor, and the new node is inserted right after
            // it.
            showAddNodeDialog(node);
        });
        sheetView.findViewById(R.id.action_edit_node).setOnClickListener(v -> {
            sheet.dismiss();
            showEditNodeDialog(node);
        });
        sheetView.findViewById(R.id.action_delete_node).setOnClickListener(v -> {
            sheet.dismiss();
            confirmDeleteNode(node);
        });
        sheetView.findViewById(R.id.action_finish_node).setOnClickListener(v -> {
            sheet.dismiss();
            toggleNodeFinish(node);
        });
        sheetView.findViewById(R.id.action_add_calendar).setOnClickListener(v -> {
            sheet.dismiss();
            showAddToCalendarDialog(node);
        });
        sheetView.findViewById(R.id.action_cancel).setOnClickListener(v -> sheet.dismiss());
        sheet.show();
    }

    // ==================== 删除节点 ====================

    private void confirmDeleteNode(TrackingNode node) {
        // The node name is shown in the prompt so the user can check which node will go.
        GEDialog sDialog = new GEDialog(4, true, "删除节点确认", "确定要删除节点 \"" + node.getName() + "\" 吗？\n此操作不可恢复。");
        sDialog.setNagativeBt("取消", v -> {
            sDialog.dismiss();
            // Cancelling changes nothing and only shows an info toast.
            ReApp.showToast("操作已取消", ToastType.Info);
        });
        sDialog.setConfirmBt("确认", v -> {
            sDialog.dismiss();
            if (currentDetailEvent != null && currentDetailEvent.getNodes() != null) {
                // Removed locally first so the timeline and progress update before the server
                // answers.
                currentDetailEvent.getNodes().remove(node);
            }
            // 清除选中状态
            if (selectedNodeId != null && selectedNodeId.equals(node.getId())) {
                selectedNodeId = null;
            }
            // The list cards are refreshed too, since the detail event is the same object that the
            // list holds.
            refreshEventCards();
            // The storage cleanup is handed to the save as onSuccess, so on a version conflict or
            // a failed request the attachments stay in storage.
            buildTimeline(false);
            // 保存成功后，删除该节点在百度云盘上的附件
            saveEventWithCallback(currentDetailEvent, () -> deleteBosFilesFromNode(node));
        });
    }

    // ==================== 标记完成 ====================

    private void toggleNodeFinish(TrackingNode node) {
        // Needs an open event, since the change is saved as part of currentDetailEvent.
        if (node == null || currentDetailEvent == null) return;
        // Flips the flag in place; progress and the current node then follow from the rebuilt
        // timeline.
        node.setFinished(!node.isFinished());
        refreshEventCards();
        buildTimeline(false);
        saveEvent(currentDetailEvent);
    }

    // ==================== 搜索时间轴 ====================

    private void searchTimeline() {
        // Searches only the open event's nodes, locally; no request is sent.
        if (currentDetailEvent == null || currentDetailEvent.getNodes() == null) return;
        String keyword = timeline_search_ed.getText().toString().trim();
        // An empty keyword clears the hint and rebuilds the timeline instead of searching.
        if (keyword.isEmpty()) {
            timeline_search_result_tv.setText("");
            buildTimeline(false);
            return;
        }
        // Both sides are lower-cased, so the match ignores case for letters that have a case.
        String lowerKeyword = keyword.toLowerCase();
        int foundIdx = -1;
        String foundType = "";
        int foundMsgIdx = -1;
        // Each node is checked by name, then remark, then its messages, and the first node with
        // any match wins; nothing past it is searched.
        for (int i = 0; i < currentDetailEvent.getNodes().size(); i++) {
            TrackingNode node = currentDetailEvent.getNodes().get(i);
            // 1. 先在 Name 找
            if (node.getName() != null && node.getName().toLowerCase().contains(lowerKeyword)) {
                foundIdx = i; foundType = "节点"; break;
            }
            // 2. 再在 Remark 找
            if (node.getRemark() != null && node.getRemark().toLowerCase().contains(lowerKeyword)) {
                foundIdx = i; foundType = "备注"; break;
            }
            // 3. 最后在 im_info 消息里找
            if (node.getIm_info() != null && !node.getIm_info().isEmpty()) {
                try {
                    // Each node's messages are parsed from im_info; a parse failure skips that
                    // node's messages and the loop goes on.
                    List<JSONObject> msgs = JSON.parseArray(node.getIm_info(), JSONObject.class);
                    if (msgs != null) {
                        for (int j = 0; j < msgs.size(); j++) {
                            String content = msgs.get(j).getString("content");
                            if (content != null && content.toLowerCase().contains(lowerKeyword)) {
                                foundIdx = i; foundType = "消息"; foundMsgIdx = j; break;
                            }
                        }
                        // Leaves the node loop as soon as a message matched in the inner loop.
                        if (foundIdx >= 0) break;
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
        }
        // The hint counts from one: a match in node index 2, message index 1 reads
        // "找到消息，位于第3个节点的第2条消息".
        if (foundIdx >= 0) {
            // 构建提示语
            String resultMsg = "找到" + foundType;
            if ("消息".equals(foundType)) {
                resultMsg += "，位于第" + (foundIdx + 1) + "个节点的第" + (foundMsgIdx + 1) + "条消息";
            } else {
                resultMsg += "，位于第" + (foundIdx + 1) + "个节点";
            }
            timeline_search_result_tv.setText(resultMsg);
            // The matched node is selected and the timeline rebuilt before scrolling, so the
            // highlight is drawn at the target row.
            selectedNodeId = currentDetailEvent.getNodes().get(foundIdx).getId();
            buildTimeline(false);
            // 滚动到位置
            int scrollPos = timelineAdapter.getNodePosition(foundIdx);
            if (scrollPos >= 0) timeline_lsv.scrollToPosition(scrollPos);
        } else {
            // With no match the current selection and scroll position stay as they were.
            timeline_search_result_tv.setText("未找到匹配的节点或消息");
        }
    }


    // ==================== 消息发送 ====================

    private TrackingNode getCurrentNode() {
        // The current node is the first unfinished one in list order: [done, done, open, open]
        // gives the third; with no nodes, or all finished, it is null and sending is refused.
        if (currentDetailEvent == null || currentDetailEvent.getNodes() == null || currentDetailEvent.getNodes().isEmpty()) {
            return null;
        }
        // Order comes from the node list, so inserting or reordering nodes changes which node
        // receives new messages.
        for (TrackingNode n : currentDetailEvent.getNodes()) {
            if (!n.isFinished()) return n;
        }
        return null;
    }

    private void sendMessage() {
        // The checks run before anything is built, so a refused send keeps the typed text in the
        // box.
        if (currentDetailEvent == null) {
            ReApp.showToast("请先选择一个跟踪", ToastType.Err);
            return;
        }
        String content = message_input_ed.getText().toString().trim();
        if (content.isEmpty()) {
            ReApp.showToast("请输入消息内容", ToastType.Err);
            return;
        }
        TrackingNode node = getCurrentNode();
        if (node == null) {
            ReApp.showToast("没有进行中的节点", ToastType.Err);
            return;
        }
        if (ReApp.LUInfo == null) {
            ReApp.showToast("请先登录账号", ToastType.Err);
            return;
        }
        // Message schema: sender phone and name, content, type 0 text, 1 image or 2 file, note
        // (the original file name for media, empty for text), and a local timestamp.
        JSONObject msg = new JSONObject();
        msg.put("send_id", ReApp.LUInfo.getPhone());
        msg.put("send_name", ReApp.LUInfo.getName());
        msg.put("content", content);
        msg.put("type", 0); // 文字
        msg.put("note", "");
        // The timestamp uses device local time in "yyyy-MM-dd HH:mm:ss" form.
        msg.put("time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));

        // For "add" the index is ignored, and no onSuccess is passed.
        manageNodeMessage(currentDetailEvent, node.getId(), "add", msg, -1, null);
        message_input_ed.setText("");
        // The timeline is rebuilt at once because manageNodeMessage has already written the new
        // message into the node's im_info.
        buildTimeline(false);
    }

    /**
     * Runs the same checks as sendMessage before the picker opens, so no image is chosen when
     * there is no node to receive it.
     */
    private void pickImageMessage() {
        if (currentDetailEvent == null) {
            ReApp.showToast("请先选择一个跟踪", ToastType.Err);
            return;
        }
        if (ReApp.LUInfo == null) {
            ReApp.showToast("请先登录账号", ToastType.Err);
            return;
        }
        if (getCurrentNode() == null) {
            ReApp.showToast("没有进行中的节点", ToastType.Err);
            return;
        }
        // If any permission is missing, the whole set is requested and the method returns; the
        // permission callback calls it again once everything is granted.
        for (String permission : Constant.pickup_img_permissions) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(Constant.pickup_img_permissions, REQUEST_PERMISSION_PICKUP_IMG);
                return;
            }
        }
        // Images only, camera capture through the given file provider authority, one item at most;
        // the result returns to onActivityResult with request code 1.
        Matisse.from(this).choose(MimeType.ofImage()).showSingleMediaType(true)        // 单一mime type
                .capture(true)                   // 开启呼出相机
                .captureStrategy(new CaptureStrategy(false, "com.selvenex.crosscursor.sample.fileprovider", "temp")).theme(R.style.Matisse_Dracula).countable(false).maxSelectable(1).imageEngine(new GlideEngine()).forResult(1);
    }

    /**
     * Same preconditions as pickImageMessage; the chosen file comes back with request code 3.
     */
    private void pickFileMessage() {
        if (currentDetailEvent == null) {
            ReApp.showToast("请先选择一个跟踪", ToastType.Err);
            return;
        }
        if (ReApp.LUInfo == null) {
            ReApp.showToast("请先登录账号", ToastType.Err);
            return;
        }
        if (getCurrentNode() == null) {
            ReApp.showToast("没有进行中的节点", ToastType.Err);
            return;
        }
        // 打开文件选择界面
        Intent fileIntent = new Intent(this.requireContext(), ChooseFileActivity.class);
        // Request code 3 matches the file branch of onActivityResult.
        startActivityForResult(fileIntent, 3);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes fall through to the super call alone.
        if (requestCode == REQUEST_PERMISSION_PICKUP_IMG) {
            boolean allGranted = true;
            // An empty result array leaves allGranted true, so pickImageMessage runs again and
            // checks each permission itself.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                pickImageMessage();
                return;
            }
            ReApp.showToast("未授予存储权限，无法选择图像", ToastType.Info);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker usually returns no data, and a detached fragment has no context, so
        // both end here.
        if (data == null || getContext() == null) return;

        switch (requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    // Only the first path is used; the picker allows a single item.
                    List<String> paths = Matisse.obtainPathResult(data);
                    if (!paths.isEmpty()) {
                        sendImageMessage(new File(paths.get(0)));
                    }
                }
                break;
            }
            case 3: {
                if (resultCode == Activity.RESULT_OK) {
                    // The chooser returns the path in the "wps_file_path" extra; a null or empty
                    // path is ignored without a toast.
                    String path = data.getStringExtra("wps_file_path");
                    if (path != null && !path.isEmpty()) {
                        File file = new File(path);
                        // A path that no longer points to an existing file is reported instead of
                        // uploaded.
                        if (file.exists()) {
                            sendFileMessage(file);
                        } else {
                            ReApp.showToast("文件不存在", ToastType.Err);
                        }
                    }
                }
                break;
            }
        }
    }

    private void sendImageMessage(File file) {
        // The target node is fixed now, before the upload, as the first unfinished node at this
        // moment.
        TrackingNode node = getCurrentNode();
        if (node == null) {
            ReApp.showToast("没有进行中的节点", ToastType.Err);
            return;
        }
        String fileName = file.getName();
        int idx = fileName.lastIndexOf('.');
        // The extension keeps its dot and needs a dot after the first character: "IMG_2.jpg" gives
        // ".jpg", while "photo" and ".hidden" give "".
        String ext = idx > 0 ? fileName.substring(idx) : "";
        // The stored name is the upload time in milliseconds plus that extension, e.g.
        // "1700000000000.jpg" under the key "imFile/1700000000000.jpg".
        String newFileName = System.currentTimeMillis() + ext;
        String remotePath = "imFile/" + newFileName;

        pro_bar.setVisibility(View.VISIBLE);
        // putObject blocks, so it runs on a new thread; UI work and the message add are posted
        // back to the main looper.
        new Thread(() -> {
            try {
                ReApp.Bosclient.putObject("tcia", remotePath, file);
                new Handler(Looper.getMainLooper()).post(() -> {
                    pro_bar.setVisibility(View.GONE);
                    // The message records the public URL, and deletion later finds its storage key
                    // by searching that URL for "imFile/".
                    String url = Constant.BosIMFilePath + newFileName;
                    addMediaMessageToNode(node, url, fileName, 1);
                });
            } catch (Exception e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(() -> {
                    pro_bar.setVisibility(View.GONE);
                    ReApp.showToast("图片上传失败", ToastType.Err);
                });
            }
        }).start();
    }

    /**
     * Same upload flow as sendImageMessage, but the message is type 2 and failures show the file
     * toast.
     */
    private void sendFileMessage(File file) {
        TrackingNode node = getCurrentNode();
        if (node == null) {
            ReApp.showToast("没有进行中的节点", ToastType.Err);
            return;
        }
        String fileName = file.getName();
        int idx = fileName.lastIndexOf('.');
        String ext = idx > 0 ? fileName.substring(idx) : "";
        String newFileName = System.currentTimeMillis() + ext;
        String remotePath = "imFile/" + newFileName;

        pro_bar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                ReApp.Bosclient.putObject("tcia", remotePath, file);
                new Handler(Looper.getMainLooper()).post(() -> {
                    pro_bar.setVisibility(View.GONE);
                    String url = Constant.BosIMFilePath + newFileName;
                    addMediaMessageToNode(node, url, fileName, 2);
                });
            } catch (Exception e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(() -> {
                    pro_bar.setVisibility(View.GONE);
                    ReApp.showToast("文件上传失败", ToastType.Err);
                });
            }
        }).start();
    }

    /**
     * The original file name goes into note, which downloadAndOpen later uses to restore an
     * extension missing from the URL.
     */
    private void addMediaMessageToNode(TrackingNode node, String url, String fileName, int msgType) {
        // Without a logged-in user the uploaded object gets no message and nothing is shown.
        if (ReApp.LUInfo == null) return;
        JSONObject msg = new JSONObject();
        msg.put("send_id", ReApp.LUInfo.getPhone());
        msg.put("send_name", ReApp.LUInfo.getName());
        msg.put("content", url);
        msg.put("type", msgType);
        msg.put("note", fileName);
        msg.put("time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        // The node is looked up by id in whichever event is open when the upload finishes; if it
        // is not there, manageNodeMessage shows its not-found toast.
        manageNodeMessage(currentDetailEvent, node.getId(), "add", msg, -1, null);
        buildTimeline(false);
    }

    /**
     * Edits one node's im_info JSON array and saves the whole event; onSuccess goes to
     * saveEventWithCallback and runs only after a successful, non-conflicting save.
     */
    public void manageNodeMessage(TrackingEvent event, String nodeId, String actionType, JSONObject msg, int index, Runnable onSuccess) {
        if (event == null || event.getNodes() == null) return;
        TrackingNode targetNode = null;
        for (TrackingNode n : event.getNodes()) {
            // Node ids are compared with the node as receiver, so every node in the event needs a
            // non-null id here.
            if (n.getId().equals(nodeId)) {
                targetNode = n;
                break;
            }
        }
        if (targetNode == null) {
            ReApp.showToast("未找到目标节点", ToastType.Err);
            return;
        }
        List<JSONObject> msgList = new ArrayList<>();
        // A null, empty or "[]" im_info starts from an empty list without parsing.
        if (targetNode.getIm_info() != null && !targetNode.getIm_info().isEmpty() && !targetNode.getIm_info().equals("[]")) {
            try {
                msgList = JSON.parseArray(targetNode.getIm_info(), JSONObject.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A null parse result is replaced by an empty list so add and delete always have a list to
        // work on.
        if (msgList == null) {
            msgList = new ArrayList<>();
        }
        // Only "add" and "delete" change the list; any other action re-serializes it unchanged and
        // still saves.
        if ("add".equals(actionType)) {
            msgList.add(msg);
        } else if ("delete".equals(actionType)) {
            // An index outside the list removes nothing, but the event is still saved.
            if (index >= 0 && index < msgList.size()) {
                msgList.remove(index);
            }
        }
        // Written back before the save so the local timeline shows the change at once; the save
        // response later replaces the event.
        targetNode.setIm_info(JSON.toJSONString(msgList));
        saveEventWithCallback(event, onSuccess != null ? onSuccess : null);
    }

    // ==================== 消息操作 ====================

    private void deleteMessage(TrackingNode node, int index) {
        // Does nothing for a node with no messages.
        if (node == null || node.getIm_info() == null || node.getIm_info().isEmpty()) return;
        try {
            List<JSONObject> msgList = JSON.parseArray(node.getIm_info(), JSONObject.class);
            if (index >= 0 && index < msgList.size()) {
                // Type and content are read before removal because the storage cleanup runs after
                // the message is gone.
                JSONObject msg = msgList.get(index);
                int type = msg.getIntValue("type");
                String content = msg.getString("content");
                // The index is the message's position in im_info as passed from the adapter; the
                // storage delete waits for the save to succeed.
                manageNodeMessage(currentDetailEvent, node.getId(), "delete", null, index, () -> {
                    // 只有在数据库删除成功后，才去云盘删除对应的物理文件
                    if (type == 1 || type == 2) { // 图片或文件
                        if (content != null && !content.isEmpty()) {
                            int idx = content.indexOf("imFile/");
                            if (idx != -1) {
                                String objectName = content.substring(idx);
                                FileHelper.deleteBosFile("tcia", objectName);
                            }
                        }
                    }
                });
                // Rebuilds right away because manageNodeMessage has already removed the message
                // locally.
                buildTimeline(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only a parse failure of im_info lands here; save failures are reported inside
            // saveEventWithCallback.
            ReApp.showToast("删除失败", ToastType.Err);
        }
    }

    private void showMessageActionSheet(TrackingNode node, JSONObject msg, int msgIndex) {
        // Type 1 is an image, type 2 a file, and other values are treated as text for the label.
        int type = msg.getIntValue("type");
        String content = msg.getString("content");
        String note = msg.getString("note");

        // 使用弹窗显示选项：复制/保存、删除
        String positiveText = "";
        // The label describes the main action for the message type.
        if (type == 1) {
            positiveText = "保存到相册";
        } else if (type == 2) {
            positiveText = "下载并打开";
        } else {
            positiveText = "复制文本";
        }

        GEDialog sDialog = new GEDialog(4, true, "消息操作", "要采取什么操作？");
        String finalPositiveText = positiveText;
        // setNagativeBt carries the main action and setConfirmBt carries delete.
        sDialog.setNagativeBt(finalPositiveText, v -> {
            sDialog.dismiss();
            // 执行主操作
            if (type == 0) {
                copyTextToClipboard(content);
            } else if (type == 1) {
                saveImageToGallery(content);
            } else {
                // Files are opened with note as the name hint, falling back to the URL when note
                // is null.
                downloadAndOpen(content, note != null ? note : content);
            }
        });
        sDialog.setConfirmBt("删除", v -> {
            sDialog.dismiss();
            // 删除前先确认
            GEDialog confirmDialog = new GEDialog(4, true, "提示", "是否要删除这条消息？");
            confirmDialog.setNagativeBt("取消", v2 -> confirmDialog.dismiss());
            confirmDialog.setConfirmBt("确认", v2 -> {
                confirmDialog.dismiss();
                deleteMessage(node, msgIndex);
            });
        });
    }

    private void copyTextToClipboard(String text) {
        // The label "tracking_msg" is only the clip's description; the text is copied as is.
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) requireContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            android.content.ClipData clip = android.content.ClipData.newPlainText("tracking_msg", text);
            clipboard.setPrimaryClip(clip);
            ReApp.showToast("已复制到剪切板", ToastType.Info);
        }
    }

    /**
     * Download, gallery insert and copy all run on a background thread; only the toasts and the
     * progress bar go back to the main looper.
     */
    private void saveImageToGallery(String url) {
        pro_bar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                // The gallery entry is always named "tracking_<millis>.jpg" and typed image/jpeg,
                // whatever the source format.
                String fileName = "tracking_" + System.currentTimeMillis() + ".jpg";
                // 先下载到缓存目录
                File tempFile = new File(requireContext().getCacheDir(), fileName);
                // The image is first fully downloaded into the cache directory, then copied into
                // the gallery entry.
                FileHelper.downloadFile(url, tempFile.getAbsolutePath());
                // 保存到 MediaStore
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // From Android Q the image goes into Pictures/CrossCursor; older versions use the
                // MediaStore default location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/CrossCursor");
                }
                // A null Uri skips the copy; the temporary file is still deleted below.
                final Uri uri = requireContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (OutputStream out = requireContext().getContentResolver().openOutputStream(uri); java.io.FileInputStream fis = new java.io.FileInputStream(tempFile)) {
                        // Copies in 4096-byte chunks until read returns 0 or -1.
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = fis.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                        out.flush();
                    }
                }
                // The cached download is deleted once the copy is done.
                tempFile.delete();
                new Handler(Looper.getMainLooper()).post(() -> {
                    pro_bar.setVisibility(View.GONE);
                    ReApp.showToast("已保存到相册", ToastType.Suc);
                });
            } catch (Exception e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(() -> {
                    pro_bar.setVisibility(View.GONE);
                    ReApp.showToast("保存失败", ToastType.Err);
                });
            }
        }).start();
    }

    /**
     * Downloads into app-specific external storage on a background thread and then opens the file
     * with an external viewer.
     */
    private void downloadAndOpen(String url, String fileName) {
        pro_bar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                // The local name is the URL's last segment, with the note's extension added when
                // that segment has no dot: ".../imFile/abc" with note "report.pdf" becomes
                // "abc.pdf".
                String baseName = url.substring(url.lastIndexOf("/") + 1);
                String targetName;
                if (baseName.contains(".")) {
                    targetName = baseName;
                } else {
                    if (fileName != null && fileName.contains(".")) {
                        targetName = baseName + fileName.substring(fileName.lastIndexOf('.'));
                    } else {
                        targetName = baseName;
                    }
                }
                // Files go into a "tracking_files" folder, created on first use.
                File tempFile = new File(requireContext().getExternalFilesDir(null), "tracking_files");
                if (!tempFile.exists()) {
                    tempFile.mkdirs();
                }
                File localFile = new File(tempFile, targetName);
                FileHelper.downloadFile(url, localFile.getAbsolutePath());
                new Handler(Looper.getMainLooper()).post(() -> {
                    pro_bar.setVisibility(View.GONE);
                    // The viewer intent starts on the main thread once the download is done.
                    openFileWithViewer(localFile);
                });
            } catch (Exception e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(() -> {
                    pro_bar.setVisibility(View.GONE);
                    ReApp.showToast("下载文件失败", ToastType.Err);
                });
            }
        }).start();
    }

    /**
     * The extension picks the MIME type for the view intent, so a file without one gets the
     * catch-all type.
     */
    private void openFileWithViewer(File file) {
        try {
            Uri uri = Encapsulation.getUriFromFile(file);
            String name = file.getName();
            String ext = "";
            if (name.contains(".")) {
                // The extension is lower-cased for lookup: "a.PDF" becomes "pdf".
                ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            }
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
            // The grant lets the viewer read the content Uri for this intent.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure to start the intent, such as no matching app, ends in one toast.
            ReApp.showToast("未找到可打开该文件的应用", ToastType.Err);
        }
    }

    /**
     * The preview gets a one-item list starting at index 0, so it shows only the tapped image.
     */
    private void previewImage(String url) {
        Intent previewIntent = new Intent(getContext(), BrowsePictureActivity.class);
        ArrayList<String> imgPaths = new ArrayList<>();
        imgPaths.add(url);
        previewIntent.putStringArrayListExtra("img_paths", imgPaths);
        previewIntent.putExtra("current_idx", 0);
        startActivity(previewIntent);
    }

    /**
     * Saves with no follow-up action.
     */
    public void saveEvent(TrackingEvent event) {
        saveEventWithCallback(event, null);
    }

    /**
     * Posts the whole event; onSuccess runs only after the server accepts the save without a
     * version conflict.
     */
    public void saveEventWithCallback(TrackingEvent event, Runnable onSuccess) {
        if (event == null) return;
        // 自动填充操作者信息
        if (ReApp.LUInfo != null) {
            // The current user is stamped as updater before sending; with no user the previous
            // updater fields stay.
            event.setUpdater_id(ReApp.LUInfo.getPhone());
            event.setUpdater_name(ReApp.LUInfo.getName());
        }
        // 将NodeList转换为nodes_json
        event.setNodes_json(JSON.toJSONString(event.getNodes()));

        String url = Constant.SaveTrackingEvent;
        // The whole event, including the nodes_json just built from the node list, goes in one
        // "event_data" field.
        String[] params = new String[]{"event_data", JSON.toJSONString(event)};
        pro_bar.setVisibility(View.VISIBLE);
        Encapsulation.MyHttp(url, params, new String[]{"isJson"}, new HttpIF() {
            @Override
            public void onSuc(int statusCode, String response) {
                pro_bar.setVisibility(View.GONE);
                try {
                    // A "VERSION_CONFLICT" code means the server holds a newer copy; its data
                    // object is handed to handleVersionConflict and nothing local is replaced
                    // here.
                    JSONObject resJson = JSON.parseObject(response);
                    String code = resJson.getString("code");
                    if ("VERSION_CONFLICT".equals(code)) {
                        handleVersionConflict(event, resJson.getJSONObject("data"));
                    } else {
                        // Any other response is read as the saved event itself.
                        TrackingEvent updatedEvent = JSON.parseObject(response, TrackingEvent.class);
                        // The node list is rebuilt from nodes_json; a bad array gives an empty
                        // list, and a missing one leaves nodes as parsed from the response.
                        if (updatedEvent.getNodes_json() != null && !updatedEvent.getNodes_json().isEmpty()) {
                            try {
                                updatedEvent.setNodes(JSON.parseArray(updatedEvent.getNodes_json(), TrackingNode.class));
                            } catch (Exception e) {
                                e.printStackTrace();
                                updatedEvent.setNodes(new ArrayList<>());
                            }
                        }

                        // The saved copy replaces the old one by id in every cached list.
                        replaceEventInLists(updatedEvent);
                        ReApp.showToast("更新成功", ToastType.Suc);

                        // The detail view is switched to the saved copy only when it shows the
                        // same event.
                        if (currentDetailEvent != null && updatedEvent.getId().equals(currentDetailEvent.getId())) {
                            currentDetailEvent = updatedEvent;
                        }

                        refreshEventCards();
                        buildTimeline(false);

                        // Runs last, after the lists and timeline show the saved state; storage
                        // deletions hang off this call.
                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A response that cannot be parsed counts as a failure, and onSuccess does not
                    // run.
                    ReApp.showToast("更新失败", ToastType.Err);
                }
            }

            @Override
            public void onErr(String errMsg) {
                pro_bar.setVisibility(View.GONE);
                ReApp.showToast("更新失败: " + errMsg, ToastType.Err);
            }
        });
    }

    /**
     * One event can sit in several lists, such as a tab cache and the search results, so all three
     * are checked.
     */
    private void replaceEventInLists(TrackingEvent newEvent) {
        replaceInList(ongoingEvents, newEvent);
        replaceInList(finishedEvents, newEvent);
        replaceInList(searchResults, newEvent);
    }

    private void replaceInList(List<TrackingEvent> list, TrackingEvent newEvent) {
        // A saved event without an id replaces nothing.
        if (newEvent.getId() == null) return;
        for (int i = 0; i < list.size(); i++) {
            // Only the first entry with that id is replaced in each list.
            if (newEvent.getId().equals(list.get(i).getId())) {
                list.set(i, newEvent);
                break;
            }
        }
    }

    /**
     * Tells the user who last changed the event and when, then on confirm replaces the local copy
     * with the server's.
     */
    private void handleVersionConflict(TrackingEvent currentLocalEvent, JSONObject serverDataJson) {
        String serverUpdaterName = serverDataJson.getString("updater_name");
        String serverUpdateTime = serverDataJson.getString("update_stp");
        // Missing names or times fall back to "其他用户" and an empty time.
        String msg = "数据已被 " + (serverUpdaterName != null ? serverUpdaterName : "其他用户") + "于（ " + (serverUpdateTime != null ? serverUpdateTime : "") + "）修改，请在最新数据上操作";
        GEDialog dialog = new GEDialog(0, false, "版本冲突", msg);
        dialog.setConfirmBt("确定", v -> {
            dialog.dismiss();
            // The server data is parsed only after the user confirms, and its nodes_json is
            // rebuilt the same way as in a normal save.
            TrackingEvent serverEvent = JSON.parseObject(serverDataJson.toJSONString(), TrackingEvent.class);
            if (serverEvent.getNodes_json() != null && !serverEvent.getNodes_json().isEmpty()) {
                try {
                    serverEvent.setNodes(JSON.parseArray(serverEvent.getNodes_json(), TrackingNode.class));
                } catch (Exception e) {
                    e.printStackTrace();
                    serverEvent.setNodes(new ArrayList<>());
                }
            }
            replaceEventInLists(serverEvent);
            // The detail view and timeline switch to the server copy only when they show the same
            // event.
            if (currentDetailEvent != null && currentDetailEvent.getId() != null && currentDetailEvent.getId().equals(serverEvent.getId())) {
                currentDetailEvent = serverEvent;
                refreshEventCards();
                buildTimeline(false);
            }
        });
    }

    /**
     * Needs an open event, since the new node is added to currentDetailEvent and then saved.
     */
    private void showAddNodeDialog(TrackingNode afterNode) {
        if (currentDetailEvent == null) {
            ReApp.showToast("请先选择一个跟踪", ToastType.Err);
            return;
        }
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_tracking_node_edit, null);
        dialog.setContentView(view);

        TextView titleTv = view.findViewById(R.id.node_edit_title_tv);
        titleTv.setText("添加节点");
        EditText nameEd = view.findViewById(R.id.node_name_ed);
        EditText dateEd = view.findViewById(R.id.node_date_ed);
        EditText hourEd = view.findViewById(R.id.node_hour_ed);
        EditText minuteEd = view.findViewById(R.id.node_minute_ed);
        EditText secondEd = view.findViewById(R.id.node_second_ed);
        EditText remarkEd = view.findViewById(R.id.node_remark_ed);

        // A null initial date makes the picker open on today.
        setupDatePicker(dateEd, null);
        view.findViewById(R.id.node_cancel_bt).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.node_save_bt).setOnClickListener(v -> {
            String name = nameEd.getText().toString().trim();
            if (name.isEmpty()) {
                ReApp.showToast("节点名称不能为空", ToastType.Err);
                return;
            }
            // The limit counts Java chars, so 10 Chinese characters pass and 11 are refused.
            if (name.length() > 10) {
                ReApp.showToast("节点名称不能超过10个字", ToastType.Err);
                return;
            }
            // An empty date gives an empty time; otherwise the hour, minute and second fields are
            // clamped.
            String time = buildTimeStr(dateEd.getText().toString().trim(), hourEd, minuteEd, secondEd);
            TrackingNode newNode = new TrackingNode();
            // New nodes get a random UUID id on the device and always start unfinished.
            newNode.setId(java.util.UUID.randomUUID().toString());
            newNode.setName(name);
            newNode.setTime(time);
            newNode.setRemark(remarkEd.getText().toString());
            newNode.setFinished(false);

            // With [A, B, C] and anchor B the result is [A, B, new, C]; an anchor not found, or no
            // anchor, appends at the end.
            if (afterNode != null && currentDetailEvent.getNodes() != null) {
                int idx = currentDetailEvent.getNodes().indexOf(afterNode);
                if (idx >= 0) {
                    currentDetailEvent.getNodes().add(idx + 1, newNode);
                } else {
                    if (currentDetailEvent.getNodes() == null) {
                        currentDetailEvent.setNodes(new ArrayList<>());
                    }
                    currentDetailEvent.getNodes().add(newNode);
                }
            } else {
                if (currentDetailEvent.getNodes() == null) {
                    currentDetailEvent.setNodes(new ArrayList<>());
                }
                currentDetailEvent.getNodes().add(newNode);
            }

            // The dialog closes and the timeline shows the new node before the save answers.
            dialog.dismiss();
            refreshEventCards();
            buildTimeline(false);
            saveEvent(currentDetailEvent);
        });

        dialog.show();
    }

    /**
     * Uses the same layout as the add dialog, filled with the node's current values.
     */
    private void showEditNodeDialog(TrackingNode node) {
        if (node == null) {
            ReApp.showToast("请先选择一个节点", ToastType.Err);
            return;
        }

        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_tracking_node_edit, null);
        dialog.setContentView(view);

        TextView titleTv = view.findViewById(R.id.node_edit_title_tv);
        titleTv.setText("编辑节点");
        EditText nameEd = view.findViewById(R.id.node_name_ed);
        EditText dateEd = view.findViewById(R.id.node_date_ed);
        EditText hourEd = view.findViewById(R.id.node_hour_ed);
        EditText minuteEd = view.findViewById(R.id.node_minute_ed);
        EditText secondEd = view.findViewById(R.id.node_second_ed);
        EditText remarkEd = view.findViewById(R.id.node_remark_ed);

        // 回填数据
        String initDate = "";
        String initHour = "0", initMinute = "0", initSecond = "0";
        if (node.getTime() != null && !node.getTime().isEmpty()) {
            try {
                // Expects "date HH:mm:ss": "D 09:30:05" gives date "D" and "09", "30", "05";
                // anything shorter keeps an empty date and zeros.
                String[] parts = node.getTime().split(" ");
                if (parts.length >= 2) {
                    initDate = parts[0];
                    String[] tParts = parts[1].split(":");
                    if (tParts.length >= 3) {
                        initHour = tParts[0];
                        initMinute = tParts[1];
                        initSecond = tParts[2];
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A null remark is shown as an empty field.
        nameEd.setText(node.getName());
        dateEd.setText(initDate);
        hourEd.setText(initHour);
        minuteEd.setText(initMinute);
        secondEd.setText(initSecond);
        remarkEd.setText(node.getRemark() != null ? node.getRemark() : "");
        // The picker opens on the node's stored date, or on today when that is empty or
        // unparsable.
        setupDatePicker(dateEd, initDate);

        view.findViewById(R.id.node_cancel_bt).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.node_save_bt).setOnClickListener(v -> {
            String name = nameEd.getText().toString().trim();
            if (name.isEmpty()) {
                ReApp.showToast("节点名称不能为空", ToastType.Err);
                return;
            }
            if (name.length() > 10) {
                ReApp.showToast("节点名称不能超过10个字", ToastType.Err);
                return;
            }
            // Changes the node in place; the save then sends the whole event.
            node.setName(name);
            node.setTime(buildTimeStr(dateEd.getText().toString().trim(), hourEd, minuteEd, secondEd));
            node.setRemark(remarkEd.getText().toString());

            dialog.dismiss();
            refreshEventCards();
            buildTimeline(false);
            saveEvent(currentDetailEvent);
        });

        dialog.show();
    }

    /**
     * Each tap opens the picker at initDate, or at today when it is null, empty or unparsable; the
     * chosen date is written back as yyyy-MM-dd.
     */
    private void setupDatePicker(EditText dateEd, String initDate) {
        dateEd.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            if (initDate != null && !initDate.isEmpty()) {
                try {
                    String[] parts = initDate.split("-");
                    // Calendar months start at zero, so "05" becomes 4 here, and the callback adds
                    // one back.
                    calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
                } catch (Exception ignored) {
                }
            }
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // Pads to four-digit years and two-digit months and days, so month 4 from the picker
            // becomes "05".
            DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(), (d, y, m, day1) -> dateEd.setText(String.format(Locale.CHINA, "%04d-%02d-%02d", y, m + 1, day1)), year, month, day);
            datePickerDialog.show();
        });
    }

    /**
     * Hour, minute and second are clamped and zero-padded: with hour "25", minute "-3" and second
     * "x", the date is followed by " 23:00:00".
     */
    private String buildTimeStr(String date, EditText hourEd, EditText minuteEd, EditText secondEd) {
        if (date == null || date.isEmpty()) return "";
        int hh = clampTimeValue(hourEd.getText().toString(), 23);
        int mm = clampTimeValue(minuteEd.getText().toString(), 59);
        int ss = clampTimeValue(secondEd.getText().toString(), 59);
        return date + " " + String.format(Locale.CHINA, "%02d:%02d:%02d", hh, mm, ss);
    }

    /**
     * Parses trimmed text and keeps it within 0 to max: "7" stays 7, "99" with max 59 becomes 59,
     * "-5" becomes 0, and "" or non-numbers become 0.
     */
    private int clampTimeValue(String value, int max) {
        try {
            int num = Integer.parseInt(value.trim());
            if (num < 0) return 0;
            return Math.min(num, max);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Builds a warning from the node: the content is prefilled as "[event name] node name", and
     * both times default to the node's time.
     */
    private void showAddToCalendarDialog(TrackingNode node) {
        if (currentDetailEvent == null || node == null) {
            ReApp.showToast("请先选择一个节点", ToastType.Err);
            return;
        }
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_tracking_add_calendar, null);
        dialog.setContentView(view);

        EditText contentEd = view.findViewById(R.id.cal_content_ed);
        EditText endDateEd = view.findViewById(R.id.cal_end_date_ed);
        EditText endHourEd = view.findViewById(R.id.cal_end_hour_ed);
        EditText endMinuteEd = view.findViewById(R.id.cal_end_minute_ed);
        EditText warnDateEd = view.findViewById(R.id.cal_warning_date_ed);
        EditText warnHourEd = view.findViewById(R.id.cal_warning_hour_ed);
        EditText warnMinuteEd = view.findViewById(R.id.cal_warning_minute_ed);
        CheckBox copyAllCb = view.findViewById(R.id.cal_copy_all_cb);

        String projectName = currentDetailEvent.getName() != null ? currentDetailEvent.getName() : "";
        String nodeName = node.getName() != null ? node.getName() : "";
        // A null event or node name becomes an empty string in the prefilled content.
        contentEd.setText("[" + projectName + "] " + nodeName);

        java.time.LocalDateTime defaultTime = null;
        String nodeTimeStr = node.getTime();
        if (nodeTimeStr != null && !nodeTimeStr.isEmpty()) {
            // The patterns are tried in order and the first that parses is used, so single-digit
            // hours and missing seconds are accepted.
            String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd H:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd H:mm"};
            for (String format : formats) {
                try {
                    defaultTime = java.time.LocalDateTime.parse(nodeTimeStr, java.time.format.DateTimeFormatter.ofPattern(format));
                    break;
                } catch (Exception ignored) {
                }
            }
        }
        if (defaultTime == null) {
            // With no time, or one that fits no pattern, both pickers default to seven days from
            // now.
            defaultTime = java.time.LocalDateTime.now().plusDays(7);
        }

        String defaultDate = defaultTime.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        endDateEd.setText(defaultDate);
        endHourEd.setText(String.format(Locale.CHINA, "%02d", defaultTime.getHour()));
        endMinuteEd.setText(String.format(Locale.CHINA, "%02d", defaultTime.getMinute()));

        // The warning time starts equal to the end time; the user can change either.
        warnDateEd.setText(defaultDate);
        warnHourEd.setText(String.format(Locale.CHINA, "%02d", defaultTime.getHour()));
        warnMinuteEd.setText(String.format(Locale.CHINA, "%02d", defaultTime.getMinute()));

        setupDatePicker(endDateEd, defaultDate);
        setupDatePicker(warnDateEd, defaultDate);

        view.findViewById(R.id.cal_cancel_bt).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.cal_create_bt).setOnClickListener(v -> {
            String content = contentEd.getText().toString().trim();
            if (content.isEmpty()) {
                ReApp.showToast("预警内容不能为空", ToastType.Err);
                return;
            }

            String endStp = "";
            String endDateStr = endDateEd.getText().toString().trim();
            if (!endDateStr.isEmpty()) {
                // Hour and minute are used as typed, a single digit padded to two (the calendar
                // parses yyyy-MM-dd HH:mm:ss); empty becomes "00" and seconds are always ":00".
                String hh = endHourEd.getText().toString().trim();
                if (hh.isEmpty()) hh = "00";
                if (hh.length() == 1) hh = "0" + hh;
                String mm = endMinuteEd.getText().toString().trim();
                if (mm.isEmpty()) mm = "00";
                if (mm.length() == 1) mm = "0" + mm;
                endStp = endDateStr + " " + hh + ":" + mm + ":00";
            }

            String warningStp = "";
            String warnDateStr = warnDateEd.getText().toString().trim();
            if (!warnDateStr.isEmpty()) {
                String wh = warnHourEd.getText().toString().trim();
                if (wh.isEmpty()) wh = "00";
                if (wh.length() == 1) wh = "0" + wh;
                String wm = warnMinuteEd.getText().toString().trim();
                if (wm.isEmpty()) wm = "00";
                if (wm.length() == 1) wm = "0" + wm;
                warningStp = warnDateStr + " " + wh + ":" + wm + ":00";
            }

            // Checked sends the user's firm id, unchecked sends "-1".
            String isCopyFirm = copyAllCb.isChecked() ? String.valueOf(ReApp.LUInfo.getFirm_id()) : "-1";
            // The creation stamp is the current epoch time in milliseconds, sent as text.
            String createStp = String.valueOf(System.currentTimeMillis());
            String creatorId = ReApp.LUInfo.getPhone() != null ? ReApp.LUInfo.getPhone() : "";
            String creatorName = ReApp.LUInfo.getName() != null ? ReApp.LUInfo.getName() : "";

            dialog.dismiss();
            // The dialog closes before the request; the result is shown only by toast.
            createWarningEvent(content, endStp, warningStp, createStp, isCopyFirm, creatorId, creatorName);
        });

        dialog.show();
    }

    /**
     * Creates a calendar warning event on the server and announces it on the event bus.
     */
    private void createWarningEvent(String content, String endStp, String warningStp, String createStp, String isCopyFirm, String creatorId, String creatorName) {
        if (ReApp.LUInfo == null) {
            ReApp.showToast("请先登录账号", ToastType.Err);
            return;
        }
        pro_bar.setVisibility(View.VISIBLE);
        String url = Constant.CreateEvent;
        // Attachments are sent as an empty JSON array string, and the response is expected as a
        // plain number.
        Encapsulation.MyHttp(url, new String[]{"content", content, "end_stp", endStp, "warning_stp", warningStp, "create_stp", createStp, "is_cpoy", isCopyFirm, "phone", creatorId, "upper_name", creatorName, "imgs", "[]"}, new String[]{"isNumeric"}, new HttpIF() {
            @Override
            public void onSuc(int statusCode, String response) {
                pro_bar.setVisibility(View.GONE);
                if (response != null && !response.isEmpty()) {
                    try {
                        // A positive number counts as success; "0", "-1", an empty body or
                        // non-numeric text all fall through to the failure toast.
                        if (Long.parseLong(response.trim()) > 0) {
                            ReApp.showToast("预警事件创建成功", ToastType.Suc);
                            // Posts TrackingAddedCalendarEvent with no payload so calendar
                            // listeners can reload.
                            org.greenrobot.eventbus.EventBus.getDefault().post(new com.selvenex.crosscursor.EventBus.BaseEvent(com.selvenex.crosscursor.Enum.EventBusType.TrackingAddedCalendarEvent, null));
                            return;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
                ReApp.showToast("预警事件创建失败", ToastType.Err);
            }

            @Override
            public void onErr(String errMsg) {
                pro_bar.setVisibility(View.GONE);
                ReApp.debug(errMsg);
                ReApp.showToast("网络错误", ToastType.Err);
            }
        });
    }

    /**
     * The editor runs as its own activity; saves made there come back through onEventBusArrived.
     */
    private void openTrackingEditor(TrackingEvent event) {
        TrackingEditActivity.start(getContext(), event);
    }

    /**
     * A three-step flow: open the sheet, fetch the firm's ongoing events, then stream a generated
     * markdown brief into the sheet.
     */
    private void requestTrackingBrief() {
        if (ReApp.LUInfo == null) {
            ReApp.showToast("请先登录账号", ToastType.Err);
            return;
        }
        // The sheet appears before any request, showing a loading status.
        ensureBriefSheet();
        updateBriefDialog("正在获取团队进行中的跟踪数据...", "", false);
        String url = Constant.GetTrackingBriefData;
        Encapsulation.MyHttp(url, new String[]{"firm_id", String.valueOf(ReApp.LUInfo.getFirm_id())}, new String[]{"isJson"}, new HttpIF() {
            @Override
            public void onSuc(int statusCode, String response) {
                List<TrackingEvent> events = parseTrackingEvents(response);
                // An empty or unparsable event list ends the flow with a notice and no generation
                // request.
                if (events == null || events.isEmpty()) {
                    updateBriefDialog("暂无进行中的跟踪项目", "当前团队没有状态为“正在进行”的项目跟踪。", false);
                    return;
                }
                try {
                    // TrackingBriefHelper turns the events into a JSON payload plus a fixed prompt
                    // for AskLLMByStream.
                    JSONObject promptData = TrackingBriefHelper.buildTrackingBriefPayload(events, ReApp.LUInfo.getFirm_id());
                    updateBriefDialog("正在生成简报...", "已获取 " + events.size() + " 个进行中项目，正在整理重点事项与风险。", true);
                    // The success callback gets the final markdown and the error callback a
                    // throwable; both reach the sheet through updateBriefDialog.
                    Encapsulation.AskLLMByStream(promptData.toJSONString(), TrackingBriefHelper.buildTrackingBriefPrompt(), null, markdown -> {
                        String finalReply = markdown == null ? "" : markdown.trim();
                        // A null or blank reply is replaced by a retry notice so the sheet never
                        // ends with empty content.
                        if (finalReply.isEmpty()) {
                            finalReply = "未获取到模型返回结果，请稍后重试。";
                        }
                        updateBriefDialog("简报已生成", finalReply, false);
                    }, error -> {
                        ReApp.debug("简报LLM请求失败: " + error.getMessage());
                        updateBriefDialog("简报生成失败", "模型请求异常，请稍后重试。", false);
                    });
                } catch (Exception e) {
                    // Errors while building the payload are shown in the sheet with their message.
                    ReApp.debug("简报预处理异常: " + e.getMessage());
                    updateBriefDialog("简报生成失败", "预处理跟踪数据时发生异常：" + e.getMessage(), false);
                }
            }

            @Override
            public void onErr(String errMsg) {
                updateBriefDialog("获取简报失败", "请求团队跟踪数据失败，请稍后重试。", false);
            }
        });
    }

    /**
     * Builds the markdown renderer and the sheet only on first use, then shows the sheet if it is
     * hidden.
     */
    private void ensureBriefSheet() {
        if (briefMarkwon == null && getContext() != null) {
            TableTheme tableTheme = TableTheme.buildWithDefaults(requireContext()).tableBorderColor(Color.parseColor("#e5e7eb")).tableHeaderRowBackgroundColor(Color.parseColor("#f3f4f6")).tableEvenRowBackgroundColor(Color.parseColor("#ffffff")).tableOddRowBackgroundColor(Color.parseColor("#f9fafb")).build();
            float density = requireContext().getResources().getDisplayMetrics().density;
            briefMarkwon = Markwon.builder(requireContext()).usePlugin(CorePlugin.create()).usePlugin(TablePlugin.create(tableTheme)).usePlugin(new AbstractMarkwonPlugin() {
                @Override
                public void configureTheme(MarkwonTheme.Builder builder) {
                    // Heading sizes shrink from 1.28x for level one to 1.0x for levels four to
                    // six; the rule height rounds one dp to pixels, so density 2.75 gives 3 px.
                    builder.headingTextSizeMultipliers(new float[]{1.28f, 1.16f, 1.08f, 1.0f, 1.0f, 1.0f}).thematicBreakColor(Color.parseColor("#e5e7eb")).thematicBreakHeight((int) (density + 0.5f));
                }
            }).build();
        }
        if (briefDialog == null && getContext() != null) {
            briefDialog = new BottomSheetDialog(requireContext());
            View briefRoot = LayoutInflater.from(requireContext()).inflate(R.layout.sheet_tracking_brief, null);
            briefDialog.setContentView(briefRoot);
            briefStatusTv = briefRoot.findViewById(R.id.brief_status_tv);
            briefContentTv = briefRoot.findViewById(R.id.brief_content_tv);
            briefRoot.findViewById(R.id.brief_copy_bt).setOnClickListener(v -> copyBriefAsText());
            briefRoot.findViewById(R.id.brief_save_bt).setOnClickListener(v -> saveBriefAsImage());
            // The sheet peeks at three quarters of the screen height: 2400 px gives 1800 px.
            int peekHeight = (int) (requireContext().getResources().getDisplayMetrics().heightPixels * 0.75);
            BottomSheetBehavior.from((View) briefRoot.getParent()).setPeekHeight(peekHeight);
        }
        // Called on every brief request, so a sheet the user dismissed is shown again.
        if (briefDialog != null && !briefDialog.isShowing()) {
            briefDialog.show();
        }
    }

    /**
     * Posts to the main looper so the stream callbacks can call it from any thread.
     */
    private void updateBriefDialog(String status, String markdown, boolean showLiveTag) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Before ensureBriefSheet has built the views, updates are dropped.
            if (briefStatusTv == null || briefContentTv == null || briefMarkwon == null) {
                return;
            }
            briefStatusTv.setText(status);
            // Empty content clears both the text view and briefCurrentMarkdown, which disables
            // copy and save.
            if (markdown == null || markdown.isEmpty()) {
                briefCurrentMarkdown = null;
                briefContentTv.setText("");
                return;
            }
            briefCurrentMarkdown = markdown;
            briefMarkwon.setMarkdown(briefContentTv, markdown);
        });
    }

    /**
     * Copies the markdown source, not the rendered text.
     */
    private void copyBriefAsText() {
        if (briefCurrentMarkdown == null || briefCurrentMarkdown.trim().isEmpty()) {
            ReApp.showToast("暂无可复制的简报内容", ToastType.Info);
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("brief", briefCurrentMarkdown));
            ReApp.showToast("简报文本已复制", ToastType.Suc);
        }
    }

    /**
     * Renders the current brief into an off-screen text view, draws it into a bitmap and writes a
     * JPEG into the gallery.
     */
    private void saveBriefAsImage() {
        if (briefCurrentMarkdown == null || briefCurrentMarkdown.trim().isEmpty()) {
            ReApp.showToast("暂无可保存的简报内容", ToastType.Info);
            return;
        }
        if (getContext() == null) return;

        final Context ctx = requireContext();
        // The markdown is captured now so later sheet updates cannot change what is being
        // rendered.
        final String markdown = briefCurrentMarkdown;

        pro_bar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                // The render width is the screen width minus 40 dp: 1080 px at density 3 gives 960
                // px.
                int width = ctx.getResources().getDisplayMetrics().widthPixels - (int) (40 * ctx.getResources().getDisplayMetrics().density);
                float d = ctx.getResources().getDisplayMetrics().density;

                // 使用临时 TextView 渲染简报内容
                TextView tempTv = new TextView(ctx);
                tempTv.setTextSize(13f);
                tempTv.setTextColor(Color.parseColor("#1E293B"));
                tempTv.setPadding((int) (12 * d), (int) (12 * d), (int) (12 * d), (int) (12 * d));
                tempTv.setWidth(width);
                
                briefMarkwon.setMarkdown(tempTv, markdown);
                
                // 固定宽度、不限高度测量并排版，得到完整内容高度
                tempTv.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                );
                // Layout has to follow measure before draw so the text is placed inside the
                // measured bounds.
                tempTv.layout(0, 0, tempTv.getMeasuredWidth(), tempTv.getMeasuredHeight());
                
                // 创建画布
                Bitmap bitmap = Bitmap.createBitmap(tempTv.getMeasuredWidth(), tempTv.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The canvas is filled white first because the text view has no background of its
                // own.
                canvas.drawColor(Color.WHITE);
                
                tempTv.draw(canvas); // 绘画

                // Saved as image/jpeg with a "brief_<millis>.jpg" name, in the same gallery folder
                // as saved message images.
                String fileName = "brief_" + System.currentTimeMillis() + ".jpg";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/CrossCursor");
                }
                Uri uri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (OutputStream out = ctx.getContentResolver().openOutputStream(uri)) {
                        // Quality 100 keeps the text sharp; a null Uri skips writing but the
                        // bitmap is still recycled.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                    }
                }
                // Frees the bitmap's pixels at once; at 960 by 3000 px in ARGB_8888 that is about
                // 11.5 MB.
                bitmap.recycle();
                new Handler(Looper.getMainLooper()).post(() -> {
                    pro_bar.setVisibility(View.GONE);
                    ReApp.showToast("简报图片已保存到相册", ToastType.Suc);
                });
            } catch (Exception e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(() -> {
                    pro_bar.setVisibility(View.GONE);
                    ReApp.showToast("保存简报图片失败", ToastType.Err);
                });
            }
        }).start();
    }


    /**
     * Turns a server response into events with their node lists filled; accepts a bare JSON array
     * or an object that wraps one.
     */
    public static List<TrackingEvent> parseTrackingEvents(String jsonStr) {
        List<TrackingEvent> events = new ArrayList<>();
        try {
            // For an object, a "data" or "result" array, or a string holding one, replaces the
            // input; when both keys exist, "result" wins because it is read second.
            if (jsonStr != null && jsonStr.trim().startsWith("{")) {
                try {
                    JSONObject jsonObj = com.alibaba.fastjson.JSON.parseObject(jsonStr);
                    if (jsonObj.containsKey("data")) {
                        Object data = jsonObj.get("data");
                        if (data instanceof JSONArray) {
                            jsonStr = ((JSONArray) data).toJSONString();
                        } else if (data instanceof String) {
                            jsonStr = (String) data;
                        }
                    }
                    if (jsonObj.containsKey("result")) {
                        Object result = jsonObj.get("result");
                        if (result instanceof JSONArray) {
                            jsonStr = ((JSONArray) result).toJSONString();
                        } else if (result instanceof String) {
                            jsonStr = (String) result;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            // If the parse throws, the empty list made above is returned; callers still check for
            // null.
            events = com.alibaba.fastjson.JSON.parseArray(jsonStr, TrackingEvent.class);
            ReApp.debug("Parsed " + (events != null ? events.size() : 0) + " events");
            // 解析每个事件的nodes_json为NodeList
            if (events != null) {
                for (TrackingEvent event : events) {
                    // Each event's nodes_json becomes its node list; a missing, empty or bad value
                    // gives an empty list, so callers can iterate nodes after a null check on the
                    // result.
                    if (event.getNodes_json() != null && !event.getNodes_json().isEmpty()) {
                        try {
                            List<TrackingNode> nodeList = com.alibaba.fastjson.JSON.parseArray(event.getNodes_json(), TrackingNode.class);
                            if (nodeList != null) {
                                event.setNodes(nodeList);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            event.setNodes(new ArrayList<>());
                        }
                    } else {
                        event.setNodes(new ArrayList<>());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the list with nodes filled, or the fallback described above.
        return events;
    }

    @Override
    public void onEventBusArrived(Object message) {
        // Reacts only to TrackingSavedEvent; other messages are ignored.
        if (message instanceof com.selvenex.crosscursor.EventBus.BaseEvent) {
            com.selvenex.crosscursor.EventBus.BaseEvent baseEvent = (com.selvenex.crosscursor.EventBus.BaseEvent) message;
            if (baseEvent.getEvent() == com.selvenex.crosscursor.Enum.EventBusType.TrackingSavedEvent) {
                // The current tab is reloaded from its first page whether or not an event object
                // came with the message.
                loadTrackingEvents(currentTabType);
                Object eventObj = baseEvent.getObj();
                if (eventObj instanceof TrackingEvent) {
                    TrackingEvent updatedEvent = (TrackingEvent) eventObj;
                    // When the saved event is the one open in detail, the detail view switches to
                    // it, clears the node selection and rebuilds the title, progress and timeline.
                    if (currentDetailEvent != null && currentDetailEvent.getId() != null && currentDetailEvent.getId().equals(updatedEvent.getId())) {
                        currentDetailEvent = updatedEvent;
                        detail_title_tv.setText(currentDetailEvent.getName());
                        selectedNodeId = null;
                        updateDetailProgress();
                        buildTimeline(false);
                    }
                }
            }
        }
    }

    @Override
    public void onVisibleToUser() {

    }
}
