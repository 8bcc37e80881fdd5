/*
 * Renders many kinds of list in one RecyclerView adapter, chosen by the listType string fixed at
 * construction: Agent chat messages, law lists and article details, precedents, contact requests,
 * labels, OCR lines, contract templates, schedule tasks, instruction and knowledge entries, audio
 * transcript segments and interest-rate tables. onCreateViewHolder inflates a layout for the
 * listType, and for "AgentMsg" also for the message type that getItemViewType returns. The inner
 * ViewHolder uses the same listType to look up only that layout's views, and onBindViewHolder
 * fills them and wires their click handlers. Many handlers change shared state held on ReApp
 * (knowledge entries, hotwords, clipboard), save it through DBHelper, or post events. The Agent
 * page supplies card building, text formatting and action handling through public callback fields
 * that are read at bind or click time.
 */
package com.selvenex.crosscursor.Adapter;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.baidu.ai.edge.core.ocr.OcrResultModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.selvenex.crosscursor.Activity.Function.BrowsePictureActivity;
import com.selvenex.crosscursor.Activity.Law.LawDetails;
import com.selvenex.crosscursor.Activity.UserManage.ReviseKB;
import com.selvenex.crosscursor.Agent.Bean.ActionData;
import com.selvenex.crosscursor.Agent.Bean.AgentMsg;
import com.selvenex.crosscursor.Agent.Enum.ActionType;
import com.selvenex.crosscursor.Bean.Firm.LinkmanMsg;
import com.selvenex.crosscursor.Bean.Function.InstructInfo;
import com.selvenex.crosscursor.Bean.Function.KnowledgeInfo;
import com.selvenex.crosscursor.Bean.Function.ScheduleTask;
import com.selvenex.crosscursor.Bean.Function.WAVTransInfo;
import com.selvenex.crosscursor.Bean.Interest.BenchmarkDataModel;
import com.selvenex.crosscursor.Bean.Interest.LprDataModel;
import com.selvenex.crosscursor.Bean.Law.LawDetailsInfo;
import com.selvenex.crosscursor.Bean.Law.LawInfo;
import com.selvenex.crosscursor.Bean.OnlineDocumentDatas.DocumentTemplateInfo;
import com.selvenex.crosscursor.Bean.OnlineDocumentDatas.Precedent;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.ActivityManager;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Fragment.Calendar.ReviseEvent;
import com.selvenex.crosscursor.Helper.DBHelper;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.Helper.IconHelper;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.Helper.TimeHelper;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.Interface.SendX2PC;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * listType must equal one of the case labels used in onCreateViewHolder, onBindViewHolder and
 * ViewHolder, and items must hold the class that branch casts to, for example String for
 * "UnselectLabel" and AgentMsg for "AgentMsg".
 */
