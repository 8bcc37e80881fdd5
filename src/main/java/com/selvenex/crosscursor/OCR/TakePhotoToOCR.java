/*
 * An activity that shows a live back-camera preview on a TextureView and runs OCR on every
 * analysis frame. The analysis runs on one background thread, which draws detected text boxes on
 * an overlay view and keeps the latest non-empty result. The capture button unbinds the camera and
 * passes that result, as JSON, to ChooseOCRResults together with the frame size. A gallery pick
 * with request code 1 is recognised once and forwarded the same way. The camera is bound only
 * after the TextureView's surface exists, and it is rebound in onResume.
 */
package com.selvenex.crosscursor.OCR;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.alibaba.fastjson.JSON;
import com.baidu.ai.edge.core.base.BaseException;
import com.baidu.ai.edge.core.ocr.OcrResultModel;
import com.google.common.util.concurrent.ListenableFuture;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.zhihu.matisse.Matisse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TakePhotoToOCR extends BaseActivity {

    /**
     * One thread runs both the preview surface's release callback and the analyzer, so frames are
     * processed strictly one after another; onDestroy shuts it down.
     */
    private ExecutorService cameraExecutor;
    private ProcessCameraProvider cameraProvider;
    private Preview preview;
    private ImageCapture imageCapture;
    private CameraSelector cameraSelector;
    private OCRView ocrView;
    /**
     * Replaced only by a non-empty OCR result on the executor thread and read by the capture click
     * on the UI thread; it starts empty, so capture shows the toast until some text has been
     * detected.
     */
    private List<OcrResultModel> ocr_res_ls = new ArrayList<>();
    /**
     * Size of the most recent rotated analysis frame, updated for every frame even when OCR finds
     * nothing; it is sent with the results so the next screen can place the boxes.
     */
    private int imageWidth = 0;
    private int imageHight = 0;
    private ImageAnalysis imageAnalysis;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_take_photo_to_ocr;
    }

    @Override
    protected void initChildView() {
        TextureView textureView = findViewById(R.id.texture_view);
        ocrView = findViewById(R.id.ocr_view);


        // unbindAll stops analysis before the list is serialized, so no newer frame can replace
        // it; onResume binds the camera again when the user returns.
        findViewById(R.id.capture_bt).setOnClickListener(view -> {
            if (ocr_res_ls != null && !ocr_res_ls.isEmpty()) {
                cameraProvider.unbindAll();

                Encapsulation.MyIntentPutExtra(ChooseOCRResults.class,
                        "datas", JSON.toJSONString(ocr_res_ls),
                        "imageWidth", imageWidth,
                        "imageHight", imageHight
                );
            } else
                ReApp.showToast("当前画面没有提取到文字", ToastType.Info);


        });

        // The request code 1 here must match the code checked in onActivityResult, otherwise the
        // picked image is ignored.
        findViewById(R.id.choose_img_bt).setOnClickListener(view -> FileHelper.SelectImg(1, false));

        cameraExecutor = Executors.newSingleThreadExecutor();

        // startCamera needs this SurfaceTexture for its surface provider, so the camera cannot be
        // bound before the texture becomes available.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
                startCamera(surfaceTexture);
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
                // Returning true lets the TextureView release the SurfaceTexture itself once it is
                // destroyed.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {
            }
        });
    }

    public TakePhotoToOCR() {
        super("文字提取");
    }

    @androidx.annotation.OptIn(markerClass = ExperimentalGetImage.class)
    private void startCamera(SurfaceTexture surfaceTexture) {
        try {
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
            // get() blocks the calling UI thread until the provider is ready; any failure in this
            // method falls through to the catch block's toast.
            cameraProvider = cameraProviderFuture.get();


            cameraSelector = new CameraSelector.Builder()
                    .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                    .build();
            preview = new Preview.Builder().build();

            // The texture's buffer is sized to the resolution the camera requests before the
            // Surface is handed over, and the Surface is released once the camera reports it is
            // done with it.
            preview.setSurfaceProvider(request -> {
                Surface surface = new Surface(surfaceTexture);
                surfaceTexture.setDefaultBufferSize(request.getResolution().getWidth(), request.getResolution().getHeight());
                request.provideSurface(surface, cameraExecutor, result -> {
                    surface.release();
                });
            });


            // KEEP_ONLY_LATEST drops frames that arrive while OCR is still running, so each
            // analysis works on the newest frame instead of building a queue.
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
            // Preview, capture and analysis are bound together to this activity's lifecycle;
            // onResume repeats the same binding.
            cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageCapture,
                    imageAnalysis
            );

        } catch (Exception e) {
            e.printStackTrace();
            ReApp.showToast("相机启动失败", ToastType.Info);
        }
    }

    @androidx.annotation.OptIn(markerClass = ExperimentalGetImage.class)
    private void processImage(@NonNull ImageProxy imageProxy) throws BaseException {
        Image image = imageProxy.getImage();

        if (image == null) return;

        // The frame is rotated 90 degrees before OCR, which swaps its sides: a 640x480 frame
        // becomes 480x640, and these rotated sizes are the ones stored.
        Bitmap rotateBitmap = FileHelper.rotateBitmap(FileHelper.toBitmap(image), 90);

        imageWidth = rotateBitmap.getWidth();
        imageHight = rotateBitmap.getHeight();

        try {
            List<OcrResultModel> ocrResultModels = ReApp.OCRBitmap(rotateBitmap);
            // An empty result leaves both the previous list and the overlay unchanged, so the last
            // text seen stays available to the capture button.
            if (!ocrResultModels.isEmpty()) {
                this.ocr_res_ls = ocrResultModels;
                ocrView.updateOcrResults(ocrResultModels, imageWidth, imageHight);
            }
        } catch (BaseException e) {
            ReApp.debug(e.getMessage());
        }
        // The proxy is closed only after OCR has finished; under KEEP_ONLY_LATEST the analyzer is
        // not given another frame until this close.
        rotateBitmap.recycle();
        imageProxy.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first selected path is used.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            List<String> path = Matisse.obtainPathResult(data);
            Bitmap bitmap = BitmapFactory.decodeFile(path.get(0));

            try {
                List<OcrResultModel> ocrResultModels = ReApp.OCRBitmap(bitmap);
                if (!ocrResultModels.isEmpty()) {
                    // Gallery images skip the overlay and go straight to ChooseOCRResults, using
                    // the decoded bitmap's own size.
                    Encapsulation.MyIntentPutExtra(ChooseOCRResults.class,
                            "datas", JSON.toJSONString(ocrResultModels),
                            "imageWidth", bitmap.getWidth(),
                            "imageHight", bitmap.getHeight()
                    );
                } else
                    ReApp.showToast("未能从选取图像中提取到文字内容", ToastType.Info);
            } catch (BaseException e) {
                ReApp.debug(e.getMessage());
                ReApp.showToast("文字识别失败", ToastType.Info);
            }
        }
    }

    @Override
    protected void onEventBusArrived(Object object) {
        if (object instanceof BaseEvent) {
            BaseEvent baseEvent = (BaseEvent) object;
            // Another screen can close this activity by posting FinishTakePhotoOCRActivity on the
            // event bus.
            if (baseEvent.getEvent() == EventBusType.FinishTakePhotoOCRActivity)
                finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // cameraProvider stays null until startCamera has obtained it, so this does nothing on the
        // first resume and restores the camera after the capture button's unbindAll.
        if (cameraProvider != null)
            cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageCapture,
                    imageAnalysis
            );
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the analyzer thread if it is still working on a frame.
        if (cameraExecutor != null && !cameraExecutor.isShutdown())
            cameraExecutor.shutdownNow();
    }

}
