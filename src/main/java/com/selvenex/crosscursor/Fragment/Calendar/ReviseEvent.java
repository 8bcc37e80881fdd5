/*
 * Edits an existing schedule task passed as JSON in the "event" extra, showing its text and image
 * thumbnails and letting the user add up to 20 images or remove them. The list of image paths is
 * the single source for the thumbnail row and holds both already stored paths (those containing
 * the event image path) and local files from the picker. On save, local images are resized,
 * uploaded and replaced by their stored paths, and the revision is posted over HTTP. Only after
 * the server accepts it are removed stored images deleted, the task object updated and a revise
 * event broadcast before the screen closes.
 */
package com.selvenex.crosscursor.Fragment.Calendar;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.alibaba.fastjson.JSON;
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
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReviseEvent extends BaseActivity {
    /**
     * need_delete_imgs only ever collects stored paths, and its deletions are deferred so
     * cancelling the edit leaves remote images intact.
     */
    private final List<String> img_paths=new ArrayList<>(),need_delete_imgs=new ArrayList<>();
    private EditText event_content_ed;
    private LinearLayout img_lsv;
    private ScheduleTask event_obj;

    public ReviseEvent(){super("修改事件内容");}
    @Override
    protected int getLayoutId() {return R.layout.activity_revise_event;}
    @Override
    protected void onEventBusArrived(Object event) {}

    @Override
    protected void initChildView(){
        // initChildView depends on the caller putting the task JSON under "event".
        event_obj=JSON.parseObject(getIntent().getStringExtra("event"),ScheduleTask.class);
        img_paths.addAll(Encapsulation.parseJSONArray(event_obj.getImgs(),String.class));

        event_content_ed = findViewById(R.id.event_content_ed); event_content_ed.setText(event_obj.getContent());

        //刷新照片列表
        img_lsv=findViewById(R.id.event_img_ls_view); refreshImageList();
        //添加图片
        findViewById(R.id.event_img_bt).setOnClickListener(v -> {
            if(img_paths.size()>=20) ReApp.showToast("图片太多啦，考虑减少一点？",ToastType.Info);
            else{
                // If any permission is missing, all are requested and this tap ends without
                // opening the picker.
                for (String p : Constant.pickup_img_permissions)
                    if(PermissionChecker.checkSelfPermission(this,p)!= PermissionChecker.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,Constant.pickup_img_permissions,Constant.REQUEST_PERMISSION_CODE_PICKUP_IMG);
                        return;
                    }
                // The picker is limited to the remaining slots, e.g. 13 images allow 7 more.
                FileHelper.SelectImg(20-img_paths.size());
            }
        });
        AddCustomToolBarItem(new Object[]{R.drawable.svg_check_1,(View.OnClickListener) v->trySaveEvent()});
    }

    private void refreshImageList() {
        // The row is rebuilt from scratch so it always mirrors img_paths after picks.
        img_lsv.removeAllViews();
        for(String path : img_paths){
            View view = createImageView(path);
            img_lsv.addView(view);
        }
    }
    private View createImageView(String path) {
        View view = LayoutInflater.from(this).inflate(R.layout.list_item_horlsview, img_lsv, false);
        ImageView img=view.findViewById(R.id.img);
        ImageView delete_bt=view.findViewById(R.id.delete_bt);

        // The preview opens with just this one image at index 0.
        img.setOnClickListener(v -> Encapsulation.MyIntentPutExtra(BrowsePictureActivity.class,new Object[]{
                "current_idx",0,
                "img_paths",new ArrayList<>(Collections.singletonList(path))
        }));
        // Paths starting with "http" load as URLs and anything else as a local file.
        if(path.startsWith("http")) Glide.with(this).load(path).centerCrop().transition(DrawableTransitionOptions.withCrossFade()).into(img);
        else Glide.with(this).load(new File(path)).centerCrop().transition(DrawableTransitionOptions.withCrossFade()).into(img);
        delete_bt.setOnClickListener(v -> confirmDeleteImage(path, view));

        return view;
    }
    private void confirmDeleteImage(String path, View view){
        GED=new GEDialog(4,true,"系统","是否要删除该图像？");
        GED.setNagativeBt("取消",v->GED.dismiss());
        GED.setConfirmBt("确认",v->{
            // Local picks are simply dropped, while stored images are queued for remote deletion
            // at save time.
            if(path.contains(Constant.EventImgPath)) need_delete_imgs.add(path);//要删除云图
            img_paths.remove(path);
            img_lsv.removeView(view);
            GED.dismiss();
        });
    }

    private void trySaveEvent(){
        final String content=event_content_ed.getText().toString().trim();
        // Content that is blank after trimming blocks saving.
        if(content.isEmpty()) ReApp.showToast("请完善表单",ToastType.Info);
        else{
            GED=new GEDialog(4,true,"系统","是否保存更改？");
            GED.setNagativeBt("取消",v->GED.dismiss());
            GED.setConfirmBt("确认",v->{
                GED.dismiss(); saveEvent(content);
            });
        }
    }
    private void saveEvent(String content){
        pro_bar.setVisibility(View.VISIBLE);
        //2.上传新图并整理路径
        final List<String> final_imgs=new ArrayList<>();
        for(String img:img_paths){
            // Stored images keep their path, and only local files go through resize and upload.
            if(img.contains(Constant.EventImgPath)) final_imgs.add(img);//原图的加进去就好了
            else {
                // The millisecond timer names both the resized temp file and the remote key, e.g.
                // timer 12345 with suffix ".jpg" gives key "eventImg/12345.jpg" and stored path
                // EventImgPath+"12345.jpg".
                long timer = System.currentTimeMillis();
                String suffix = FileHelper.getFileEndWith(img);
                // A failed resize aborts the whole save before any HTTP call, hiding the progress
                // bar.
                try {FileHelper.revitionImageSize(img,Constant.IMG_FOLDER+"img"+timer);} catch (IOException e) {e.printStackTrace(); pro_bar.setVisibility(View.GONE); ReApp.showToast("异常 ErrCode:RE1",ToastType.Err); return;}
                FileHelper.UpFileWithThread("tcia",Constant.IMG_FOLDER+"img"+timer,"eventImg/"+timer+suffix);
                final_imgs.add(Constant.EventImgPath+timer+suffix);
            }
        }
        //Http存数据库
        Encapsulation.MyHttp(Constant.ReviseEvent,new String[]{"id",event_obj.getId()+"","content",content,"imgs",JSON.toJSONString(final_imgs)},new String[]{"isJson"},new HttpIF() {
            // The request carries the id, the trimmed content and the final path list as a JSON
            // array string.
            @Override
            public void onSuc(int code, String data){
                // Remote deletion runs only here, and each key is the part of the path after
                // "eventImg/".
                pro_bar.setVisibility(View.GONE);
                //删除云图
                for(String img:need_delete_imgs) FileHelper.deleteBosFile("tcia","eventImg/"+img.split("eventImg/")[1]);
                need_delete_imgs.clear();
                // The local task is brought in line with what the server stored before being
                // broadcast, so listeners receive the new content and image list.
                event_obj.setContent(content); event_obj.setImgs(JSON.toJSONString(final_imgs));
                ReApp.eventPost(new BaseEvent(EventBusType.ReviseEventEvent,event_obj));
                ReApp.showToast("修改成功",ToastType.Suc);
                finish();
            }
            // On failure img_paths and the deletion queue are kept, so saving again retries with
            // the same state.
            @Override
            public void onErr(String msg){pro_bar.setVisibility(View.GONE); ReApp.showToast("异常 ErrCode:RE1",ToastType.Err);}
        });
    }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { //选择图或拍照成功回调
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with an OK result and data is handled, and the picked paths are
        // appended before the row is rebuilt.
        if (requestCode == 1 && resultCode == RESULT_OK && data!= null) { //选择图
            img_paths.addAll(Matisse.obtainPathResult(data));
            refreshImageList();
        }
    }
}
