/*
 * Renders one `BaseAdapter` list whose row layout, binding and click handling are all chosen by a
 * fixed type string given at construction, such as colleagues, firms, audio files, recordings,
 * instruction templates or documents. `getView` hands every request to `GetMatchView`, which
 * inflates or recycles the row, fills a shared `ViewHolder` and wires listeners for that type.
 * Colleague rows show a letter header only on the first row of each letter group, found through
 * `getSectionByPosition` and `getPositionBySection`. Instruction rows read and write the global
 * selection index and template list held on `ReApp`, and recording rows delete files and remove
 * entries from the backing list.
 */
package com.selvenex.crosscursor.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.selvenex.crosscursor.Activity.AutoSoundRecord.WAVTranslation;
import com.selvenex.crosscursor.Activity.Function.ChooseAudioActivity;
import com.selvenex.crosscursor.Bean.EBD.EBDDocInfo;
import com.selvenex.crosscursor.Bean.Firm.FirmInfo;
import com.selvenex.crosscursor.Bean.Function.InstructInfo;
import com.selvenex.crosscursor.Bean.Function.MediaFileInfo;
import com.selvenex.crosscursor.Bean.Function.RecordFileInfo;
import com.selvenex.crosscursor.Bean.Function.SoundsTranslationResults;
import com.selvenex.crosscursor.Bean.UserManage.ColleagueInfo;
import com.selvenex.crosscursor.Bean.UserManage.FriendInfo;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.ActivityManager;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;

/**
 * The same adapter class serves every row kind; `objtype` must match one of the case labels in
 * `GetMatchView` exactly, or rows fall through to the default branch.
 */
public class GEListAdapter extends BaseAdapter {

    /**
     * Backing list of rows, cast per row to the class implied by `objtype`. It is not copied, so
     * removals made here also change the caller's list.
     */
    private List<?> ObjList;
    /**
     * Captured once from the activity that is current when the adapter is built, and used for
     * inflating, resources, `FileProvider` and starting activities.
     */
    private final Context c;
    private final String objtype;

    /**
     * Build the adapter while the hosting activity is current, because the context is read at this
     * point and never refreshed.
     */
    public GEListAdapter(List<?> tempList, String type) {
        this.ObjList = tempList;
        c = ActivityManager.getInstance().getCurrentActivity();
        objtype = type;
    }

    @Override
    public int getCount() {
        return ObjList.size();
    }

    @Override
    public Object getItem(int position) {
        return ObjList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so ids shift whenever rows are removed or the list is
        // replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return GetMatchView(convertView, position);
    }

