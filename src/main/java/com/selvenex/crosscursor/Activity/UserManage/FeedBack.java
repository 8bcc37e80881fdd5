/*
 * Collects a bug report or suggestion with up to nine attached pictures and posts it together with
 * a device description. Picked pictures are added to img_paths and shown as thumbnails through the
 * main-thread handler. Each thumbnail's delete button removes its path again. On submit, upImg
 * compresses each attached picture, starts its upload and records its remote name in net_imgs,
 * which the request then sends as a JSON array. The request is built only after upImg returns.
 */
package com.selvenex.crosscursor.Activity.UserManage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Activity.Function.BrowsePictureActivity;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeedBack extends BaseActivity {
    private LinearLayout img_lsv;
    /**
     * Request code that onActivityResult expects for picker results.
     */
    private final static int AddImg=1;
    /**
     * Local paths of every currently attached picture. The nine-picture limit and upImg both read
     * it, and thumbnail delete buttons remove from it.
     */
    private final List<String>img_paths=new ArrayList<>();
    private String deviceInfo;//设备信息
    /**
     * Runs on the main looper. Message 1 appends one thumbnail per path in current_imgs, which
     * holds only the latest batch, so earlier thumbnails are not added twice.
     */
    private final Handler hd=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what==1){
                for (String s : current_imgs) {
                    img_lsv.addView(AddFileImge(s));
                }
            }
        }
    };
    /**
     * Remote names produced by upImg, serialized into the "imgs" field of the request.
     */
    private final List<String> net_imgs=new ArrayList<>();
    private final List<String> current_imgs=new ArrayList<>();//本次新选择的图片，用于添加到图片列表
    public FeedBack() {
        super("BUG及改进建议反馈");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feed_back;
    }

    @Override
    protected void initChildView() {
        // Builds a single line of the form "Manufacturer: … Model: … Android Version: … SDK
        // Version: …" from the Build constants.
        deviceInfo="Manufacturer: " + Build.MANUFACTURER + " Model: " + Build.MODEL + " Android Version: " + Build.VERSION.RELEASE + " SDK Version: " + Build.VERSION.SDK_INT;
        EditText feedack_ed=findViewById(R.id.feedack_ed);
        img_lsv=findViewById(R.id.bug_img_ls_view);
        TextView remain_char_tv=findViewById(R.id.remain_char_tv);

        //shape1下移，shape2上移
        View shape1 = findViewById(R.id.shape1);
        View shape2 = findViewById(R.id.shape2);
        Animation slideAnimation = AnimationUtils.loadAnimation(this, R.anim.move_down);
        Animation slide_up = AnimationUtils.loadAnimation(this, R.anim.move_up);
        shape1.startAnimation(slideAnimation);
        shape2.startAnimation(slide_up);

        // Ties the input to the remaining-character label, with 255 as the count passed in.
        Encapsulation.SetUpCharWatcher(feedack_ed,remain_char_tv,255);
        findViewById(R.id.bug_img_bt).setOnClickListener((view)->{
            // With nine pictures attached the picker is refused. Otherwise it is offered the
            // remaining slots: for example, with 4 attached it gets 9 − 4 = 5.
            if (img_paths.size()>=9) {
                ReApp.showToast("图片太多啦，考虑减少一点？", ToastType.Info);
                return;
            }
            for (String s : Constant.pickup_img_permissions) {
                if (PermissionChecker.checkSelfPermission(FeedBack.this, s) != PermissionChecker.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(FeedBack.this,Constant.pickup_img_permissions,Constant.REQUEST_PERMISSION_CODE_PICKUP_IMG);
                    return;
                }
            }
            FileHelper.SelectImg(9-img_paths.size());
        });
        // Toolbar submit: the trimmed text must be non-empty before feedBack runs.
        AddCustomToolBarItem(new Object[]{R.drawable.svg_check_1,(View.OnClickListener) (view)->{
            String content=feedack_ed.getText().toString().trim();
            if (content.isEmpty()){
                ReApp.showToast("请输入反馈内容", ToastType.Info);
                return;
            }
            feedBack(content);
        }});
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode==Constant.REQUEST_PERMISSION_CODE_PICKUP_IMG){
            if (grantResults.length>0&&grantResults[0] == PermissionChecker.PERMISSION_GRANTED) {
                // Recomputes the remaining slots, since the grant arrives after the original
                // click.
                FileHelper.SelectImg(9-img_paths.size());
            }else {
                ReApp.showToast("权限被拒绝，无法读取本地相册",ToastType.Err);
            }
        }
    }

    @Override
    protected void onEventBusArrived(Object event) {

    }

    //反馈BUG或者改进建议
    private void feedBack(String content){
        pro_bar.setVisibility(View.VISIBLE);
        // upImg runs synchronously, before the request is built, so net_imgs already holds this
        // submission's remote names. The compression happens on the UI thread.
        if (!img_paths.isEmpty()){
            upImg();
        }
        // Sends device info, phone, name, content and the JSON array of net_imgs, with "Suc" as
        // the expected response. On success the screen closes.
        Encapsulation.MyHttp(Constant.FeedBack,new String[]{"deviceInfo",deviceInfo,"phone",ReApp.LUInfo.getPhone(),"name",ReApp.LUInfo.getName(),"content",content,"imgs",JSON.toJSONString(net_imgs)},new String[]{"Suc"},new HttpIF(){
            @Override
            public void onSuc(int result, String response) {
                pro_bar.setVisibility(View.GONE);
                ReApp.showToast("感谢您的反馈！",ToastType.Suc);
                finish();
            }

            @Override
            public void onErr(String errMsg) {
                pro_bar.setVisibility(View.GONE);
                ReApp.showToast("异常 ErrCode:FB1",ToastType.Err);
            }
        });
    }
    @SuppressLint("InflateParams")
    private View AddFileImge(String filePath){
        // Inflated without a parent; the view is attached later by the handler.
        View v= LayoutInflater.from(this).inflate(R.layout.list_item_horlsview,null);
        v.measure(0,0);
        ImageView img=v.findViewById(R.id.img);
        ImageView delete_bt=v.findViewById(R.id.delete_bt);

        // Tapping a thumbnail opens the picture browser with a one-item list at index 0.
        img.setOnClickListener(e-> Encapsulation.MyIntentPutExtra(BrowsePictureActivity.class,new Object[]{"current_idx",0,"img_paths",new ArrayList<>(Collections.singletonList(filePath))}));

        Glide.with(this).load(new File(filePath)).centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(img);
        // Removes the first matching path and this thumbnail. net_imgs is only rebuilt on the next
        // upImg.
        delete_bt.setOnClickListener(e->{
            img_paths.remove(filePath);
            img_lsv.removeView(v);
        });
        return v;
    }
    /**
     * 上传图片
     */
    private void upImg(){
        // Cleared so a retry after a failed request does not append names twice.
        net_imgs.clear();
        for (int i=0;i<img_paths.size();++i){
            // One timestamp names both the local compressed file and the remote key, for example
            // upPath "img" + t and remote "bugImg/" + t + the original's extension.
            long time=System.currentTimeMillis();
            String endWith=FileHelper.getFileEndWith(img_paths.get(i));
            String upPath=Constant.IMG_FOLDER+"img"+time;
            try {
                // A picture that cannot be read is left out of the upload and of the feedback.
                FileHelper.revitionImageSize(img_paths.get(i),upPath);
            } catch (IOException e) {
                e.printStackTrace();
                continue;
            }
            // img_paths keeps the picked originals; the compressed copy is only uploaded.
            net_imgs.add(Constant.BosBugImgPath +time+endWith);
            // The upload is given no callback, so feedBack goes on to the request as soon as this
            // loop ends.
            FileHelper.UpFileWithThread("tcia",upPath, "bugImg/" + time+endWith);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unlike the avatar screen, a picker result is accepted only with RESULT_OK and request
        // code AddImg.
        if (data!=null&&requestCode==AddImg&&resultCode==RESULT_OK){
            current_imgs.clear();
            current_imgs.addAll(Matisse.obtainPathResult(data));
            // The new paths are appended to img_paths, while current_imgs is replaced so the
            // handler adds thumbnails only for this batch.
            img_paths.addAll(Matisse.obtainPathResult(data));
            hd.sendEmptyMessage(1);
        }
    }
}
