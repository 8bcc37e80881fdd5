/*
 * Shows the image paths passed in the intent as a swipeable, zoomable gallery that opens at a
 * given index and shows a page counter. Each page asks Glide for a screen-sized bitmap and stores
 * it by position in loadedBitmaps. currentBitmap follows the selected page: it is set when that
 * page's load finishes or when the user swipes to a page already loaded. Both toolbar actions read
 * currentBitmap. OCR first checks permissions and lazily loads the model on a shared single-thread
 * executor, then opens the results screen. Send-to-PC asks for confirmation and then uploads the
 * picture as a temporary file.
 */
package com.selvenex.crosscursor.Activity.Function;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.baidu.ai.edge.core.base.BaseException;
import com.baidu.ai.edge.core.ocr.OcrResultModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.chrisbanes.photoview.PhotoView;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.Interface.SendX2PC;
import com.selvenex.crosscursor.OCR.ChooseOCRResults;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.DepthPageTransformer;
import com.selvenex.crosscursor.Widget.GEDialog;
import com.selvenex.crosscursor.Widget.ViewPagerFixed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class BrowsePictureActivity extends BaseActivity {

    /**
     * Index of the selected page, seeded from "current_idx"; load callbacks compare their own
     * position against it.
     */
    private int currentnum=0;
    private List<String> img_paths;
    /**
     * One flag for all pages: any page starting a load sets it, and any page's success or failure
     * clears it, so it reflects the latest callback rather than only the selected page.
     */
    private boolean is_loading_data = false;
    private TextView img_num_tv;
    /**
     * Bitmaps delivered by Glide, kept by page position as they arrive and until their page is
     * destroyed.
     */
    private final List<Bitmap> loadedBitmaps = new ArrayList<>();
    /**
     * Bitmap of the selected page, or null until that page's load has delivered; both toolbar
     * actions read it.
     */
    private Bitmap currentBitmap = null;
    public BrowsePictureActivity() {
        super("浏览图片");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_browse_pic;
    }

    @Override
    protected void onEventBusArrived(Object Event) {

    }

    @Override
    protected void initChildView() {
        // The list's size is read directly below, so the "img_paths" extra must be present.
        img_paths=getIntent().getStringArrayListExtra("img_paths");
        currentnum=getIntent().getIntExtra("current_idx",0);

        img_num_tv = (TextView) findViewById(R.id.img_num_tv);
        if (img_paths.size()==1){
            img_num_tv.setVisibility(View.GONE);
        }
        ViewPagerFixed tp =findViewById(R.id.picvp);
        tp.setPageTransformer(true, new DepthPageTransformer());
        MyAdapter adapter=new MyAdapter();
        tp.setAdapter(adapter);
        tp.setOnPageChangeListener(new MyPageChangeListener());
        // Only the pages beside the shown one are kept; a page further away is destroyed, which
        // releases its bitmap, and loads again when it comes back.
        tp.setOffscreenPageLimit(1);
        tp.setCurrentItem(currentnum);
        // The counter is 1-based; for example, current_idx 2 with five paths shows "3/5".
        img_num_tv.setText((currentnum+1)+"/"
                +img_paths.size());



        // Two icon/listener pairs: the first runs OCR on the shown picture, the second sends it to
        // the PC.
        AddCustomToolBarItem(R.drawable.svg_ocr,(View.OnClickListener) view -> {
            // If any listed permission is missing, all of them are requested together and this tap
            // ends, so the user must tap again after granting.
            for (String permission : Constant.ocr_scan_permissions) {
                if (PermissionChecker.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, Constant.ocr_scan_permissions, Constant.REQUEST_PERMISSION_CODE_OCR);
                    return;
                }
            }
            // The model loads lazily. The check is repeated inside the task because two quick taps
            // can queue two tasks on the single thread, and the second then skips init.
            if (ReApp.OcrManager == null){
                if (ReApp.executor == null){
                    // Created once and kept on ReApp, so every caller shares the same background
                    // thread.
                    ReApp.executor = Executors.newSingleThreadExecutor();
                }
                ReApp.executor.execute(() -> {
                    // The progress bar is changed only through runOnUiThread, because this code
                    // runs on the executor thread.
                    runOnUiThread(()-> pro_bar.setVisibility(View.VISIBLE));
                    try {
                        if (ReApp.OcrManager == null){
                            ReApp.InitOCRModel();
                        }
                    } catch (BaseException e) {
                        // A failed init is printed and shown to the user; OCRIMG does not run.
                        e.printStackTrace();
                        runOnUiThread(()-> {
                            pro_bar.setVisibility(View.GONE);
                            ReApp.showToast("OCR模型初始化失败",ToastType.Info);
                        });
                        return;
                    }
                    // OCRIMG runs on the UI thread only after init succeeds.
                    runOnUiThread(()-> {
                        pro_bar.setVisibility(View.GONE);
                        OCRIMG();
                    });
                });
            }else{
                OCRIMG();
            }
        },R.drawable.svg_send_2_pc,(View.OnClickListener) view -> {
            GED =new GEDialog(4,true,"系统","是否发送到PC");
            GED.setNagativeBt("取消",view1 -> GED.dismiss());
            GED.setConfirmBt("确认",view1 -> {
                GED.dismiss();
                // currentBitmap is written through FileHelper.saveBitmap under the name "temp",
                // and its return value is passed to sendImg2pc; both outcomes are reported as
                // toasts.
                Encapsulation.sendImg2pc(FileHelper.saveBitmap(currentBitmap,"temp"),"手机图像",new SendX2PC(){
                    @Override
                    public void onSuc(String msg) {
                        ReApp.showToast(msg, ToastType.Suc);
                    }
                    @Override
                    public void onErr(String msg) {
                        ReApp.showToast(msg,ToastType.Info);
                    }
                });
            });
        });
    }

    /**
     * Returns quietly while a load is in flight or no bitmap is selected. Otherwise it runs
     * ReApp.OCRBitmap on the calling thread. Non-empty results start ChooseOCRResults with the
     * list as fastjson text plus the bitmap's width and height under the keys as spelled, and an
     * empty list gives a toast instead.
     */
    private void OCRIMG() {
        if (isLoading() || getCurrentBitmap() == null){
            return;
        }
        try {
            List<OcrResultModel> res = ReApp.OCRBitmap(getCurrentBitmap());
            if (!res.isEmpty()){
                Encapsulation.MyIntentPutExtra(ChooseOCRResults.class,"datas", JSON.toJSONString(res),"imageWidth",getCurrentBitmap().getWidth(),"imageHight",getCurrentBitmap().getHeight());
            }else{
                ReApp.showToast("未能从选取图像中提取到文字内容",ToastType.Info);
            }

        } catch (BaseException e) {
            // An OCR error is logged and shown to the user.
            ReApp.debug(e.getMessage());
            ReApp.showToast("文字识别失败",ToastType.Info);
        }
    }

    /**
     * One page per path. The page view is itself the key object returned by instantiateItem, so
     * isViewFromObject compares by identity.
     */
    private class MyAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return img_paths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @SuppressLint("CheckResult")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            pro_bar.setVisibility(View.VISIBLE);
            PhotoView photoView=new PhotoView(container.getContext());
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            is_loading_data = true;
            // The picture is decoded to fit the screen's longer side, never enlarged, and the page
            // keeps its request so that destroyItem can release the bitmap.
            int side = Math.max(container.getResources().getDisplayMetrics().widthPixels, container.getResources().getDisplayMetrics().heightPixels);
            // The Glide target is stored as the view's tag, and destroyItem reads it back as a
            // CustomTarget to clear it.
            photoView.setTag(Glide.with(container.getContext()).asBitmap().load(img_paths.get(position)).centerInside().transition(BitmapTransitionOptions.withCrossFade()).into(new CustomTarget<Bitmap>(side, side) {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    pro_bar.setVisibility(View.GONE);
                    is_loading_data = false;
                    photoView.setImageBitmap(resource);
                    // Kept at the page's own position (pages load in any order).
                    while (loadedBitmaps.size() <= position) loadedBitmaps.add(null);
                    loadedBitmaps.set(position,resource);
                    // When the selected page finishes after onPageSelected has already stored
                    // null, this is where currentBitmap gets that page's bitmap.
                    if (position == currentnum){
                        currentBitmap=resource;
                    }
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    pro_bar.setVisibility(View.GONE);
                    is_loading_data =false;
                }
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                    // The bitmap goes back to Glide, so neither the page nor the list keeps it.
                    photoView.setImageDrawable(placeholder);
                    // The bounds check covers a clear that comes before any bitmap was stored at
                    // this position.
                    if (position < loadedBitmaps.size()) loadedBitmaps.set(position, null);
                }
            }));
            container.addView(photoView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Clearing the target by its tag makes Glide call onLoadCleared, which drops the
            // page's bitmap from the view and the list.
            container.removeView((View)object);
            Glide.with(container.getContext()).clear((CustomTarget<?>) ((View) object).getTag());
        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(@Nullable Parcelable state, @Nullable ClassLoader loader) {

        }
    }

    //页卡切换监听
    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) { }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        //页面改变后激发，position代表此时在哪个页面
        @Override
        public void onPageSelected(int position) {
            // The counter is updated first; then the bitmap is taken from the list, or set to null
            // if this page has not loaded yet, in which case onResourceReady fills it in later.
            currentnum=position;
            img_num_tv.setText((currentnum+1)+"/"
                    +img_paths.size());
            if (position < loadedBitmaps.size()){
                currentBitmap = loadedBitmaps.get(position);
            }else{
                currentBitmap = null;
            }
        }

    }
    public Bitmap getCurrentBitmap(){
        return currentBitmap;
    }
    public boolean isLoading(){
        return is_loading_data;
    }
    /**
     * Returns the live list itself, so callers see its later changes.
     */
    public List<Bitmap> getLoadedBitmaps(){
        return loadedBitmaps;
    }
}