    /**
     * Each case follows the usual holder pattern: inflate and tag a new view when there is nothing
     * to recycle, otherwise reuse the tagged holder. Then it binds the item at `position`.
     */
    private View GetMatchView(View convertView, int position) {
        View view = null;
        // This fresh holder is discarded whenever a recycled view supplies its own tagged holder.
        ViewHolder holder = new ViewHolder();
        switch (objtype) {
            case "ColleagueInfo": {
                if (convertView == null) {
                    view = View.inflate(c, R.layout.list_item_colleague, null);
                    holder.colleague_iv = view.findViewById(R.id.colleague_iv);
                    holder.colleague_name_tv = view.findViewById(R.id.colleague_name_tv);
                    holder.colleague_title_tv = view.findViewById(R.id.colleague_title_tv);
                    holder.colleague_letter_tv = view.findViewById(R.id.colleague_letter_tv);
                    holder.colleague_lay = view.findViewById(R.id.friend_list_lay);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                }
                ColleagueInfo colleagueInfo = (ColleagueInfo) ObjList.get(position);
                // A header shows only on the first row of its letter group. For example, with sort
                // letters A, A, B, the section of row 1 is `'A'` (65) and its first position is 0,
                // so row 1 hides its header.
                if (position == getPositionBySection(getSectionByPosition(position, objtype), objtype)) {
                    holder.colleague_letter_tv.setVisibility(View.VISIBLE);
                    holder.colleague_letter_tv.setText(colleagueInfo.getSortLetters());
                } else {
                    // Visibility is set in both branches because a recycled view may still show a
                    // header from a previous row.
                    holder.colleague_letter_tv.setVisibility(View.GONE);
                }
                // If binding throws, the exception is only printed, and the row keeps whatever
                // text the recycled view already had.
                try {
                    initColleagueData(holder, colleagueInfo);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            }
            case "ChooseFirm": {
                if (convertView == null) {
                    view = View.inflate(c, R.layout.list_item_choose_firm, null);
                    holder.firm_name_tv = view.findViewById(R.id.firm_name);
                    holder.firm_capacity_tv = view.findViewById(R.id.firm_capacity);
                    holder.firm_logo_iv = view.findViewById(R.id.firm_logo);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                }
                FirmInfo firmInfo = (FirmInfo) ObjList.get(position);
                holder.firm_name_tv.setText(firmInfo.getFirm_name());
                holder.firm_capacity_tv.setText("服务器剩余承载能力/人：" + firmInfo.getCapacity());
                Encapsulation.AvatorByUrl(firmInfo.getLogo_url(), holder.firm_logo_iv);
                break;
            }
            case "SoundsTranslationResults": {
                if (convertView == null) {
                    view = View.inflate(c, R.layout.list_item_trans_sounds_results_info, null);
                    holder.sounds_name = view.findViewById(R.id.sounds_name);
                    holder.sounds_info = view.findViewById(R.id.sounds_info);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                }
                SoundsTranslationResults soundsTranslationResults = (SoundsTranslationResults) ObjList.get(position);
                holder.sounds_name.setText(soundsTranslationResults.getName());
                holder.sounds_info.setText(soundsTranslationResults.getInfo());
                break;
            }
            // Media and recording rows are inflated anew on every call and never tagged, so these
            // branches ignore `convertView`.
            case "MediaFileInfo": {
                view = View.inflate(c, R.layout.list_item_media_file_info, null);
                holder.media_name_tv = view.findViewById(R.id.media_name);
                holder.media_info_tv = view.findViewById(R.id.media_info);
                holder.music_play_bt = view.findViewById(R.id.music_play_bt);
                //为文本设置下划线，可以用TextView提供的方法，也可以用SpannableString
                holder.choose_bt = view.findViewById(R.id.choose_bt);
                holder.music_play_bt.setPaintFlags(holder.music_play_bt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                holder.choose_bt.setPaintFlags(holder.choose_bt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                final MediaFileInfo info = (MediaFileInfo) ObjList.get(position);
                // This cast requires the adapter to have been built while `ChooseAudioActivity`
                // was current; any other context throws `ClassCastException` here.
                ChooseAudioActivity activity = (ChooseAudioActivity) c;
                holder.media_name_tv.setText(info.getName());
                holder.media_info_tv.setText(info.getTime() + " " + GEExpandedAdapter.ShowLongFileSzieByMB(info.getSize()));
                holder.music_play_bt.setOnClickListener(view1 -> activity.PlayMusic(info.getPath()));
                holder.choose_bt.setOnClickListener(view1 -> {
                    GEDialog dialog = new GEDialog(4, false, "系统", "是否选择该音频");
                    dialog.setNagativeBt("取消", view2 -> dialog.dismiss());
                    // Confirming returns the chosen file to the caller as a serializable extra
                    // under the key "MediaFileInfo", together with result code 4, and then closes
                    // the current activity.
                    dialog.setConfirmBt("确定", view2 -> {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("MediaFileInfo", info);
                        intent.putExtras(bundle);
                        ActivityManager.getInstance().getCurrentActivity().setResult(4, intent);
                        ActivityManager.getInstance().getCurrentActivity().finish();
                    });
                });
                break;
            }
            case "RecordFileInfo": {
                // Recording rows offer play, delete and transcribe buttons, each bound through its
                // own listener below.
                view = View.inflate(c, R.layout.list_item_record_file_info, null);
                holder.record_name_tv = view.findViewById(R.id.record_name_tv);
                holder.record_note_txt = view.findViewById(R.id.record_note_txt);
                holder.record_delete_bt = view.findViewById(R.id.record_delete_bt);
                holder.record_trans_bt = view.findViewById(R.id.record_trans_bt);
                holder.record_play_bt = view.findViewById(R.id.record_play_bt);
                final RecordFileInfo info = (RecordFileInfo) ObjList.get(position);
                holder.record_name_tv.setText(info.getFileName());
                holder.record_note_txt.setText(info.getFileTime() + " " + GEExpandedAdapter.ShowLongFileSzie(info.getSize()));

                // `holder` is reassigned in several branches, so it is not effectively final;
                // lambdas need this final copy instead.
                final ViewHolder recordHolder = holder;
                holder.record_play_bt.setOnClickListener(view1 -> {
                    try {
                        // The play icon sits inside the play button and is handed to the player,
                        // which works with that image while the file plays.
                        ImageView image = recordHolder.record_play_bt.findViewById(R.id.record_play_icon);
                        //播放文件！
                        ReApp.asrKtUtils.smartPlayWavFile(info.getFilePath(), image);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });

                // The delete goes through a confirmation dialog; cancelling changes nothing.
                holder.record_delete_bt.setOnClickListener(view1 -> {
                    GEDialog dialog = new GEDialog(4, true, "系统", "是否删除该录音文件？");
                    dialog.setNagativeBt("取消", view2 -> dialog.dismiss());
                    dialog.setConfirmBt("确认", view2 -> {
                        dialog.dismiss();
                        // Deletion removes the file on disk first, then the entry at the index
                        // captured when this row was bound, then refreshes the list.
                        FileHelper.delFile(info.getFilePath());
                        ObjList.remove(position);
                        notifyDataSetChanged();
                        ReApp.showToast("删除成功！", ToastType.Info);
                    });
                });

                holder.record_trans_bt.setOnClickListener(view1 -> {
                    // Transcription runs only while `ReApp.is_vip` is true; otherwise a toast
                    // appears and nothing starts.
                    if (!ReApp.is_vip) {
                        ReApp.showToast("VIP功能已停用", ToastType.Info);
                        return;
                    }
                    File file = new File(info.getFilePath());
                    // The authority is the package name plus ".sample.fileprovider". It must match
                    // a `FileProvider` declared in the manifest, and `getUriForFile` throws
                    // `IllegalArgumentException` for a file outside that provider's configured
                    // paths.
                    Uri outhUri = FileProvider.getUriForFile(c, c.getPackageName() + ".sample.fileprovider", file);
                    Intent intent = new Intent(c, WAVTranslation.class);
                    intent.setData(outhUri);
                    // The read grant lets the receiving activity open the content URI without
                    // storage permission of its own.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    c.startActivity(intent);
                });

                break;
            }
            case "InstructInfo": {
                if (convertView == null) {
                    view = View.inflate(c, R.layout.list_item_instruct, null);
                    holder.instruct_tv = view.findViewById(R.id.instruct_tv);
                    holder.instruct_iv = view.findViewById(R.id.instruct_iv);
                    holder.instruct_container_lay = view.findViewById(R.id.instruct_container_lay);
                    holder.menu_bt = view.findViewById(R.id.menu_bt);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                }
                InstructInfo instructInfo = (InstructInfo) ObjList.get(position);
                holder.instruct_tv.setText(instructInfo.getInstruct_title());
                // The item type picks the icon pair; the "_1" drawable marks the row at
                // `ReApp.current_prompt_idx` and the "_0" drawable marks every other row.
                switch (instructInfo.getType()) {
                    case 3:
                        holder.menu_bt.setVisibility(View.VISIBLE);
                        // Final copy for the lambda, for the same reason as `recordHolder`.
                        final ViewHolder instructHolder = holder;
                        holder.menu_bt.setOnClickListener(view1 -> {
                            final PopupMenu popupMenu = new PopupMenu(c, instructHolder.menu_bt, Gravity.END);
                            popupMenu.getMenuInflater().inflate(R.menu.language_menu, popupMenu.getMenu());
                            popupMenu.setOnMenuItemClickListener(menuItem -> {
                                int itemId = menuItem.getItemId();
                                // The language comes from the chosen menu item's id through
                                // `Constant.languageMap`, falling back to "英语" for ids not in the
                                // map.
                                String language = Constant.languageMap.getOrDefault(itemId, "英语");
                                // Edits the template at index 3 of the global
                                // `ReApp.instructInfos` list, not the row at `position`. The
                                // placeholder replacement writes the result back into that shared
                                // entry.
                                String content_code = ReApp.instructInfos.get(3).getInstruct_content();
                                content_code = TextHelper.replaceLanguagePlaceholders(content_code, language);
                                ReApp.instructInfos.get(3).setInstruct_content(content_code);
                                // Posting this event lets listeners elsewhere pick up the changed
                                // template.
                                ReApp.eventPost(new BaseEvent(EventBusType.UpdateOrChangeInstructTemplateAndIdx, null));
                                return true;
                            });
                            popupMenu.show();
                        });
                        holder.instruct_iv.setImageResource(position == ReApp.current_prompt_idx ? R.drawable.svg_ch_trans_1 : R.drawable.svg_ch_trans_0);
                        break;
                    case 2:
                        // Every branch other than type 3 hides the menu button explicitly, because
                        // a recycled row may still have it visible from a type-3 item.
                        holder.menu_bt.setVisibility(View.GONE);
                        holder.instruct_iv.setImageResource(position == ReApp.current_prompt_idx ? R.drawable.svg_txt_modify_1 : R.drawable.svg_txt_modify_0);
                        break;
                    case 1:
                        holder.menu_bt.setVisibility(View.GONE);
                        holder.instruct_iv.setImageResource(position == ReApp.current_prompt_idx ? R.drawable.svg_qa_1 : R.drawable.svg_qa_0);
                        break;
                    case 0:
                        holder.menu_bt.setVisibility(View.GONE);
                        holder.instruct_iv.setImageResource(position == ReApp.current_prompt_idx ? R.drawable.svg_cross_input_1 : R.drawable.svg_cross_input_0);
                        break;
                    default:
                        holder.menu_bt.setVisibility(View.GONE);
                        holder.instruct_iv.setImageResource(position == ReApp.current_prompt_idx ? R.drawable.svg_custom_1 : R.drawable.svg_custom_0);
                        break;
                }
                // Background and text colour follow the same selection test as the icon, so a
                // recycled row gets both reset.
                if (position == ReApp.current_prompt_idx) {
                    holder.instruct_container_lay.setBackgroundResource(R.drawable.bg_instruct_item_selected);
                    holder.instruct_tv.setTextColor(c.getResources().getColor(R.color.blue));
                } else {
                    holder.instruct_container_lay.setBackgroundResource(R.drawable.bg_instruct_item_normal);
                    holder.instruct_tv.setTextColor(c.getResources().getColor(R.color.black));
                }
                break;
            }
            case "InstructInfoTiny": {
                if (convertView == null) {
                    view = View.inflate(c, R.layout.list_item_instruct_tiny, null);
                    holder.instruct_tiny_tv = view.findViewById(R.id.instruct_tiny_tv);
                    holder.instruct_tiny_iv = view.findViewById(R.id.instruct_tiny_iv);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                }
                InstructInfo instructInfo = (InstructInfo) ObjList.get(position);
                holder.instruct_tiny_tv.setText(instructInfo.getInstruct_title());
                // Compact instruction rows show only the title and a checked or unchecked mark
                // against `ReApp.current_prompt_idx`.
                holder.instruct_tiny_iv.setImageResource(position == ReApp.current_prompt_idx ? R.drawable.draw_check : R.drawable.draw_uncheck);
                break;
            }
            case "EBDDocInfo": {
                if (convertView == null) {
                    view = View.inflate(c, R.layout.list_item_ebd_doc, null);
                    holder.ebd_doc_name_tv = view.findViewById(R.id.ebd_doc_name_tv);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                }
                EBDDocInfo ebdDocInfo = (EBDDocInfo) ObjList.get(position);
                holder.ebd_doc_name_tv.setText(ebdDocInfo.getName());
                break;
            }
            default:
                // For an unknown type the recycled view is returned untouched, which is null when
                // the list offers none.
                view = convertView;
                break;
        }
        return view;
    }

    /**
     * Holds view slots for every row kind, but each row fills only the slots of its own type; the
     * rest stay null.
     */
    private static class ViewHolder {
        private ImageView friend_iv;
        private TextView friend_name_tv;
        private TextView friend_letter_tv;
        private LinearLayout friend_lay;

        private ImageView instruct_iv;
        private TextView instruct_tv;
        private LinearLayout instruct_container_lay;

        private ImageView instruct_tiny_iv;
        private TextView instruct_tiny_tv;

        private ImageView colleague_iv;
        private TextView colleague_name_tv;
        private TextView colleague_title_tv;
        private TextView colleague_letter_tv;
        private RelativeLayout colleague_lay;

        private ImageView firm_logo_iv;
        private TextView firm_name_tv;
        private TextView firm_capacity_tv;

        private TextView media_name_tv;
        private TextView media_info_tv;
        private TextView music_play_bt;
        private TextView choose_bt;

        private TextView record_name_tv;
        private TextView record_note_txt;
        private View record_play_bt;
        private View record_delete_bt;
        private View record_trans_bt;

        private TextView sounds_name;
        private TextView sounds_info;
        private TextView ebd_doc_name_tv;

        private View menu_bt;
    }

    /**
     * Declared to throw `ParseException`, which `GetMatchView` catches. Fields are set from
     * `info`, and the avatar is loaded by phone number.
     */
    private void initColleagueData(ViewHolder holder, ColleagueInfo info) throws ParseException {
        // `info.getPhone()` must be non-null, since `equals` is called on it. A match with the
        // logged-in user's phone shows "我" instead of the name.
        if (info.getPhone().equals(ReApp.LUInfo.getPhone())) {
            holder.colleague_name_tv.setText("我");
        } else {
            holder.colleague_name_tv.setText(info.getName());
        }
        holder.colleague_title_tv.setText(info.getTitle());
        Encapsulation.AvatorById(info.getPhone(), holder.colleague_iv);
        holder.colleague_lay.setOnClickListener(view -> {
        });
    }

    //根据position获取字母的首字母
    public int getSectionByPosition(int position, String type) {
        String globalType = type;
        // Returns the char code of the first sort letter exactly as stored, not upper-cased. For
        // example, "B" gives 66.
        switch (globalType) {
            case "FriendInfo": {
                FriendInfo info = (FriendInfo) ObjList.get(position);
                return info.getSortLetters().charAt(0);
            }
            case "ColleagueInfo": {
                ColleagueInfo info = (ColleagueInfo) ObjList.get(position);
                return info.getSortLetters().charAt(0);
            }
            default:
                // Any type without letter grouping returns -1, which no real character code can
                // equal.
                return -1;
        }
    }

    //根据字母的首字母获取第一次出现的position
    public int getPositionBySection(int section, String type) {
        // Scans linearly from index 0 and returns the first row whose upper-cased first sort
        // letter equals `section`. The scan is O(n) per call, and `GetMatchView` runs it for every
        // colleague row bound.
        String globalType = type;
        switch (globalType) {
            case "FriendInfo": {
                for (int i = 0; i < getCount(); i++) {
                    FriendInfo info = (FriendInfo) ObjList.get(i);
                    char firstChar = info.getSortLetters().toUpperCase().charAt(0);
                    if (firstChar == section) {
                        return i;
                    }
                }
                break;
            }
            case "ColleagueInfo": {
                for (int i = 0; i < getCount(); i++) {
                    ColleagueInfo info = (ColleagueInfo) ObjList.get(i);
                    char firstChar = info.getSortLetters().toUpperCase().charAt(0);
                    if (firstChar == section) {
                        return i;
                    }
                }
                break;
            }
        }
        // Returned when no row matches, and also for any type other than the two grouped ones.
        return -1;
    }

    /**
     * Swaps in the new list by reference and redraws; positions held by earlier listeners refer to
     * the old list.
     */
    public void updateDatas(List<?> tempList) {
        ObjList = tempList;
        notifyDataSetChanged();
    }

}
