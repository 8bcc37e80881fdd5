/*
 * Binds a list of tracking events to cards in a RecyclerView. Each card shows the name, the
 * formatted dispute amount and fees, the creator and creation time, a finished-of-total node count
 * with a ProgressBar, a status icon, and a strip of per-node boxes built in code. onBindViewHolder
 * walks the event's nodes once to count finished ones and to find the first unfinished one.
 * buildNodeStrip and createNodeBox then use that index to style the current node's dot. The
 * selected event id and the screen density are adapter-wide state read by every binding, and taps
 * and long presses are forwarded to OnEventListener.
 */
package com.selvenex.crosscursor.Fragment.Calendar.Tracking;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selvenex.crosscursor.Bean.Tracking.TrackingEvent;
import com.selvenex.crosscursor.Bean.Tracking.TrackingNode;
import com.selvenex.crosscursor.R;

import java.util.List;
import java.util.Locale;

/**
 * 事件卡片列表适配器
 */
public class TrackingListAdapter extends RecyclerView.Adapter<TrackingListAdapter.EventCardViewHolder> {

    /**
     * Held as given, not copied, so later changes to the caller's list show up only after a notify
     * call such as notifyDataSetChangedSafely.
     */
    private final List<TrackingEvent> events;
    private final OnEventListener listener;
    /**
     * Null matches no card; a card is highlighted only when its event id is non-null and equal to
     * this value.
     */
    private String selectedEventId = null;
    /**
     * Fallback scale for dp until onCreateViewHolder replaces it with the real display density;
     * every dp size in a binding reads it.
     */
    private float density = 3f;

    public interface OnEventListener {
        void onEventClick(TrackingEvent event);
        void onEventLongClick(TrackingEvent event);
    }

    public TrackingListAdapter(List<TrackingEvent> events, OnEventListener listener) {
        this.events = events;
        this.listener = listener;
    }

    /**
     * Only stores the id; cards already on screen keep their old background until they are
     * rebound, e.g. after notifyDataSetChangedSafely.
     */
    public void setSelectedEventId(String eventId) {
        this.selectedEventId = eventId;
    }

