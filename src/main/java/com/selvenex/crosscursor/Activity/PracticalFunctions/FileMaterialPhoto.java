/*
 * Runs a camera screen that shoots a numbered sequence of document pages and can export them
 * together. CameraX feeds each preview frame to processImage on one background thread. There, OCR
 * suggests a name and a PyTorch model finds four page corners, which are stored in rect and drawn
 * on doc_edge_view. A capture warps the new photo using rect, names it from the time, group and
 * index fields, and appends it to res, which the ViewPager shows through MyAdapter. Capturing does
 * nothing until startCamera has run after the TextureView surface becomes available, since
 * imageCapture stays null until then.
 */
package com.selvenex.crosscursor.Activity.PracticalFunctions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.Image;
import android.os.Parcelable;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.baidu.ai.edge.core.base.BaseException;
import com.baidu.ai.edge.core.ocr.OcrResultModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.google.common.util.concurrent.ListenableFuture;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Bean.BitmapItem;
import com.selvenex.crosscursor.DocScan.DocEdgeView;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.Interface.OnBitmapCapturedListener;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.DepthPageTransformer;
import com.selvenex.crosscursor.Widget.GEDialog;
import com.selvenex.crosscursor.Widget.ViewPagerFixed;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.pytorch.IValue;
import org.pytorch.Tensor;
import org.pytorch.torchvision.TensorImageUtils;

/**
 * res is the single ordered list of pages; the pager, the page label, deletion and export all read
 * it by index.
 */
public class FileMaterialPhoto extends BaseActivity {

    /** DocScan线程池 */
    private ExecutorService cameraExecutor;
    /** 处理后的bitmap集合 */
    private final List<BitmapItem> res = new ArrayList<>();
    /** DocScan结果视图 */
    private DocEdgeView doc_edge_view;
    /** 拍摄缩略显示 */
    private ImageView thumbnailView;
    /** 几个TextView */
    private TextView serial_number_tv, current_recommend_name_tv, img_num_tv;
    /** 几个EditText */
    private EditText time_ed, name_ed;
    /** 历史记录表单 */
    private RelativeLayout history_lay;

    /** 用于缩小放大等功能 */
    private ViewPagerFixed viewPager;
    /** 页码导航 */
    private int currentnum = 0;

    /** camera input bitmap */
    private Bitmap camera_input;
    /** 自动预设名称 */
    private String current_recommend_name = "";
    /** 当前序号 */
    private int current_idx = 0;
    /** 当前拍摄组序号 */
    private String group_id = "";

    private MyAdapter myAdapter;

    /** 相机 */
    private ProcessCameraProvider cameraProvider;
    /**
     * The use cases are kept in fields so onResume can bind the same objects again.
     */
    private Preview preview;
    private ImageCapture imageCapture;
    private ImageAnalysis imageAnalysis;
    private CameraSelector cameraSelector;
    /**
     * Four x,y corner pairs as 0..1 fractions of the frame, here the whole frame in the order
     * (0,0), (1,0), (1,1), (0,1). It is static, so every instance shares it; processImage writes
     * it and capture reads it.
     */
    private static float[] rect = new float[]{0,0, 1,0, 1,1, 0,1};//full

    public FileMaterialPhoto() {
        super("材料文件顺序拍摄");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_file_matria_photo;
    }

    @Override
    protected void onEventBusArrived(Object o) {

    }