public class GERecycleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // 类对象列表
    private List<?> items;
    // 列表类型是否是view holder
    private boolean is_view_holder = true;
    // 列表类型
    private final String listType;
    // 上下文
    private final Context context;
    //选中的项
    private int selectedPosition = -1;  // 默认没有选中
    //item项的点击事件监测
    public OnItemClickListener onItemClickListener = null;
    //item项的长按监测
    public OnItemLongClickListener onItemLongClickListener = null;

    /** 欢迎卡片工厂（提供卡片构建逻辑） */
    public AgentWelcomeCardFactory agentWelcomeCardFactory = null;
    /** 欢迎卡片的 GridLayout 缓存 */
    public View agentWelcomeCardsView = null;
    /** AI 文本绑定回调（非打字状态下用于绑定富文本） */
    public AgentAiTextBinder agentAiTextBinder = null;

    /** 操作条点击回调 */
    public AgentActionClickListener agentActionClickListener = null;

    /** 法条详情列表中高亮的条目下标（-1 表示无高亮） */
    public int lawHighlightPosition = -1;

    /**
     * 种类列表类型构造方法
     * @param list 类对象列表
     * @param listType 列表类型
     */
    public GERecycleListAdapter(List<?> list, String listType) {
        items = list;
        // context is whichever activity ActivityManager reports as current when the adapter is
        // built, not the RecyclerView's own context. It inflates every layout, shows toasts and
        // starts activities, so the adapter should be created while its host activity is the
        // current one.
        context = ActivityManager.getInstance().getCurrentActivity();
        this.listType = listType;
    }

    /**
     * 区直接填充布局列表当前类型构造方法
     * @param list 类对象列表
     * @param listType 列表类型
     * @param is_view_holder 列表类型是否是view holder
     */
    public GERecycleListAdapter(List<?> list, String listType, boolean is_view_holder) {
        // Passing false for is_view_holder makes getItemViewType and getItemId return the row
        // position itself, so each row gets its own view type and id. "AgentMsg" is the exception:
        // its view type always comes from the message type.
        items = list;
        context = ActivityManager.getInstance().getCurrentActivity();
        this.listType = listType;
        // This flag is only read by getItemViewType and getItemId; layout inflation and binding do
        // not depend on it.
        this.is_view_holder = is_view_holder;
    }

    @Override
    public int getItemCount() {
        // Reads the size of whatever list updateDatas last installed, so items must never be null;
        // the knowledge delete handler shrinks this same list in place.
        return items.size();
    }

    /**
     * item项的点击事件监测
     */
    public interface OnItemClickListener {
        /**
         * position is taken from getAdapterPosition at click time, so it can be
         * RecyclerView.NO_POSITION (-1) while a removal has not yet been laid out.
         */
        void onClick(View view, int position);
    }
    /**
     * item项的长按监测
     */
    public interface OnItemLongClickListener {
        void onLongClick(View view, int position);
    }
    /**
     * 设置点击事件
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        // ViewHolder copies this listener into its own field when it is constructed, so a listener
        // set after rows exist only reaches holders created afterwards.
        this.onItemClickListener = onItemClickListener;
    }
    /**
     * 设置长按事件
     */
    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        // Same timing rule as the click listener: each holder keeps the long-press listener it
        // received at construction.
        this.onItemLongClickListener = onItemLongClickListener;
    }

    /** 欢迎卡片构建工厂 */
    public interface AgentWelcomeCardFactory {
        /**
         * Called once per AgentMsgWelcomeData row, in order. index is that row's position in the
         * list, and attachments is the row's fifth field, a '|'-separated list of file names.
         */
        View createCard(Context context, String title, String desc, String tags, String color, int index, String attachments);
    }

    // Agent 消息页面的文本绑定器接口
    public interface AgentAiTextBinder {
        /**
         * Used only for finished AI replies; while a reply is still streaming, onBindViewHolder
         * sets the raw text directly and never calls the binder.
         */
        void bind(android.widget.TextView tv, String rawText);
    }

    /** 法律文书类动作点击回调 */
    public interface AgentActionClickListener {
        /**
         * Only actions for which actionChipLabel returns a non-null label get a chip, so only
         * those can reach this callback.
         */
        void onActionClick(ActionData actionData);
    }

    /**
     * 打开本地附件文件（图片→BrowsePictureActivity，其他→系统应用）
     */
    private void openAttachment(String filePath, List<String> allFilePaths) {
        // Image files open in the in-app picture browser together with the other image attachments
        // of the same message, so the user can swipe between them. Other files go to the system
        // through a FileProvider URI and ACTION_VIEW. Any exception, including no app being able
        // to handle the intent, ends in a short toast instead of a crash.
        try {
            // Lower-casing once lets the extension regex and guessAttachmentMime both match
            // upper-case names such as SCAN.JPG.
            String lower = filePath.toLowerCase();
            // 图片类型：进入多图大图浏览器
            if (lower.matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)$")) {
                // 构建仅图片路径列表
                java.util.ArrayList<String> imgPaths = new java.util.ArrayList<>();
                // currentIdx indexes the image-only list, not allFilePaths. For [a.pdf, b.png,
                // c.jpg], opening c.jpg gives imgPaths [b.png, c.jpg] and currentIdx 1.
                int currentIdx = 0;
                for (String p : allFilePaths) {
                    String pl = p.toLowerCase();
                    if (pl.matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)$")) {
                        // The index is read before add, so it equals the slot the matching path is
                        // about to take. If the same path appears twice, the later copy's slot
                        // wins.
                        if (p.equals(filePath)) currentIdx = imgPaths.size();
                        imgPaths.add(p);
                    }
                }
                android.content.Intent intent = new android.content.Intent(context, com.selvenex.crosscursor.Activity.Function.BrowsePictureActivity.class);
                // The browser receives the filtered image list and the start index as extras named
                // img_paths and current_idx.
                intent.putStringArrayListExtra("img_paths", imgPaths);
                intent.putExtra("current_idx", currentIdx);
                context.startActivity(intent);
                return;
            }
            // 其他类型：交给系统打开
            java.io.File f = new java.io.File(filePath);
            // The authority is the package name plus ".sample.fileprovider" and must match a
            // provider declared by the app. getUriForFile throws if the file lies outside that
            // provider's paths, and the catch below turns that into the toast.
            android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
                    context, context.getPackageName() + ".sample.fileprovider", f);
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
            // The MIME type is guessed from the lower-cased path so the system can offer suitable
            // viewers; unknown extensions get a generic binary type.
            intent.setDataAndType(uri, guessAttachmentMime(lower));
            // Without this flag the receiving app could not read the content URI it is handed.
            intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            // Covers both URI creation failures and the exception thrown when no installed app
            // handles the intent.
            android.widget.Toast.makeText(context, "未找到可打开该文件的应用", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Matches by suffix only, so it relies on openAttachment passing a lower-cased path. ".docx"
     * is tested separately from ".doc" because a name ending in ".docx" does not end in ".doc".
     */
    private String guessAttachmentMime(String path) {
        if (path.endsWith(".pdf")) return "application/pdf";
        if (path.endsWith(".doc")) return "application/msword";
        if (path.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (path.endsWith(".xls")) return "application/vnd.ms-excel";
        if (path.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (path.endsWith(".ppt")) return "application/vnd.ms-powerpoint";
        if (path.endsWith(".pptx")) return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        if (path.endsWith(".txt") || path.endsWith(".md") || path.endsWith(".log")) return "text/plain";
        if (path.endsWith(".csv")) return "text/csv";
        // Video and audio use wildcard subtypes, so any installed player of that kind can be
        // offered.
        if (path.endsWith(".mp4") || path.endsWith(".mov")) return "video/*";
        if (path.endsWith(".mp3") || path.endsWith(".wav")) return "audio/*";
        // Anything unrecognised falls back to a generic binary type and is left to whatever app
        // accepts it.
        return "application/octet-stream";
    }

    /** 从 ActionData 提取操作条显示标签，无法识别则返回 null */
    private static String actionChipLabel(ActionData data) {
        // Returns null both for unhandled action types and for content that cannot produce a
        // label. The caller skips null, so a malformed action simply renders no chip instead of
        // failing the bind.
        if (data == null || data.actionType == null) return null;
        switch (data.actionType) {
            case CONTRACT_REVIEW:   return "合同审查面板";
            case DESENSITIZATION:   return "文件脱敏面板";
            case EBD:              return "EBD面板";
            case CALC_WEBVIEW:
                try {
                    // content is parsed as a JSON object. A null result, or JSON that is not an
                    // object (which makes parseObject throw), both give null.
                    com.alibaba.fastjson.JSONObject cd = com.alibaba.fastjson.JSON.parseObject(data.content);
                    if (cd == null) return null;
                    String cn = cd.getString("calc_name");
                    // The label prefers calc_name and falls back to calc_id, so {"calc_id":"x"}
                    // shows "x  ｜  点击打开计算面板". If both are missing or empty there is no chip.
                    if (cn == null || cn.isEmpty()) cn = cd.getString("calc_id");
                    return (cn == null || cn.isEmpty()) ? null : cn + "  ｜  点击打开计算面板";
                } catch (Exception e) { return null; }
            case DOCX:
                try {
                    com.alibaba.fastjson.JSONObject jo = com.alibaba.fastjson.JSON.parseObject(data.content);
                    if (jo == null) return null;
                    // A chip appears only if the JSON has both title and content keys with
                    // non-null values; the content itself is not shown here.
                    if (!jo.containsKey("title") || !jo.containsKey("content")) return null;
                    String t = jo.getString("title");
                    String c = jo.getString("content");
                    if (t == null || c == null) return null;
                    // An empty title becomes the default name, and ".docx" is appended when
                    // missing. For example, {"title":"合同","content":"…"} shows "合同.docx", and a
                    // title already ending in ".docx" is left as is.
                    if (t.isEmpty()) t = "生成的文档";
                    if (!t.endsWith(".docx")) t += ".docx";
                    return t;
                } catch (Exception e) { return null; }
            default: return null;
        }
    }

    /** 从 ActionType 提取操作条图标资源 ID，无图标则返回 0 */
    private static int actionChipIcon(ActionType type) {
        // 0 means no icon, and the caller then leaves the chip without a compound drawable. The
        // five cases match the five types that actionChipLabel can label, so every chip that is
        // shown also has an icon.
        if (type == null) return 0;
        switch (type) {
            case CONTRACT_REVIEW: return R.drawable.ic_chip_contract;
            case DESENSITIZATION: return R.drawable.ic_chip_shield;
            case EBD:              return R.drawable.img_legal_doc;
            case CALC_WEBVIEW:     return R.drawable.img_calculete;
            case DOCX:             return R.drawable.ic_file_doc;
            default:               return 0;
        }
    }

    /**
     * Each of the three dots fades from full to 20% opacity and back over one second and repeats
     * forever. Start delays of 0, 200 and 400 ms stagger the dots into a wave. The animators are
     * stored on the holder so stopThinkAnimation can cancel them later.
     */
    private void startThinkAnimation(ViewHolder holder) {
        // This overwrites any earlier array without cancelling it, so the previous animation must
        // be stopped first, as onBindViewHolder does at the start of every Agent bind.
        holder.thinkAnimators = new ObjectAnimator[3];
        View[] dots = {holder.agent_think_dot1, holder.agent_think_dot2, holder.agent_think_dot3};
        for (int i = 0; i < 3; i++) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(dots[i], "alpha", 1f, 0.2f, 1f);
            anim.setDuration(1000);
            anim.setStartDelay(i * 200L);
            // An infinite repeat keeps running on a recycled view until it is cancelled, which is
            // why every bind stops the animation before deciding what to show.
            anim.setRepeatCount(ObjectAnimator.INFINITE);
            anim.start();
            holder.thinkAnimators[i] = anim;
        }
    }

    /**
     * Cancels each running animator, then drops the array, so a second call finds null and does
     * nothing.
     */
    private void stopThinkAnimation(ViewHolder holder) {
        if (holder.thinkAnimators != null) {
            for (ObjectAnimator anim : holder.thinkAnimators) {
                if (anim != null) anim.cancel();
            }
            holder.thinkAnimators = null;
        }
    }

    /**
     * Layout choice is keyed on listType; only "AgentMsg" also uses viewType, because its rows
     * differ by message type. The ViewHolder constructor reads the same listType to decide which
     * child views to look up.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = null;
        switch (listType) {
            case "LawInfo":
                View law_type_item = LayoutInflater.from(context).inflate(R.layout.list_item_law, parent, false);
                holder = new ViewHolder(law_type_item, onItemClickListener, onItemLongClickListener);
                break;
            case "Precedent":
                View search_case_item = LayoutInflater.from(context).inflate(R.layout.list_item_search_case, parent, false);
                holder = new ViewHolder(search_case_item, onItemClickListener, onItemLongClickListener);
                break;
            case "LawDetailsInfo":
                View law_details_item = LayoutInflater.from(context).inflate(R.layout.list_item_law_details, parent, false);
                holder = new ViewHolder(law_details_item, onItemClickListener, onItemLongClickListener);
                break;
            case "AgentMsg":
                // 根据消息类型选择不同的布局
                // type: 0=用户, 1=AI, 2=思考中, 3=欢迎, 4=步骤进度
                if (viewType == 0) {
                    View agent_user_item = LayoutInflater.from(context).inflate(R.layout.item_agent_msg_user, parent, false);
                    holder = new ViewHolder(agent_user_item, onItemClickListener, onItemLongClickListener);
                } else if (viewType == 1) {
                    View agent_ai_item = LayoutInflater.from(context).inflate(R.layout.item_agent_msg_ai, parent, false);
                    holder = new ViewHolder(agent_ai_item, onItemClickListener, onItemLongClickListener);
                } else if (viewType == 2) {
                    View agent_thinking_item = LayoutInflater.from(context).inflate(R.layout.item_agent_msg_thinking, parent, false);
                    holder = new ViewHolder(agent_thinking_item, onItemClickListener, onItemLongClickListener);
                } else if (viewType == 3) {
                    View agent_welcome_item = LayoutInflater.from(context).inflate(R.layout.item_agent_msg_welcome, parent, false);
                    holder = new ViewHolder(agent_welcome_item, onItemClickListener, onItemLongClickListener);
                } else {
                    View agent_status_item = LayoutInflater.from(context).inflate(R.layout.item_agent_msg_status, parent, false);
                    holder = new ViewHolder(agent_status_item, onItemClickListener, onItemLongClickListener);
                }
                break;
            case "LinkmanMsg":
                View fmg_type_item = LayoutInflater.from(context).inflate(R.layout.list_item_linkman_msg, parent, false);
                holder = new ViewHolder(fmg_type_item, onItemClickListener, onItemLongClickListener);
                break;
            case "UnselectLabel":
                View unselect_label_item = LayoutInflater.from(context).inflate(R.layout.list_item_unselect_label, parent, false);
                holder = new ViewHolder(unselect_label_item, onItemClickListener, onItemLongClickListener);
                break;
            case "OCRResult":
                View ocr_result_item = LayoutInflater.from(context).inflate(R.layout.list_item_choose_ocr_res, parent, false);
                holder = new ViewHolder(ocr_result_item, onItemClickListener, onItemLongClickListener);
                break;
            case "ContractTemplate":
                View contract_template_item = LayoutInflater.from(context).inflate(R.layout.list_item_contract_template, parent, false);
                holder = new ViewHolder(contract_template_item, onItemClickListener, onItemLongClickListener);
                break;
            case "ScheduleTask":
                View schedule_task_item = LayoutInflater.from(context).inflate(R.layout.list_item_schedule_task, parent, false);
                holder = new ViewHolder(schedule_task_item, onItemClickListener, onItemLongClickListener);
                break;
            case "InstructInfo":
                View instruct_info_te = LayoutInflater.from(context).inflate(R.layout.list_item_add_instruct_template, parent, false);
                holder = new ViewHolder(instruct_info_te, onItemClickListener, onItemLongClickListener);
                break;
            case "KnowledgeInfo":
                View knowledge_info_item = LayoutInflater.from(context).inflate(R.layout.list_item_add_knowledge_template, parent, false);
                holder = new ViewHolder(knowledge_info_item, onItemClickListener, onItemLongClickListener);
                break;
            case "WAVTransInfo":
                View wav_trans_info_item = LayoutInflater.from(context).inflate(R.layout.list_item_audio_trans, parent, false);
                holder = new ViewHolder(wav_trans_info_item, onItemClickListener, onItemLongClickListener);
                break;
            case "Benchmark":
                View benchmark_item = LayoutInflater.from(context).inflate(R.layout.item_interest_benchmark_inquiry, parent, false);
                holder = new ViewHolder(benchmark_item, onItemClickListener, onItemLongClickListener);
                break;
            case "LprDataModel":
                View lpr_item = LayoutInflater.from(context).inflate(R.layout.item_interest_lpr_inquiry, parent, false);
                holder = new ViewHolder(lpr_item, onItemClickListener, onItemLongClickListener);
                break;
        }
        return holder;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder_, int position) {
        // The cast holds because onCreateViewHolder only ever creates this adapter's ViewHolder.
        // Each branch then casts items.get(position) to the class implied by listType. Because
        // views are recycled, most branches reset the visibility, listeners and child views they
        // may have changed in an earlier bind instead of assuming a fresh layout.
        ViewHolder holder = (ViewHolder) holder_;
        switch (listType) {
            case "AgentMsg":
                // The think animation is stopped first, whatever the new type is, so a thinking
                // row recycled into a reply or welcome row does not keep animating hidden dots.
                AgentMsg msg = (AgentMsg) items.get(position);
                // 停止可能残留的思考中动画（避免 recycle 后残留）
                stopThinkAnimation(holder);

                // The holder looks up every Agent view id, but only ids present in the layout
                // inflated for this msg.type are non-null. Each branch therefore touches only the
                // views of its own type.
                if (msg.type == 0) {
                    // 用户消息
                    String cleanText = msg.text != null ? msg.text.replaceAll("\\[ActionData:.*?\\]", "").trim() : "";
                    // ActionData markers embedded in user text are stripped before display. The
                    // non-greedy pattern removes each "[ActionData:…]" block up to its first "]",
                    // so "hi [ActionData:x] there" shows "hi  there"; trim affects only the ends.
                    holder.agent_user_text_tv.setText(cleanText);
                    // 渲染附件文件列表（可折叠卡片样式）
                    holder.agent_user_files_lay.removeAllViews();
                    // The container was cleared just above, so a recycled row never keeps the
                    // previous message's attachment card.
                    if (msg.attachments != null && !msg.attachments.isEmpty()) {
                        // density feeds dp() for pixel sizes. For example, 8 dp at density 2.75
                        // gives (int)(22 + 0.5) = 22 px.
                        float density = context.getResources().getDisplayMetrics().density;

                        // 卡片容器
                        LinearLayout attachCard = new LinearLayout(context);
                        attachCard.setOrientation(LinearLayout.VERTICAL);
                        GradientDrawable cardBg = new GradientDrawable();
                        // The card background is built in code rather than taken from a resource,
                        // with a rounded corner of 8 dp.
                        cardBg.setCornerRadius(dp(8, density));
                        cardBg.setColor(Color.parseColor("#f0f4fa"));
                        attachCard.setBackground(cardBg);
                        attachCard.setPadding(dp(10, density), dp(6, density), dp(10, density), dp(8, density));

                        // 可点击头部：▾ 文件附件 (N)
                        LinearLayout attachHeader = new LinearLayout(context);
                        attachHeader.setOrientation(LinearLayout.HORIZONTAL);
                        attachHeader.setGravity(android.view.Gravity.CENTER_VERTICAL);

                        TextView arrow = new TextView(context);
                        arrow.setText("▾");
                        arrow.setTextSize(12);
                        arrow.setTextColor(Color.parseColor("#4a6fa5"));
                        arrow.setPadding(0, dp(4, density), dp(6, density), dp(4, density));
                        attachHeader.addView(arrow);

                        TextView attachLabel = new TextView(context);
                        // The header shows the total file count, so three attachments read "文件附件
                        // (3)".
                        attachLabel.setText("文件附件 (" + msg.attachments.size() + ")");
                        attachLabel.setTextSize(13);
                        attachLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                        attachLabel.setTextColor(Color.parseColor("#4a6fa5"));
                        attachLabel.setPadding(0, dp(4, density), 0, dp(4, density));
                        attachHeader.addView(attachLabel);
                        attachCard.addView(attachHeader);

                        // 可折叠的行容器（每行2个文件）
                        LinearLayout rowsContainer = new LinearLayout(context);
                        rowsContainer.setOrientation(LinearLayout.VERTICAL);
                        // Rows start collapsed, and the header click below toggles them.
                        rowsContainer.setVisibility(View.GONE);
                        attachCard.addView(rowsContainer);

                        // 折叠/展开
                        arrow.setText("▸");
                        // The click reads the current visibility rather than a stored flag, so the
                        // state lives only in the view. It returns to collapsed on every rebind
                        // because the whole card is rebuilt.
                        attachHeader.setOnClickListener(v -> {
                            boolean expand = rowsContainer.getVisibility() == View.GONE;
                            rowsContainer.setVisibility(expand ? View.VISIBLE : View.GONE);
                            arrow.setText(expand ? "▾" : "▸");
                        });

                        // 逐行构建：每行2个文件
                        LinearLayout currentRow = null;
                        // A new row starts at every even index, so five files make rows of 2, 2
                        // and 1. currentRow is therefore never null when a chip is added.
                        for (int i = 0; i < msg.attachments.size(); i++) {
                            String fileName = msg.attachments.get(i);
                            if (i % 2 == 0) {
                                currentRow = new LinearLayout(context);
                                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                rowLp.topMargin = dp(4, density);
                                // Each row sits 4 dp below the previous one inside the collapsible
                                // container.
                                rowsContainer.addView(currentRow, rowLp);
                            }
                            // Only the file name part is shown. Names longer than 20 characters
                            // are cut to 17 plus "...", so a 25-character name is displayed as 20
                            // characters.
                            File f = new File(fileName);
                            String display = f.getName();
                            if (display.length() > 20) display = display.substring(0, 17) + "...";

                            TextView fileChip = new TextView(context);
                            fileChip.setText(display);
                            fileChip.setTextSize(13);
                            fileChip.setTextColor(Color.parseColor("#1565c0"));
                            fileChip.setBackgroundResource(R.drawable.bg_agent_file_chip);
                            // setCompoundDrawables uses the drawable's existing bounds, so
                            // IconHelper.icon has to return a drawable whose bounds are already
                            // set, or the icon will not appear.
                            fileChip.setCompoundDrawables(
                                    IconHelper.icon(context, R.drawable.ic_file_doc, 14), null, null, null);
                            fileChip.setCompoundDrawablePadding(dp(6, density));
                            // These paddings are raw pixel values, unlike the dp()-converted sizes
                            // used elsewhere in the card.
                            fileChip.setPadding(20, 10, 20, 10);
                            // The path is copied into a final local for the lambda. The full
                            // attachment list is passed as well so that image attachments can be
                            // browsed together.
                            final String path = fileName;
                            fileChip.setOnClickListener(v -> openAttachment(path, msg.attachments));
                            // Zero width with weight 1 splits each row evenly between its chips,
                            // and a lone chip in the last row takes the full width.
                            LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(
                                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                            currentRow.addView(fileChip, chipLp);
                        }

                        // The finished card is added as the only child of the cleared container.
                        holder.agent_user_files_lay.addView(attachCard);
                    }
                } else if (msg.type == 1) {
                    // AI 回复消息
                    if (msg.typing) {
                        // 流式打字中：直接显示原始文本，不加法条链接
                        holder.agent_ai_text_tv.setText(msg.text != null ? msg.text : "");
                        // Clearing the movement method removes link handling that an earlier
                        // binder call may have left on this recycled view, so partial text is not
                        // clickable while it streams.
                        holder.agent_ai_text_tv.setMovementMethod(null);
                    } else if (agentAiTextBinder != null) {
                        // Finished replies are formatted entirely by the binder. Without a binder
                        // the raw text is shown and the view keeps whatever movement method it
                        // last had.
                        agentAiTextBinder.bind(holder.agent_ai_text_tv, msg.text != null ? msg.text : "");
                    } else {
                        holder.agent_ai_text_tv.setText(msg.text != null ? msg.text : "");
                    }
                    // Token 用量显示
                    if (msg.tokenUsage > 0) {
                        // "%,d" inserts grouping separators for the default locale, so 12345 shows
                        // as "12,345" in English locales. A usage of 0 or less hides the line
                        // instead.
                        holder.agent_ai_token_tv.setText("⚡ 本轮消耗 " + String.format("%,d", msg.tokenUsage) + " tokens");
                        holder.agent_ai_token_tv.setVisibility(View.VISIBLE);
                    } else {
                        holder.agent_ai_token_tv.setVisibility(View.GONE);
                    }
                    // 渲染操作条（法律文书类）
                    holder.agent_ai_actions_lay.removeAllViews();
                    // Chips are rebuilt from scratch on every bind after the container is cleared,
                    // so the view always matches msg.actions.
                    if (msg.actions != null && !msg.actions.isEmpty()) {
                        float density = context.getResources().getDisplayMetrics().density;
                        for (ActionData action : msg.actions) {
                            String chipText = actionChipLabel(action);
                            // Actions without a recognised label are skipped, so the number of
                            // chips can be lower than msg.actions.size().
                            if (chipText == null) continue;
                            TextView chip = new TextView(context);
                            chip.setText(chipText);
                            chip.setTextSize(13);
                            chip.setTypeface(Typeface.DEFAULT_BOLD);
                            chip.setTextColor(Color.parseColor("#1d4ed8"));
                            chip.setBackgroundResource(R.drawable.bg_agent_action_chip);
                            // 设置文件类型图标
                            int iconRes = actionChipIcon(action.actionType);
                            if (iconRes != 0) {
                                chip.setCompoundDrawables(
                                        IconHelper.icon(context, iconRes, 16), null, null, null);
                                chip.setCompoundDrawablePadding(dp(6, density));
                            }
                            chip.setPadding(dp(14, density), dp(10, density), dp(14, density), dp(10, density));
                            // The callback field is read at click time, so a listener assigned
                            // after this bind still receives the click.
                            chip.setOnClickListener(v -> {
                                if (agentActionClickListener != null) {
                                    agentActionClickListener.onActionClick(action);
                                }
                            });
                            // Every chip takes the full width, so actions stack vertically with a
                            // 2 dp gap between them.
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp.topMargin = dp(2, density);
                            holder.agent_ai_actions_lay.addView(chip, lp);
                        }
                    }
                } else if (msg.type == 2) {
                    // 思考中动画
                    startThinkAnimation(holder);
                } else if (msg.type == 3) {
                    // 欢迎卡片（使用外部工厂构建）
                    holder.agent_welcome_cards_lay.removeAllViews();
                    // The most recently bound welcome grid is exposed through this public field so
                    // other code can reach the cards. Each welcome bind replaces it.
                    agentWelcomeCardsView = holder.agent_welcome_cards_lay;
                    // Without a factory the grid stays empty, including the header, since the
                    // container was already cleared.
                    if (agentWelcomeCardFactory != null) {
                        // 添加头部标题行
                        android.widget.LinearLayout headerLayout = new android.widget.LinearLayout(context);
                        headerLayout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                        headerLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);

                        // 闪电图标
                        android.widget.ImageView boltIcon = new android.widget.ImageView(context);
                        boltIcon.setImageResource(R.drawable.ic_agent_zap);
                        // The icon is 14 dp square, computed by truncating 14 × density rather
                        // than with dp()'s rounding.
                        android.widget.LinearLayout.LayoutParams iconParams =
                                new android.widget.LinearLayout.LayoutParams(
                                        (int) (14 * context.getResources().getDisplayMetrics().density),
                                        (int) (14 * context.getResources().getDisplayMetrics().density));
                        headerLayout.addView(boltIcon, iconParams);

                        // 标题文字
                        android.widget.TextView titleText = new android.widget.TextView(context);
                        titleText.setText("快速开始");
                        titleText.setTextSize(13);
                        titleText.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                        titleText.setTextColor(Color.parseColor("#111827"));
                        android.widget.LinearLayout.LayoutParams titleParams =
                                new android.widget.LinearLayout.LayoutParams(
                                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Small left margins separate the icon, title and note; they are computed
                        // the same truncating way.
                        titleParams.leftMargin = (int) (5 * context.getResources().getDisplayMetrics().density);
                        titleText.setLayoutParams(titleParams);
                        headerLayout.addView(titleText);

                        // 免责声明
                        android.widget.TextView disclaimerText = new android.widget.TextView(context);
                        disclaimerText.setText("（完整能力请使用PC客户端）");
                        disclaimerText.setTextSize(11);
                        disclaimerText.setTextColor(Color.parseColor("#9CA3AF"));
                        android.widget.LinearLayout.LayoutParams disclaimerParams =
                                new android.widget.LinearLayout.LayoutParams(
                                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                        disclaimerParams.leftMargin = (int) (2 * context.getResources().getDisplayMetrics().density);
                        disclaimerText.setLayoutParams(disclaimerParams);
                        headerLayout.addView(disclaimerText);

                        // 标题行占满一行
                        android.widget.GridLayout.LayoutParams headerParams =
                                new android.widget.GridLayout.LayoutParams();
                        // An undefined row spec lets GridLayout place the header in the next free
                        // cell. Width 0 with column weight 1 lets the cell stretch to the space
                        // available.
                        headerParams.rowSpec = android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED);
                        headerParams.columnSpec = android.widget.GridLayout.spec(
                                android.widget.GridLayout.UNDEFINED, 1f);
                        headerParams.width = 0;
                        headerParams.height = android.widget.GridLayout.LayoutParams.WRAP_CONTENT;
                        headerParams.setMargins(0,
                                (int)(2.5f * context.getResources().getDisplayMetrics().density),
                                (int)(2.5f * context.getResources().getDisplayMetrics().density),
                                (int)(2.5f * context.getResources().getDisplayMetrics().density));
                        // The header is added before the cards, so it occupies the first cell of
                        // the grid.
                        headerLayout.setLayoutParams(headerParams);
                        holder.agent_welcome_cards_lay.addView(headerLayout);

                        // Each entry is [title, description, tags, colour, attachments]. The loop
                        // passes all five fields plus the index to the factory.
                        List<String[]> cards = AgentMsgWelcomeData.get();
                        for (int i = 0; i < cards.size(); i++) {
                            String[] c = cards.get(i);
                            View card = agentWelcomeCardFactory.createCard(
                                    context, c[0], c[1], c[2], c[3], i, c[4]);
                            android.widget.GridLayout.LayoutParams lp = new android.widget.GridLayout.LayoutParams();
                            lp.rowSpec = android.widget.GridLayout.spec(GridLayout.UNDEFINED);
                            lp.columnSpec = android.widget.GridLayout.spec(
                                    android.widget.GridLayout.UNDEFINED, 1f);
                            // Width 0 with weight 1 makes cards in the same row share the width
                            // equally.
                            lp.width = 0;
                            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            // 2.5 dp on every side, truncated to int. At density 3 that is 7 px,
                            // so neighbouring cards end up 14 px apart.
                            int margin = (int) (2.5f * context.getResources().getDisplayMetrics().density);
                            lp.setMargins(margin, margin, margin, margin);
                            card.setLayoutParams(lp);
                            holder.agent_welcome_cards_lay.addView(card);
                        }
                    }
                } else if (msg.type == 4) {
                    // 步骤进度卡片
                    holder.agent_status_title_tv.setText(msg.stepsTitle != null ? msg.stepsTitle : "");
                    // The title turns green once the run is marked finished and stays indigo while
                    // it is running.
                    holder.agent_status_title_tv.setTextColor(Color.parseColor(msg.stepsFinished ? "#28a745" : "#6366f1"));
                    // 预计耗时
                    if (msg.stepsEstimatedText != null && !msg.stepsEstimatedText.isEmpty()
                            && !msg.stepsFinished) {
                        // The estimate appears only while the run is unfinished and a non-empty
                        // text exists. Finishing hides it even if the text is still set.
                        holder.agent_status_estimate_tv.setVisibility(View.VISIBLE);
                        holder.agent_status_estimate_tv.setText(msg.stepsEstimatedText);
                    } else {
                        holder.agent_status_estimate_tv.setVisibility(View.GONE);
                    }
                    // Step rows are rebuilt on each bind, so progress updates come from changing
                    // the message fields and rebinding, not from editing these views.
                    holder.agent_status_steps_lay.removeAllViews();
                    if (msg.steps != null) {
                        float density = context.getResources().getDisplayMetrics().density;
                        for (int si = 0; si < msg.steps.size(); si++) {
                            // stepsDone may be null or shorter than steps. Any step without a true
                            // entry counts as in progress, so 3 steps with stepsDone [true] show
                            // one check mark and two spinners.
                            boolean isDone = msg.stepsDone != null && si < msg.stepsDone.size()
                                    && msg.stepsDone.get(si);
                            // Finished steps use grey text; running steps use the same indigo as
                            // the spinner.
                            int textColor = isDone ? Color.parseColor("#4b5563") : Color.parseColor("#6366f1");

                            LinearLayout stepRow = new LinearLayout(context);
                            stepRow.setOrientation(LinearLayout.HORIZONTAL);
                            stepRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
                            stepRow.setPadding(0, dp(3, density), 0, dp(3, density));

                            // Each row starts with a 16 dp indicator: a check mark for a finished
                            // step, an indeterminate spinner otherwise.
                            if (isDone) {
                                // ✓ 已完成
                                TextView checkMark = new TextView(context);
                                checkMark.setText("✓");
                                checkMark.setTextSize(11);
                                checkMark.setTextColor(Color.parseColor("#16a34a"));
                                checkMark.setTypeface(null, android.graphics.Typeface.BOLD);
                                checkMark.setGravity(android.view.Gravity.CENTER);
                                LinearLayout.LayoutParams cmLp = new LinearLayout.LayoutParams(
                                        dp(16, density), dp(16, density));
                                stepRow.addView(checkMark, cmLp);
                            } else {
                                // 进行中：转圈
                                ProgressBar spinner = new ProgressBar(context);
                                // mutate() gives this spinner its own drawable state, so tinting
                                // it does not recolour other ProgressBars that share the same
                                // drawable.
                                Drawable indeterminateDrawable = spinner.getIndeterminateDrawable();
                                if (indeterminateDrawable != null) {
                                    indeterminateDrawable.mutate()
                                            .setColorFilter(Color.parseColor("#6366f1"),
                                                    android.graphics.PorterDuff.Mode.SRC_IN);
                                }
                                LinearLayout.LayoutParams spLp = new LinearLayout.LayoutParams(
                                        dp(16, density), dp(16, density));
                                stepRow.addView(spinner, spLp);
                            }

                            // 步骤图标（对号标示与文字之间）
                            if (msg.stepIcons != null && si < msg.stepIcons.size()) {
                                // Icons are optional and line up with steps by index. A 0 entry or
                                // a missing entry means no icon for that step.
                                int iconId = msg.stepIcons.get(si);
                                if (iconId != 0) {
                                    android.widget.ImageView iconView = new android.widget.ImageView(context);
                                    iconView.setImageResource(iconId);
                                    LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                                            dp(14, density), dp(14, density));
                                    // The icon sits 4 dp after the indicator, and the step text
                                    // adds its own 6 dp left padding after that.
                                    iconLp.leftMargin = dp(4, density);
                                    iconView.setLayoutParams(iconLp);
                                    stepRow.addView(iconView);
                                }
                            }

                            // 文字
                            TextView stepText = new TextView(context);
                            stepText.setText(msg.steps.get(si));
                            stepText.setTextSize(12);
                            stepText.setTextColor(textColor);
                            stepText.setPadding(dp(6, density), 0, 0, 0);
                            stepRow.addView(stepText);

                            // Rows are appended in step order, so the list of views mirrors
                            // msg.steps exactly.
                            holder.agent_status_steps_lay.addView(stepRow);
                        }
                    }
                }
                break;
            case "InstructInfo":
                InstructInfo instruct_item = (InstructInfo) items.get(position);
                // Instruction rows only show title and content; taps reach the adapter-level item
                // listeners.
                holder.instruct_title_tv.setText(instruct_item.getInstruct_title());

                holder.instruct_content_tv.setText(instruct_item.getInstruct_content());
                break;
            case "KnowledgeInfo":
                // The content field holds either a file path or plain text, and its ending decides
                // the rendering. Office and PDF paths show the last 20 characters plus a type
                // icon, image paths load as a picture through Glide, and anything else shows up to
                // three lines of text.
                KnowledgeInfo knowledge_item = (KnowledgeInfo) items.get(position);
                // 标题
                holder.knowledge_title_tv.setText(knowledge_item.getKnowledge_title());
                // 设置内容
                String content = knowledge_item.getKnowledge_content();
                // The extension checks are case-sensitive, so only lower-case endings select the
                // file or image layouts.
                if (content.endsWith(".docx") || content.endsWith(".doc")||
                        content.endsWith(".xls") || content.endsWith(".xlsx")||
                        content.endsWith(".ppt") || content.endsWith(".pptx")||
                        content.endsWith(".pdf")) {   // 如果页面显示的是路径
                    holder.knowledge_content_tv.setVisibility(View.VISIBLE);
                    holder.knowledge_content_tv.setMaxLines(1);
                    // Keeping only the tail keeps the file name readable: a 35-character path
                    // shows just its last 20 characters.
                    holder.knowledge_content_tv.setText(content.length() > 20 ? content.substring(content.length() - 20) : content);
                    holder.ki_img.setVisibility(View.GONE);
                    // Each branch sets all three content views, text and both images, so a
                    // recycled row cannot show leftovers from a different kind of entry.
                    holder.kd_img.setVisibility(View.VISIBLE);
                    if (content.endsWith(".docx") || content.endsWith(".doc")) {
                        holder.kd_img.setImageResource(R.drawable.img_word);
                    } else if (content.endsWith(".xls") || content.endsWith(".xlsx")) {
                        holder.kd_img.setImageResource(R.drawable.img_xls);
                    } else if (content.endsWith(".ppt") || content.endsWith(".pptx")) {
                        holder.kd_img.setImageResource(R.drawable.img_ppt);
                    } else if (content.endsWith(".pdf")) {
                        holder.kd_img.setImageResource(R.drawable.img_pdf);
                    }
                } else if (content.endsWith(".jpg") || content.endsWith(".jpeg")
                        || content.endsWith(".png")|| content.endsWith(".gif")) {
                    holder.knowledge_content_tv.setVisibility(View.GONE);
                    holder.ki_img.setVisibility(View.VISIBLE);
                    holder.kd_img.setVisibility(View.GONE);
                    // Glide loads the path asynchronously into the image view; with(context) ties
                    // the request to the activity's lifecycle.
                    Glide.with(context)
                            .load(content)
                            .fitCenter() // 按比例缩放居中显示
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(holder.ki_img);
                } else {
                    holder.knowledge_content_tv.setVisibility(View.VISIBLE);
                    holder.knowledge_content_tv.setText(knowledge_item.getKnowledge_content());
                    // Plain-text knowledge is limited to three lines, while the file branch above
                    // uses one line.
                    holder.knowledge_content_tv.setMaxLines(3);
                    holder.ki_img.setVisibility(View.GONE);
                    holder.kd_img.setVisibility(View.GONE);
                }
                // Tapping the entry opens a dialog offering to copy it or send it to the PC.
                holder.kn_container.setOnClickListener(V -> {
                    GEDialog geDialog = new GEDialog(4, true, "系统", "要采取什么操作？");
                    geDialog.setNagativeBt("复制", v -> {
                        geDialog.dismiss();
                        // 复制到剪切板
                        if (content.endsWith(".jpg") || content.endsWith(".jpeg")
                                || content.endsWith(".png") ||content.endsWith(".gif")
                                ||content.endsWith(".docx") || content.endsWith(".doc")
                                || content.endsWith(".xls") || content.endsWith(".xlsx")
                                || content.endsWith(".ppt") || content.endsWith(".pptx")
                                ||content.endsWith(".pdf")){
                            // File-type knowledge is copied as a content URI so other apps can
                            // paste the file itself; plain text is copied as text. This list adds
                            // image types to the document types tested above.
                            Uri uri = Encapsulation.getUriFromFile(new File(content));
                            ClipData clip = ClipData.newUri(ReApp.c.getContentResolver(), "media", uri);
                            ReApp.clipboard.setPrimaryClip(clip);
                        }else {
                            ClipData clip = ClipData.newPlainText("edtext", knowledge_item.getKnowledge_content());
                            ReApp.clipboard.setPrimaryClip(clip);
                        }
                        // The success toast is shown after either kind of copy.
                        ReApp.showToast("复制成功", ToastType.Suc);
                    });
                    geDialog.setConfirmBt("发送到PC", v -> {
                                geDialog.dismiss();
                                // File paths and plain text both go through SendMultiContent2PC
                                // with the knowledge title attached. The result is reported
                                // through a toast in both the success and error cases.
                                Encapsulation.SendMultiContent2PC(content, knowledge_item.getKnowledge_title(), new SendX2PC() {
                                    @Override
                                    public void onSuc(String successMsg) {
                                        ReApp.showToast(successMsg, ToastType.Suc);
                                    }

                                    @Override
                                    public void onErr(String errCode) {
                                        ReApp.showToast(errCode, ToastType.Info);
                                    }
                                });
                            }
                    );
                });
                // The whole entry is serialised to JSON and handed to the edit activity under
                // "kn_obj_str".
                holder.edite_bt.setOnClickListener(V -> {
                    Encapsulation.MyIntentPutExtra(ReviseKB.class,
                            "kn_obj_str", JSON.toJSONString(knowledge_item)
                    );
                });
                holder.delect_bt.setOnClickListener(V -> {
                    // Deleting asks for confirmation first; cancelling only closes the dialog.
                    GEDialog geDialog = new GEDialog(4, true, "系统", "是否删除该知识？");
                    geDialog.setNagativeBt("取消", v -> geDialog.dismiss());
                    geDialog.setConfirmBt("确认", v -> {
                        geDialog.dismiss();
                        // 遍历热词列表检索删除
                        for (int i = 0; i < ReApp.hotwords.size(); i++) {
                            if (ReApp.hotwords.get(i).equals(((KnowledgeInfo) items.get(position)).getKnowledge_title())) {
                                ReApp.hotwords.remove(i);
                                DBHelper.SetHotwords();
                                break;
                            }
                        }
                        // The note is read before the removal below, because it is looked up
                        // through items.get(position).
                        String knowledge_note = ((KnowledgeInfo) items.get(position)).getKnowledge_note();
                        // After a search the shown list is a filtered copy: the entry leaves the
                        // knowledge base too, which is what gets saved.
                        ReApp.knowledgeInfos.remove(items.remove(position));
                        // The local store is saved before any network work, so the deletion stands
                        // even if the cloud sync below fails.
                        DBHelper.SetKnowledgeInfo();
                        // 删除云端文件
                        if (!knowledge_note.isEmpty())
                        {
                            // 删除百度云文件
                            FileHelper.deleteBosFile("tcia", "ufile/" + knowledge_note);
                            // 上传知识到云端
                            Encapsulation.MyHttp(Constant.UploadKn,
                                    new String[]{"phone", ReApp.LUInfo.getPhone(),
                                            "kn", JSON.toJSONString(ReApp.knowledgeInfos)},
                                    new String[]{"Suc"},
                                    new HttpIF() {
                                        // The upload carries the entire remaining knowledge list
                                        // as JSON, not just the removed entry, so a successful
                                        // response needs no further UI change.
                                        @Override
                                        public void onSuc(int res, String jobj_str) {
                                        }

                                        @Override
                                        public void onErr(String res) {
                                            // A failed sync leaves the local deletion in place and
                                            // only shows an error toast.
                                            ReApp.showToast("云端知识同步失败", ToastType.Err);
                                        }
                                    });
                        }
                        // notifyItemRemoved animates the removal. notifyItemRangeChanged then
                        // rebinds the rows after it, so their click handlers capture their new
                        // positions.
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, items.size());
                    });
                });
                break;
            case "WAVTransInfo":
                WAVTransInfo wav_trans_item = (WAVTransInfo) items.get(position);
                // Each transcript row shows its recognised text together with a time label built
                // below.
                holder.audio_trans_content_tv.setText(wav_trans_item.getAsrText());
                int seconds = wav_trans_item.getStartSecond();
                // The start second is split into minutes and seconds, so 125 gives "[02:05]".
                // Minutes are not capped at 59, so 3700 s shows "[61:40]".
                String time_str = String.format("[%02d:%02d]", seconds / 60, seconds % 60);
                if (position > 0) {// [MM:SS - MM:SS]，从上一段起点到本段起点
                    // From the second row on, the label runs from the previous segment's start to
                    // this one's. With a previous start of 60 and this start of 125, it reads
                    // "[01:00 - 02:05]".
                    seconds = ((WAVTransInfo) items.get(position - 1)).getStartSecond();
                    time_str = String.format("[%02d:%02d - %02d:%02d]", seconds / 60, seconds % 60, (wav_trans_item.getStartSecond() / 60), wav_trans_item.getStartSecond() % 60);
                }
                holder.audio_trans_time_tv.setText(time_str);

                // 根据选中状态设置背景
                if (position == selectedPosition) {
                    // The highlight is decided from selectedPosition on every bind, so recycled
                    // rows never keep a stale colour.
                    holder.itemView.setBackgroundColor(Color.parseColor("#D6EAF8"));
                } else {
                    holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                }

                // Selection uses the position captured at bind time. notifyDataSetChanged rebinds
                // every row, which clears the old highlight and draws the new one before the event
                // asks playback to jump to this segment's start second.
                holder.audio_trans_play_bt.setOnClickListener(v -> {
                    // 更新选中项
                    selectedPosition = position;
                    notifyDataSetChanged();
                    // 需要播放的是第几秒
                    ReApp.eventPost(new BaseEvent(EventBusType.ASRTranslationOutputSkipOverTo, wav_trans_item.getStartSecond()));
                });
                holder.audio_trans_copy_bt.setOnClickListener(v -> {
                    // Copies only the segment text, without its time label.
                    ClipData clip = ClipData.newPlainText("edtext", wav_trans_item.getAsrText());
                    ReApp.clipboard.setPrimaryClip(clip);
                    ReApp.showToast("复制成功", ToastType.Info);
                });
                // Sends the segment text to the PC and reports the outcome through a toast.
                holder.audio_trans_send_2_pc_bt.setOnClickListener(v -> {
                    // 发送给pc
                    Encapsulation.sendTxt2pc(wav_trans_item.getAsrText(), new SendX2PC() {
                        @Override
                        public void onSuc(String successTxt) {
                            ReApp.showToast(successTxt, ToastType.Suc);
                        }

                        @Override
                        public void onErr(String errTxt) {
                            ReApp.showToast(errTxt, ToastType.Info);
                        }
                    });
                });
                break;
            case "LawDetailsInfo":
                LawDetailsInfo law_details_item = (LawDetailsInfo) items.get(position);
                // 高亮当前引用的法条
                boolean isHighlighted = (position == lawHighlightPosition);
                // The highlighted article gets its own background and unlimited lines, while the
                // others are capped at 5 lines. Both values are set on every bind, so a recycled
                // highlighted view is reset.
                holder.law_details_card_lay.setBackgroundResource(
                        isHighlighted ? R.drawable.bg_law_article_highlight : R.drawable.bg_cover_white_radius);
                holder.law_details_content_tv.setMaxLines(isHighlighted ? Integer.MAX_VALUE : 5);
                // 法规名
                holder.law_details_num_tv.setText(law_details_item.getNum());
                // 法规内容
                holder.law_details_content_tv.setText(Encapsulation.formatContent(law_details_item.getContent()));
                // 发送给PC
                holder.send2pc_bt.setOnClickListener(v -> {
                    // The sent text joins article number and content with a full-width colon.
                    String txt = law_details_item.getNum() + "：" + law_details_item.getContent();
                    Encapsulation.sendTxt2pc(txt, new SendX2PC() {
                        @Override
                        public void onSuc(String successTxt) {
                            ReApp.showToast(successTxt, ToastType.Suc);
                        }

                        @Override
                        public void onErr(String errTxt) {
                            ReApp.showToast(errTxt, ToastType.Info);
                        }
                    });
                });
                // 复制到剪切板
                holder.copy_bt.setOnClickListener(v -> {
                    // Only the content is copied, without the article number.
                    ClipData clip = ClipData.newPlainText("edtext", law_details_item.getContent());
                    ReApp.clipboard.setPrimaryClip(clip);
                    ReApp.showToast("复制成功", ToastType.Info);
                });
                // 添加该内容为知识
                holder.add_as_kb_bt.setOnClickListener(V -> {
                    // 点击按钮弹出确认对话框
                    GEDialog dialog = new GEDialog(4, true, "系统", "是否添加该法规/法条内容为知识？");
                    dialog.setNagativeBt("取消", v1 -> dialog.dismiss());
                    // Everything below runs only after the user confirms the dialog.
                    dialog.setConfirmBt("确认", newV -> {
                        dialog.dismiss();
                        // 重复性检测
                        boolean isExistReturn = false;
                        // Duplicates are detected by title alone. An existing title ends the
                        // handler before any entry or hotword is added.
                        for ( KnowledgeInfo knowledgeInfo : ReApp.knowledgeInfos) {
                            if ( knowledgeInfo.getKnowledge_title().equals(law_details_item.getNum())){
                                isExistReturn = true;
                                break;
                            }
                        }
                        // 知识重复
                        if (isExistReturn){
                            ReApp.showToast("添加成功", ToastType.Info);
                            return;
                        }
                        // 将最新知识添加给list
                        KnowledgeInfo kn_info = new KnowledgeInfo();
                        // The article number becomes the knowledge title and its raw content
                        // becomes the knowledge content.
                        kn_info.setKnowledge_title(law_details_item.getNum());
                        kn_info.setKnowledge_content(law_details_item.getContent());
                        // The new entry is saved first, then its title is added as a hotword and
                        // saved. Both lists are shared on ReApp, so other screens see the change.
                        ReApp.knowledgeInfos.add(kn_info);
                        DBHelper.SetKnowledgeInfo();
                        // 为用户新增一个热点内容
                        ReApp.hotwords.add(law_details_item.getNum());
                        //保存热词
                        DBHelper.SetHotwords();
                        ReApp.showToast("添加成功", ToastType.Info);
                    });
                });
                break;
            case "Precedent":
                Precedent precedent_item = (Precedent) items.get(position);
                // Only the portion that TextHelper.getBefore returns for a newline separator is
                // shown, wrapped in 《》.
                holder.search_case_name_tv.setText("《" + TextHelper.getBefore(precedent_item.getContent(), "\n") + "》");
                break;
            case "LawInfo":
                LawInfo law_item = (LawInfo) items.get(position);
                // 设置法规类别
                switch (law_item.getCategory()) {
                    case 0:
                        holder.law_category.setImageResource(R.drawable.img_law);
                        break;
                    case 1:
                        holder.law_category.setImageResource(R.drawable.img_law0);
                        break;
                    case 2:
                        holder.law_category.setImageResource(R.drawable.img_law2);
                        break;
                    case 3:
                        holder.law_category.setImageResource(R.drawable.img_law3);
                        break;
                    case 4:
                        holder.law_category.setImageResource(R.drawable.img_law4);
                        break;
                    default:
                        holder.law_category.setImageResource(R.drawable.img_law);
                        break;
                }
                holder.law_title_tv.setText(law_item.getName());
                // 点击事件监听（跳转法规详情页面）
                holder.law_title_lay.setOnClickListener(v -> {
                    // The detail screen receives the law's doc_id and its display name as extras.
                    Encapsulation.MyIntentPutExtra(LawDetails.class,
                            "doc_id", law_item.getDoc_id(),
                            "doc_name", law_item.getName()
                    );
                });
                break;
            case "LinkmanMsg":
                // All three state panels are reset first, because a recycled row may still show
                // the progress panel or the handled panel from another request.
                holder.fs_opt_lay.setVisibility(View.VISIBLE);
                holder.deal_lay.setVisibility(View.GONE);
                holder.fs_pro_lay.setVisibility(View.GONE);
                LinkmanMsg L_msg = (LinkmanMsg) items.get(position);
                // 加载头像
                Encapsulation.AvatorById(L_msg.getSphone(), holder.fs_simg);
                holder.fs_name.setText(L_msg.getSname());
                holder.fs_time.setText(L_msg.getTime());
                // 入会申请消息
                if (L_msg.getType() == 0) {
                    // For type 0, the sword field packs two parts around "*". The text from
                    // getAfter is shown as the remark, and AllowOrRejectEnlist sends the getBefore
                    // part as to_firm_id.
                    holder.type_img.setImageResource(R.drawable.svg_firm_apply);
                    String sword = TextHelper.getAfter(L_msg.getSword(), "*");
                    // A missing or empty remark shows a placeholder instead.
                    if (sword == null || sword.isEmpty()) {
                        holder.fs_sword.setText("加入团队申请备注：暂无备注");
                    } else {
                        holder.fs_sword.setText("加入团队申请备注：" + sword);
                    }
                    // Both buttons ask for confirmation before any request. The holder captured
                    // here is passed along so the response updates this same row.
                    holder.pos_bt.setOnClickListener(V -> {
                        GEDialog GEDialog = new GEDialog(4, false, "系统", "是否准许TA进入？");
                        GEDialog.setNagativeBt("取消", v -> GEDialog.dismiss());
                        GEDialog.setConfirmBt("确定", v -> {
                            GEDialog.dismiss();
                            // "y" accepts and "n" rejects; the same helper handles both.
                            AllowOrRejectEnlist(L_msg, holder, "y");
                        });
                    });
                    holder.neg_bt.setOnClickListener(V -> {
                        GEDialog GEDialog = new GEDialog(4, false, "系统", "是否拒绝TA进入？");
                        GEDialog.setNagativeBt("取消", v -> GEDialog.dismiss());
                        GEDialog.setConfirmBt("确定", v -> {
                            GEDialog.dismiss();
                            AllowOrRejectEnlist(L_msg, holder, "n");
                        });
                    });
                } else if (L_msg.getType() == 1) {
                    // For type 1, the whole sword field is the remark, with no "*" splitting.
                    holder.type_img.setImageResource(R.drawable.svg_add_friend);
                    if (L_msg.getSword().isEmpty()) {
                        holder.fs_sword.setText("好友申请备注：暂无备注");
                    } else {
                        holder.fs_sword.setText("好友申请备注：" + L_msg.getSword());
                    }
                    holder.pos_bt.setOnClickListener(V -> {
                        GEDialog GEDialog = new GEDialog(4, false, "系统", "是否同意TA的好友申请？");
                        GEDialog.setNagativeBt("取消", v -> GEDialog.dismiss());
                        GEDialog.setConfirmBt("确定", v -> {
                            GEDialog.dismiss();
                            AllowOrRejectAddFriend(L_msg, holder, "y");
                        });
                    });
                    holder.neg_bt.setOnClickListener(V -> {
                        GEDialog GEDialog = new GEDialog(4, false, "系统", "是否拒绝TA的好友申请？");
                        GEDialog.setNagativeBt("取消", v -> GEDialog.dismiss());
                        GEDialog.setConfirmBt("确定", v -> {
                            GEDialog.dismiss();
                            // Rejection takes the same request path as acceptance, with opt set to
                            // "n".
                            AllowOrRejectAddFriend(L_msg, holder, "n");
                        });
                    });
                } else if (L_msg.getType() == 2) {
                    // 通知消息，隐藏操作按钮
                    holder.fs_sword.setText("通知：" + L_msg.getSword());
                    holder.type_img.setImageResource(R.drawable.svg_msg);
                    // Notifications have no accept or reject, so the option panel stays hidden
                    // after the reset above.
                    holder.fs_opt_lay.setVisibility(View.GONE);
                }
                break;
            case "UnselectLabel":
                String unselectLabel_ = (String) items.get(position);
                // Items in this list type are plain strings shown as is.
                holder.unselect_label_tv.setText(unselectLabel_);
                break;
            case "OCRResult":
                OcrResultModel ocrResultModel = (OcrResultModel) items.get(position);
                // Shows the label text of the OCR result for this row.
                holder.item_content.setText(ocrResultModel.getLabel());
                break;
            case "ContractTemplate":
                DocumentTemplateInfo documentTemplateInfo = (DocumentTemplateInfo) items.get(position);
                holder.contract_template_tv.setText(documentTemplateInfo.getName());
                // The name's extension picks one of the four entries of Constant.img_word: word,
                // spreadsheet, presentation or PDF.
                if (documentTemplateInfo.getName().endsWith(".doc") || documentTemplateInfo.getName().endsWith(".docx")) {
                    holder.contract_template_icon.setImageResource(Constant.img_word[0]);
                } else if (documentTemplateInfo.getName().endsWith(".xls") || documentTemplateInfo.getName().endsWith(".xlsx")) {
                    holder.contract_template_icon.setImageResource(Constant.img_word[1]);
                } else if (documentTemplateInfo.getName().endsWith(".pptx") || documentTemplateInfo.getName().endsWith(".ppt")) {
                    holder.contract_template_icon.setImageResource(Constant.img_word[2]);
                } else if (documentTemplateInfo.getName().endsWith(".pdf")) {
                    holder.contract_template_icon.setImageResource(Constant.img_word[3]);
                }
                // A template counts as cached when a file with the same name exists in
                // FILE_FOLDER. That decides the green dot and whether the three action buttons are
                // active.
                File file = new File(Constant.FILE_FOLDER + "/" + documentTemplateInfo.getName());
                holder.contract_template_opt_lay.setVisibility(View.VISIBLE);
                holder.contract_template_cached_dot.setVisibility(file.exists() ? View.VISIBLE : View.GONE);
                if (file.exists()) {
                    // 启用按钮
                    holder.contract_template_delete_bt.setEnabled(true);
                    // Enabled buttons are drawn fully opaque; the else branch dims them to 40%
                    // opacity.
                    holder.add_contract_template_as_kb_bt.setEnabled(true);
                    holder.send_contract_template_bt.setEnabled(true);
                    holder.contract_template_delete_bt.setAlpha(1.0f);
                    holder.add_contract_template_as_kb_bt.setAlpha(1.0f);
                    holder.send_contract_template_bt.setAlpha(1.0f);

                    holder.send_contract_template_bt.setOnClickListener(V -> {
                        GEDialog GEDialog = new GEDialog(4, true, "系统", "是否发送到PC?");
                        GEDialog.setNagativeBt("取消", v -> GEDialog.dismiss());
                        GEDialog.setConfirmBt("确认", v -> {
                            GEDialog.dismiss();
                            String title = documentTemplateInfo.getName();
                            // The title sent to the PC drops the last extension, so "租赁合同.docx"
                            // becomes "租赁合同". Requiring an index above 0 leaves a name such as
                            // ".docx" unchanged.
                            int i1 = title.lastIndexOf('.');
                            if (i1 > 0) {
                                title = title.substring(0, i1); // 去掉扩展名
                            }
                            // The full cached path is sent, so the PC receives the file together
                            // with the shortened title.
                            Encapsulation.SendMultiContent2PC(Constant.FILE_FOLDER + "/" + documentTemplateInfo.getName(), title, new SendX2PC() {
                                @Override
                                public void onSuc(String successMsg) {
                                    ReApp.showToast(successMsg, ToastType.Suc);
                                }

                                @Override
                                public void onErr(String errCode) {
                                    ReApp.showToast(errCode, ToastType.Info);
                                }
                            });
                        });
                    });
                    // 添加该内容为知识
                    holder.add_contract_template_as_kb_bt.setOnClickListener(V -> {
                        // 点击按钮弹出确认对话框
                        GEDialog dialog = new GEDialog(4, true, "系统", "是否将该文件添加为知识？");
                        dialog.setNagativeBt("取消", v1 -> dialog.dismiss());
                        dialog.setConfirmBt("确认", newV -> {
                            dialog.dismiss();
                            // 重复性检测
                            boolean isExistReturn = false;
                            // Duplicates are detected by file name alone, the same way the
                            // law-article path checks its titles.
                            for (KnowledgeInfo knowledgeInfo : ReApp.knowledgeInfos) {
                                if (knowledgeInfo.getKnowledge_title().equals(documentTemplateInfo.getName())) {
                                    isExistReturn = true;
                                    break;
                                }
                            }
                            // 知识重复
                            if (isExistReturn) {
                                ReApp.showToast("添加成功", ToastType.Info);
                                return;
                            }
                            // 将最新知识添加给list
                            KnowledgeInfo kn_info = new KnowledgeInfo();
                            kn_info.setKnowledge_title(documentTemplateInfo.getName());
                            // Here the knowledge content is the cached file's path, which the
                            // KnowledgeInfo list later renders as a file entry with a type icon.
                            kn_info.setKnowledge_content(Constant.FILE_FOLDER + "/" + documentTemplateInfo.getName());
                            ReApp.knowledgeInfos.add(kn_info);
                            DBHelper.SetKnowledgeInfo();
                            // 为用户新增一个热点内容
                            ReApp.hotwords.add(documentTemplateInfo.getName());
                            //保存热词
                            DBHelper.SetHotwords();
                            ReApp.showToast("添加成功", ToastType.Info);
                        });
                    });
                    // 删除该文件
                    holder.contract_template_delete_bt.setOnClickListener(V -> {
                        GEDialog GEDialog = new GEDialog(4, true, "系统", "是否删除该缓存文件");
                        GEDialog.setNagativeBt("取消", v -> GEDialog.dismiss());
                        GEDialog.setConfirmBt("确认", v -> {
                            GEDialog.dismiss();
                            // The file is deleted and the row rebound at once, so it shows as not
                            // cached, with its buttons disabled.
                            FileHelper.delFile(Constant.FILE_FOLDER + "/" + documentTemplateInfo.getName());
                            notifyItemChanged(position);
                            // 删除热点内容
                            String kb_title = "";
                            //移除知识列表
                            for (int i = 0; i < ReApp.knowledgeInfos.size(); i++) {
                                // The matching knowledge entry is found by its stored file path,
                                // not its title, and only the first match is removed. Its title is
                                // kept so the related hotword can be removed too.
                                if (ReApp.knowledgeInfos.get(i).getKnowledge_content().equals(Constant.FILE_FOLDER + "/" + documentTemplateInfo.getName())) {
                                    kb_title = ReApp.knowledgeInfos.get(i).getKnowledge_title();
                                    ReApp.knowledgeInfos.remove(i);
                                    DBHelper.SetKnowledgeInfo();
                                    break;
                                }
                            }
                            // A hotword is removed if it equals the file name or the removed
                            // entry's title. The isEmpty check stops an empty title from matching
                            // when no knowledge entry was found.
                            for (int i = 0; i < ReApp.hotwords.size(); i++) {
                                if (ReApp.hotwords.get(i).equals(documentTemplateInfo.getName())
                                        || (ReApp.hotwords.get(i).equals(kb_title) && !kb_title.isEmpty())
                                ) {
                                    ReApp.hotwords.remove(i);
                                    DBHelper.SetHotwords();
                                    break;
                                }
                            }
                        });
                    });
                } else {
                    // 禁用按钮
                    holder.contract_template_delete_bt.setEnabled(false);
                    holder.add_contract_template_as_kb_bt.setEnabled(false);
                    holder.send_contract_template_bt.setEnabled(false);
                    holder.contract_template_delete_bt.setAlpha(0.4f);
                    holder.add_contract_template_as_kb_bt.setAlpha(0.4f);
                    holder.send_contract_template_bt.setAlpha(0.4f);
                    // Listeners are cleared as well as the buttons disabled, so a recycled row
                    // cannot run the actions of a template that was cached before.
                    holder.send_contract_template_bt.setOnClickListener(null);
                    holder.add_contract_template_as_kb_bt.setOnClickListener(null);
                    holder.contract_template_delete_bt.setOnClickListener(null);
                }
                break;
            case "ScheduleTask":
                //现在是否已经超过了设定日程
                ScheduleTask schedule_item = (ScheduleTask) items.get(position);
                // The remaining time is computed from the end timestamp alone.
                holder.event_phase_time.setText(TimeHelper.GetRemainTime(schedule_item.getEnd_stp()));
                // The helper sets the progress bar itself and returns the percentage shown beside
                // it. It takes the creation time as a formatted string, which is why the timestamp
                // is formatted first.
                int percent = TimeHelper.SetUpTimeProBarProgress4Event(holder.remain_time_probar, TimeHelper.yyyy_MM_dd_HH_mm_ss.format(new Date(schedule_item.getCreate_stp())), schedule_item.getEnd_stp());
                holder.percent_tv.setText(percent + "%");
                holder.event_stp.setText(TimeHelper.formatTimeMDHHMM(schedule_item.getEnd_stp()));
                holder.event_content.setText(schedule_item.getContent());
                // The creator line combines the uploader's name with the formatted creation
                // timestamp.
                holder.upper_info_tv.setText("by：" + schedule_item.getUpper_name() + " 于 " + TimeHelper.formatTimestamp(schedule_item.getCreate_stp()));
                // After confirmation, deletion is handed off as an event carrying the task, so
                // this adapter does not change its own list here.
                holder.event_delete_bt.setOnClickListener(v -> {
                    GEDialog geDialog = new GEDialog(4, true, "系统", "是否要删除该事件？");
                    geDialog.setNagativeBt("取消", v1 -> geDialog.dismiss());
                    geDialog.setConfirmBt("确认", v1 -> {
                        geDialog.dismiss();
                        ReApp.eventPost(new BaseEvent(EventBusType.DeleteEventEvent, schedule_item));
                    });
                });
                holder.event_modify_bt.setOnClickListener(v -> {
                    // The edit screen receives the whole task serialised to JSON under "event".
                    Encapsulation.MyIntentPutExtra(ReviseEvent.class, "event", JSON.toJSONString(schedule_item));
                });

                // 图片地址列表
                List<String> img_list = Encapsulation.parseJSONArray(schedule_item.getImgs(), String.class);
                // Thumbnails are rebuilt only when images exist; with none, the container is
                // simply hidden.
                if (!img_list.isEmpty()) {
                    holder.event_img_container_lay.setVisibility(View.VISIBLE);
                    // Clearing before adding stops a recycled row from stacking thumbnails from
                    // earlier binds.
                    holder.event_img_container_lay.removeAllViews();
                    for (int i = 0; i < img_list.size(); i++) {
                        holder.event_img_container_lay.addView(AddFileImge(img_list, i));
                    }
                } else {
                    holder.event_img_container_lay.setVisibility(View.GONE);
                }
                break;
            case "LprDataModel":
                LprDataModel lpr_item = (LprDataModel) items.get(position);
                holder.lpr_tv_date.setText(lpr_item.getDate());
                holder.lpr_tv_one_year.setText(lpr_item.getOne_year());
                holder.lpr_tv_five_year.setText(lpr_item.getFive_year());
                // 隔行变色
                if (position % 2 == 0) {
                    // Even rows get a light blue background and odd rows white, so row 0 is
                    // tinted. The colour is set on every bind, so recycled rows stay correct.
                    holder.itemView.setBackgroundColor(Color.parseColor("#E6F0FF"));
                } else {
                    holder.itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
                break;
            case "Benchmark":
                BenchmarkDataModel benchmark_item = (BenchmarkDataModel) items.get(position);
                // Each benchmark column is a text field taken directly from the model, shown
                // without reformatting.
                holder.tvDate.setText(benchmark_item.getDate());
                holder.tvSixMonth.setText(benchmark_item.getSixMonth());
                holder.tvSixToOneYear.setText(benchmark_item.getSixToOneYear());
                holder.tvOneToThreeYear.setText(benchmark_item.getOneToThreeYear());
                holder.tvThreeToFiveYear.setText(benchmark_item.getThreeToFiveYear());
                holder.tvFiveYear.setText(benchmark_item.getFiveYear());
                // 隔行变色
                if (position % 2 == 0) {
                    holder.itemView.setBackgroundColor(Color.parseColor("#E6F0FF"));
                } else {
                    holder.itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
                break;
        }
    }

    /**
     * Builds one thumbnail for a schedule task. Tapping it opens the picture browser at this
     * image's index with the whole list, so the user can swipe through the task's images.
     */
    private View AddFileImge(List<String> img_list, int position) {
        // The thumbnail is inflated without a parent, so layout parameters on the XML root are not
        // applied; the caller adds it with default ones.
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_horlsview4event, null);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        ImageView img_iv = view.findViewById(R.id.img);
        img_iv.setOnClickListener(v -> {
            Encapsulation.MyIntentPutExtra(BrowsePictureActivity.class, "current_idx", position, "img_paths", img_list);
        });
        // 加载图片
        Glide.with(context)
                .load(img_list.get(position))
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(img_iv);
        return view;
    }

    /**
     * 允许或者拒绝加入入会申请
     *
     * @param L_msg 申请消息
     * @param h 列表项视图
     * @param y_or 同意为 "y"，拒绝为 "n"
     */
    private void AllowOrRejectEnlist(LinkmanMsg L_msg, ViewHolder h, String y_or) {
        h.fs_pro_lay.setVisibility(View.VISIBLE);
        h.fs_opt_lay.setVisibility(View.GONE);
        Encapsulation.MyHttp(Constant.ChangeUserFirm,
                new String[]{"id", L_msg.getId() + "",
                        "phone", L_msg.getSphone(),
                        "to_firm_id", TextHelper.getBefore(L_msg.getSword(), "*"),
                        "opt", y_or},
                new String[]{"Suc", "capacity==0"},
                new HttpIF() {
                    @Override
                    public void onSuc(int res, String jobj_str) {
                        switch (res) {
                            case 0:
                                h.deal_lay.setVisibility(View.VISIBLE);
                                break;
                            case 1:
                                h.fs_opt_lay.setVisibility(View.VISIBLE);
                                ReApp.showToast("律所人数已满！", ToastType.Err);
                                break;
                        }
                        // The progress panel is hidden for every res value, including values the
                        // switch does not list.
                        h.fs_pro_lay.setVisibility(View.GONE);
                    }

                    @Override
                    public void onErr(String res) {
                        // On error the buttons come back so the user can try again.
                        ReApp.showToast("异常 ErrCode:GELA2", ToastType.Err);
                        h.fs_opt_lay.setVisibility(View.VISIBLE);
                        h.fs_pro_lay.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * 允许或者拒绝加入好友申请
     *
     * @param L_msg 申请消息
     * @param h 列表项视图
     * @param y_or 同意为 "y"，拒绝为 "n"
     */
    private void AllowOrRejectAddFriend(LinkmanMsg L_msg, ViewHolder h, String y_or) {
        h.fs_pro_lay.setVisibility(View.VISIBLE);
        h.fs_opt_lay.setVisibility(View.GONE);
        // Friend requests send only the request id and the decision, with no firm id.
        Encapsulation.MyHttp(Constant.DealAddFriendApply,
                new String[]{"id", L_msg.getId() + "",
                        "opt", y_or},
                new String[]{"Suc"},
                new HttpIF() {
                    @Override
                    public void onSuc(int res, String jobj_str) {
                        h.deal_lay.setVisibility(View.VISIBLE);
                        h.fs_pro_lay.setVisibility(View.GONE);
                        // Only an accepted request asks the friend list to reload; a rejection
                        // changes nothing there.
                        if (y_or.equals("y")) {
                            // 好友列表更新请求事件发送
                            ReApp.eventPost(new BaseEvent(EventBusType.ReloadFriendLsvEvent, null));
                        }
                    }

                    @Override
                    public void onErr(String res) {
                        // As with the join request, the buttons come back on error so the user can
                        // retry.
                        ReApp.showToast("异常 ErrCode:GELA1", ToastType.Info);
                        h.fs_opt_lay.setVisibility(View.VISIBLE);
                        h.fs_pro_lay.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public int getItemViewType(int position) {
        // For "AgentMsg" the message type is the view type, so onCreateViewHolder can choose one
        // of its layouts and RecyclerView recycles rows only between messages of the same type.
        if (listType.equals("AgentMsg")) {
            AgentMsg msg = (AgentMsg) items.get(position);
            return msg.type;  // 0=用户, 1=AI, 2=思考中, 3=欢迎, 4=步骤进度
        }
        if (is_view_holder) {
            return super.getItemViewType(position);
        } else {
            // Returning the position gives every row its own view type, so a row's view is never
            // reused for a different position.
            return position;
        }
    }

    @Override
    public long getItemId(int position) {
        if (is_view_holder) {
            return super.getItemId(position);
        } else {
            // In this mode the id matches the position-based view type returned above.
            return position; // 数据集发生变化时保证唯一ID稳定
        }
    }

    // 更新数据源并刷新 (使用类型擦除处理泛型)
    public void updateDatas(List<?> newDataSource) {
        // The given list is stored by reference. Later in-place changes, such as the knowledge
        // delete handler's removal, act on the caller's list.
        items = newDataSource;
        // Rebinds every visible row; there is no item-level diffing.
        notifyDataSetChanged();
    }

    // dp 转 px（四舍五入）
    private static int dp(int value, float density) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 6 dp at density 2.75 is 16.5 +
        // 0.5 = 17, and 10 dp at 2.625 is 26.25 + 0.5, giving 26.
        return (int) (value * density + 0.5f);
    }

    /**
     * An inner, non-static class, so it can read the adapter's listType. It looks up only the
     * views belonging to that list type, and the fields for every other type stay null.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        // 三个跳动小点的属性动画
        private ObjectAnimator[] thinkAnimators;
        //界面渲染数据
        private ImageView law_category;//法规（是类别）
        private TextView law_title_tv;//法规（是标题）
        private LinearLayout law_title_lay;//法规（是标题），点击事件

        private TextView unselect_label_tv;//标签

        private TextView item_content;//ocr识别列表

        private TextView contract_template_tv;//合同文件名
        private ImageView contract_template_icon;//合同文件icon

        private LinearLayout contract_template_delete_bt;//删除该合同文件
        private LinearLayout add_contract_template_as_kb_bt;//将该合同模板添加为知识
        private LinearLayout send_contract_template_bt;//将该合同发送给PC
        private LinearLayout contract_template_opt_lay;//操作控件容器
        /**
         * Shown only when the template file exists locally, as decided in onBindViewHolder.
         */
        private View contract_template_cached_dot;// 已缓存状态小绿点

        private TextView event_phase_time, percent_tv;
        private TextView event_stp;
        private TextView event_content;
        private TextView upper_info_tv;
        private ProgressBar remain_time_probar;
        private ImageView event_delete_bt;
        private ImageView event_modify_bt;
        private LinearLayout event_img_container_lay;

        private TextView instruct_title_tv;//正文/预设指令标题
        private TextView instruct_content_tv;//正文/预设指令内容

        private TextView knowledge_title_tv;//知识标题
        private TextView knowledge_content_tv;//知识内容
        private LinearLayout kn_container;
        private ImageView delect_bt;
        private ImageView edite_bt;
        private ImageView kd_img, ki_img;

        private LinearLayout audio_trans_send_2_pc_bt;
        private LinearLayout audio_trans_play_bt;
        private LinearLayout audio_trans_copy_bt;
        private TextView audio_trans_content_tv;
        private TextView audio_trans_time_tv;

        private TextView search_case_name_tv;//案例名称
        private TextView law_details_num_tv;//法规/法条标题
        private TextView law_details_content_tv;//法规/法条内容
        private LinearLayout law_details_card_lay;//卡片容器（高亮目标）
        //底栏
        private LinearLayout add_as_kb_bt;//添加该内容为知识
        private LinearLayout copy_bt;//复制到剪切板
        private LinearLayout send2pc_bt;//发送到PC

        private ImageView fs_simg;//头像
        private TextView fs_name;//用户名称
        private TextView fs_time;//最近消息的时间
        private TextView fs_sword;//申请备注/通知内容
        private ImageButton pos_bt;
        private ImageButton neg_bt;
        private LinearLayout fs_opt_lay;
        private LinearLayout fs_pro_lay;
        private LinearLayout deal_lay;
        private ImageView type_img;

        private TextView tvDate;
        private TextView tvSixMonth;
        private TextView tvSixToOneYear;
        private TextView tvOneToThreeYear;
        private TextView tvThreeToFiveYear;
        private TextView tvFiveYear;

        private TextView lpr_tv_date;
        private TextView lpr_tv_one_year;
        private TextView lpr_tv_five_year;
        // Agent AI text view
        private android.widget.TextView agent_ai_text_tv;
        // Agent AI action rows
        private LinearLayout agent_ai_actions_lay;
        // Agent User text
        private TextView agent_user_text_tv;
        // Agent User files
        private LinearLayout agent_user_files_lay;
        // Agent AI token usage
        private TextView agent_ai_token_tv;
        // 三个跳动小点（思考中动画）
        private View agent_think_dot1, agent_think_dot2, agent_think_dot3;
        // 欢迎卡片容器
        private GridLayout agent_welcome_cards_lay;
        // 步骤进度卡片
        private TextView agent_status_title_tv;
        /**
         * Hidden once the step run is finished, or when no estimate text is set.
         */
        private TextView agent_status_estimate_tv;
        private LinearLayout agent_status_steps_lay;
        //自定义监听器
        private OnItemClickListener onItemClickListener;//自定义item项的点击事件监测
        private OnItemLongClickListener onItemLongClickListener;//自定义item项的长按监测

        // 构造器
        public ViewHolder(View itemView, OnItemClickListener onItemClickListener, OnItemLongClickListener onItemLongClickListener) {
            super(itemView);

            //自定义监听器
            this.onItemClickListener = onItemClickListener;
            // Both listeners are fixed for the holder's lifetime; the adapter's fields are not
            // read again.
            this.onItemLongClickListener = onItemLongClickListener;

            //控件定义
            //长按监听
            itemView.setOnLongClickListener(this);
            //点击监听
            itemView.setOnClickListener(this);
            // 通过切换根据类型定义控件
            switch (listType) {
                // All Agent layouts share this branch. Ids missing from the inflated layout yield
                // null, which is why each Agent bind branch touches only its own views.
                case "AgentMsg":
                    agent_user_text_tv = itemView.findViewById(R.id.agent_user_text_tv);
                    agent_user_files_lay = itemView.findViewById(R.id.agent_user_files_lay);
                    agent_ai_text_tv = itemView.findViewById(R.id.agent_ai_text_tv);
                    agent_ai_token_tv = itemView.findViewById(R.id.agent_ai_token_tv);
                    agent_ai_actions_lay = itemView.findViewById(R.id.agent_ai_actions_lay);
                    agent_think_dot1 = itemView.findViewById(R.id.agent_think_dot1);
                    agent_think_dot2 = itemView.findViewById(R.id.agent_think_dot2);
                    agent_think_dot3 = itemView.findViewById(R.id.agent_think_dot3);
                    agent_welcome_cards_lay = itemView.findViewById(R.id.agent_welcome_cards_lay);
                    agent_status_title_tv = itemView.findViewById(R.id.agent_status_title_tv);
                    agent_status_estimate_tv = itemView.findViewById(R.id.agent_status_estimate_tv);
                    agent_status_steps_lay = itemView.findViewById(R.id.agent_status_steps_lay);
                    break;
                case "LawInfo":
                    law_category = itemView.findViewById(R.id.law_category);
                    law_title_tv = itemView.findViewById(R.id.law_title_tv);
                    law_title_lay = itemView.findViewById(R.id.law_title_lay);
                    break;
                case "LawDetailsInfo":
                    law_details_num_tv = itemView.findViewById(R.id.law_details_num_tv);
                    law_details_content_tv = itemView.findViewById(R.id.law_details_content_tv);
                    law_details_card_lay = itemView.findViewById(R.id.law_details_card_lay);

                    add_as_kb_bt = itemView.findViewById(R.id.add_as_kb_bt);
                    copy_bt = itemView.findViewById(R.id.copy_bt);
                    send2pc_bt = itemView.findViewById(R.id.send2pc_bt);
                    break;
                case "Precedent":
                    search_case_name_tv = itemView.findViewById(R.id.search_case_name_tv);
                    break;
                case "LinkmanMsg":
                    fs_simg = itemView.findViewById(R.id.fs_sphone_img);
                    fs_name = itemView.findViewById(R.id.fs_sname);
                    fs_time = itemView.findViewById(R.id.fs_time);
                    fs_sword = itemView.findViewById(R.id.fs_sword);
                    pos_bt = itemView.findViewById(R.id.pos_bt);
                    neg_bt = itemView.findViewById(R.id.neg_bt);
                    fs_opt_lay = itemView.findViewById(R.id.fs_opt_lay);
                    fs_pro_lay = itemView.findViewById(R.id.fs_pro_lay);
                    deal_lay = itemView.findViewById(R.id.deal_lay);
                    type_img = itemView.findViewById(R.id.type_img);
                    break;
                case "UnselectLabel":
                    unselect_label_tv = itemView.findViewById(R.id.label_txt);
                    break;
                case "KnowledgeInfo":
                    knowledge_title_tv = itemView.findViewById(R.id.knowledge_title_tv);
                    knowledge_content_tv = itemView.findViewById(R.id.knowledge_content_tv);
                    kn_container = itemView.findViewById(R.id.kn_container);
                    delect_bt = itemView.findViewById(R.id.delect_bt);
                    edite_bt = itemView.findViewById(R.id.edite_bt);
                    kd_img = itemView.findViewById(R.id.kd_img);
                    ki_img = itemView.findViewById(R.id.ki_img);
                    break;
                case "WAVTransInfo":
                    audio_trans_send_2_pc_bt = itemView.findViewById(R.id.audio_trans_send_2_pc_bt);
                    audio_trans_play_bt = itemView.findViewById(R.id.audio_trans_play_bt);
                    audio_trans_copy_bt = itemView.findViewById(R.id.audio_trans_copy_bt);
                    audio_trans_content_tv = itemView.findViewById(R.id.audio_trans_content_tv);
                    audio_trans_time_tv = itemView.findViewById(R.id.audio_trans_time_tv);
                    break;
                case "InstructInfo":
                    instruct_title_tv = itemView.findViewById(R.id.instruct_title_tv);
                    instruct_content_tv = itemView.findViewById(R.id.instruct_content_tv);
                    break;
                case "ScheduleTask":
                    event_phase_time = itemView.findViewById(R.id.event_phase_time);
                    percent_tv = itemView.findViewById(R.id.percent_tv);
                    event_stp = itemView.findViewById(R.id.event_stp);
                    event_content = itemView.findViewById(R.id.event_content);
                    upper_info_tv = itemView.findViewById(R.id.upper_info_tv);
                    remain_time_probar = itemView.findViewById(R.id.remain_time_probar);
                    event_delete_bt = itemView.findViewById(R.id.event_delete_bt);
                    event_modify_bt = itemView.findViewById(R.id.event_modify_bt);
                    event_img_container_lay = itemView.findViewById(R.id.event_img_container_lay);
                    break;
                case "ContractTemplate":
                    contract_template_tv = itemView.findViewById(R.id.contract_template_tv);
                    contract_template_icon = itemView.findViewById(R.id.contract_template_icon);
                    contract_template_delete_bt = itemView.findViewById(R.id.contract_template_delete_bt);
                    add_contract_template_as_kb_bt = itemView.findViewById(R.id.add_contract_template_as_kb_bt);
                    send_contract_template_bt = itemView.findViewById(R.id.send_contract_template_bt);
                    contract_template_opt_lay = itemView.findViewById(R.id.contract_template_opt_lay);
                    contract_template_cached_dot = itemView.findViewById(R.id.contract_template_cached_dot);
                    break;
                case "OCRResult":
                    item_content = itemView.findViewById(R.id.item_content);
                    break;
                case "LprDataModel":
                    lpr_tv_date = itemView.findViewById(R.id.lpr_date_publication);
                    lpr_tv_one_year = itemView.findViewById(R.id.lpr_oneyear);
                    lpr_tv_five_year = itemView.findViewById(R.id.lpr_fiveyear);
                    break;
                case "Benchmark":
                    tvDate = itemView.findViewById(R.id.benchmark_date_publication);
                    tvSixMonth = itemView.findViewById(R.id.benchmark_sixmouth);
                    tvSixToOneYear = itemView.findViewById(R.id.benchmark_sixmouth_to_oneyear);
                    tvOneToThreeYear = itemView.findViewById(R.id.benchmark_one_to_threeyear);
                    tvThreeToFiveYear = itemView.findViewById(R.id.benchmark_three_to_fiveyear);
                    tvFiveYear = itemView.findViewById(R.id.benchmark_fiveyear);
                    break;
            }
        }

        @Override
        public void onClick(View view) {
            if (onItemClickListener != null) {
                // The position is read when the click happens, so it reflects any moves since the
                // row was bound.
                onItemClickListener.onClick(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (onItemLongClickListener != null) {
                onItemLongClickListener.onLongClick(view, getAdapterPosition());
            }
            // Returning false leaves the long press unconsumed, so the item click listener can
            // also fire when the finger lifts.
            return false;
        }
    }

    // 欢迎卡片静态数据
    private static class AgentMsgWelcomeData {
        /** [0]标题 [1]描述 [2]标签 [3]主题色 [4]示例附件（|分割） */
        private static List<String[]> get() {
            // Arrays.asList returns a new fixed-size list on each call, so callers cannot add
            // cards to it. The order here is the order in which the cards appear after the header.
            return java.util.Arrays.asList(
                    new String[]{
                            "问题分析",
                            "邻居在楼上制造噪音怎么办？他还威胁我（坐标：四川省成都市）",
                            "梳理事实 · 争议焦点",
                            "#6366f1", ""
                    },
                    new String[]{
                            "文书写作",
                            "依据以上信息，帮我写一份民间借贷起诉状，原告是张三，被告是李四",
                            "起诉状 · 答辩状 · 申请书",
                            "#8b5cf6",
                            "img_demo_jietiao.png|img_demo_lisi_idcard.png|img_demo_zhangsan_idcard.png|img_demo_zhuanzhangpinzheng.png|img_demo_zhuanzhangpinzheng1.png|img_demo_zhuanzhangpinzheng2.png"
                    },
                    new String[]{
                            "合同审查",
                            "请帮我审查一下合同",
                            "风险识别 · 修改建议",
                            "#10b981",
                            "钢铁原材料买卖合同.docx"
                    }
            );
        }
    }
}
