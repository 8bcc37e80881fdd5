/*
 * Expandable-list adapter whose behaviour is chosen by a type string fixed at construction. Views
 * are built only for "WPSFile". There each group is a MediaInfo showing its media type and file
 * count, and each child is a MediaFileInfo row with an extension-based icon from
 * Constant.img_word, its name, its size in B/KB/MB and its time. Child counts also depend on type,
 * and updateDatas swaps the backing list and refreshes. The inflation context is the activity
 * ActivityManager reports as current when the adapter is created.
 */
package com.selvenex.crosscursor.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvenex.crosscursor.Bean.Function.MediaFileInfo;
import com.selvenex.crosscursor.Bean.Function.MediaInfo;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.ActivityManager;
import com.selvenex.crosscursor.R;

import java.util.List;

public class GEExpandedAdapter extends BaseExpandableListAdapter {
    /**
     * Element type follows type: for "WPSFile" every element must be a MediaInfo, or the casts
     * below throw ClassCastException.
     */
    private List<?> datas;

    /**
     * Captured once per adapter, so inflation keeps using the activity that was current at
     * construction.
     */
    private final Context context = ActivityManager.getInstance().getCurrentActivity();

    private final String type;

    public GEExpandedAdapter(List<?> datas, String type) {
        this.datas = datas;
        this.type = type;
    }

    @Override
    public int getGroupCount() {
        return datas.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null type throws NullPointerException here.
        if (type.equals("WPSFile")) {
            return ((MediaInfo) datas.get(groupPosition)).getData().size();
        } else if (type.equals("MSGFirm")) {
            return 1;
        } else {
            // Fallback gives each group as many children as there are groups, e.g. 3 groups yield
            // 3 children each.
            return datas.size();
        }

    }

    @Override
    public Object getGroup(int groupPosition) {
        return datas.get(groupPosition);
    }

    public void updateDatas(List<?> datas) {
        // Keeps the caller's list reference itself rather than a copy.
        this.datas = datas;
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // IDs are plain positions; with hasStableIds false the list does not rely on them across
        // data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A new holder is created on each call but replaced by the tagged one when a recycled view
        // is passed in.
        GpViewHolder gpViewHolder = new GpViewHolder();
        // For any type other than "WPSFile" the passed convertView is returned untouched.
        switch (type) {
            case "WPSFile": {
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.list_item_expand4group_wps_file, null);
                    gpViewHolder.media_type_name_tv = (TextView) convertView.findViewById(R.id.media_type_name_tv);
                    convertView.setTag(gpViewHolder);
                } else {
                    gpViewHolder = (GpViewHolder) convertView.getTag();
                }
                MediaInfo mediaInfo = (MediaInfo) datas.get(groupPosition);
                // Example: a group of media type X holding 5 files shows "X 数量：(5)".
                gpViewHolder.media_type_name_tv.setText(mediaInfo.getMedia_type() + " 数量：(" + mediaInfo.getData().size() + ")");
                break;
            }
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        GpViewHolder gpViewHolder = new GpViewHolder();
        switch (type) {
            case "WPSFile": {
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.list_item_expand4child_wps_file, null);
                    gpViewHolder.iv_img = (ImageView) convertView.findViewById(R.id.item_file_img);
                    gpViewHolder.tv_name = (TextView) convertView.findViewById(R.id.item_file_name);
                    gpViewHolder.size = (TextView) convertView.findViewById(R.id.item_file_size);
                    gpViewHolder.time = (TextView) convertView.findViewById(R.id.item_file_time);

                    convertView.setTag(gpViewHolder);
                } else {
                    gpViewHolder = (GpViewHolder) convertView.getTag();
                }
                // The child position indexes into that group's own MediaFileInfo list, not the
                // outer list.
                MediaFileInfo mediaFileInfo = ((MediaInfo) datas.get(groupPosition)).getData().get(childPosition);
                // Case-sensitive suffix checks pick the icon: .doc/.docx use index 0, .xls/.xlsx
                // index 1, .ppt/.pptx index 2 and .pdf index 3. Other names set no image, so the
                // row keeps whatever image it already had.
                if (mediaFileInfo.getName().endsWith(".doc") || mediaFileInfo.getName().endsWith(".docx")) {
                    gpViewHolder.iv_img.setImageResource(Constant.img_word[0]);
                } else if (mediaFileInfo.getName().endsWith(".xls") || mediaFileInfo.getName().endsWith(".xlsx")) {
                    gpViewHolder.iv_img.setImageResource(Constant.img_word[1]);
                } else if (mediaFileInfo.getName().endsWith(".pptx") || mediaFileInfo.getName().endsWith(".ppt")) {
                    gpViewHolder.iv_img.setImageResource(Constant.img_word[2]);
                } else if (mediaFileInfo.getName().endsWith(".pdf")) {
                    gpViewHolder.iv_img.setImageResource(Constant.img_word[3]);
                }
                gpViewHolder.tv_name.setText(mediaFileInfo.getName());
                gpViewHolder.size.setText(ShowLongFileSzie(mediaFileInfo.getSize()));
                gpViewHolder.time.setText(mediaFileInfo.getTime());
                break;
            }
        }
        return convertView;
    }

    /**
     * Example: 3,145,728 bytes / 1,048,576 gives 3.00, so "3.00MB"; String.format uses the default
     * locale for the decimal separator.
     */
    public static String ShowLongFileSzieByMB(long fileSizeLong) {
        return String.format("%.2fMB", fileSizeLong / (1024.00 * 1024.00));
    }

    /**
     * Integer division truncates: 1,572,864 bytes gives "1MB", 1,536 gives "1KB" and 1,023 gives
     * "1023B". The Long is unboxed, so null throws NullPointerException.
     */
    public static String ShowLongFileSzie(Long fileSizeLong) {
        String showFileSizeString;
        if (fileSizeLong >= 1024 * 1024) {
            showFileSizeString = fileSizeLong / (1024 * 1024) + "MB";
        } else if (fileSizeLong >= 1024) {
            showFileSizeString = fileSizeLong / (1024) + "KB";
        } else {
            showFileSizeString = fileSizeLong + "B";
        }
        return showFileSizeString;
    }

    /**
     * Shared by both row kinds: group rows fill only media_type_name_tv, child rows only the other
     * four fields.
     */
    static class GpViewHolder {

        private TextView media_type_name_tv;

        private ImageView iv_img;
        private TextView size, tv_name, time;
    }
}
