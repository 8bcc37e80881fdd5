/*
 * Runs a screen for creating a warning event, where the user enters text, a deadline and how long
 * before it to be warned, attaches up to 20 pictures and may copy the event to the whole team.
 * Saving checks the form, compresses and uploads the pictures to build remote URLs, posts the
 * event, saves the returned id locally, broadcasts it on the event bus and adds a system calendar
 * entry at the warning time. A toolbar button runs on-device OCR over the pictures on a background
 * thread, sends the text to a language model and fills content and deadline from its JSON reply.
 * Picker choices live in fields that createEvent reads later.
 */
package com.selvenex.crosscursor.Fragment.Calendar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.ai.edge.core.base.BaseException;
import com.baidu.ai.edge.core.ocr.OcrResultModel;
import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.TimePickerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Activity.Function.BrowsePictureActivity;
import com.selvenex.crosscursor.Bean.Function.ScheduleTask;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.Helper.ScreenHelper;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.Helper.TimeHelper;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CreatEventActivity extends BaseActivity {
    /**
     * Used both as the request code that onActivityResult accepts for picked images and as the
     * message code that hd reacts to.
     */
    private static final int AddImg = 1;
    //提醒的时间
    private static final List<String> days4Warning = new ArrayList<>();
    private static final List<List<String>> hours4Warning = new ArrayList<>();
    /**
     * Option lists for a three-level picker: days4Warning holds the day, hours4Warning[day] the
     * hours and minutes4Warning[day][hour] the minutes. They are static and shared by every
     * instance, so initTimePicker clears them before filling them again.
     */
    private static final List<List<List<String>>> minutes4Warning = new ArrayList<>();
    //截止的时间
    private static final List<String> days4Choose = new ArrayList<>();
    private static final List<List<String>> hours4Choose = new ArrayList<>();
    private static final List<List<List<String>>> minutes4Choose = new ArrayList<>();
    private LinearLayout img_lsv;
    private EditText event_content_ed;
    private TextView deadline_tv, warning_tv, after_time_tv;
    private boolean is_copy_for_all_group = false;
    private TimePickerView tpv1;
    private OptionsPickerView tpv2, tpv3;

    private ImageView smartExtractBtn;
    private boolean smartExtractBusy = false;

    /**
     * Offsets read from the pickers. The warning offset is passed to TimeHelper by createEvent;
     * until the warning picker is confirmed or smart extraction resets it, the defaults of 0 days,
     * 1 hour and 1 minute apply.
     */
    private int day4Warning = 0, hour4Warning = 1, minute4Warning = 1, day4Chooseg = 0, hour4Choose = 1, minute4Choose = 1;

    /**
     * img_paths holds the local path of every attached picture, and upImg replaces each entry with
     * its compressed copy. net_imgs gets the remote URLs built during upload, and current_imgs
     * only the batch from the latest pick.
     */
    private final List<String> img_paths = new ArrayList<>();
    private final List<String> net_imgs = new ArrayList<>();
    private final List<String> current_imgs = new ArrayList<>();

    /**
     * Bound to the main looper, so the thumbnails are added on the UI thread. Only current_imgs is
     * read, which means a second pick adds just its new pictures and not the earlier ones.
     */
    private final Handler hd = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == AddImg) {
                for (String path : current_imgs) {
                    img_lsv.addView(AddFileImge(path));
                }
            }
        }
    };

    public CreatEventActivity() {
        super("\u521b\u5efa\u9884\u8b66\u4e8b\u4ef6");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_creat_event;
    }

    @Override
    protected void initChildView() {
        img_lsv = findViewById(R.id.event_img_ls_view);

        findViewById(R.id.event_img_bt).setOnClickListener(
                v -> {
                    // At most 20 pictures may be attached, and the button stops here once that
                    // many are present.
                    if(img_paths.size()>=20){
                        ReApp.showToast("\u56fe\u7247\u592a\u591a\u5566\uff0c\u8003\u8651\u51cf\u5c11\u4e00\u70b9\uff1f", ToastType.Info);
                        return;
                    }
                    // A result of 0 from checkSelfPermission means granted. If any permission is
                    // missing, all of them are requested and the picker is not opened in this
                    // call.
                    for (String permission : Constant.pickup_img_permissions) {
                        if (PermissionChecker.checkSelfPermission(this, permission) != 0) {
                            ActivityCompat.requestPermissions(this, Constant.pickup_img_permissions, Constant.REQUEST_PERMISSION_CODE_PICKUP_IMG);
                            return;
                        }
                    }
                    // Passes only the free slots, so with 15 pictures attached the picker allows 5
                    // more.
                    FileHelper.SelectImg(20-img_paths.size());
                }
        );

        event_content_ed = findViewById(R.id.event_content_ed);

        CheckBox copy_for_check = findViewById(R.id.copy_for_check);
        copy_for_check.setOnCheckedChangeListener(
                (buttonView, isChecked) -> is_copy_for_all_group = isChecked
        );

        deadline_tv = findViewById(R.id.deadline_tv);
        deadline_tv.setOnClickListener(
                v -> {
                    tpv1.show();
                    Encapsulation.hideKeyboard(deadline_tv);
                }
        );
        warning_tv = findViewById(R.id.warning_tv);
        warning_tv.setOnClickListener(
                v -> {
                    tpv2.show();
                    Encapsulation.hideKeyboard(warning_tv);
                }
        );
        after_time_tv = findViewById(R.id.after_time_tv);
        after_time_tv.setOnClickListener(
                v -> {
                    tpv3.show();
                    Encapsulation.hideKeyboard(warning_tv);
                }
        );
        // Builds tpv1, tpv2 and tpv3. The click listeners above use them only when a tap comes,
        // which is after this line has run.
        initTimePicker();

        // Smart extraction button, added to the base toolbar. updateSmartExtractButton dims and
        // disables it while no picture is attached or a run is busy.
        smartExtractBtn = createToolbarButton(R.drawable.svg_robot);
        smartExtractBtn.setOnClickListener(v -> smartExtractEventInfo());
        tool_bar_lay.addView(smartExtractBtn);
        updateSmartExtractButton();

        AddCustomToolBarItem(new Object[]{
                R.drawable.svg_save,
                (View.OnClickListener) v -> {
                    // The message changes with the copy flag, so the warning about copying shows
                    // only when the event will go to the whole team. The event is created only
                    // from the confirm button.
                    GED = new GEDialog(4, true, "\u7cfb\u7edf", is_copy_for_all_group ? "\u662f\u5426\u521b\u5efa\u9884\u8b66\u4e8b\u4ef6\uff1f\n(\u6ce8\u610f\uff1a\u6284\u9001\u884c\u4e3a\u4e00\u65e6\u6267\u884c\u65e0\u6cd5\u64a4\u9500)" : "\u662f\u5426\u521b\u5efa\u9884\u8b66\u4e8b\u4ef6\uff1f");
                    GED.setNagativeBt("\u53d6\u6d88", v1 -> GED.dismiss());
                    GED.setConfirmBt("\u786e\u8ba4", v12 -> {
                        GED.dismiss();
                        createEvent();
                    });
                }
        });

        // With a firm id of 0 the box cannot be toggled by tap, so the copy flag keeps its last
        // value.
        if (ReApp.LUInfo.getFirm_id() == 0) {
            copy_for_check.setClickable(false);
            copy_for_check.setText("\u5c1a\u672a\u52a0\u5165\u56e2\u961f");
        } else {
            copy_for_check.setClickable(true);
            copy_for_check.setText("\u5168\u56e2\u961f");
        }
    }

    private void createEvent() {
        final String content = event_content_ed.getText().toString();
        final String deadline = deadline_tv.getText().toString();
        final String warning_stp = warning_tv.getText().toString();
        // Sends the firm id when copying to the whole team, and -1 otherwise.
        final int is_copy = is_copy_for_all_group ? ReApp.LUInfo.getFirm_id() : -1;

        // All three text fields must be non-empty. The warning field can only be filled from tpv2
        // or by smart extraction.
        if (content.isEmpty() || deadline.isEmpty() || warning_stp.isEmpty()) {
            ReApp.showToast("\u8bf7\u5b8c\u6574\u586b\u5199\u8868\u5355", ToastType.Info);
            return;
        }

        // TimeHelper checks the deadline against the chosen warning offset, and the event is
        // refused here before any upload starts.
        if(!TimeHelper.isEventTimeValid(deadline, day4Warning, hour4Warning, minute4Warning)){
            ReApp.showToast("\u9884\u8b66\u7684\u65f6\u95f4\u5728\u4eca\u5929\u4e4b\u524d\uff01", ToastType.Info);
            return;
        }

        pro_bar.setVisibility(View.VISIBLE);

        // Pictures are uploaded first because net_imgs must be filled before it is serialized into
        // the request. On failure the progress bar is hidden again and nothing is sent.
        if (!img_paths.isEmpty() && !upImg()) {
            pro_bar.setVisibility(View.GONE);
            ReApp.showToast("\u5f02\u5e38 ErrCode:CEA1", ToastType.Info);
            return;
        }

        // The warning time is the deadline minus the chosen days, hours and minutes. A string that
        // does not parse is rethrown unchecked, so no request is sent.
        final String finalWarning_stp = TimeHelper.EarlyWarningTime(deadline, day4Warning, hour4Warning, minute4Warning);
        final Date warningDate;
        try {
            warningDate = TimeHelper.yyyy_MM_dd_HH_mm_ss.parse(finalWarning_stp);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        Encapsulation.MyHttp(Constant.CreateEvent, 
            new String[]{
                "upper_name",
                ReApp.LUInfo.getName(),
                "phone",
                ReApp.LUInfo.getPhone(),
                "end_stp",
                deadline,
                "warning_stp",
                finalWarning_stp,
                "content",
                content,
                "create_stp",
                "" + System.currentTimeMillis(),
                "is_cpoy",
                "" + is_copy,
                "imgs",
                JSON.toJSONString(net_imgs)
            }, 
            new String[]{
                "isNumeric"
            }, 
            new HttpIF() {
                @Override
                public void onSuc(int StatusCode, String responseBody) {
                    pro_bar.setVisibility(View.GONE);
                    ReApp.showToast("\u9884\u8b66\u4e8b\u4ef6\u521b\u5efa\u6210\u529f", ToastType.Info);
                    // The response body must hold the new event id as a decimal integer; any other
                    // body makes parseInt throw.
                    final int Event_id = Integer.parseInt(responseBody);
                    // The server id is passed for both id arguments of the local ScheduleTask.
                    final ScheduleTask scheduleTask = new ScheduleTask(Event_id, content, deadline, finalWarning_stp, ReApp.LUInfo.getName(), ReApp.LUInfo.getPhone(), JSON.toJSONString(net_imgs), Event_id);
                    ReApp.db.save(scheduleTask);
                    ReApp.eventPost(new BaseEvent(EventBusType.CreateEventEvent, scheduleTask));
                    // 在预警时间添加系统日历事件
                    TimeHelper.addCalendarEvent(CreatEventActivity.this, Encapsulation.getShortContent(content), content, warningDate.getTime());
                    // The screen closes only after the local save, the bus event and the calendar
                    // entry; an error leaves the form filled so it can be sent again.
                    finish();
                }

                @Override
                public void onErr(String errMsg) {
                    pro_bar.setVisibility(View.GONE);
                    ReApp.showToast("\u5f02\u5e38 ErrCode:CEA1", ToastType.Info);
                }
            }
        );

    }

    private void initTimePicker() {
        // 清空旧数据
        days4Choose.clear(); hours4Choose.clear(); minutes4Choose.clear();
        days4Warning.clear(); hours4Warning.clear(); minutes4Warning.clear();

        //初始化天、时、分三级选项
        for (int dayIndex = 0; dayIndex < 60; dayIndex++) {
            String day = String.valueOf(dayIndex);
            days4Choose.add(day); days4Warning.add(day);

            List<String> hours = new ArrayList<>();
            List<List<String>> minutes = new ArrayList<>();

            for (int hour = 0; hour < 24; hour++) {
                hours.add(String.valueOf(hour));
                List<String> hourMinutes = new ArrayList<>();

                // 每5分钟一个选项：0, 5, 10, ..., 55
                for (int min = 0; min < 60; min += 5) {
                    hourMinutes.add(String.valueOf(min));
                }
                minutes.add(hourMinutes);
            }

            // 添加到两个集合组
            hours4Choose.add(hours);
            // Each picker gets its own outer lists for hours and minutes, but the inner minute
            // lists are still the same objects in both sets.
            hours4Warning.add(new ArrayList<>(hours)); // 用 new 避免引用共享

            minutes4Choose.add(minutes);
            minutes4Warning.add(new ArrayList<>(minutes));
        }
        // 初始化时间选择器
        Calendar c1 = Calendar.getInstance();
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // 设置范围
        end.set(2050, 11, 1);  // 到2050年12月1日
        tpv1 = new TimePickerView.Builder(this, (date, view) -> {
            // A past time is rejected with a toast, and the labels keep their old values.
            if (date.before(new Date())) {
                ReApp.showToast("\u4e0d\u80fd\u9009\u62e9\u8fc7\u53bb\u7684\u65f6\u95f4", ToastType.Err);
                return;
            }
            deadline_tv.setText(TimeHelper.yyyy_MM_dd_HH_mm_ss.format(date));
            // getTargetTimeAfter returns days in [0] and hours in [1]. For a result of {2, 5},
            // both days and hours are shown; for {0, 5}, only the hours.
            int[] after_time = TimeHelper.getTargetTimeAfter(date);
            if(after_time[0]>=1){
                after_time_tv.setText(after_time[0]+"\u5929"+after_time[1]+"\u65f6\u540e");
            }else{
                after_time_tv.setText(after_time[1]+"\u65f6\u540e");
            }
        })
                .setType(new boolean[]{true, true, true, true, true, false}) // 显示年月日时分
                .setCancelText("\u53d6\u6d88")
                .setSubmitText("\u786e\u5b9a")
                .setContentSize(18)
                .setTitleSize(20)
                .setTitleText("\u4e8e...\u622a\u6b62")
                .setOutSideCancelable(true)
                .isCyclic(false)
                .setTitleColor(Color.BLACK)
                .setSubmitColor(Color.GRAY)
                .setCancelColor(Color.GRAY)
                .setTitleBgColor(Color.WHITE)
                .setBgColor(Color.WHITE)
                .setDate(c1)
                .setRangDate(start, end)
                .setLabel("\u5e74", "\u6708", "\u65e5", "\u65f6", "\u5206", "")
                .isCenterLabel(false) //是否只显示中间选中项的label文字,false则每项item全部都带有label。
                .isDialog(false)//是否显示为对话框样式
                .build();

        //最多只能选择60天
        tpv2 = new OptionsPickerView.Builder(this, (options1, options2, options3, view) -> {
                //返回三个的索引位置
                day4Warning = Integer.parseInt(days4Warning.get(options1));// 天
                // Maps the three wheel indexes back through the lists. For example, options1 = 3,
                // options2 = 2, options3 = 4 gives 3 days, 2 hours and 20 minutes, because the
                // minutes move in steps of 5.
                hour4Warning = Integer.parseInt(hours4Warning.get(options1).get(options2)); // 时
                minute4Warning = Integer.parseInt(minutes4Warning.get(options1).get(options2).get(options3)); // 分
                StringBuilder time = new StringBuilder();
                if (day4Warning > 0) time.append(day4Warning).append(" \u5929 ");
                if (hour4Warning > 0) time.append(hour4Warning).append(" \u65f6 ");
                if (minute4Warning > 0) time.append(minute4Warning).append(" \u5206");
                // When all three values are zero, the zero-minute text is written so the field is
                // not left empty, which createEvent would reject.
                if (time.length() == 0) time.append("0 \u5206"); // 处理全0
                // 默认情况，即选的0天0小时0分
                warning_tv.setText(time.toString());
        })
                .setTitleText("\u63d0\u524d...\u544a\u77e5")
                .setContentTextSize(20)
                .setDividerColor(Color.LTGRAY)
                .setSelectOptions(0, 0, 0)
                .setTitleColor(Color.BLACK)
                .setSubmitColor(Color.GRAY)
                .setCancelColor(Color.GRAY)
                .setTitleBgColor(Color.WHITE)
                .setBgColor(Color.WHITE)
                .setTextColorCenter(Color.BLACK) //设置选中项文字颜色
                .isCenterLabel(false)
                .setLabels("\u65e5", "\u65f6", "\u5206")
                .setBackgroundId(0x66000000) //设置外部遮罩颜色
                .build();
        tpv2.setPicker(days4Warning,hours4Warning,minutes4Warning);


        //最多只能选择2个月
        tpv3 = new OptionsPickerView.Builder(this, (options1, options2, options3, view) -> {
                //返回三个的索引位置
                day4Chooseg = Integer.parseInt(days4Choose.get(options1));// 天
                hour4Choose = Integer.parseInt(hours4Choose.get(options1).get(options2)); // 时
                minute4Choose = Integer.parseInt(minutes4Choose.get(options1).get(options2).get(options3)); // 分
                // Picking a relative offset also overwrites the deadline. TimeHelper.getTargetTime
                // turns days, hours and minutes from now into the formatted deadline string.
                deadline_tv.setText(TimeHelper.getTargetTime(day4Chooseg,hour4Choose,minute4Choose));
                StringBuilder time = new StringBuilder();
            if (day4Chooseg > 0) time.append(day4Chooseg).append("\u5929");
            if (hour4Choose > 0) time.append(hour4Choose).append("\u65f6");
            if (minute4Choose > 0) time.append(minute4Choose).append("\u5206");
            if (time.length() == 0) time.append("0\u5206"); // 处理全0
            // 默认情况，即选的0天0小时0分
            after_time_tv.setText(time.toString());
        })
                .setTitleText("\u5373...\u540e")
                .setContentTextSize(20)
                .setDividerColor(Color.LTGRAY)
                .setSelectOptions(0, 0, 0)
                .setTitleColor(Color.BLACK)
                .setSubmitColor(Color.GRAY)
                .setCancelColor(Color.GRAY)
                .setTitleBgColor(Color.WHITE)
                .setBgColor(Color.WHITE)
                .setTextColorCenter(Color.BLACK) //设置选中项文字颜色
                .isCenterLabel(false)
                .setLabels("\u65e5", "\u65f6", "\u5206")
                .setBackgroundId(0x66000000) //设置外部遮罩颜色
                .build();

        tpv3.setPicker(days4Choose,hours4Choose,minutes4Choose);
    }

    @Override
    protected void onEventBusArrived(Object object) {
        if (object instanceof BaseEvent) {
            BaseEvent baseEvent = (BaseEvent) object;
        }
    }

    /**
     * Inflates one thumbnail row. Tapping the image opens the browser with this single picture,
     * and the delete button removes the picture from both img_paths and the strip.
     */
    private View AddFileImge(String img_path) {
        final View ItemView = LayoutInflater.from(this).inflate(R.layout.list_item_horlsview, null);
        // Measures with zero specs (unspecified) before the row is attached to any parent.
        ItemView.measure(0, 0);
        ImageView img = ItemView.findViewById(R.id.img);
        ImageView delete_bt = ItemView.findViewById(R.id.delete_bt);
        img.setOnClickListener(
                v ->
                        Encapsulation.MyIntentPutExtra(BrowsePictureActivity.class, new Object[]{
                                "current_idx", 0, "img_paths", new ArrayList<>(Collections.singletonList(img_path))})
        );
        Glide.with(this).load(new File(img_path))
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(img);
        delete_bt.setOnClickListener(
                v -> {
                    // Removes by value, so only the first matching path goes. After upImg has
                    // replaced the paths, the original path no longer matches.
                    img_paths.remove(img_path);
                    img_lsv.removeView(ItemView);
                    updateSmartExtractButton();
                }
        );
        return ItemView;
    }

    /**
     * Each image is named by the current millisecond. The local compressed copy has no extension,
     * while the remote name keeps the original one. net_imgs is cleared first so that repeated
     * calls do not add duplicate URLs. Returns false, at once, for a picture that cannot be read.
     */
    private boolean upImg() {
        net_imgs.clear();
        for (int i = 0; i < img_paths.size(); i++) {
            final long current_time = System.currentTimeMillis();
            final String ext = FileHelper.getFileEndWith(img_paths.get(i));
            try {
                FileHelper.revitionImageSize(img_paths.get(i), Constant.IMG_FOLDER + "img" + current_time);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // From here on img_paths points to the compressed copy, so a second call compresses
            // that copy again under a new name.
            img_paths.set(i, Constant.IMG_FOLDER + "img" + current_time);
            net_imgs.add(Constant.EventImgPath + current_time + ext);
            // The remote key "eventImg/" + millis + ext matches the file name at the end of the
            // URL added to net_imgs just above.
            FileHelper.UpFileWithThread("tcia", img_paths.get(i), "eventImg/" + current_time + ext);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for AddImg that carries data is handled; a cancelled pick
        // changes nothing.
        if (data != null && requestCode == AddImg && resultCode == RESULT_OK) {
            current_imgs.clear();
            current_imgs.addAll(Matisse.obtainPathResult(data));
            // The same batch goes to current_imgs for the thumbnails and is appended to img_paths
            // for upload and OCR.
            img_paths.addAll(Matisse.obtainPathResult(data));
            hd.sendEmptyMessage(AddImg);
            updateSmartExtractButton();
        }
    }

    private ImageView createToolbarButton(int iconRes) {
        // A 36 dp square button with 4/6/8/6 dp margins, centred vertically in the toolbar.
        int size = ScreenHelper.dp2px(36);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(ScreenHelper.dp2px(4), ScreenHelper.dp2px(6), ScreenHelper.dp2px(8), ScreenHelper.dp2px(6));
        params.gravity = Gravity.CENTER_VERTICAL;

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        int primary = androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary);
        // The AND keeps the colour's RGB and masks its alpha byte. An opaque primary colour gives
        // alpha 0x15 (about 8%) for the fill and 0x30 (about 19%) for the 1 dp outline.
        bg.setColor(primary & 0x15FFFFFF);
        bg.setStroke(ScreenHelper.dp2px(1), primary & 0x30FFFFFF);

        ImageView btn = new ImageView(this);
        btn.setImageResource(iconRes);
        btn.setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary));
        btn.setLayoutParams(params);
        btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = ScreenHelper.dp2px(6);
        btn.setPadding(pad, pad, pad, pad);
        btn.setBackground(bg);
        return btn;
    }

    private void updateSmartExtractButton() {
        // Returns early if the button has not been created yet.
        if (smartExtractBtn == null) return;
        boolean enabled = !img_paths.isEmpty() && !smartExtractBusy;
        smartExtractBtn.setEnabled(enabled);
        smartExtractBtn.setAlpha(enabled ? 1f : 0.4f);
    }

    private void smartExtractEventInfo() {
        // The busy flag keeps a second tap from starting a parallel run; it is set below and
        // cleared on each path that ends in a toast or in a filled form.
        if (smartExtractBusy) return;
        if (img_paths.isEmpty()) {
            ReApp.showToast("\u8bf7\u5148\u4e0a\u4f20\u81f3\u5c11\u4e00\u5f20\u56fe\u7247", ToastType.Info);
            return;
        }
        // The run is refused when the user's AI token balance is zero or less.
        if (ReApp.LUInfo.getTokens() <= 0) {
            ReApp.showToast("AI\u8f85\u52a9\u989d\u5ea6\u4e0d\u8db3", ToastType.Info);
            return;
        }
        smartExtractBusy = true;
        updateSmartExtractButton();
        pro_bar.setVisibility(View.VISIBLE);

        // The OCR model is loaded lazily on its own thread the first time. If loading fails, the
        // UI is reset on the main thread and extraction does not start.
        if (ReApp.OcrManager == null) {
            new Thread(() -> {
                try {
                    ReApp.InitOCRModel();
                } catch (Throwable e) {
                    ReApp.debug("OCR\u6a21\u578b\u521d\u59cb\u5316\u5931\u8d25: " + e.getMessage());
                    runOnUiThread(() -> {
                        pro_bar.setVisibility(View.GONE);
                        smartExtractBusy = false;
                        updateSmartExtractButton();
                        ReApp.showToast("OCR\u6a21\u578b\u521d\u59cb\u5316\u5931\u8d25", ToastType.Err);
                    });
                    return;
                }
                doSmartExtract();
            }, "ocr-init").start();
        } else {
            new Thread(this::doSmartExtract, "event-smart-extract").start();
        }
    }

    private void doSmartExtract() {
        StringBuilder sb = new StringBuilder();
        try {
            for (String path : img_paths) {
                // A file that cannot be decoded returns null and is skipped, so one bad picture
                // does not stop the rest.
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap == null) continue;
                List<OcrResultModel> res = ReApp.OCRBitmap(bitmap);
                // The bitmap is recycled right after OCR so that only one decoded picture is held
                // at a time.
                bitmap.recycle();
                if (res == null) continue;
                for (OcrResultModel model : res) {
                    String label = model.getLabel();
                    // Non-empty labels from every picture are joined by newlines into one text, in
                    // the order of img_paths.
                    if (label != null && !label.isEmpty()) sb.append(label).append("\n");
                }
            }
        } catch (BaseException e) {
            ReApp.debug("\u667a\u80fd\u63d0\u53d6OCR\u5f02\u5e38: " + e.getMessage());
            runOnUiThread(() -> {
                pro_bar.setVisibility(View.GONE);
                smartExtractBusy = false;
                updateSmartExtractButton();
                ReApp.showToast("OCR\u8bc6\u522b\u5931\u8d25", ToastType.Err);
            });
            return;
        } catch (Throwable e) {
            ReApp.debug("\u667a\u80fd\u63d0\u53d6OCR\u672a\u77e5\u5f02\u5e38: " + e.getMessage());
            runOnUiThread(() -> {
                pro_bar.setVisibility(View.GONE);
                smartExtractBusy = false;
                updateSmartExtractButton();
                ReApp.showToast("OCR\u8bc6\u522b\u5931\u8d25", ToastType.Err);
            });
            return;
        }
        // With no text at all, the model is not called and the user gets a toast instead.
        if (sb.length() == 0) {
            runOnUiThread(() -> {
                pro_bar.setVisibility(View.GONE);
                smartExtractBusy = false;
                updateSmartExtractButton();
                ReApp.showToast("\u672a\u8bc6\u522b\u5230\u4efb\u4f55\u6587\u5b57\u5185\u5bb9", ToastType.Info);
            });
            return;
        }
        // Still on the worker thread, so askLLMForEventInfo moves each UI update into
        // runOnUiThread.
        askLLMForEventInfo(sb.toString());
    }

    private void askLLMForEventInfo(String ocrText) {
        String system = "\u4f60\u662f\u4e00\u4e2a\u6cd5\u5f8b\u52a9\u7406\u3002\u8bf7\u4ece\u4e0b\u9762\u8fd9\u6bb5 OCR \u6587\u5b57\u4e2d\u63d0\u53d6\u552f\u4e00\u4e00\u6761\u9884\u8b66\u4e8b\u4ef6\u7684\u5173\u952e\u4fe1\u606f\uff0c\u6574\u7406\u6210\u5408\u6cd5JSON\uff08\u4e0d\u5141\u8bb8\u4efb\u4f55\u591a\u4f59\u6587\u5b57\u3001\u4e0d\u8981\u4f7f\u7528```\u4ee3\u7801\u5757\u5305\u88f9\uff09\uff0c\u5b57\u6bb5\u5fc5\u987b\u4e25\u683c\u5305\u542b\u4e24\u4e2a\u952e\uff1a\"\u5185\u5bb9\"\uff08\u4e8b\u4ef6\u7684\u5177\u4f53\u63cf\u8ff0\u6587\u672c\uff0c\u7b80\u6d01\u6e05\u6670\uff0c1-3\u53e5\u8bdd\uff09\u548c\"\u622a\u6b62\u65f6\u95f4\"\uff08\u4e8b\u4ef6\u7684\u7ed3\u675f\u65f6\u95f4\uff0c\u7edf\u4e00\u683c\u5f0f\u4e3aYYYY-MM-DD HH:mm:ss\uff0c\u65e0\u6cd5\u786e\u5b9a\u65f6\u586b\"\"\uff09\u3002\u5982\u679cOCR\u5185\u5bb9\u4e0d\u6784\u6210\u6709\u6548\u4e8b\u4ef6\u63cf\u8ff0\uff0c\u5c06\"\u5185\u5bb9\"\u7f6e\u4e3a\"\"\u3002";
        Encapsulation.AskLLMByStream(ocrText, system, null,
            result -> runOnUiThread(() -> {
                pro_bar.setVisibility(View.GONE);
                // Adds the reply's character count to the running token consumption for this
                // launch.
                ReApp.current_launch_tokens_consume += result.length();
                fillEventForm(result);
                smartExtractBusy = false;
                updateSmartExtractButton();
            }),
            e -> {
                ReApp.debug("\u667a\u80fd\u63d0\u53d6LLM\u8bf7\u6c42\u5931\u8d25: " + e.getMessage());
                runOnUiThread(() -> {
                    pro_bar.setVisibility(View.GONE);
                    smartExtractBusy = false;
                    updateSmartExtractButton();
                    ReApp.showToast("\u667a\u80fd\u63d0\u53d6\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", ToastType.Err);
                });
            }
        );
    }

    private void fillEventForm(String llmResponse) {
        // Anything that does not yield text starting with a brace or bracket is treated as no
        // result.
        String json = extractJson(llmResponse);
        if (json == null) {
            ReApp.showToast("\u672a\u80fd\u4ece\u56fe\u50cf\u4e2d\u63d0\u53d6\u5230\u6709\u6548\u7684\u4e8b\u4ef6\u4fe1\u606f", ToastType.Info);
            return;
        }
        try {
            JSONObject obj = JSON.parseObject(json);
            String content = obj.getString("\u5185\u5bb9");
            String deadline = obj.getString("\u622a\u6b62\u65f6\u95f4");
            // Missing keys become empty strings so the trims and checks below do not hit null.
            if (content == null) content = "";
            if (deadline == null) deadline = "";
            content = content.trim();
            deadline = deadline.trim();
            // Without content the form is left untouched, even if a deadline was found.
            if (content.isEmpty()) {
                ReApp.showToast("\u672a\u80fd\u4ece\u56fe\u50cf\u4e2d\u63d0\u53d6\u5230\u6709\u6548\u7684\u4e8b\u4ef6\u4fe1\u606f", ToastType.Info);
                return;
            }
            event_content_ed.setText(content);
            // Moves the cursor to the end of the inserted text.
            event_content_ed.setSelection(event_content_ed.getText().length());
            if (!deadline.isEmpty()) {
                try {
                    // 解析截止时间并格式化显示
                    Date parsedDate = TimeHelper.yyyy_MM_dd_HH_mm_ss.parse(deadline);
                    deadline_tv.setText(TimeHelper.yyyy_MM_dd_HH_mm_ss.format(parsedDate));

                    // 更新"X时后"
                    int[] after_time = TimeHelper.getTargetTimeAfter(parsedDate);
                    if (after_time[0] >= 1) {
                        after_time_tv.setText(after_time[0] + "\u5929" + after_time[1] + "\u65f6\u540e");
                    } else {
                        after_time_tv.setText(after_time[1] + "\u65f6\u540e");
                    }

                    // 默认提前1小时提醒
                    day4Warning = 0;
                    hour4Warning = 1;
                    minute4Warning = 0;
                    StringBuilder time = new StringBuilder();
                    if (day4Warning > 0) time.append(day4Warning).append(" \u5929 ");
                    if (hour4Warning > 0) time.append(hour4Warning).append(" \u65f6 ");
                    if (minute4Warning > 0) time.append(minute4Warning).append(" \u5206");
                    if (time.length() == 0) time.append("0 \u5206");
                    warning_tv.setText(time.toString());
                } catch (ParseException e) {
                    ReApp.debug("\u622a\u6b62\u65f6\u95f4\u683c\u5f0f\u89e3\u6790\u5931\u8d25: " + deadline);
                }
            }
            // Shown whenever content was filled, also when the deadline could not be used.
            ReApp.showToast("\u5df2\u81ea\u52a8\u586b\u5145\u9884\u8b66\u4e8b\u4ef6\u4fe1\u606f\uff08\u63d0\u9192\u65f6\u95f4\u4e3a\u622a\u6b62\u524d1\u5c0f\u65f6\uff09", ToastType.Suc);
        } catch (Throwable e) {
            ReApp.debug("\u4e8b\u4ef6\u4fe1\u606fJSON\u89e3\u6790\u5931\u8d25: " + e.getMessage());
            ReApp.showToast("\u672a\u80fd\u4ece\u56fe\u50cf\u4e2d\u63d0\u53d6\u5230\u6709\u6548\u7684\u4e8b\u4ef6\u4fe1\u606f", ToastType.Info);
        }
    }

    /**
     * Returns null for null input. An array passes this check, but JSON.parseObject then throws on
     * it, and fillEventForm answers with the no-result toast.
     */
    private String extractJson(String text) {
        if (text == null) return null;
        String json = TextHelper.extractJsonFromResponse(text).trim();
        if (json.startsWith("{") || json.startsWith("[")) {
            return json;
        }
        return null;
    }
}