    @Override
    protected void initChildView() {

        // The group stamp goes into every file name, so pages shot in one group share it until
        // intelligent naming starts a new group.
        group_id = System.currentTimeMillis() + "";

        doc_edge_view = findViewById(R.id.doc_edge_view);
        thumbnailView = findViewById(R.id.photoThumbnail);
        TextureView texture_view = findViewById(R.id.texture_view);
        img_num_tv = findViewById(R.id.img_num_tv);
        history_lay = findViewById(R.id.history_lay);
        current_recommend_name_tv = findViewById(R.id.current_recommend_name_tv);
        serial_number_tv = findViewById(R.id.serial_number_tv);
        time_ed = findViewById(R.id.time_ed);
        name_ed = findViewById(R.id.name_ed);

        findViewById(R.id.zip_bt).setOnClickListener(v -> {
            if (history_lay.getVisibility() == View.VISIBLE) {
                history_lay.setVisibility(View.GONE);
            } else {
                // Only a GONE panel fades in, so a panel in the INVISIBLE state stays hidden.
                if (history_lay.getVisibility() == View.GONE) {
                    Encapsulation.fadeIn(history_lay);
                }
            }
        });

        findViewById(R.id.capture_bt).setOnClickListener(v -> {
            if (imageCapture == null) return;
            // With no time entered, the dialog only fills in the time field (empty input becomes
            // "UnknownTime") and returns without shooting, so the user must press capture again.
            if (time_ed.getText().toString().isEmpty()) {
                GED = new GEDialog(5, false, "系统", "请输入将拍摄材料的时间\n(不输入则默认为UnknownTime)");
                GED.setEdite("如2001年1月1日则是：20010101", "number");
                GED.setConfirmBt("确定", view1 -> {
                    GED.dismiss();
                    String s = GED.getEDString();
                    time_ed.setText(s.isEmpty() ? "UnknownTime" : s);
                });
                return;
            } else {
                // The thumbnail shows the latest analysis frame, not the photo being taken.
                showThumbnailView();
            }
            pro_bar.setVisibility(View.VISIBLE);
            // The callback arrives on the main executor, so the warp and naming run on a new
            // thread and the list update is posted back to the UI thread.
            takeDocPhoto(new OnBitmapCapturedListener() {
                @Override
                public void onBitmapCaptured(Bitmap bitmap) {
                    new Thread(() -> {
                        // The warp uses the corners in rect at the moment the photo arrives, not
                        // when the button was pressed.
                        Bitmap ok = Encapsulation.ours_method_best(Encapsulation.perspective_transform(bitmap, rect));
                        String name = time_ed.getText().toString() + "_" + group_id + "#" + current_idx + "@" + name_ed.getText().toString() + ".jpg";
                        BitmapItem item = new BitmapItem(name, ok);
                        runOnUiThread(() -> {
                            res.add(item);
                            // The new page is always last, so the label shows n/n.
                            img_num_tv.setText(res.size() + "/" + res.size() + "\n" + name);
                            currentnum = res.size();
                            myAdapter.notifyDataSetChanged();
                            if (!res.isEmpty()) {
                                viewPager.setCurrentItem(res.size() - 1, false);
                            }
                            // Caps the number of pages the pager keeps alive at three.
                            viewPager.setOffscreenPageLimit(Math.min(res.size(), 3));
                            // The index only advances after a page has been processed, so a failed
                            // capture does not use up a number.
                            current_idx++;
                            serial_number_tv.setText("_GroupID#" + current_idx + "@");
                            pro_bar.setVisibility(View.GONE);
                        });
                    }).start();
                }

                @Override
                public void onCaptureFailed(Exception exception) {
                    ReApp.showToast("拍照失败", ToastType.Info);
                    pro_bar.setVisibility(View.GONE);
                }
            });
        });

        // Starts a new group: clears the time, resets the index to 0, takes a fresh stamp and
        // copies the current OCR suggestion into the name field.
        findViewById(R.id.intelligent_naming_bt).setOnClickListener(v -> {
            time_ed.setText("");
            time_ed.setHint("20XXXXXX");
            ReApp.showToast("请输入材料原始时间", ToastType.Info);
            current_idx = 0;
            group_id = System.currentTimeMillis() + "";
            name_ed.setText(current_recommend_name_tv.getText().toString());
            serial_number_tv.setText("_GroupID#" + current_idx + "@");
        });

        // The same single thread runs frame analysis and the surface release callback.
        cameraExecutor = Executors.newSingleThreadExecutor();
        texture_view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                // The camera starts only here, once the TextureView surface exists, because the
                // preview draws into that texture.
                startCamera(surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                // Returning true lets the TextureView release the texture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

            }
        });

        AddCustomToolBarItem(R.drawable.svg_zip, (View.OnClickListener) v -> {
            GED = new GEDialog(4, true, "系统", "是否导出所有拍摄图像为ZIP文件");
            GED.setNagativeBt("取消", v1 -> GED.dismiss());
            GED.setConfirmBt("确认", v1 -> {
                GED.dismiss();
                // An empty list exports nothing; otherwise the base name is the first page's name
                // plus the current millis, and the screen closes after saving.
                if (!res.isEmpty()) {
                    pro_bar.setVisibility(View.VISIBLE);
                    new Thread(() -> {
                        FileHelper.saveBitmapsGroupedAsPDFAndZip(FileMaterialPhoto.this, res, res.get(0).getName() + System.currentTimeMillis());

                        runOnUiThread(() -> {
                            pro_bar.setVisibility(View.GONE);
                            ReApp.showToast("保存成功", ToastType.Info);
                            finish();
                        });
                    }).start();
                }
            });
        });


        viewPager = findViewById(R.id.picvp);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        myAdapter = new MyAdapter();
        viewPager.setAdapter(myAdapter);
        viewPager.setOnPageChangeListener(new MyPageChangeListener());

        // At least one page must remain; after a removal the pager jumps to the last page.
        findViewById(R.id.delete_img_bt).setOnClickListener(v -> {
            if (res.size() > 1) {
                GED = new GEDialog(4, true, "系统", "是否删除该张图像");
                GED.setNagativeBt("取消", v12 -> GED.dismiss());
                GED.setConfirmBt("确认", v12 -> {
                    GED.dismiss();
                    res.remove(currentnum);
                    myAdapter.notifyDataSetChanged();
                    if (!res.isEmpty()) {
                        viewPager.setCurrentItem(res.size() - 1, false);
                    }
                    viewPager.setOffscreenPageLimit(Math.min(res.size(), 3));
                    img_num_tv.setText(currentnum + 1 + "/" + res.size() + "\n" + res.get(currentnum).getName());
                });
            } else {
                ReApp.showToast("至少应该有一张图像", ToastType.Info);
            }
        });

        serial_number_tv.setText("_GroupID#" + current_idx + "@");
    }

    /**
     * Fades and scales the thumbnail from 0.8 to full size over 300 ms, holds it for 1000 ms, then
     * fades it out over 500 ms and sets it to GONE, about 1.8 s in total.
     */
    private void showThumbnailView(){
        thumbnailView.setImageBitmap(camera_input);
        thumbnailView.setVisibility(View.VISIBLE);
        thumbnailView.setAlpha(0f);
        thumbnailView.setScaleX(0.8f);
        thumbnailView.setScaleY(0.8f);
        thumbnailView.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(300)
                .withEndAction(() -> {
                    thumbnailView.postDelayed(() -> {
                        thumbnailView.animate()
                                .alpha(0f)
                                .setDuration(500)
                                .withEndAction(() -> thumbnailView.setVisibility(View.GONE));
                    }, 1000);
                });
    }

    /**
     * Keeps currentnum and the "position/count plus name" label in step with the visible page.
     */
    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            currentnum = position;
            String name = res.get(currentnum).getName();
            img_num_tv.setText(currentnum + 1 + "/" + res.size() + "\n" + name);
        }
    }

    /**
     * Builds one zoomable PhotoView per page of res.
     */
    private class MyAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return res.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public void finishUpdate(@NonNull View container) {

        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, which
            // keeps pages correct after a deletion shifts positions.
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The progress bar stays visible until Glide either delivers the image or reports a
            // failure.
            pro_bar.setVisibility(View.VISIBLE);
            PhotoView photoView = new PhotoView(container.getContext());
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            PhotoViewAttacher attacher = new PhotoViewAttacher(photoView);
            Bitmap bitmap = res.get(position).getBitmap();
            Glide.with(container.getContext())
                    .load(bitmap)
                    .fitCenter()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(new ImageViewTarget<Drawable>(photoView) {
                        @Override
                        protected void setResource(@Nullable Drawable resource) {
                            photoView.setImageDrawable(resource);
                            pro_bar.setVisibility(View.GONE);
                            // The attacher is refreshed after the drawable changes so its zoom
                            // matrix fits the new image.
                            attacher.update();
                        }

                        // 失败时也要隐藏进度条
                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            pro_bar.setVisibility(View.GONE);
                        }
                    });
            // The view itself is the key object, which matches the identity test in
            // isViewFromObject.
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        @Override
        public void destroyItem(@NonNull View container, int position, @NonNull Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void startUpdate(@NonNull View container) {

        }

        @Override
        public Parcelable saveState() {
            // Keeps no pager state, so pages are rebuilt from res.
            return null;
        }

        @Override
        public void restoreState(@Nullable Parcelable state, @Nullable ClassLoader loader) {

        }
    }

    /**
     * Needs startCamera to have set imageCapture first. The frame is closed right after conversion
     * and before the listener runs, so its buffer is handed back early.
     */
    public void takeDocPhoto(OnBitmapCapturedListener listener) {
        imageCapture.takePicture(
                ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageCapturedCallback() {
                    @Override
                    public void onCaptureSuccess(@NonNull ImageProxy image) {
                        Bitmap bitmap = imageProxyToBitmap(image);
                        image.close();
                        if (listener != null) {
                            listener.onBitmapCaptured(bitmap);
                        }
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        if (listener != null) {
                            listener.onCaptureFailed(exception);
                        }
                    }
                }
        );
    }

    /**
     * Decodes the whole first plane with BitmapFactory, which works when that plane holds
     * compressed bytes such as JPEG; BitmapFactory returns null if they cannot be decoded.
     */
    private Bitmap imageProxyToBitmap(ImageProxy image) {
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private void startCamera(SurfaceTexture texture) {
        // get() blocks until the provider is ready. Any failure is printed and shown, which leaves
        // the preview blank and imageCapture null.
        try {
            // get() blocks until the provider is ready. Any failure is printed and shown, which
            // leaves the preview blank and imageCapture null.
            ListenableFuture<ProcessCameraProvider> processCameraProvider = ProcessCameraProvider.getInstance(this);
//            获取 ProcessCameraProvider 实例，用于管理相机
            cameraProvider = processCameraProvider.get();
            //选择要使用的相机
            cameraSelector = new CameraSelector.Builder()
                    .requireLensFacing(CameraSelector.LENS_FACING_BACK)//后置
                    .build();

            preview = new Preview.Builder()
                    .build();

            // Each request wraps the texture in a new Surface sized to the requested resolution,
            // and that Surface is released once the camera has finished with it.
            preview.setSurfaceProvider(request -> {
                Surface surface = new Surface(texture);
                texture.setDefaultBufferSize(request.getResolution().getWidth(), request.getResolution().getHeight());
                request.provideSurface(surface, cameraExecutor, result -> {
                    surface.release();
                });
            });
            // KEEP_ONLY_LATEST drops frames while processImage is still busy, so analysis never
            // queues up behind slow OCR or inference.
            imageAnalysis = new ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build();
            imageAnalysis.setAnalyzer(cameraExecutor, image -> {
                try {
                    processImage(image);
                } catch (BaseException e) {
                    e.printStackTrace();
                }
            });
            imageCapture = new ImageCapture.Builder().build();

            // Binding all three use cases to this lifecycle starts and stops the camera along with
            // the activity.
            cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture, imageAnalysis);
        } catch (Exception e) {
            e.printStackTrace();
            ReApp.showToast("相机启动失败", ToastType.Info);
        }
    }

    /**
     * Runs on the camera executor in this order: convert, rotate, snapshot for the thumbnail, OCR,
     * corner detection, then free the bitmap and close the frame so the next frame can arrive.
     */
    private void processImage(ImageProxy image) throws BaseException {
        Image img = image.getImage();
        if (img == null) return;

        // 转换图像格式（YUV_420_888 -> Bitmap）
        Bitmap tmp = FileHelper.toBitmap(img);
        tmp = FileHelper.rotateBitmap(tmp, 90);
        // A copy is needed because tmp is recycled at the end of this method.
        camera_input = tmp.copy(Bitmap.Config.ARGB_8888, true);
        // OCR识别
        try {
            List<OcrResultModel> models = ReApp.OCRBitmap(tmp);
            if (!models.isEmpty()) {
                // The first OCR label becomes the suggestion; a frame with no results keeps the
                // previous one.
                current_recommend_name = models.get(0).getLabel();
                runOnUiThread(() -> current_recommend_name_tv.setText(current_recommend_name));
            }
        } catch (BaseException e) {
            ReApp.debug(e.getMessage());
        }

        // 纸张边缘检测
        if (ReApp.yolo != null) {
            try {
                // 1. 图像预处理
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(tmp, 640, 640, true);
                final float[] mean = {0.0f, 0.0f, 0.0f};  // 不做均值归一化
                final float[] std = {1.0f, 1.0f, 1.0f};   // bitmapToFloat32Tensor已除以255
                Tensor inputTensor = TensorImageUtils.bitmapToFloat32Tensor(resizedBitmap, mean, std);

                // 2. 执行推理
                IValue output = ReApp.yolo.forward(IValue.from(inputTensor));
                // 若模型输出为tuple，取第一个
                if (output.isTuple()) {
                    // Only the first element of a tuple output is used.
                    output = output.toTuple()[0];
                }
                Tensor outputTensor = output.toTensor();
                // shape: [1, 13, 8400]
                float[] rawOutput = outputTensor.getDataAsFloatArray();

                // 3. 转置数据：[13, 8400] -> [8400, 13]（行优先）
                float[] transposed = new float[8400 * 13];
                // Element (row 4, column 10) moves from rawOutput[4*8400+10] = 33610 to
                // transposed[10*13+4] = 134, so each candidate's 13 values become contiguous.
                for (int i = 0; i < 13; i++) {
                    for (int j = 0; j < 8400; j++) {
                        transposed[j * 13 + i] = rawOutput[i * 8400 + j];
                    }
                }

                // 4. 后处理：筛选高置信度检测框
                float bestConfidence = 0f;
                boolean found = false;

                // Keeps the single candidate with the highest objectness strictly above 0.5;
                // values 5 to 12 are read as its four corner x,y pairs.
                for (int i = 0; i < 8400; i++) {
                    int offset = i * 13;
                    float objectness = transposed[offset + 4];

                    if (objectness > 0.5) {
                        if (objectness > bestConfidence) {
                            bestConfidence = objectness;
                            // A model coordinate of 320 becomes 320/640 = 0.5, halfway across the
                            // frame.
                            xy[0] = transposed[offset + 5] / 640;
                            xy[1] = transposed[offset + 6] / 640;
                            xy[2] = transposed[offset + 7] / 640;
                            xy[3] = transposed[offset + 8] / 640;
                            xy[4] = transposed[offset + 9] / 640;
                            xy[5] = transposed[offset + 10] / 640;
                            xy[6] = transposed[offset + 11] / 640;
                            xy[7] = transposed[offset + 12] / 640;
                            found = true;
                        }
                    }
                }

                // 5. 更新结果
                if (found) {
                    // rect now refers to the xy array itself, so later detections update it in
                    // place.
                    rect = xy;
                    doc_edge_view.updateDocEdgeView(rect);
                } else {
                    // With no detection, captures fall back to the full frame and the overlay is
                    // cleared by passing null.
                    rect = new float[]{0,0, 1,0, 1,1, 0,1};//full
                    doc_edge_view.updateDocEdgeView(null);
                }

            } catch (Exception e) {
                ReApp.debug("yolo推理异常: " + e.getMessage());
                e.printStackTrace();
            }
        }

        tmp.recycle();
        image.close();
    }

    /**
     * A reused eight-value buffer for the best corners, filled in processImage.
     */
    private final float[] xy = new float[8];

    @Override
    public void onBackPressed() {
        // Leaving the screen needs confirmation, and only the confirm button calls the default
        // back handling.
        GED = new GEDialog(4, true, "系统", "是否退出拍摄？");
        GED.setNagativeBt("取消", view -> GED.dismiss());
        GED.setConfirmBt("确认", view -> {
            GED.dismiss();
            super.onBackPressed();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera is bound again only if startCamera has already created the provider and use
        // cases.
        if (cameraProvider != null) {
            cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture, imageAnalysis);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts any analysis in progress and drops queued tasks.
        if (cameraExecutor != null && !cameraExecutor.isShutdown()) {
            cameraExecutor.shutdownNow();
        }
    }
}