    @NonNull
    @Override
    public EventCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Refreshed on every holder creation, which always runs before that holder is bound, so
        // later dp conversions match this device.
        density = parent.getResources().getDisplayMetrics().density;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tracking_event_card, parent, false);
        return new EventCardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EventCardViewHolder holder, int position) {
        TrackingEvent event = events.get(position);
        boolean isSelected = event.getId() != null && event.getId().equals(selectedEventId);

        // 选中状态：高亮背景
        LinearLayout cardRoot = holder.cardRoot;
        // Both branches set a background because a recycled card may still carry the previous
        // event's highlight.
        if (isSelected) {
            cardRoot.setBackgroundResource(R.drawable.bg_event_card_selected);
        } else {
            cardRoot.setBackgroundResource(R.drawable.bg_edit_round);
        }

        // 事件名称
        holder.nameTv.setText(event.getName());

        // 标的额 + 律师费 一行显示
        holder.amountTv.setText("标的额: " + formatAmount(event.getAmount_in_dispute())
                + "  律师费: " + formatAmount(event.getAttorney_fees()));

        // 创建者 + 创建时间
        String creator = event.getCreator_name() != null ? event.getCreator_name() : "未知";
        // A null create time is concatenated by Java as the text "null".
        holder.creatorTv.setText("by " + creator + " 创建于：" + event.getCreate_time());

        // 进度计算
        int totalNodes = event.getNodes() != null ? event.getNodes().size() : 0;
        // One pass counts every finished node toward progress, while currentNodeIdx records only
        // the first unfinished node. For nodes [done, open, done] this gives 2 finished and index
        // 1. If all nodes are finished it stays -1 and no dot gets the current style.
        int finishedCount = 0;
        int currentNodeIdx = -1;
        if (event.getNodes() != null) {
            for (int i = 0; i < event.getNodes().size(); i++) {
                if (event.getNodes().get(i).isFinished()) {
                    finishedCount++;
                } else if (currentNodeIdx == -1) {
                    currentNodeIdx = i;
                }
            }
        }
        // 进度文字
        holder.progressTv.setText("进度 " + finishedCount + "/" + totalNodes);

        // 进度条（ProgressBar，完成部分绿色，未完成部分灰色）
        if (holder.overallProbar != null) {
            // Max is the node count, so 3 nodes with 2 finished fill two thirds, and an event
            // without nodes gets max 0 and progress 0.
            holder.overallProbar.setMax(totalNodes);
            holder.overallProbar.setProgress(finishedCount);
            holder.overallProbar.setProgressBackgroundTintList(
                    ColorStateList.valueOf(0xFFe0e0e0));
            holder.overallProbar.setProgressTintList(
                    ColorStateList.valueOf(0xFF4CAF50));
        }

        // 状态图标：已结束 √(灰色), 进行中(绿色)
        if (event.isFinished()) {
            holder.statusIcon.setImageResource(R.drawable.svg_check);
            holder.statusIcon.setColorFilter(0xFF9E9E9E);
        } else {
            holder.statusIcon.setImageResource(R.drawable.svg_running);
            holder.statusIcon.setColorFilter(0xFF4CAF50);
        }

        // 构建底部节点色块
        buildNodeStrip(holder.nodesBox, event, currentNodeIdx);

        // 点击事件
        holder.itemView.setOnClickListener(v -> {
            // The lambda captures this binding's event, and rebinding a recycled card replaces it,
            // so a click reports the event currently shown.
            if (listener != null) listener.onEventClick(event);
        });

        // 长按事件
        holder.itemView.setOnLongClickListener(v -> {
            // Consumes the long press only when a listener exists; otherwise it returns false so
            // the press counts as unhandled.
            if (listener != null) {
                listener.onEventLongClick(event);
                return true;
            }
            return false;
        });
    }

    private void buildNodeStrip(LinearLayout container, TrackingEvent event, int currentNodeIdx) {
        // A recycled container still holds the previous event's views, so it is emptied before
        // anything is added.
        container.removeAllViews();
        // A null or empty node list shows one grey placeholder text instead of a row.
        if (event.getNodes() == null || event.getNodes().isEmpty()) {
            TextView tv = new TextView(container.getContext());
            tv.setText("暂无节点");
            tv.setTextColor(0xFF999999);
            container.addView(tv);
            return;
        }

        List<TrackingNode> nodes = event.getNodes();
        int count = nodes.size();

        // 横向排列节点，每个节点为名称+圆点+时间
        LinearLayout nodeRow = new LinearLayout(container.getContext());
        nodeRow.setOrientation(LinearLayout.HORIZONTAL);
        nodeRow.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams rowParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.addView(nodeRow, rowParams);

        // One box per node in list order; the index is passed so createNodeBox can compare it with
        // currentNodeIdx.
        for (int i = 0; i < count; i++) {
            TrackingNode node = nodes.get(i);
            LinearLayout nodeBox = createNodeBox(container, node, i, currentNodeIdx);
            nodeRow.addView(nodeBox);
        }
    }

    private LinearLayout createNodeBox(LinearLayout parent, TrackingNode node, int index, int currentNodeIdx) {
        LinearLayout nodeBox = new LinearLayout(parent.getContext());
        nodeBox.setOrientation(LinearLayout.VERTICAL);
        nodeBox.setGravity(Gravity.CENTER_HORIZONTAL);
        nodeBox.setPadding(0, dp(4), 0, dp(4));
        // Every box is 56 dp wide whatever the name length; the name and time labels inside are 52
        // dp, kept to one line and cut with an ellipsis.
        int boxWidth = dp(56);
        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(boxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        nodeBox.setLayoutParams(boxParams);

        // 节点名称
        TextView nameTv = new TextView(parent.getContext());
        nameTv.setText(node.getName());
        nameTv.setTextSize(10f);
        nameTv.setTextColor(0xFF1565C0);
        nameTv.setTypeface(null, Typeface.BOLD);
        nameTv.setMaxLines(1);
        nameTv.setEllipsize(TextUtils.TruncateAt.END);
        nameTv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nameParams =
                new LinearLayout.LayoutParams(dp(52), dp(16));
        nodeBox.addView(nameTv, nameParams);

        // 圆点：已完成 / 当前 / 未开始
        View dot = new View(parent.getContext());
        int dotSize = dp(10);
        GradientDrawable circleBg = new GradientDrawable();
        circleBg.setShape(GradientDrawable.OVAL);
        // Finished wins over current, and currentNodeIdx only ever points at an unfinished node,
        // so at most one dot gets the thicker 3 dp ring.
        if (node.isFinished()) {
            circleBg.setColor(0xFF2196F3);
            circleBg.setStroke(dp(2), 0xFF1976D2);
        } else if (index == currentNodeIdx) {
            circleBg.setColor(0xFF4CAF50);
            circleBg.setStroke(dp(3), 0xFFFF9800);
        } else {
            circleBg.setColor(0xFFCCCCCC);
            circleBg.setStroke(dp(1), 0xFF999999);
        }
        dot.setBackground(circleBg);

        // 圆点两侧的连接线
        LinearLayout lineDotRow = new LinearLayout(parent.getContext());
        lineDotRow.setOrientation(LinearLayout.HORIZONTAL);
        lineDotRow.setGravity(Gravity.CENTER_VERTICAL);
        View left = new View(parent.getContext());
        left.setBackgroundColor(0xFFe0e0e0);
        // Two zero-width lines with weight 1 split the space left beside the 10 dp dot equally,
        // which keeps the dot centered. For example, at density 1 the box is 56 px, so each line
        // gets 23 px.
        lineDotRow.addView(left, new LinearLayout.LayoutParams(0, dp(2), 1));
        lineDotRow.addView(dot, new LinearLayout.LayoutParams(dotSize, dotSize));
        View right = new View(parent.getContext());
        right.setBackgroundColor(0xFFe0e0e0);
        lineDotRow.addView(right, new LinearLayout.LayoutParams(0, dp(2), 1));
        nodeBox.addView(lineDotRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 节点时间简述
        TextView timeTv = new TextView(parent.getContext());
        String timeText = node.getTime();
        // Null and empty times both leave an empty label instead of removing it, so every box
        // keeps its three rows.
        if (timeText == null || timeText.isEmpty()) {
            timeText = "";
        }
        timeTv.setText(timeText);
        timeTv.setTextSize(8f);
        timeTv.setTextColor(0xFF666666);
        timeTv.setMaxLines(1);
        timeTv.setEllipsize(TextUtils.TruncateAt.END);
        timeTv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams timeParams =
                new LinearLayout.LayoutParams(dp(52), ViewGroup.LayoutParams.WRAP_CONTENT);
        nodeBox.addView(timeTv, timeParams);

        return nodeBox;
    }

    /** 金额格式化（万 / 千 单位） */
    public static String formatAmount(double amount) {
        // Picks the largest unit the amount reaches and keeps two decimals: 12345 gives "1.23w",
        // 2500 gives "2.50k" and 999 gives "999.00". Rounding happens after the unit is chosen, so
        // 9999.999 prints "10.00k". Negative amounts always take the plain branch.
        if (amount >= 10000) {
            return String.format(Locale.CHINA, "%.2fw", amount / 10000);
        } else if (amount >= 1000) {
            return String.format(Locale.CHINA, "%.2fk", amount / 1000);
        }
        return String.format(Locale.CHINA, "%.2f", amount);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(10) is 27.5, which rounds to 28.
     */
    private int dp(int dp) {
        return Math.round(dp * density);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero items.
        return events != null ? events.size() : 0;
    }

    /** 刷新全部数据 */
    public void notifyDataSetChangedSafely() {
        // A plain full refresh with nothing else; visible cards pick up setSelectedEventId or list
        // changes only through a call like this.
        notifyDataSetChanged();
    }

    /**
     * Looks up the card's subviews once per inflated layout; overallProbar may be null, and
     * onBindViewHolder checks for that.
     */
    static class EventCardViewHolder extends RecyclerView.ViewHolder {
        LinearLayout cardRoot;
        ImageView statusIcon;
        TextView nameTv;
        TextView amountTv;
        TextView creatorTv;
        TextView progressTv;
        ProgressBar overallProbar;
        LinearLayout nodesBox;

        EventCardViewHolder(@NonNull View itemView) {
            super(itemView);
            cardRoot = itemView.findViewById(R.id.event_card_root);
            statusIcon = itemView.findViewById(R.id.event_status_icon);
            nameTv = itemView.findViewById(R.id.event_name_tv);
            amountTv = itemView.findViewById(R.id.event_amount_tv);
            creatorTv = itemView.findViewById(R.id.event_creator_tv);
            progressTv = itemView.findViewById(R.id.event_progress_tv);
            overallProbar = itemView.findViewById(R.id.event_overall_probar);
            nodesBox = itemView.findViewById(R.id.event_nodes_box);
        }
    }
}
