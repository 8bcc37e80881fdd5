/*
 * Shows the current team's members as a searchable list with a letter index, plus buttons to
 * change team and to view notifications. The list is first filled from the local colleague store
 * so it appears at once. Refresh then downloads the team roster, writes it to the store, reads it
 * back and refills the same datas list the adapter holds. Typing in the filter box narrows the
 * list. Event-bus messages either start a fresh download or change one colleague's title in place.
 */
package com.selvenex.crosscursor.Activity.UserManage.GroupManage;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Adapter.GEListAdapter;
import com.selvenex.crosscursor.Bean.UserManage.ColleagueInfo;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.DBHelper;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.SearchBar.ClearEditText;
import com.selvenex.crosscursor.Widget.SearchBar.ScrollBar;
import com.selvenex.crosscursor.Widget.SearchBar.SideBar;

import java.util.ArrayList;
import java.util.List;

public class GroupManage extends BaseActivity {
    private LinearLayout titleLayout;
    private TextView tvNofriends;
    private ListView lsv;
    private List<ColleagueInfo> datas;
    private GEListAdapter adapter;

    public GroupManage() {
        super("团队管理");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_manage;
    }

    @Override
    protected void initChildView() {
        titleLayout = findViewById(R.id.title_layout);
        TextView tvLetter = findViewById(R.id.title_layout_catalog);
        tvNofriends = findViewById(R.id.title_layout_no_friends);
        lsv = findViewById(R.id.friend_listview);
        SideBar sidebar = findViewById(R.id.colleague_sidebar);
        sidebar.setTextView(findViewById(R.id.dialog));

        // Touching a letter on the side bar jumps the list to the first entry of that section; -1
        // means no entry falls under that letter, so the list does not move.
        sidebar.setOnTouchingLetterChangedListener(s -> {
            int position = adapter.getPositionBySection(s.charAt(0), "ColleagueInfo");
            if (position != -1) {
                lsv.setSelection(position);
            }
        });

        ClearEditText mClearEditText = findViewById(R.id.filter_edit);
        mClearEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change hides the floating section header and re-filters; clearing the
                // box brings back the full list.
                titleLayout.setVisibility(View.GONE);
                filterData(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // datas is the list the adapter is built from; Refresh later clears and refills this same
        // instance so that notifyDataSetChanged sees the new rows.
        datas = DBHelper.GetColleagueInfo();
        datas.sort(ScrollBar.ColleaguepinyinComparator);
        adapter = new GEListAdapter(datas, "ColleagueInfo");
        lsv.setAdapter(adapter);
        ScrollBar.SetUpScrollBar(lsv, titleLayout, tvLetter, datas, "ColleagueInfo");

        findViewById(R.id.change_firm_bt).setOnClickListener((View v) -> {
            Encapsulation.MyIntent(com.selvenex.crosscursor.Activity.UserManage.GroupManage.ChooseFirm.class);
        });
        findViewById(R.id.notify_bt).setOnClickListener((View v) -> {
            Encapsulation.MyIntent(com.selvenex.crosscursor.Activity.UserManage.GroupManage.Notify.class);
        });
        VorGEmptyTv(datas);
        // Cached rows are bound first and the network refresh starts afterwards; runOnUiThread
        // runs it at once when already on the main thread.
        runOnUiThread(this::Refresh);
    }

    /**
     * Requests the members of the user's current firm, saves the raw JSON through SetColleagueInfo
     * and rebuilds datas from the store, so the list shows what was persisted. On failure the
     * cached rows stay and an error toast appears.
     */
    public void Refresh() {
        pro_bar.setVisibility(View.VISIBLE);
        Encapsulation.MyHttp(
                Constant.GetFirmMember,
                new String[]{"firm_id", ReApp.LUInfo.getFirm_id() + ""},
                new String[]{"isJson"},
                new HttpIF() {
                    @Override
                    public void onSuc(int Code, String Msg) {
                        Encapsulation.parseJSONArray(Msg, ColleagueInfo.class);
                        DBHelper.SetColleagueInfo(Msg);
                        List<ColleagueInfo> list1 = DBHelper.GetColleagueInfo();
                        datas.clear();
                        datas.addAll(list1);
                        datas.sort(ScrollBar.ColleaguepinyinComparator);
                        adapter.notifyDataSetChanged();
                        VorGEmptyTv(datas);
                        pro_bar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onErr(String Err) {
                        pro_bar.setVisibility(View.GONE);
                        ReApp.showToast("异常 ErrCode:FLC2", ToastType.Err);
                    }
                });
    }

    /**
     * With an empty filter, the datas list itself is used rather than a copy, so it is sorted in
     * place. Otherwise a row matches when its name contains the text or when the getSelling string
     * for that name starts with it. For example, the filter "wa" keeps a name whose getSelling
     * value begins with "wa", even if the name itself does not contain "wa".
     */
    private void filterData(String filterStr) {
        List<ColleagueInfo> filterDateList = new ArrayList<>();

        if (TextUtils.isEmpty(filterStr)) {
            filterDateList = datas;
            tvNofriends.setVisibility(View.GONE);
        } else {
            for (ColleagueInfo colleagueInfo : datas) {
                String name = colleagueInfo.getName();
                if (name.contains(filterStr) || ScrollBar.characterParser.getSelling(name).startsWith(filterStr)) {
                    filterDateList.add(colleagueInfo);
                }
            }
        }

        // 根据a-z进行排序
        filterDateList.sort(ScrollBar.ColleaguepinyinComparator);
        adapter.updateDatas(filterDateList);

        // The "no colleagues" label is shown only when nothing matches, and hidden otherwise.
        if (filterDateList.isEmpty()) {
            tvNofriends.setVisibility(View.VISIBLE);
        } else {
            tvNofriends.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onEventBusArrived(Object o) {
        if (o instanceof BaseEvent) {
            BaseEvent baseEvent = (BaseEvent) o;
            if (baseEvent.getEvent().equals(EventBusType.UpdateUserInfoEvent)) {
                pro_bar.setVisibility(View.VISIBLE);
                Refresh();
            } else if (baseEvent.getEvent().equals(EventBusType.UpdateColleagueNameEvent)) {
                // The payload is a single string of the form phone*title. For "abc*Partner", the
                // colleague with phone "abc" gets the title "Partner". Only the first matching row
                // changes, and the new title is not written to the store here.
                String str = (String) baseEvent.getObj();
                String phone = TextHelper.getBefore(str, "*");
                String new_title = TextHelper.getAfter(str, "*");
                for (int i = 0; i < datas.size(); i++) {
                    if (datas.get(i).getPhone().equals(phone)) {
                        datas.get(i).setTitle(new_title);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }
}
