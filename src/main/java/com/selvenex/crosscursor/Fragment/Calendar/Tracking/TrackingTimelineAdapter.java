/*
 * Shows one tracking event as a vertical timeline in a RecyclerView, mixing node rows with
 * chat-style message rows. setData flattens the event into the items list: each node becomes a
 * node item, followed directly by one message item per entry parsed from its im_info JSON array.
 * Every node item also carries the index of the first unfinished node plus selection and blink
 * flags. getItemViewType, onCreateViewHolder and onBindViewHolder dispatch on each item's type to
 * bindNode or bindMessage, which build drawables and, for messages, the bubble content in code.
 * Listener calls carry node indexes rather than adapter positions, and getNodePosition maps a node
 * index back to a position.
 */
package com.selvenex.crosscursor.Fragment.Calendar.Tracking;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.selvenex.crosscursor.Bean.Tracking.TrackingEvent;
import com.selvenex.crosscursor.Bean.Tracking.TrackingNode;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 时间轴列表适配器 —— 纵向时间轴，节点项与消息项混合展示
 */
public class TrackingTimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Stored in TimelineItem.type and returned as view types; any type other than TYPE_NODE
     * inflates the message layout.
     */
    private static final int TYPE_NODE = 0;
    private static final int TYPE_MESSAGE = 1;

    public interface TimelineListener {
        void onNodeClick(TrackingNode node, int position);
        void onNodeLongClick(TrackingNode node, int position);
        void onImageClick(String url);
        void onFileClick(String url, String fileName);
        void onMessageLongClick(TrackingNode node, int nodePos, JSONObject msg, int msgIndex);
    }

    /** 时间轴条目数据结构 */
    public static class TimelineItem {
        public int type; // TYPE_NODE or TYPE_MESSAGE
        public TrackingNode node; // 所属节点（用于消息项关联）
        /**
         * Index into the event's node list, shared by a node item and all of its message items;
         * listeners receive this, not the adapter position.
         */
        public int nodeIndex; // 节点在列表中的位置
        // 消息项专用
        public JSONObject msg;
        /**
         * Position of the message inside its node's parsed array, reported on long press.
         */
        public int msgIndex;
        // 节点项专用
        public boolean nodeSelected;
        /**
         * Copied into every node item so bindNode can tell whether its own nodeIndex is the
         * current one; it is -1 when all nodes are finished.
         */
        public int currentIndex = -1;
        /**
         * True for at most the current node's item, and only when setData was called with
         * blinkCurrent.
         */
        public boolean blink;
    }

    /**
     * Rebuilt wholesale by setData; indexes into this list are adapter positions.
     */
    private final List<TimelineItem> items = new ArrayList<>();
    private final TimelineListener listener;
    /**
     * Fallback scale for dp until onCreateViewHolder reads the real display density.
     */
    private float density = 3f;

    public TrackingTimelineAdapter(TimelineListener listener) {
        this.listener = listener;
    }

    /** 设置数据：将事件节点转换为时间轴条目（消息同级显示） */
    public void setData(TrackingEvent event, String selectedNodeId, boolean blinkCurrent) {
        // Cleared first so a null or node-less event leaves an empty timeline, which isEmpty then
        // reports.
        items.clear();
        if (event == null || event.getNodes() == null || event.getNodes().isEmpty()) {
            notifyDataSetChanged();
            return;
        }

        List<TrackingNode> nodes = event.getNodes();
        int currentIdx = -1;
        // The current node is the first unfinished one; any later unfinished nodes are styled as
        // not started.
        for (int i = 0; i < nodes.size(); i++) {
            if (!nodes.get(i).isFinished()) {
                currentIdx = i;
                break;
            }
        }

        // For nodes A (finished, two messages), B (open, no messages) and C (open, one message),
        // the items become A, A0, A1, B, C, C0. currentIdx is 1, so only B is current, and
        // getNodePosition(2) returns 4.
        for (int i = 0; i < nodes.size(); i++) {
            TrackingNode node = nodes.get(i);
            // 节点条目
            TimelineItem nodeItem = new TimelineItem();
            nodeItem.type = TYPE_NODE;
            nodeItem.node = node;
            nodeItem.nodeIndex = i;
            nodeItem.currentIndex = currentIdx;
            // A null node id or a null selectedNodeId never marks a node as selected.
            nodeItem.nodeSelected = node.getId() != null && node.getId().equals(selectedNodeId);
            nodeItem.blink = blinkCurrent && (i == currentIdx);
            items.add(nodeItem);

            // 消息条目（紧跟所属节点下方）
            if (node.getIm_info() != null && !node.getIm_info().isEmpty()) {
                try {
                    // Parsing finishes before any message item is added, so malformed im_info only
                    // drops that node's messages. The node item is already in the list, and the
                    // remaining nodes still load.
                    List<JSONObject> msgList = JSON.parseArray(node.getIm_info(), JSONObject.class);
                    if (msgList != null) {
                        for (int m = 0; m < msgList.size(); m++) {
                            JSONObject msg = msgList.get(m);
                            TimelineItem msgItem = new TimelineItem();
                            msgItem.type = TYPE_MESSAGE;
                            msgItem.node = node;
                            msgItem.nodeIndex = i;
                            msgItem.msg = msg;
                            msgItem.msgIndex = m;
                            items.add(msgItem);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        notifyDataSetChanged();
    }

    /** 获取节点在时间轴中的位置 */
    public int getNodePosition(int nodeIndex) {
        // Linear scan for the node item with that index; returns -1 when none exists, e.g. before
        // any setData or for an index past the last node.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == TYPE_NODE && items.get(i).nodeIndex == nodeIndex) {
                return i;
            }
        }
        return -1;
    }

    /** 无数据？ */
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Refreshed on each holder creation, which always runs before that holder is bound.
        density = parent.getResources().getDisplayMetrics().density;
        if (viewType == TYPE_NODE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_tracking_timeline_node, parent, false);
            return new NodeViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_tracking_timeline_message, parent, false);
            return new MessageViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TimelineItem item = items.get(position);
        // The holder class matches the item's type because both come from getItemViewType for the
        // same position.
        if (holder instanceof NodeViewHolder) {
            bindNode((NodeViewHolder) holder, item);
        } else if (holder instanceof MessageViewHolder) {
            bindMessage((MessageViewHolder) holder, item);
        }
    }

    // ═══════════════════════ 节点项 ═══════════════════════

    private void bindNode(NodeViewHolder holder, TimelineItem item) {
        TrackingNode node = item.node;
        // Both indexes come from setData; when every node is finished, currentIndex is -1 and no
        // node is current.
        boolean isCurrent = (item.nodeIndex == item.currentIndex);
        boolean selected = item.nodeSelected;

        // ── 圆点样式 ──
        GradientDrawable circleBg = new GradientDrawable();
        circleBg.setShape(GradientDrawable.OVAL);

        // Finished takes precedence over current. Selection only changes the ring, widening it to
        // 3 dp in one accent color shared by all three states, and it enlarges the dot from 10 to
        // 16 dp.
        if (node.isFinished()) {
            circleBg.setColor(Color.parseColor("#9e9e9e"));
            circleBg.setStroke(dp(selected ? 3 : 2), Color.parseColor(selected ? "#ff9800" : "#757575"));
        } else if (isCurrent) {
            circleBg.setColor(Color.parseColor("#4CAF50"));
            circleBg.setStroke(dp(selected ? 3 : 2), Color.parseColor(selected ? "#ff9800" : "#388e3c"));
        } else {
            circleBg.setColor(Color.parseColor("#bdbdbd"));
            circleBg.setStroke(dp(selected ? 3 : 1), Color.parseColor(selected ? "#ff9800" : "#9e9e9e"));
        }

        // 选中时增大圆点
        int dotSize = dp(selected ? 16 : 10);
        holder.circle.setBackground(circleBg);
        // New layout params on every bind, so a recycled holder drops the previous item's dot
        // size.
        LinearLayout.LayoutParams circleLp = new LinearLayout.LayoutParams(dotSize, dotSize);
        holder.circle.setLayoutParams(circleLp);

        // ── 内容卡片样式 ──
        GradientDrawable contentBg = new GradientDrawable();
        contentBg.setCornerRadius(dp(8));
        // Pending nodes get a transparent fill and stroke, so only current and finished nodes show
        // a card outline.
        if (isCurrent) {
            contentBg.setColor(Color.parseColor("#e8f5e9"));
            contentBg.setStroke(dp(1), Color.parseColor("#4CAF50"));
        } else if (node.isFinished()) {
            contentBg.setColor(Color.parseColor("#f5f5f5"));
            contentBg.setStroke(dp(1), Color.parseColor("#9e9e9e"));
        } else {
            contentBg.setColor(Color.TRANSPARENT);
            contentBg.setStroke(dp(1), Color.TRANSPARENT);
        }
        holder.content.setBackground(contentBg);

        // ── 名称 ──
        holder.nameTv.setText(node.getName());

        // ── 备注 ──
        if (node.getRemark() != null && !node.getRemark().isEmpty()) {
            // Each row is set visible again when it has content, because a recycled holder may
            // still have it hidden with GONE.
            holder.remarkTv.setVisibility(View.VISIBLE);
            holder.remarkTv.setText("📝 " + node.getRemark());
        } else {
            holder.remarkTv.setVisibility(View.GONE);
        }

        // ── 时间 ──
        if (node.getTime() != null && !node.getTime().isEmpty()) {
            holder.timeTv.setVisibility(View.VISIBLE);
            holder.timeTv.setText("🕐 " + node.getTime());
        } else {
            holder.timeTv.setVisibility(View.GONE);
        }

        // ── 状态标签 ──
        if (node.isFinished()) {
            holder.statusTv.setText("√ 已完成");
            holder.statusTv.setTextColor(Color.parseColor("#757575"));
        } else if (isCurrent) {
            holder.statusTv.setText("！ 进行中");
            holder.statusTv.setTextColor(Color.parseColor("#4CAF50"));
        } else {
            holder.statusTv.setText("？ 未开始");
            holder.statusTv.setTextColor(Color.parseColor("#9e9e9e"));
        }

        // 点击事件
        holder.itemView.setOnClickListener(v -> {
            // Reports the node index stored in the item, which maps back to the event's node list.
            if (listener != null) listener.onNodeClick(node, item.nodeIndex);
        });

        // 长按事件
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onNodeLongClick(node, item.nodeIndex);
                return true;
            }
            return false;
        });

        // 当前节点闪烁动画
        if (holder.blinkAnim != null) holder.blinkAnim.cancel();
        if (item.blink) {
            holder.content.setAlpha(1f);
            // Two fades to 0.4 alpha and back over 1600 ms. Because blink stays set in the item,
            // every rebind of the current node, e.g. after scrolling back, plays the animation
            // again until setData runs with blinkCurrent false.
            ObjectAnimator anim = ObjectAnimator.ofFloat(holder.content, View.ALPHA, 1f, 0.4f, 1f, 0.4f, 1f);
            anim.setDuration(1600);
            anim.start();
            holder.blinkAnim = anim;
        } else {
            holder.content.setAlpha(1f);
        }
    }

    // ═══════════════════════ 消息项 ═══════════════════════

    private void bindMessage(MessageViewHolder holder, TimelineItem item) {
        JSONObject msg = item.msg;
        // Fields are read by key. Missing string keys give null, and a missing type reads as 0
        // through getIntValue, so such a message renders as text.
        String userId = msg.getString("send_id");
        String sendName = msg.getString("send_name");
        String content = msg.getString("content");
        int type = msg.getIntValue("type");
        String fileNote = msg.getString("note");
        String time = msg.getString("time");

        // 时间
        if (time != null && !time.isEmpty()) {
            holder.timeTv.setText(time);
        } else {
            holder.timeTv.setText("");
        }

        // 头像
        Glide.with(holder.avatarIv.getContext())
                .load(Constant.BosUImgPath + userId)
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.img_logo)
                .error(R.drawable.img_logo)
                .into(holder.avatarIv);

        // 发送人
        holder.nameTv.setText(sendName);

        // 气泡背景
        GradientDrawable bubbleBg = new GradientDrawable();
        // The bubble background and minimum width are reset on every bind, and its children are
        // then removed because a recycled bubble keeps the previous message's views.
        bubbleBg.setColor(Color.WHITE);
        bubbleBg.setStroke(dp(1), Color.parseColor("#e0e0e0"));
        bubbleBg.setCornerRadius(dp(15));
        holder.bubble.setBackground(bubbleBg);
        holder.bubble.setMinimumWidth(dp(36));
        holder.bubble.setGravity(Gravity.CENTER_VERTICAL);

        // 清空气泡内容
        holder.bubble.removeAllViews();

        // 文本消息
        if (type == 0) {
            // Types 0, 1 and 2 fill the bubble with text, an image or a file row; any other type
            // leaves the bubble empty.
            TextView contentTv = new TextView(holder.bubble.getContext());
            contentTv.setText(content);
            contentTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            contentTv.setTextColor(Color.parseColor("#333333"));
            contentTv.setMaxWidth(dp(280));
            holder.bubble.addView(contentTv);
        }
        // 图片消息
        else if (type == 1) {
            ImageView imageView = new ImageView(holder.bubble.getContext());
            int sizeImg = dp(200);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sizeImg, dp(150));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setLayoutParams(lp);
            // For image messages, content is the URL to load, and the same string is passed to
            // onImageClick.
            Glide.with(imageView)
                    .load(content)
                    .placeholder(R.drawable.img_logo)
                    .error(R.drawable.img_logo)
                    .into(imageView);
            imageView.setOnClickListener(v -> {
                if (listener != null) listener.onImageClick(content);
            });
            holder.bubble.addView(imageView);
        }
        // 文件消息
        else if (type == 2) {
            LinearLayout fileRow = new LinearLayout(holder.bubble.getContext());
            fileRow.setOrientation(LinearLayout.HORIZONTAL);
            fileRow.setGravity(Gravity.CENTER_VERTICAL);
            fileRow.setPadding(dp(5), dp(5), dp(5), dp(5));

            ImageView fileIcon = new ImageView(holder.bubble.getContext());
            fileIcon.setImageResource(R.drawable.svg_send_file);
            fileIcon.setColorFilter(0xFF4A5B70);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(30), dp(30));
            fileIcon.setLayoutParams(iconParams);
            fileRow.addView(fileIcon);

            LinearLayout fileInfoBox = new LinearLayout(holder.bubble.getContext());
            fileInfoBox.setOrientation(LinearLayout.VERTICAL);

            TextView fileNameTv = new TextView(holder.bubble.getContext());
            // The note is shown as the name when present, otherwise the raw content. The same
            // choice is passed as the display name on click, while content is passed as the URL.
            fileNameTv.setText((fileNote != null && !fileNote.isEmpty()) ? fileNote : content);
            fileNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            fileNameTv.setTextColor(Color.parseColor("#333333"));
            fileNameTv.setTypeface(null, Typeface.BOLD);
            fileNameTv.setMaxWidth(dp(200));
            fileNameTv.setMaxLines(1);
            fileNameTv.setEllipsize(TextUtils.TruncateAt.END);
            fileInfoBox.addView(fileNameTv);

            TextView clickHint = new TextView(holder.bubble.getContext());
            clickHint.setText("点击打开文件");
            clickHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
            clickHint.setTextColor(Color.parseColor("#999999"));
            fileInfoBox.addView(clickHint);

            fileRow.addView(fileInfoBox);
            fileRow.setOnClickListener(v -> {
                if (listener != null) {
                    String displayName = (fileNote != null && !fileNote.isEmpty()) ? fileNote : content;
                    listener.onFileClick(content, displayName);
                }
            });
            holder.bubble.addView(fileRow);
        }

        // 消息长按
        holder.bubble.setOnLongClickListener(v -> {
            // Long press is bound on the bubble, not the whole row. It reports node, node index,
            // message and message index, so the listener can locate the entry inside im_info.
            if (listener != null) {
                listener.onMessageLongClick(item.node, item.nodeIndex, msg, item.msgIndex);
                return true;
            }
            return false;
        });
    }

    private int dp(int dp) {
        // Rounds dp times density; for example dp(15) at density 3 gives 45 px.
        return Math.round(dp * density);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // ═══════════════════════ ViewHolders ═══════════════════════

    static class NodeViewHolder extends RecyclerView.ViewHolder {
        View circle;
        LinearLayout content;
        TextView nameTv, remarkTv, timeTv, statusTv;
        /**
         * Last animator started on this holder, kept so bindNode can cancel it when the holder is
         * reused.
         */
        ObjectAnimator blinkAnim;

        NodeViewHolder(@NonNull View itemView) {
            super(itemView);
            circle = itemView.findViewById(R.id.node_circle);
            content = itemView.findViewById(R.id.node_content);
            nameTv = itemView.findViewById(R.id.node_name_tv);
            remarkTv = itemView.findViewById(R.id.node_remark_tv);
            timeTv = itemView.findViewById(R.id.node_time_tv);
            statusTv = itemView.findViewById(R.id.node_status_tv);
        }
    }

    /**
     * Holds the fixed parts of a message row; the bubble's children are rebuilt on every bind.
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView timeTv, nameTv;
        ImageView avatarIv;
        LinearLayout bubble;

        MessageViewHolder(@NonNull View itemView) {
            super(itemView);
            timeTv = itemView.findViewById(R.id.msg_time_tv);
            nameTv = itemView.findViewById(R.id.msg_name_tv);
            avatarIv = itemView.findViewById(R.id.msg_avatar_iv);
            bubble = itemView.findViewById(R.id.msg_bubble);
        }
    }
}
