/*
 * Builds the messaging conversation list by merging three sources into one map keyed by
 * conversation ID: the server group list, the server conversation list, and the local IMMsg table.
 * loadData calls GetGroups and then GetConversations inside its callback, and falls back to
 * loadDataConversationsOnly when the group call fails. Every path ends in rebuildList, which folds
 * in local messages, applies locally stored pin and remark settings, sorts the rows and replaces
 * convs. refreshShownList filters convs by the search keyword into shown, the list the adapter
 * reads. Menu actions, dialogs, onResume and incoming chat-message events all reload by calling
 * loadData again.
 */
package com.selvenex.crosscursor.Activity.Function;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Bean.IM.IMMsg;
import com.selvenex.crosscursor.Bean.UserManage.ColleagueInfo;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.ChatMsgHttp;
import com.selvenex.crosscursor.Helper.IMConvSettings;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 消息列表页。
 * <p>
 * 数据：把群列表（{@link ChatMsgHttp#GetGroups}）、会话元信息（{@link ChatMsgHttp#GetConversations}）
 * 和本地 {@link IMMsg} 表合并成一份列表；接口获取失败时降级继续构建列表。<br/>
 * 交互：顶部搜索框（关键字过滤，名字/最近一条内容均可命中），「新建群聊」按钮，
 * 单击进入聊天室，长按弹出菜单（置顶/免打扰/屏蔽/改备注/拉人/改群名/退群/删除）。
 * 置顶、免打扰、屏蔽、备注均为客户端本地设置（{@link IMConvSettings}）。
 * 删除会话只删除本机 {@link IMMsg} 表中该会话的记录。
 */
public class IMConversationActivity extends BaseActivity {

    private EditText im_search_et;
    private TextView im_new_group_bt;
    private RecyclerView im_conversation_rv;

    /**
     * Renders shown, not convs, so any change to shown must be followed by a notify call, as
     * refreshShownList does.
     */
    private ConvAdapter adapter;
    /**
     * Full merged and sorted list, replaced as a whole by rebuildList on each reload. Search never
     * modifies it, so clearing the keyword brings every row back without a reload.
     */
    private List<ConvItem> convs = new ArrayList<>();
    /**
     * 实际展示给 adapter 的列表（convs 的过滤结果，搜索框为空时与 convs 相同）。
     */
    private List<ConvItem> shown = new ArrayList<>();
    /**
     * Raw search text as typed; refreshShownList trims and lowercases it when it is used.
     */
    private String keyword = "";

    /**
     * 会话项数据
     */
    static class ConvItem {
        /**
         * 会话 ID
         */
        String conversation_id = "";
        /**
         * 会话（或群）名称
         */
        String name = "";
        /**
         * 备注优先的展示名（渲染/过滤/菜单标题均用它）
         */
        String show_name = "";
        /**
         * 是否群聊
         */
        boolean is_group = false;
        /**
         * 最后一条消息内容
         */
        String last_msg = "";
        /**
         * 最后一条消息的时间戳
         */
        long last_time = 0;
        /**
         * 未读消息数
         */
        int unread = 0;
        /**
         * 是否置顶（客户端本地，IMConvSettings）
         */
        boolean pinned = false;
    }

    public IMConversationActivity() {
        super("IM消息", true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_im_conversation;
    }

    @Override
    protected void initChildView() {
        im_search_et = (EditText) findViewById(R.id.im_search_et);
        im_new_group_bt = (TextView) findViewById(R.id.im_new_group_bt);
        im_conversation_rv = (RecyclerView) findViewById(R.id.im_conversation_rv);
        adapter = new ConvAdapter();
        im_conversation_rv.setLayoutManager(new LinearLayoutManager(this));
        im_conversation_rv.setAdapter(adapter);
        im_new_group_bt.setOnClickListener(v -> showCreateGroupDialog());
        // 搜索框：客户端内存过滤（名字 / 最近一条内容）
        im_search_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-filters the in-memory list at once; typing makes no server call.
                keyword = s.toString();
                refreshShownList();
            }
        });
        // First load; later reloads come from onResume, chat-message events and the menu and
        // dialog actions.
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 回到本页时刷新列表
        loadData();
    }

    /**
     * 加载数据（三段式）：
     * <ol>
     * <li>{@link ChatMsgHttp#GetGroups} 取群列表，每个群建一个 ConvItem；失败时改走只拉会话的路径；</li>
     * <li>{@link ChatMsgHttp#GetConversations} 取会话元信息（最后一条内容/时间/未读/和谁聊），
     *     失败时保留群列表继续执行；</li>
     * <li>本地 {@link IMMsg} 表始终参与 rebuildList：按会话合并未读、按时间维护最后一条内容/时间。</li>
     * </ol>
     */
    private void loadData() {
        // A fresh map per reload is shared by both nested callbacks. Group entries from the first
        // call are merged with conversation data from the second rather than duplicated, and
        // conversations that are no longer returned drop out.
        Map<String, ConvItem> map = new HashMap<>();
        ChatMsgHttp.GetGroups(new ChatMsgHttp.ArrCB() {
            @Override
            public void onArr(JSONArray groups) {
                for (int i = 0; i < groups.size(); i++) {
                    JSONObject g = groups.getJSONObject(i);
                    // A null element is skipped instead of aborting the whole list.
                    if (g == null) {
                        continue;
                    }
                    String groupId = g.getString("group_id");
                    // group_id is preferred and conversation_id is the fallback key. A group with
                    // neither is dropped because the map needs a non-empty key.
                    if (TextUtils.isEmpty(groupId)) {
                        groupId = g.getString("conversation_id");
                    }
                    if (TextUtils.isEmpty(groupId)) {
                        continue;
                    }
                    ConvItem item = new ConvItem();
                    item.is_group = true;
                    item.conversation_id = groupId;
                    // The default name keeps group rows non-empty, so the sname fallback below
                    // only names groups first seen in the conversation list.
                    item.name = g.getString("group_name") != null ? g.getString("group_name") : "群聊";
                    map.put(groupId, item);
                }
                // 再拉会话列表：补充单聊会话，以及群的最后一条内容/时间/未读
                ChatMsgHttp.GetConversations(new ChatMsgHttp.ArrCB() {
                    @Override
                    public void onArr(JSONArray convs) {
                        for (int i = 0; i < convs.size(); i++) {
                            JSONObject c = convs.getJSONObject(i);
                            if (c == null) {
                                continue;
                            }
                            String convId = c.getString("conversation_id");
                            if (TextUtils.isEmpty(convId)) {
                                continue;
                            }
                            // An existing group entry is reused so its name survives;
                            // conversations missing from the group list become new entries.
                            ConvItem item = map.get(convId);
                            if (item == null) {
                                item = new ConvItem();
                                // An ID ending in _g is treated as a group, e.g. abc_g; any other
                                // ID is a one-to-one chat.
                                item.is_group = convId.endsWith("_g");
                                item.conversation_id = convId;
                                map.put(convId, item);
                            }
                            // 单聊会话没有服务器返回的群名，按"和谁聊"补一个名字
                            String sname = c.getString("sname");
                            if (item.is_group) {
                                if (item.name.isEmpty() && sname != null) {
                                    item.name = sname;
                                }
                            } else {
                                String sid = c.getString("sid");
                                // When the record's sid equals the logged-in user's phone, toname
                                // replaces sname. For example, sid 111 for user 111 with toname B
                                // names the row B.
                                if (sid != null && sid.equals(ReApp.LUInfo.getPhone())) {
                                    sname = c.getString("toname");
                                }
                                // A null or empty name leaves any name set earlier unchanged.
                                if (sname != null && !sname.isEmpty()) {
                                    item.name = sname;
                                }
                            }
                            // Server content and stp overwrite unconditionally here. rebuildList
                            // later replaces them only with local messages whose stp is equal or
                            // newer.
                            item.last_msg = c.getString("content") != null ? c.getString("content") : "";
                            item.last_time = c.getLongValue("stp");
                            // Uses max rather than a sum. A new item starts at 0, so this is
                            // simply the server count; rebuildList applies the same max with the
                            // local count.
                            item.unread = Math.max(item.unread, c.getIntValue("unread"));
                        }
                        // Both the success path and the failure path pass the same map to
                        // rebuildList, so local messages are always merged.
                        rebuildList(map);
                    }

                    @Override
                    public void onErr() {
                        // 会话列表失败不阻断流程，仍用群列表和本地消息构建
                        ReApp.showToast("会话列表获取失败", ToastType.Info);
                        rebuildList(map);
                    }
                });
            }

            @Override
            public void onErr() {
                ReApp.showToast("群列表获取失败", ToastType.Info);
                // 仍继续刷新消息列表
                loadDataConversationsOnly();
            }
        });
    }

    /**
     * 群列表失败时的降级路径：只从 GetConversations 和本地消息构建列表
     */
    private void loadDataConversationsOnly() {
        Map<String, ConvItem> map = new HashMap<>();
        ChatMsgHttp.GetConversations(new ChatMsgHttp.ArrCB() {
            @Override
            public void onArr(JSONArray convs) {
                parseConversations(map, convs);
                rebuildList(map);
            }

            @Override
            public void onErr() {
                // Even when both server calls fail, the list is still rebuilt from local messages
                // alone.
                rebuildList(map);
            }
        });
    }

    /**
     * Unlike the parsing inside loadData, each record creates a new ConvItem and overwrites any
     * entry with the same ID, so the last duplicate wins. It is only called with an empty map, so
     * no group names are lost.
     */
    private void parseConversations(Map<String, ConvItem> map, JSONArray convs) {
        for (int i = 0; i < convs.size(); i++) {
            JSONObject c = convs.getJSONObject(i);
            if (c == null) {
                continue;
            }
            String convId = c.getString("conversation_id");
            if (TextUtils.isEmpty(convId)) {
                continue;
            }
            ConvItem item = new ConvItem();
            item.is_group = convId.endsWith("_g");
            item.conversation_id = convId;
            map.put(convId, item);
            String sname = c.getString("sname");
            if (item.is_group) {
                // Groups fall back to the default group name. One-to-one chats fall back to an
                // empty name, which rebuildList may fill from local messages.
                item.name = sname != null ? sname : "群聊";
            } else {
                String sid = c.getString("sid");
                if (sid != null && sid.equals(ReApp.LUInfo.getPhone())) {
                    sname = c.getString("toname");
                }
                item.name = sname != null ? sname : "";
            }
            item.last_msg = c.getString("content") != null ? c.getString("content") : "";
            item.last_time = c.getLongValue("stp");
            item.unread = Math.max(item.unread, c.getIntValue("unread"));
        }
    }

    /**
     * 用本地 IMMsg 表补全列表：按会话合并未读、按时间维护最后一条内容/时间戳，
     * 再套用本地置顶/备注设置并排序
     */
    private void rebuildList(Map<String, ConvItem> map) {
        // Every local message is visited. The timestamp comparison below makes the newest stp per
        // conversation win whatever the row order; with equal timestamps, the row visited later
        // wins.
        List<IMMsg> allMsgs = ReApp.db.findAllByWhere(IMMsg.class, "1=1", "stp");
        for (IMMsg m : allMsgs) {
            ConvItem item = map.get(m.getConversation_id());
            // Conversations the server did not return still get a row, so chats that exist only
            // locally stay listed.
            if (item == null) {
                item = new ConvItem();
                item.is_group = m.getConversation_id().endsWith("_g");
                item.conversation_id = m.getConversation_id();
                map.put(m.getConversation_id(), item);
            }
            // 未读数：本地表未读（is_read=0 且非本人发出的消息）
            List<IMMsg> unread = ReApp.db.findAllByWhere(
                    IMMsg.class,
                    "conversation_id='" + m.getConversation_id().replace("'", "''") + "' and is_read=0 and is_self=0"
            );
            // The query counts this conversation's rows with is_read=0 and is_self=0, with single
            // quotes in the ID doubled inside the SQL literal. It runs once per message of the
            // conversation and gives the same count each time. max keeps the larger of this count
            // and the server count, e.g. server 3 and local 5 give 5.
            item.unread = Math.max(item.unread, unread.size());
            // 最后一条内容/时间：本地更新则以本地为准，名字补齐
            if (m.getStp() >= item.last_time) {
                item.last_time = m.getStp();
                item.last_msg = m.getContent();
                // Names are only filled, never replaced, and only for one-to-one chats. A
                // self-sent message gives the recipient's toname, and a received one gives the
                // sender's sname.
                if (!item.is_group && (item.name == null || item.name.isEmpty())) {
                    item.name = m.getIs_self() == 1 ? m.getToname() : m.getSname();
                }
            }
        }
        List<ConvItem> merged = new ArrayList<>(map.values());
        for (ConvItem c : merged) {
            // Pin state is re-read from local settings on every rebuild, which is how menu toggles
            // take effect after loadData.
            c.pinned = IMConvSettings.isPinned(c.conversation_id);
            String remark = IMConvSettings.getRemark(c.conversation_id);
            // A non-empty remark takes priority. An empty or null remark falls back to name, so
            // clearing the remark restores the default.
            c.show_name = (remark != null && !remark.isEmpty()) ? remark : c.name;
        }
        // 置顶优先，然后按最后消息时间倒序
        merged.sort((a, b) -> {
            // Pinned rows come first, then the newest last_time. For example, a pinned row at time
            // 100 sorts above an unpinned row at 500, and rows with last_time 0 sink to the bottom
            // of their group.
            if (a.pinned != b.pinned) {
                return a.pinned ? -1 : 1;
            }
            return Long.compare(b.last_time, a.last_time);
        });
        // The list is swapped whole instead of edited in place, so the adapter keeps reading the
        // old shown until refreshShownList replaces it.
        this.convs = merged;
        // rebuildList is reached from network callbacks, and the adapter must be notified on the
        // UI thread.
        runOnUiThread(this::refreshShownList);
    }

    /**
     * 应用搜索关键字过滤后刷新列表
     */
    private void refreshShownList() {
        // A null keyword counts as empty. Trimming and lowercasing with Locale.US make the match
        // case-insensitive, e.g. " Zhang " matches a name containing zhang.
        String k = keyword == null ? "" : keyword.trim().toLowerCase(java.util.Locale.US);
        List<ConvItem> filtered = new ArrayList<>();
        // An empty keyword copies convs into a new list, so shown is never the same list object as
        // convs.
        if (k.isEmpty()) {
            filtered.addAll(convs);
        } else {
            for (ConvItem c : convs) {
                String name = (c.show_name == null ? "" : c.show_name).toLowerCase(java.util.Locale.US);
                String last = (c.last_msg == null ? "" : c.last_msg).toLowerCase(java.util.Locale.US);
                // A hit in the display name (the remark if set) or in the raw last message keeps
                // the row. Preview labels such as [图片] are not searched.
                if (name.contains(k) || last.contains(k)) {
                    filtered.add(c);
                }
            }
        }
        shown = filtered;
        // Notifies the whole list, since filtering can change any position.
        adapter.notifyDataSetChanged();
    }

    /**
     * 进入聊天室
     */
    private void enterChatRoom(ConvItem item) {
        // Stays empty for groups and when the peer phone cannot be derived.
        String peerPhone = "";
        String peerName = item.show_name;
        String groupName = "";
        if (item.is_group) {
            groupName = item.show_name;
        } else {
            // 单聊：从会话 ID 中提取对方手机号
            String convId = item.conversation_id;
            String myPhone = ReApp.LUInfo.getPhone();
            // The peer phone is the conversation ID with the user's phone removed, e.g. ID 111222
            // with own phone 111 gives 222. An ID that is not longer than the own phone, or does
            // not contain it, leaves peerPhone empty.
            if (convId.length() > myPhone.length() && convId.contains(myPhone)) {
                peerPhone = convId.replace(myPhone, "");
            }
        }
        // Passes the key-value pairs in order as extras for IMChatRoomActivity.
        Encapsulation.MyIntentPutExtra(
                IMChatRoomActivity.class,
                "conversation_id", item.conversation_id,
                "is_group", item.is_group,
                "peer_phone", peerPhone,
                "peer_name", peerName,
                "group_name", groupName
        );
    }

    /**
     * 新建群聊：第一步输入群名，第二步选择同律所成员。
     */
    private void showCreateGroupDialog() {
        EditText name_et = new EditText(this);
        name_et.setHint("请输入群名称");
        new AlertDialog.Builder(this)
                .setTitle("新建群聊")
                .setView(name_et)
                .setPositiveButton("下一步", (d, w) -> {
                    String groupName = name_et.getText().toString();
                    // An empty name only shows a notice. The dialog still closes, so the user has
                    // to start again.
                    if (groupName.isEmpty()) {
                        ReApp.showToast("群名称不能为空", ToastType.Info);
                        return;
                    }
                    // A null group ID tells showMemberSelectDialog to create a new group with this
                    // name.
                    showMemberSelectDialog(null, groupName);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 通用成员选择对话框（新建群/拉人入群共用）：调用 GetFirmMembers 列出同律所成员，
     * 多选后按 groupId ≠ null 走 AddGroupMembers，否则走 CreateGroup。
     */
    private void showMemberSelectDialog(String groupId, String title) {
        ChatMsgHttp.GetFirmMembers(new ChatMsgHttp.ArrCB() {
            @Override
            public void onArr(JSONArray members) {
                // The member array is reparsed into ColleagueInfo objects through its JSON text.
                List<ColleagueInfo> colleagues = JSON.parseArray(members.toJSONString(), ColleagueInfo.class);
                // 排除自己
                for (int i = colleagues.size() - 1; i >= 0; i--) {
                    // Iterating backwards means each removal shifts only entries already checked.
                    // Every entry with the user's own phone is removed.
                    if (colleagues.get(i).getPhone().equals(ReApp.LUInfo.getPhone())) {
                        colleagues.remove(i);
                    }
                }
                // If no one but the user remains, no dialog is shown.
                if (colleagues.isEmpty()) {
                    ReApp.showToast("律所内暂无其他成员", ToastType.Info);
                    return;
                }
                // 把同事渲染为可多选的 CheckBox 列表
                LinearLayout ll = new LinearLayout(IMConversationActivity.this);
                ll.setOrientation(LinearLayout.VERTICAL);
                // cbs is filled in the same order as colleagues, so checkbox i matches colleague i
                // when the selections are read.
                List<CheckBox> cbs = new ArrayList<>();
                for (ColleagueInfo c : colleagues) {
                    CheckBox cb = new CheckBox(IMConversationActivity.this);
                    cb.setText(c.getName() + " " + c.getPhone());
                    cb.setPadding(20, 12, 20, 12);
                    cbs.add(cb);
                    ll.addView(cb);
                }
                ScrollView sv = new ScrollView(IMConversationActivity.this);
                sv.addView(ll);
                // A null groupId selects creation; otherwise title is the existing group's display
                // name.
                String dialogTitle = groupId == null ? "选择群成员：" + title : "拉人入群：" + title;
                new AlertDialog.Builder(IMConversationActivity.this)
                        .setTitle(dialogTitle)
                        .setView(sv)
                        .setPositiveButton("确定", (d, w) -> {
                            JSONArray selected = new JSONArray();
                            for (int i = 0; i < cbs.size(); i++) {
                                if (cbs.get(i).isChecked()) {
                                    JSONObject j = new JSONObject();
                                    // Each selected member is sent as phone and name, and the
                                    // array is serialized to a JSON string for the request.
                                    j.put("phone", colleagues.get(i).getPhone());
                                    j.put("name", colleagues.get(i).getName());
                                    selected.add(j);
                                }
                            }
                            // Confirming with nothing checked sends no request.
                            if (selected.isEmpty()) {
                                ReApp.showToast("未选择成员", ToastType.Info);
                                return;
                            }
                            if (groupId == null) {
                                doCreateGroup(title, selected.toJSONString());
                            } else {
                                doAddGroupMembers(groupId, selected.toJSONString());
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }

            @Override
            public void onErr() {
                ReApp.showToast("律所成员获取失败", ToastType.Info);
            }
        });
    }

    /**
     * 创建群聊
     */
    private void doCreateGroup(String groupName, String memberJson) {
        ChatMsgHttp.CreateGroup(groupName, memberJson, new ChatMsgHttp.StrCB() {
            @Override
            public void onStr(String groupId) {
                ReApp.showToast("群创建成功", ToastType.Info);
                // Reloads so the new group appears; the returned group ID is not used here.
                loadData();
            }

            @Override
            public void onErr() {
                ReApp.showToast("群创建失败", ToastType.Info);
            }
        });
    }

    /**
     * 拉人入群
     */
    private void doAddGroupMembers(String groupId, String memberJson) {
        ChatMsgHttp.AddGroupMembers(groupId, memberJson, new ChatMsgHttp.StrCB() {
            @Override
            public void onStr(String result) {
                ReApp.showToast("成员已加入群聊", ToastType.Info);
                loadData();
            }

            @Override
            public void onErr() {
                ReApp.showToast("拉人失败", ToastType.Info);
            }
        });
    }

    /**
     * 修改群名
     */
    private void doRenameGroup(String groupId) {
        EditText name_et = new EditText(this);
        name_et.setHint("请输入新的群名称");
        new AlertDialog.Builder(this)
                .setTitle("修改群名")
                .setView(name_et)
                .setPositiveButton("确定", (d, w) -> {
                    String newName = name_et.getText().toString();
                    // An empty name does nothing: no request and no notice.
                    if (newName.isEmpty()) {
                        return;
                    }
                    ChatMsgHttp.RenameGroup(groupId, newName, new ChatMsgHttp.StrCB() {
                        @Override
                        public void onStr(String result) {
                            ReApp.showToast("群名已修改", ToastType.Info);
                            loadData();
                        }

                        @Override
                        public void onErr() {
                            ReApp.showToast("修改失败", ToastType.Info);
                        }
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 退出群聊
     */
    private void doQuitGroup(String groupId) {
        new AlertDialog.Builder(this)
                .setTitle("退出群聊")
                .setMessage("确定退出该群聊吗？")
                .setPositiveButton("确定", (d, w) -> {
                    // The server call runs only after the user confirms.
                    ChatMsgHttp.QuitGroup(groupId, new ChatMsgHttp.StrCB() {
                        @Override
                        public void onStr(String result) {
                            ReApp.showToast("已退出群聊", ToastType.Info);
                            loadData();
                        }

                        @Override
                        public void onErr() {
                            ReApp.showToast("退群失败", ToastType.Info);
                        }
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 会话菜单（长按）：置顶/免打扰/屏蔽/备注/（群）拉人/改群名/退群/删除。
     * 开关类菜单项的文字按当前状态切换。
     */
    private void showConvMenu(ConvItem item) {
        String conversation_id = item.conversation_id;
        // States are read once when the menu opens and captured by the actions below, so each
        // toggle writes the opposite of the state shown in its label.
        boolean isPinned = IMConvSettings.isPinned(conversation_id);
        boolean isMuted = IMConvSettings.isMuted(conversation_id);
        boolean isBlocked = IMConvSettings.isBlocked(conversation_id);
        List<CharSequence> items = new ArrayList<>();
        // items and actions are kept parallel. The tapped index from the dialog runs the matching
        // action, so both lists must always be appended together.
        List<Runnable> actions = new ArrayList<>();
        items.add(isPinned ? "取消置顶" : "置顶");
        actions.add(() -> {
            IMConvSettings.setPinned(conversation_id, !isPinned);
            ReApp.showToast(isPinned ? "已取消置顶" : "已置顶该会话", ToastType.Info);
            // Reloading rebuilds the pin order and the tag labels from the new settings.
            loadData();
        });
        items.add(isMuted ? "开启消息提醒" : "消息免打扰");
        actions.add(() -> {
            IMConvSettings.setMuted(conversation_id, !isMuted);
            ReApp.showToast(isMuted ? "已开启消息提醒" : "该会话已设为免打扰", ToastType.Info);
            loadData();
        });
        items.add(isBlocked ? "取消屏蔽消息" : "屏蔽消息");
        actions.add(() -> {
            IMConvSettings.setBlocked(conversation_id, !isBlocked);
            ReApp.showToast(isBlocked ? "已取消屏蔽，恢复接收消息" : "已屏蔽该会话消息", ToastType.Info);
            loadData();
        });
        items.add("设置备注名");
        actions.add(() -> doSetRemark(item));
        // Group-only entries: a one-to-one chat shows five menu items and a group shows eight.
        if (item.is_group) {
            items.add("拉人入群");
            actions.add(() -> showMemberSelectDialog(conversation_id, item.show_name));
            items.add("修改群名");
            actions.add(() -> doRenameGroup(conversation_id));
            items.add("退群");
            actions.add(() -> doQuitGroup(conversation_id));
        }
        items.add("删除会话");
        actions.add(() -> doDeleteConversation(item));
        new AlertDialog.Builder(this)
                .setTitle(item.show_name)
                .setItems(items.toArray(new CharSequence[0]), (d, which) -> actions.get(which).run())
                .show();
    }

    /**
     * 设置/清空备注名
     */
    private void doSetRemark(ConvItem item) {
        EditText remark_et = new EditText(this);
        remark_et.setHint("备注名（留空恢复默认名称）");
        // An existing remark is prefilled; the dialog title uses the underlying name, not the
        // remark.
        String current = IMConvSettings.getRemark(item.conversation_id);
        if (!current.isEmpty()) {
            remark_et.setText(current);
        }
        new AlertDialog.Builder(this)
                .setTitle("设置备注名：" + item.name)
                .setView(remark_et)
                .setPositiveButton("保存", (d, w) -> {
                    // Saving empty text still writes the remark, and rebuildList then falls back
                    // to name.
                    IMConvSettings.setRemark(item.conversation_id, remark_et.getText().toString());
                    ReApp.showToast("备注已保存", ToastType.Info);
                    loadData();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 删除会话：二次确认后删除该会话在本地 IMMsg 表中的全部记录，然后重新构建列表。
     */
    private void doDeleteConversation(ConvItem item) {
        new AlertDialog.Builder(this)
                .setTitle("删除会话")
                .setMessage("将从本机删除「" + item.show_name + "」的聊天记录，确定删除？")
                .setPositiveButton("删除", (d, w) -> {
                    // Removes only local IMMsg rows, with quotes in the ID doubled. If the server
                    // still returns this conversation, the reload lists it again with server data.
                    ReApp.db.deleteByWhere(IMMsg.class, "conversation_id='" + item.conversation_id.replace("'", "''") + "'");
                    ReApp.showToast("会话已删除", ToastType.Info);
                    loadData();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    protected void onEventBusArrived(Object data) {
        // 收到新的聊天消息时刷新列表
        if (data instanceof BaseEvent) {
            BaseEvent event = (BaseEvent) data;
            // Only chat-message events that carry an IMMsg trigger a reload; all other events are
            // ignored.
            if (event.getEvent() == EventBusType.ChatMsgEvent && event.getObj() instanceof IMMsg) {
                loadData();
            }
        }
    }

    /**
     * 会话列表 Adapter
     */
    class ConvAdapter extends RecyclerView.Adapter<ConvAdapter.Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(IMConversationActivity.this).inflate(R.layout.list_item_im_conversation, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Binds from shown, so positions follow the current filter.
            ConvItem item = shown.get(position);
            holder.im_conv_name_tv.setText(item.show_name);
            holder.im_conv_last_tv.setText(previewOf(item));
            // A zero timestamp, as in a conversation with no known message, shows no time.
            holder.im_conv_time_tv.setText(item.last_time == 0 ? "" : formatTime(item.last_time));
            // 状态标签（置顶 / 免打扰 / 已屏蔽）
            List<String> tags = new ArrayList<>();
            if (item.pinned) {
                tags.add("置顶");
            }
            // Mute and block are read from settings at bind time, while pinned comes from the
            // snapshot taken in rebuildList.
            if (IMConvSettings.isMuted(item.conversation_id)) {
                tags.add("免打扰");
            }
            if (IMConvSettings.isBlocked(item.conversation_id)) {
                tags.add("已屏蔽");
            }
            if (tags.isEmpty()) {
                holder.im_conv_tag_tv.setVisibility(View.GONE);
            } else {
                holder.im_conv_tag_tv.setVisibility(View.VISIBLE);
                // Tags are joined with a middle dot, e.g. pinned plus muted gives 置顶 · 免打扰.
                holder.im_conv_tag_tv.setText(TextUtils.join(" · ", tags));
            }
            if (item.unread > 0) {
                holder.im_conv_unread_tv.setVisibility(View.VISIBLE);
                // Counts above 99 are capped in the badge, e.g. 120 shows 99+.
                holder.im_conv_unread_tv.setText(item.unread > 99 ? "99+" : String.valueOf(item.unread));
            } else {
                holder.im_conv_unread_tv.setVisibility(View.GONE);
            }
            // 点击进入聊天室
            holder.itemView.setOnClickListener(v -> enterChatRoom(item));
            // 长按弹出会话菜单
            holder.itemView.setOnLongClickListener(v -> {
                // Returning true consumes the long press, so no click follows.
                showConvMenu(item);
                return true;
            });
        }

        /**
         * 列表第二行展示的消息预览：按最后一条内容反查本地消息行，
         * 非文本消息显示类型标签，否则显示内容原文。
         */
        private String previewOf(ConvItem item) {
            // A null or empty last message shows an empty preview without querying.
            if (item.last_msg == null || item.last_msg.isEmpty()) {
                return "";
            }
            // Finds this conversation's local rows whose content equals last_msg exactly, with
            // quotes doubled. If several rows match, the last one returned decides the label.
            List<IMMsg> rows = ReApp.db.findAllByWhere(
                    IMMsg.class,
                    "conversation_id='" + item.conversation_id.replace("'", "''") + "' and content='" + item.last_msg.replace("'", "''") + "'"
            );
            if (!rows.isEmpty()) {
                IMMsg last = rows.get(rows.size() - 1);
                // Types 1 to 6 map to the labels below, and type 3 also appends the note when
                // present. Any other type falls through to the raw text.
                if (last.getMsg_type() == 1) {
                    return "[图片]";
                }
                if (last.getMsg_type() == 2) {
                    return "[视频]";
                }
                if (last.getMsg_type() == 3) {
                    return "[文件] " + (last.getNote() != null ? last.getNote() : "");
                }
                if (last.getMsg_type() == 4) {
                    return "[语音]";
                }
                if (last.getMsg_type() == 5) {
                    return "[定位]";
                }
                if (last.getMsg_type() == 6) {
                    return "[合同审查分享]";
                }
            }
            // Also used when no local row matches, e.g. a last message known only from the server.
            return item.last_msg;
        }

        /**
         * 消息时间格式化：今天按 HH:mm，否则按 MM-dd
         */
        private String formatTime(long stp) {
            // Both values are calendar days in the device time zone, formatted as yyyyMMdd.
            // HH:mm is used only when stp falls on the same local day as the current time.
            String todayStart = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            String targetDay = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(stp));
            if (targetDay.equals(todayStart)) {
                return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(stp));
            }
            // Any other day, including one in a different year, shows only month and day, e.g.
            // 03-07.
            return new SimpleDateFormat("MM-dd", Locale.US).format(new Date(stp));
        }

        @Override
        public int getItemCount() {
            // Counts the filtered list, matching what onBindViewHolder reads.
            return shown.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            ImageView im_conv_avatar;
            TextView im_conv_name_tv;
            TextView im_conv_last_tv;
            TextView im_conv_time_tv;
            TextView im_conv_unread_tv;
            TextView im_conv_tag_tv;

            Holder(View view) {
                super(view);
                im_conv_avatar = (ImageView) view.findViewById(R.id.im_conv_avatar);
                im_conv_name_tv = (TextView) view.findViewById(R.id.im_conv_name_tv);
                im_conv_last_tv = (TextView) view.findViewById(R.id.im_conv_last_tv);
                im_conv_time_tv = (TextView) view.findViewById(R.id.im_conv_time_tv);
                im_conv_unread_tv = (TextView) view.findViewById(R.id.im_conv_unread_tv);
                im_conv_tag_tv = (TextView) view.findViewById(R.id.im_conv_tag_tv);
            }
        }
    }
}
