/*
 * Builds list rows from the static AolMain.GlobalAoLowStringList. Each entry is split at '#' into
 * a number/hint part and a content part, and the content is split again at '@' into key points and
 * full text. getView recycles rows through a ViewHolder kept in the view tag, then initData fills
 * the texts and wires three buttons. Show toggles the number line; cut removes the entry from the
 * shared list, refreshes and posts an XToUi event; edit opens AolMain.InputWindows4Single for that
 * position.
 */
package com.selvenex.crosscursor.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.selvenex.crosscursor.Activity.Aol.AolMain;
import com.selvenex.crosscursor.Activity.Aol.ReciteAol;
import com.selvenex.crosscursor.EventBus.XToUi;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.R;

import org.greenrobot.eventbus.EventBus;

// 适配器

public class AolAdapter extends BaseAdapter {

    public LayoutInflater mInflater;
    public ReciteAol context;

    public AolAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
        // The cast ties the adapter to a ReciteAol context; any other Context throws
        // ClassCastException here, and this instance is what the edit dialog receives.
        this.context=(ReciteAol)context;
    }

    @Override
    public int getCount() {
        // Count reads the static list directly, so a cut shows up as soon as notifyDataSetChanged
        // rebinds.
        return AolMain.GlobalAoLowStringList.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertview, ViewGroup parent) {
        // 获取界面每条记录
        final ViewHolder holder;
        View view;
        // 提高ListView加载速度
        if (convertview == null) {
            // Only a freshly inflated row looks up its child views; recycled rows reuse the holder
            // from the tag and skip findViewById.
            holder = new ViewHolder();
            //通过LayoutInflater 实例化布局、
            view = mInflater.inflate(R.layout.list_item_recite_content, null);

            holder.num = view.findViewById(R.id.num);
            holder.show = view.findViewById(R.id.show);
            holder.cut = view.findViewById(R.id.cut);
            holder.edite = view.findViewById(R.id.edite);
            holder.content = view.findViewById(R.id.content_lay);
            holder.contentDetail = view.findViewById(R.id.content_detail);

            // 给View添加一个Tag，方便查找
            view.setTag(holder);
        } else {
            view = convertview;
            holder = (ViewHolder) view.getTag();
        }

        // Runs for new and recycled rows alike, so texts, visibility and listeners are all reset
        // to the current position.
        initData(holder,position);

        // 返回view对象，使这行view对象显示在ListView;
        return view;
    }

    private void initData(final ViewHolder holder, final int position) {

        // The "" + prefix turns a null result into the text "null" instead of failing.
        String content=""+TextHelper.getAfter(AolMain.GlobalAoLowStringList.get(position), "#");
        if(content.contains("@")){
            String first=TextHelper.getBefore(content,"@");
            // Example: "A+B；C" becomes "A\n      △B；C", then "A\n      △B\n         C", and
            // finally the label plus "△" is put in front.
            first=first.replace("+","\n      △");
            first=first.replace("；","\n         ");
            first="法条要点：△"+first;
            holder.content.setText(first);

            String contentDetail=TextHelper.getAfter(content, "@");
            // Each '+' opens a new "△*" line and each '。' starts a new "*" line.
            contentDetail=contentDetail.replace("+","\n      △*");
            contentDetail=contentDetail.replace("。","\n      *");
            contentDetail="法条原文：△*"+contentDetail;
            holder.contentDetail.setText(contentDetail);

        }else {
            content=content.replace("+","\n      △");
            content=content.replace("；","\n         ");
            content="法条要点：△"+content;
            holder.content.setText(content);
            // Without '@' there is no full text, so the detail line shows a fixed placeholder.
            holder.contentDetail.setText("法条原文：无详细信息");

        }



        String t_num=""+TextHelper.getBefore(AolMain.GlobalAoLowStringList.get(position), "#");
        t_num=t_num.replace("；","\n");
        holder.num.setText("法条序号及提示："+t_num);
        // Reset to hidden on every bind, so a recycled row that had been shown starts hidden
        // again.
        holder.num.setVisibility(View.INVISIBLE);
        // 显示和隐藏
        holder.show.setOnClickListener(v -> {
            if (holder.num.getVisibility() == View.INVISIBLE) {
                holder.num.setVisibility(View.VISIBLE);
            } else {
                holder.num.setVisibility(View.INVISIBLE);
            }
        });

        holder.cut.setOnClickListener(v -> {
            // Uses the position captured at bind time; later entries shift down by one, and the
            // refresh rebinds rows so their listeners pick up the new positions.
            AolMain.GlobalAoLowStringList.remove(position);
            AolAdapter.this.notifyDataSetChanged();
            // Sends a "Cut" XToUi with value 0 to EventBus subscribers.
            XToUi post = new XToUi("Cut", 0);
            EventBus.getDefault().post(post);
        });

        holder.edite.setOnClickListener(v -> new AolMain.InputWindows4Single(context,position).show());
    }

    public static final class ViewHolder {
        public Button show, edite, cut;
        public TextView content;
        public TextView contentDetail;//法条原文
        public TextView num;//序号
    }
}
