/*
 * Runs a camera screen that finds a document or ID card in each preview frame and captures it.
 * CameraX feeds frames to processImage on a single-thread executor. Each frame goes through
 * runYoloSegDetection, then stabilizeQuad (shared EMA state in lastStableQuad), then
 * refineCornersForPreview, and the result lands in the static rect and the edge overlay.
 * updateDocEdgeView keeps a short frame history, and when three frames agree it can trigger
 * takeDocPhoto. Captures and gallery picks are refined again at full resolution before the path
 * and normalized quad go to DocPicResize or DocScanVr2. The ID-card mode collects two cropped
 * sides and combines them onto one A4 image.
 */
package com.selvenex.crosscursor.DocScan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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

import com.kyleduo.switchbutton.SwitchButton;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GridOverlayView;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.pytorch.IValue;
import org.pytorch.Tensor;
import org.pytorch.torchvision.TensorImageUtils;

public class TakePhotoToScanByPose extends BaseActivity {
    private DocEdgeView doc_edge_view;
    private ProcessCameraProvider cameraProvider;
    private CameraSelector cameraSelector;
    private Preview preview;
    private ImageCapture imageCapture;
    private ExecutorService cameraExecutor;
    private ImageAnalysis imageAnalysis;
    /**
     * Both flags mirror the two switch buttons in the layout. is_auto_photo gates automatic
     * capture in processImage, and manual_cutting chooses DocPicResize (manual crop) over a direct
     * crop or DocScanVr2.
     */
    private boolean is_auto_photo = true, manual_cutting = true;
    /**
     * 0 selects the document flow (takeDocPhoto) and 1 selects the two-sided ID-card flow
     * (takeIDCardPhoto) in the capture button, the toolbar picker and onActivityResult.
     */
    private int photo_mode = 0;
    /**
     * current_photo_bitmap holds the last decoded ID capture so onActivityResult can crop it
     * later. Whether bitmap_idcard_0 is null decides whether the next capture is the first or the
     * second side.
     */
    private Bitmap current_photo_bitmap, bitmap_idcard_0, bitmap_idcard_1;
    /**
     * Written by the analyzer on every frame and read by the capture button. While a document is
     * tracked it points at the reused xy buffer rather than a fresh array.
     */
    private static float[] rect; // 归一化四边形点
    private LinearLayout doc_scan_bt, id_card_scan_bt;
    private RelativeLayout guide_view0, guide_view1;
    private GridOverlayView grid_overlay;

    /**
     * Reused per frame to hold the refined preview quad, so the analyzer allocates no new array
     * for rect. Readers that keep the value must clone it.
     */
    private final float[] xy = new float[8];

    // 图库选身份证批量处理状态
    private volatile boolean gallery_processing = false;
    /**
     * Set before an automatic capture so later stable frames do not start a second one. It is
     * cleared on capture error and in onResume.
     */
    private volatile boolean auto_capturing = false;

    // 稳定判定：历史帧队列与阈值
    private static final int MAX_HISTORY = 3;
    private static final float DELTA = 0.02f; // 归一化坐标差阈值（可微调）
    /**
     * Sliding window of up to MAX_HISTORY cloned quads, compared coordinate by coordinate against
     * DELTA in isStable.
     */
    private final java.util.List<float[]> history = new java.util.LinkedList<>();

    // EMA 稳化参数（alpha 越小越平滑但更迟钝，可微调）
    private static final float EMA_ALPHA = 0.55f;
    /** 上次稳定的四边形点（供 stabilizeQuad 平滑与兜底使用）。 */
    private volatile float[] lastStableQuad = null;
    /**
     * Updated each time stabilizeQuad accepts a quad.
     */
    private volatile long lastQuadTimestamp = 0;

    // 过滤参数
    private static final float MIN_EDGE = 0.05f;   // 最短边阈值（归一化）
    private static final float MIN_ASPECT = 0.25f; // 宽高最小比例
    private static final float MAX_ASPECT = 4.0f;  // 宽高最大比例
    /**
     * Interior angles outside 30°..150° reject the quad in isValidPaperQuad.
     */
    private static final float MIN_ANGLE = 30f, MAX_ANGLE = 150f; // 允许的角度范围（度）

    private TextureView textureView;

    public TakePhotoToScanByPose() {
        super("扫描文档");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_take_photo_to_scan;
    }

    @Override
    protected void initChildView() {
        doc_edge_view = findViewById(R.id.doc_edge_view);
        doc_scan_bt = findViewById(R.id.doc_scan_bt);
        id_card_scan_bt = findViewById(R.id.id_card_scan_bt);
        grid_overlay = findViewById(R.id.golv);
        guide_view0 = findViewById(R.id.img_id_guide0);
        guide_view1 = findViewById(R.id.img_id_guide1);

        SwitchButton sb_is_auto_photo = findViewById(R.id.auto_photo_switch);
        sb_is_auto_photo.setChecked(is_auto_photo);
        // The lambda only stores the state; processImage reads it on the next frame.
        sb_is_auto_photo.setOnCheckedChangeListener((buttonView, isChecked) -> is_auto_photo = isChecked);

        SwitchButton sb_is_manual_resize = findViewById(R.id.resize_pic_switch);
        sb_is_manual_resize.setChecked(manual_cutting);
        sb_is_manual_resize.setOnCheckedChangeListener((buttonView, isChecked) -> manual_cutting = isChecked);

        textureView = findViewById(R.id.texture_view);
        findViewById(R.id.capture_bt).setOnClickListener(view -> {
            // Without a loaded model, no capture is attempted and only an info toast is shown.
            if (ReApp.yolo == null) {
                ReApp.showToast("扫描模型已装载，重启后生效", ToastType.Info);
                return;
            }
            // imageCapture stays null until bindCameraUseCases runs after the TextureView surface
            // becomes available.
            if (imageCapture == null) return;
            switch (photo_mode) {
                case 0 -> takeDocPhoto(rect);
                case 1 -> {
                    // The first press captures side 0. Once bitmap_idcard_0 has been filled
                    // (directly or via onActivityResult case 5), the next press captures side 1.
                    if (bitmap_idcard_0 == null) {
                        takeIDCardPhoto(0);
                    } else {
                        takeIDCardPhoto(1);
                    }
                }
            }
        });

        // One thread serves both the frame analyzer and the preview surface release callback, so
        // frames are analyzed strictly one at a time.
        cameraExecutor = Executors.newSingleThreadExecutor();

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The camera starts only once the SurfaceTexture exists, because the preview
                // provider in bindCameraUseCases renders into it. The matrix scales the buffer to
                // the view's measured size.
                startCamera(surface);
                Matrix m = new Matrix();
                m.setScale((float) textureView.getWidth() / width, (float) textureView.getHeight() / height);
                textureView.setTransform(m);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });

        doc_scan_bt.setOnClickListener(view -> {
            doc_scan_bt.setBackgroundResource(R.drawable.bg_cover_white_radius);
            id_card_scan_bt.setBackground(null);
            // Document mode turns auto-capture on and shows the grid instead of the ID guides.
            sb_is_auto_photo.setChecked(true);
            is_auto_photo = true;
            grid_overlay.setVisibility(View.VISIBLE);
            guide_view0.setVisibility(View.GONE);
            guide_view1.setVisibility(View.GONE);
            photo_mode = 0;
        });

        id_card_scan_bt.setOnClickListener(view -> {
            id_card_scan_bt.setBackgroundResource(R.drawable.bg_cover_white_radius);
            doc_scan_bt.setBackground(null);
            // ID mode turns auto-capture off, so the user presses the capture button once per
            // side, guided by guide_view0 and then guide_view1.
            sb_is_auto_photo.setChecked(false);
            is_auto_photo = false;
            grid_overlay.setVisibility(View.GONE);
            guide_view0.setVisibility(View.VISIBLE);
            guide_view1.setVisibility(View.GONE);
            photo_mode = 1;
        });

        AddCustomToolBarItem(R.drawable.svg_image, (View.OnClickListener) view -> {
            // The camera is unbound before the gallery opens, and onResume binds it again on
            // return.
            if (cameraProvider != null) cameraProvider.unbindAll();
            if (photo_mode == 1) {
                FileHelper.SelectImg(2);
            } else {
                FileHelper.SelectImg(1);
            }
        });
    }

    private void startCamera(SurfaceTexture texture) {
        try {
            // get() blocks until the provider future completes. Any exception from it or from
            // binding ends in a log and an error toast.
            cameraProvider = ProcessCameraProvider.getInstance(this).get();
            bindCameraUseCases(cameraProvider, texture);
        } catch (Exception e) {
            e.printStackTrace();
            ReApp.showToast("相机启动失败", ToastType.Err);
        }
    }

    private void bindCameraUseCases(@NonNull ProcessCameraProvider cameraProvider, SurfaceTexture surfaceTexture) {
        Display display = this.getWindowManager().getDefaultDisplay();
        // The same display rotation is given to preview, capture and analysis so their outputs
        // share one orientation.
        int rotation = display.getRotation();
        cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();
        preview = new Preview.Builder().setTargetRotation(rotation).build();
        // A custom provider that renders preview frames straight into the TextureView's
        // SurfaceTexture.
        Preview.SurfaceProvider surfaceProvider = request -> {
            // CameraX 将帧渲染到基于 TextureView 的 SurfaceTexture 新建的 Surface 上
            Surface producer = new Surface(surfaceTexture);
            // 设置 SurfaceTexture 的缓冲区大小为摄像头请求的分辨率
            surfaceTexture.setDefaultBufferSize(request.getResolution().getWidth(), request.getResolution().getHeight());
            request.provideSurface(producer, cameraExecutor, result -> {
                // The Surface is released once CameraX reports it no longer uses it.
                producer.release();
            });
        };
        preview.setSurfaceProvider(surfaceProvider);
        imageAnalysis = new ImageAnalysis.Builder()
                .setTargetRotation(rotation)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();
        imageAnalysis.setAnalyzer(cameraExecutor, this::processImage);
        imageCapture = new ImageCapture.Builder().setTargetRotation(rotation).build();
        // Binding to this activity's lifecycle ties the camera to its start/stop; onResume repeats
        // this call after an unbindAll.
        cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture, imageAnalysis);
    }

    /**
     * 使用 YOLO-seg 在 bitmap 上运行文档检测。
     * <p>
     * 原图等比缩放并以黑边填充到 640×640 的 letterbox 后推理，输出为 (预测, protos)：
     * 预测按通道排列为 [37, 8400]，每个候选 37 维 = [cx, cy, w, h, conf, mc1..mc32]（letterbox 像素坐标）；
     * protos 为 [32, 160, 160]。<br>
     * 选优：取 conf &gt; 0.5 且最大的候选。<br>
     * 掩码：用其 32 个掩码系数与 protos 重建掩码，取最大外轮廓并用 approxPolyDP 拟合四点；
     * 拟合失败时退化为该候选矩形框的四角。<br>
     * 反 letterbox 归一化：nx = (px - padX) / scaledW，ny = (py - padY) / scaledH。
     *
     * @return 四点归一化坐标 [x0,y0,x1,y1,x2,y2,x3,y3]，未检出返回 null
     */
    @Nullable
    private float[] runYoloSegDetection(Bitmap bitmap) {
        final int INPUT = 640;
        final int NUM_ANCHORS = 8400; // 候选框数
        final int NUM_FEAT = 37;      // 每个候选的维度：4 框 + 1 置信度 + 32 掩码系数
        final int NUM_MASK = 32;

        int origW = bitmap.getWidth(), origH = bitmap.getHeight();

        // letterbox：等比缩放到 INPUT 内部 + 居中黑边填充
        float scale = Math.min(INPUT / (float) origW, INPUT / (float) origH);
        int scaledW = Math.round(origW * scale), scaledH = Math.round(origH * scale);
        int padX = (INPUT - scaledW) / 2, padY = (INPUT - scaledH) / 2;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledW, scaledH, true);
        Bitmap padded = Bitmap.createBitmap(INPUT, INPUT, Bitmap.Config.ARGB_8888);
        Canvas pc = new Canvas(padded);
        pc.drawColor(Color.BLACK);
        pc.drawBitmap(scaled, padX, padY, null);
        scaled.recycle();

        float[] mean = {0.0f, 0.0f, 0.0f}, std = {1.0f, 1.0f, 1.0f};
        // With mean 0 and std 1, the tensor holds the channel values scaled to 0..1 with no
        // further normalization.
        Tensor input = TensorImageUtils.bitmapToFloat32Tensor(padded, mean, std);

        // 输出为 tuple：(proposals, protos)
        IValue[] outs = ReApp.yolo.forward(IValue.from(input)).toTuple();
        Tensor proposals_t = outs[0].toTensor();
        Tensor protos_t = outs[1].toTensor();
        float[] pred = proposals_t.getDataAsFloatArray();
        float[] proto = protos_t.getDataAsFloatArray();

        // 转置为按候选排列：p[det * NUM_FEAT + k]
        float[] p = new float[NUM_FEAT * NUM_ANCHORS];
        for (int k = 0; k < NUM_FEAT; k++) {
            for (int det = 0; det < NUM_ANCHORS; det++) {
                p[det * NUM_FEAT + k] = pred[k * NUM_ANCHORS + det];
            }
        }

        // Only a candidate with confidence strictly above 0.5 can win. If none qualifies, bestDet
        // stays -1 and the method returns null.
        int bestDet = -1;
        float bestConf = 0f;
        for (int det = 0; det < NUM_ANCHORS; det++) {
            float conf = p[det * NUM_FEAT + 4];
            if (conf > 0.5f && conf > bestConf) { bestConf = conf; bestDet = det; }
        }
        // padded is released here, after inference, because the tensor was built from it.
        padded.recycle();
        if (bestDet < 0) return null;

        // ===== 掩码精修阶段 =====
        // 从优胜检测取 32 个掩码系数
        float[] maskCoeffs = new float[NUM_MASK];
        for (int i = 0; i < NUM_MASK; i++) {
            maskCoeffs[i] = p[bestDet * NUM_FEAT + 5 + i];
        }

        // 重建 160×160 掩码：mask_coeffs(32) × protos(32×160×160) → sigmoid 激活
        // 160×160 掩码对应 640×640 letterbox
        final int MH = 160, MW = 160; // protos 空间维度
        int protoChannels = NUM_MASK;
        float[] rawMask = new float[MH * MW];
        // Each mask pixel is the dot product of the 32 coefficients with the 32 prototype values
        // at that position, giving a 160×160 map aligned with the 640×640 letterbox at a factor of
        // 4.
        for (int mask_y = 0; mask_y < MH; mask_y++) {
            for (int mask_x = 0; mask_x < MW; mask_x++) {
                float raw = 0f;
                for (int c = 0; c < protoChannels; c++) {
                    raw += maskCoeffs[c] * proto[c * MH * MW + mask_y * MW + mask_x];
                }
                // The sigmoid maps the raw sum to 0..1, so the later threshold of 0.5 corresponds
                // to a raw value of 0.
                float activated = 1.0f / ((float) Math.exp(-raw) + 1.0f);
                rawMask[mask_y * MW + mask_x] = activated;
            }
        }

        // 放大到 640×640
        Mat maskF = new Mat(MH, MW, CvType.CV_32F);
        maskF.put(0, 0, rawMask);
        Mat mask640 = new Mat();
        // Upscaling to 640 puts the mask in letterbox pixel coordinates, the same space as the
        // candidate box and padX/padY.
        Imgproc.resize(maskF, mask640, new Size(INPUT, INPUT));
        maskF.release();

        // 二值化掩码
        Mat binary = new Mat();
        // Pixels with probability above 0.5 become 255 and the rest 0. The conversion to 8-bit is
        // needed because findContours requires a CV_8U image.
        Imgproc.threshold(mask640, binary, 0.5f, 255, Imgproc.THRESH_BINARY);
        binary.convertTo(binary, CvType.CV_8U);
        mask640.release();

        // 查找掩码外轮廓
        java.util.List<MatOfPoint> contours = new java.util.ArrayList<>();
        Mat hierarchy = new Mat();
        // RETR_EXTERNAL keeps only outer contours, so holes inside the document mask do not
        // produce extra shapes.
        Imgproc.findContours(binary, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        binary.release();
        hierarchy.release();

        float[] result = null;

        if (!contours.isEmpty()) {
            // 选最大轮廓
            MatOfPoint largest = contours.get(0);
            double largestArea = Imgproc.contourArea(largest);
            for (MatOfPoint c : contours) {
                double area = Imgproc.contourArea(c);
                if (area > largestArea) {
                    largestArea = area;
                    largest = c;
                }
            }

            MatOfPoint2f curve = new MatOfPoint2f(largest.toArray());
            MatOfPoint2f approxCurve = new MatOfPoint2f();
            double peri = Imgproc.arcLength(curve, true);
            Point[] pts = null;
            // 逐级放大 epsilon，直到逼近 4 点
            double[] epsilons = {0.02, 0.03, 0.05, 0.08};
            for (double eps : epsilons) {
                Imgproc.approxPolyDP(curve, approxCurve, eps * peri, true);
                pts = approxCurve.toArray();
                if (pts.length == 4) break;
            }

            // The four points come in contour order, not in a fixed corner order; stabilizeQuad
            // reorders them later.
            if (pts != null && pts.length == 4) {
                // 640 letterbox 像素坐标 → 归一化坐标（反 letterbox）
                result = new float[8];
                for (int pi = 0; pi < 4; pi++) {
                    float px = (float) pts[pi].x;
                    float py = (float) pts[pi].y;
                    // This reverses the letterbox. In the 1280×720 example, py = 320 gives (320 −
                    // 140) / 360 = 0.5. Points inside the padding map below 0 or above 1.
                    result[pi * 2] = (px - padX) / scaledW;
                    result[pi * 2 + 1] = (py - padY) / scaledH;
                }
            }

            // 释放 Mat
            for (MatOfPoint c : contours) c.release();
        }

        // 掩码轮廓提取失败 → 退化用该检测的中心点宽高框四角（640 letterbox 像素→归一化）
        if (result == null) {
            // The fallback turns center/size into an axis-aligned rectangle ordered TL, TR, BR,
            // BL, un-letterboxed the same way as the mask points.
            float cx = p[bestDet * NUM_FEAT], cy = p[bestDet * NUM_FEAT + 1];
            float bw = p[bestDet * NUM_FEAT + 2], bh = p[bestDet * NUM_FEAT + 3];
            result = new float[8];
            result[0] = (cx - bw / 2f - padX) / scaledW; result[1] = (cy - bh / 2f - padY) / scaledH;
            result[2] = (cx + bw / 2f - padX) / scaledW; result[3] = result[1];
            result[4] = result[2]; result[5] = (cy + bh / 2f - padY) / scaledH;
            result[6] = result[0]; result[7] = result[5];
            Log.d("TakePhotoToScan", "掩码轮廓提取失败，使用 bbox fallback");
        }

        Log.d("TakePhotoToScan", "seg: orig=" + origW + "x" + origH
                + ", scale=" + scale + ", pad=(" + padX + "," + padY + ")"
                + ", conf=" + bestConf
                + ", rect=" + Arrays.toString(result));
        return result;
    }

    /***
     * 相机逻辑处理
     */
    private void processImage(@NonNull ImageProxy imageProxy) {
        // Without a backing Image the frame is skipped. In that case the proxy is not closed here.
        Image mediaImage = imageProxy.getImage();
        if (mediaImage == null) return;

        Bitmap bitmap = FileHelper.toBitmap(mediaImage);
        int rotation = imageProxy.getImageInfo().getRotationDegrees();
        // Rotating by the reported degrees makes normalized coordinates match the upright photo
        // that decodeBitmapWithOrientation later returns.
        if (rotation != 0) {
            Bitmap upright = FileHelper.rotateBitmap(bitmap, rotation);
            bitmap.recycle();
            bitmap = upright;
        }

        // Detection pauses while gallery ID images are being processed, because that work resets
        // and reuses lastStableQuad.
        if (ReApp.yolo != null && !gallery_processing) {
            // 调用 YOLO-seg 检测文档四点坐标（归一化坐标）：掩码 + approxPolyDP
            float[] yoloRect = runYoloSegDetection(bitmap);
            // A null or invalid detection still yields the last stable quad, so the overlay does
            // not flicker on single missed frames.
            yoloRect = stabilizeQuad(yoloRect);

            if (yoloRect != null) {
                // 预览专用重细化：最长边 480 的灰度图上 Canny+HoughLinesP
                float[] refined = refineCornersForPreview(bitmap, yoloRect);
                // The copy lands in the shared xy buffer, and rect is pointed at it for both the
                // overlay and the capture button.
                System.arraycopy(refined, 0, xy, 0, 8);
                rect = xy;
                doc_edge_view.updateDocEdgeView(rect);
            } else {
                rect = null;
                doc_edge_view.updateDocEdgeView(null);
            }

            // 连续帧四点稳定且开启自动拍照时拍照
            if (updateDocEdgeView(rect) && is_auto_photo && !auto_capturing) {
                auto_capturing = true;
                // Clearing the history means a later capture must first build up new stable
                // frames.
                history.clear();
                takeDocPhoto(rect);
            }
        }

        // 释放本帧 bitmap，推理已同步完成
        bitmap.recycle();
        // Closing the proxy lets ImageAnalysis deliver the next frame.
        imageProxy.close();
    }

    // 拍照精修常量
    private static final int REFINE_MAX_SIDE = 2000;
    private static final float REFINE_BORDER_RATIO = 0.05f;
    private static final int REFINE_CANNY_LOW = 50, REFINE_CANNY_HIGH = 150;
    private static final int REFINE_HOUGH_THRESHOLD = 25;
    private static final double REFINE_MIN_LEN_RATIO = 0.15;
    private static final double REFINE_MAX_GAP = 10.0;

    /** 拍照用角点精修：在最长边不超过 2000 的图上做边缘检测 + HoughLinesP。 */
    private float[] refineCornersOnPhoto(Bitmap full, float[] quad) {
        return refineCornersOnBitmap(full, quad, REFINE_MAX_SIDE, REFINE_BORDER_RATIO,
                REFINE_CANNY_LOW, REFINE_CANNY_HIGH, REFINE_HOUGH_THRESHOLD, REFINE_MIN_LEN_RATIO, REFINE_MAX_GAP);
    }

    // 预览精修常量：最长边 480 的灰度图，参数用于平衡预览的速度/精度
    private static final int PREVIEW_MAX_SIDE = 480;
    private static final float PREVIEW_BORDER_RATIO = 0.09f;
    private static final int PREVIEW_CANNY_LOW = 50, PREVIEW_CANNY_HIGH = 150;
    private static final int PREVIEW_HOUGH_THRESHOLD = 18;
    private static final double PREVIEW_MIN_LEN_RATIO = 0.12;
    private static final double PREVIEW_MAX_GAP = 8.0;

    /** 预览精修：最长边 480 的灰度图上 Canny+HoughLinesP（与拍照精修同机制）。 */
    private float[] refineCornersForPreview(Bitmap full, float[] quad) {
        return refineCornersOnBitmap(full, quad, PREVIEW_MAX_SIDE, PREVIEW_BORDER_RATIO,
                PREVIEW_CANNY_LOW, PREVIEW_CANNY_HIGH, PREVIEW_HOUGH_THRESHOLD, PREVIEW_MIN_LEN_RATIO, PREVIEW_MAX_GAP);
    }

    /**
     * 角点精修核心（拍照/预览共用）：对每个角点在其邻域内做 Canny + HoughLinesP，
     * 按与相邻两边的方向把线段分成两组，取两组线段交点中离原角点最近者作为新角点。
     * 检测在最长边不超过 maxSide 的缩放图上进行；输入输出均为归一化坐标，找不到交点的角点保持不变。
     */
    private float[] refineCornersOnBitmap(Bitmap full, float[] quad, int maxSide, float borderRatio,
                                          int cannyLow, int cannyHigh, int houghThreshold,
                                          double minLenRatio, double maxGap) {
        int fullW = full.getWidth(), fullH = full.getHeight();
        // s is capped at 1, so images already within maxSide are used as they are and never
        // upscaled.
        float s = Math.min(1f, maxSide / (float) Math.max(fullW, fullH));
        Bitmap small = s < 1f
                ? Bitmap.createScaledBitmap(full, Math.round(fullW * s), Math.round(fullH * s), true)
                : full;
        int w = small.getWidth(), h = small.getHeight();
        Mat gray = new Mat();
        Utils.bitmapToMat(small, gray);
        // bitmapToMat yields RGBA, which is converted to one gray channel. The 3×3 blur damps
        // pixel noise before Canny.
        Imgproc.cvtColor(gray, gray, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.GaussianBlur(gray, gray, new Size(3, 3), 0);

        float[] out = new float[8];

        // Example (preview): a 1280×720 frame scales by 0.375 to 480×270, so radius = max(30,
        // round(270 × 0.09) = 24) = 30 and minLenROI = max(10, (int)(60 × 0.12) = 7) = 10.
        int radius = Math.max(30, Math.round(Math.min(w, h) * borderRatio));
        int minLenROI = Math.max(10, (int) (radius * 2 * minLenRatio));
        // A line segment within 20° of an adjacent edge direction counts as part of that edge.
        double mergeTol = Math.toRadians(20);

        for (int i = 0; i < 4; i++) {
            // 默认保留原角点
            float cx = quad[i * 2] * w, cy = quad[i * 2 + 1] * h;
            out[i * 2] = quad[i * 2];
            out[i * 2 + 1] = quad[i * 2 + 1];

            // The search window is a square of side 2 × radius around the corner, clipped to the
            // image. Corners near a border get a smaller window.
            int x0 = Math.max(0, (int) cx - radius), y0 = Math.max(0, (int) cy - radius);
            int x1 = Math.min(w, (int) cx + radius), y1 = Math.min(h, (int) cy + radius);
            int rw = x1 - x0, rh = y1 - y0;
            // Windows clipped below 16 pixels in either direction are too small to hold usable
            // lines.
            if (rw < 16 || rh < 16) continue;

            Mat roi = gray.submat(new Rect(x0, y0, rw, rh));
            Mat edges = new Mat();
            Imgproc.Canny(roi, edges, cannyLow, cannyHigh);
            Mat lines = new Mat();
            // The parameters are 1 px distance resolution, 1° angle resolution, the caller's vote
            // threshold, a minimum segment length of minLenROI and a maximum gap of maxGap.
            Imgproc.HoughLinesP(edges, lines, 1, Math.PI / 180, houghThreshold, minLenROI, maxGap);

            // At least two segments are needed to form one intersection.
            if (lines.rows() < 2) {
                roi.release();
                edges.release();
                lines.release();
                continue;
            }

            // v1 is the next corner and v2 the previous one in the TL, TR, BR, BL ring, so the two
            // edges meeting at corner i run toward v1 and from v2.
            int v1 = (i + 1) % 4, v2 = (i + 3) % 4;
            // The edge angles are taken from normalized coordinates. For a non-square image they
            // are slightly skewed compared with the pixel-space segment angles.
            double eAngle1 = Math.atan2(quad[v1 * 2 + 1] - quad[i * 2 + 1], quad[v1 * 2] - quad[i * 2]);
            double eAngle2 = Math.atan2(quad[i * 2 + 1] - quad[v2 * 2 + 1], quad[i * 2] - quad[v2 * 2]);

            java.util.List<double[]> l1 = new java.util.ArrayList<>();
            java.util.List<double[]> l2 = new java.util.ArrayList<>();
            for (int r = 0; r < lines.rows(); r++) {
                double[] l = lines.get(r, 0);
                double ang = Math.atan2(l[3] - l[1], l[2] - l[0]);
                // A segment may join both groups when the two edge directions lie within the
                // tolerance of each other.
                boolean toV1 = angleDiff(ang, eAngle1) < mergeTol;
                boolean toV2 = angleDiff(ang, eAngle2) < mergeTol;
                if (toV1) l1.add(l);
                if (toV2) l2.add(l);
            }

            if (l1.isEmpty() || l2.isEmpty()) {
                roi.release();
                edges.release();
                lines.release();
                continue;
            }

            // 以原角点（局部坐标）为基准找最近的交点
            float ox = cx - x0, oy = cy - y0;
            float bx = ox, by = oy;
            float bd = Float.MAX_VALUE;
            for (double[] a : l1) {
                for (double[] b : l2) {
                    float[] it = lineIntersection(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
                    // Only intersections inside the window are kept; lines crossing far outside
                    // cannot move the corner.
                    if (it == null || it[0] < 0 || it[0] >= rw || it[1] < 0 || it[1] >= rh) continue;
                    float d = (float) Math.hypot(it[0] - ox, it[1] - oy);
                    if (d < bd) {
                        bd = d;
                        bx = it[0];
                        by = it[1];
                    }
                }
            }
            // bd is still MAX_VALUE only if no intersection passed the filter. Otherwise the local
            // point is shifted back by the window origin and normalized by the scaled size.
            if (bd < Float.MAX_VALUE) {
                out[i * 2] = (x0 + bx) / (float) w;
                out[i * 2 + 1] = (y0 + by) / (float) h;
            }

            roi.release();
            edges.release();
            lines.release();
        }

        gray.release();
        if (small != full) small.recycle(); // small != full <=> 创建了缩小探测图，需释放
        return out; // 输出顺序与输入一致
    }

    /** 方向无关（mod π）的两个角度之间的最小夹角。 */
    private double angleDiff(double a, double b) {
        // The angle is direction-free. Example: a = 170°, b = −10° gives |180°| % 180° = 0, so
        // opposite directions count as parallel.
        double d = Math.abs(a - b) % Math.PI;
        return Math.min(d, Math.PI - d);
    }

    /**
     * 求两条线段所在直线的交点（不限制在线段范围内）。平行/重合返回 null；
     * 有效性由调用方用 [0,rw)×[0,rh) 的 ROI 边界过滤。
     */
    @Nullable
    private float[] lineIntersection(double ax1, double ay1, double ax2, double ay2,
                                     double bx1, double by1, double bx2, double by2) {
        double dxA = ax1 - ax2;
        double dyB = by1 - by2;
        double dyA = ay1 - ay2;
        double dxB = bx1 - bx2;
        // d is the 2×2 cross determinant of the two direction vectors. Near zero means parallel or
        // collinear lines.
        double d = dxA * dyB - dyA * dxB;
        if (Math.abs(d) < 1e-6) return null;
        double crossA = ax1 * ay2 - ay1 * ax2;
        double crossB = bx1 * by2 - by1 * bx2;
        // Example: A from (0,0) to (10,0) and B from (5,−5) to (5,5) give d = 100, crossA = 0 and
        // crossB = 50, so the result is (500 / 100, 0) = (5, 0).
        return new float[]{
                (float) ((dxB * crossA - dxA * crossB) / d),
                (float) ((crossA * dyB - dyA * crossB) / d)};
    }

    // ======== 检测稳定化与门控 ========
    /**
     * 将检测到的四点排序为 左上、右上、右下、左下，校验几何合法性后做 EMA 平滑。
     * 输入无效或不合法时返回上次稳定的四点（无则返回 null）。
     */
    private float[] stabilizeQuad(float[] quad) {
        // A missing or wrongly sized quad falls back to a copy of the last stable quad, or null if
        // none exists yet.
        if (quad == null || quad.length != 8) return lastStableQuad != null ? lastStableQuad.clone() : null;
        // Ordering must come before validation, since isValidPaperQuad assumes the TL, TR, BR, BL
        // layout.
        quad = orderCornersTLTRBRBL(quad);
        if (!isValidPaperQuad(quad)) return lastStableQuad != null ? lastStableQuad.clone() : null;
        // EMA 平滑，降低抖动（alpha 可调）
        if (lastStableQuad == null) {
            // The first valid quad is taken as it is; smoothing starts from the next one.
            lastStableQuad = quad.clone();
        } else {
            for (int i = 0; i < 8; i++) {
                // Example: a stored x of 0.20 and a new x of 0.30 give 0.30 × 0.55 + 0.20 × 0.45 =
                // 0.255.
                lastStableQuad[i] = quad[i] * EMA_ALPHA + lastStableQuad[i] * (1f - EMA_ALPHA);
            }
        }
        lastQuadTimestamp = System.currentTimeMillis();
        // A clone is returned because lastStableQuad is updated in place on the next call.
        return lastStableQuad.clone();
    }

    /**
     * 对四点进行调整到“左上、右上、右下、左下”顺序。
     *
     * @param quad 八个值：x0,y0,x1,y1,x2,y2,x3,y3（可为任意顺序）
     * @return 调整后的四点顺序
     */
    private float[] orderCornersTLTRBRBL(float[] quad) {
        // Each role keeps the index with the extreme sum or difference. Example: (0.1,0.1),
        // (0.9,0.12), (0.88,0.9), (0.12,0.88) have sums 0.2, 1.02, 1.78, 1.0 and differences 0,
        // 0.78, −0.02, −0.76, giving TL = 0, TR = 1, BR = 2, BL = 3.
        int tlIndex = 0, trIndex = 0, brIndex = 0, blIndex = 0;

        for (int i = 1; i < 4; i++) {
            float xi = quad[i * 2], yi = quad[i * 2 + 1];

            float tlX = quad[tlIndex * 2], tlY = quad[tlIndex * 2 + 1];
            float trX = quad[trIndex * 2], trY = quad[trIndex * 2 + 1];
            float brX = quad[brIndex * 2], brY = quad[brIndex * 2 + 1];
            float blX = quad[blIndex * 2], blY = quad[blIndex * 2 + 1];

            // TL：x+y 最小
            if ((xi + yi) < (tlX + tlY)) tlIndex = i;
            // TR：x-y 最大
            if ((xi - yi) > (trX - trY)) trIndex = i;
            // BL：x-y 最小
            if ((xi - yi) < (blX - blY)) blIndex = i;
            // BR：x+y 最大
            if ((xi + yi) > (brX + brY)) brIndex = i;
        }

        float tlX = quad[tlIndex * 2], tlY = quad[tlIndex * 2 + 1];
        float trX = quad[trIndex * 2], trY = quad[trIndex * 2 + 1];
        float brX = quad[brIndex * 2], brY = quad[brIndex * 2 + 1];
        float blX = quad[blIndex * 2], blY = quad[blIndex * 2 + 1];

        // If two roles pick the same point, the result has a zero-length edge, which fails
        // MIN_EDGE in isValidPaperQuad.
        return new float[]{tlX, tlY, trX, trY, brX, brY, blX, blY};
    }

    // 四边形合法性校验（边长/宽高比/夹角）
    private boolean isValidPaperQuad(float[] quad) {
        // 边长检查
        double top = distance(quad[0], quad[1], quad[2], quad[3]);
        double bottom = distance(quad[4], quad[5], quad[6], quad[7]);
        double left = distance(quad[0], quad[1], quad[6], quad[7]);
        double right = distance(quad[2], quad[3], quad[4], quad[5]);
        // Every edge must be at least 5% of the normalized frame. For example, an edge from x =
        // 0.40 to x = 0.43 is rejected.
        if (top < MIN_EDGE || bottom < MIN_EDGE || left < MIN_EDGE || right < MIN_EDGE) return false;
        // 宽高比（给予一定的灵活性）
        double widthMax = Math.max(top, bottom);
        double heightMax = Math.max(left, right);
        // The ratio uses the longer of each pair of opposite edges. Example: top 0.6 and left 0.1
        // give 6.0, which is above MAX_ASPECT and rejected.
        double aspect = widthMax / heightMax;
        if (aspect < MIN_ASPECT || aspect > MAX_ASPECT) return false;
        // 角度检查（尽量接近矩形，但允许透视变形）
        double[] angles = computeQuadAngles(quad);
        // Any single corner outside 30°..150° rejects the whole quad.
        for (double a : angles) {
            if (a < MIN_ANGLE || a > MAX_ANGLE) return false;
        }
        return true;
    }

    private double distance(float x1, float y1, float x2, float y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }

    private double[] computeQuadAngles(float[] quad) {
        double[] ang = new double[4];
        for (int i = 0; i < 4; i++) {
            // The angle at vertex p1 lies between the vectors to its previous neighbor p0 and its
            // next neighbor p2.
            int p0 = (i + 3) % 4, p1 = i, p2 = (i + 1) % 4;
            float v1x = quad[p0 * 2] - quad[p1 * 2], v1y = quad[p0 * 2 + 1] - quad[p1 * 2 + 1];
            float v2x = quad[p2 * 2] - quad[p1 * 2], v2y = quad[p2 * 2 + 1] - quad[p1 * 2 + 1];
            double len1 = Math.hypot(v1x, v1y), len2 = Math.hypot(v2x, v2y);
            // A zero-length side gives 0°, which is always below MIN_ANGLE and so rejects the
            // quad.
            if (len1 < 1e-6 || len2 < 1e-6) {
                ang[i] = 0;
                continue;
            }
            double dot = v1x * v2x + v1y * v2y;
            // Clamping keeps float rounding from pushing the cosine outside [-1, 1], where acos
            // would return NaN.
            double cos = Math.max(-1.0, Math.min(1.0, dot / (len1 * len2)));
            ang[i] = Math.toDegrees(Math.acos(cos));
        }
        return ang;
    }

    /**
     * Returns true only when the newly added frame completes a stable window. A null quad returns
     * false without changing the history.
     */
    public boolean updateDocEdgeView(float[] quad) {
        // 将新帧推入历史队列
        if (quad == null || quad.length != 8) return false;
        // The oldest frame is dropped once MAX_HISTORY frames are held, so the window always
        // covers the most recent frames.
        if (history.size() >= MAX_HISTORY) history.remove(0);
        history.add(quad.clone());
        // 检查是否连续相邻帧都足够接近
        return isStable();
    }

    private boolean isStable() {
        if (history.size() < MAX_HISTORY) return false;
        // 逐对比较相邻帧的点位差异
        for (int i = 0; i < MAX_HISTORY - 1; i++) {
            float[] a = history.get(i);
            float[] b = history.get(i + 1);
            for (int j = 0; j < 8; j++) {
                if (Math.abs(a[j] - b[j]) > DELTA) {
                    return false;
                }
            }
        }
        return true;
    }

    private void takeDocPhoto(float[] temp_rect) {
        // With no detection, the whole frame (corners 0,0 to 1,1) is used.
        if (temp_rect == null) {
            temp_rect = new float[]{0, 0, 1, 0, 1, 1, 0, 1};
        }
        // The clone is needed because rect may point at xy, which the analyzer overwrites before
        // the capture callback runs.
        final float[] finalRect = temp_rect.clone();
        // Every document capture writes to the same photo.jpg in the app's external Pictures
        // folder, replacing the previous one.
        File photoFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.jpg");
        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).build();
        imageCapture.takePicture(
                outputOptions,
                ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults output) {
                        // The callback runs on the main executor. Unbinding stops analysis before
                        // the heavy full-resolution refinement and the hand-off to the next
                        // screen.
                        cameraProvider.unbindAll();
                        Bitmap full = FileHelper.decodeBitmapWithOrientation(photoFile.getAbsolutePath());
                        float[] refinedRect = finalRect;
                        // If the photo cannot be decoded, the unrefined preview quad is passed on
                        // instead.
                        if (full != null) {
                            refinedRect = refineCornersOnPhoto(full, finalRect);
                            full.recycle(); // refineCornersOnPhoto 已消费完 full，可释放
                        }
                        // Both branches hand over the same photo path and refined quad;
                        // manual_cutting only decides which screen receives them.
                        if (manual_cutting) {
                            Encapsulation.MyIntentPutExtra(DocPicResize.class,
                                    "path", photoFile.getAbsolutePath(),
                                    "rect", refinedRect);
                        } else {
                            Encapsulation.MyIntentPutExtra(DocScanVr2.class,
                                    "path", photoFile.getAbsolutePath(),
                                    "rect", refinedRect);
                        }
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        android.util.Log.e("TakePhotoToScan", "Photo capture failed: " + exception.getMessage());
                        // Clearing the flag lets the next stable frame try again.
                        auto_capturing = false;
                    }
                }
        );
    }

    private void takeIDCardPhoto(final int position) {
        // Both ID sides are captured to the same idcard.jpg, so each side must be cropped or
        // handed off before the next capture overwrites it.
        File photoFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "idcard.jpg");
        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).build();
        imageCapture.takePicture(
                outputOptions,
                ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults output) {
                        // Stored in a field because the manual-crop path crops it later in
                        // onActivityResult case 5.
                        current_photo_bitmap = FileHelper.decodeBitmapWithOrientation(photoFile.getAbsolutePath());

                        // The current preview quad is used as is, without the full-resolution
                        // refinement applied to documents, falling back to the full frame.
                        if (rect == null) {
                            rect = new float[]{0, 0, 1, 0, 1, 1, 0, 1};
                        }

                        // The guides swap so the user is shown which side to capture next.
                        switch (position) {
                            case 0 -> {
                                guide_view0.setVisibility(View.GONE);
                                guide_view1.setVisibility(View.VISIBLE);
                                // The trailing 5 is the request code that onActivityResult case 5
                                // handles. That handler fills bitmap_idcard_0, which moves the
                                // next capture to side 1.
                                if (manual_cutting) {
                                    Encapsulation.MyIntentPutExtra(DocPicResize.class, new Object[]{
                                            "path", photoFile.getAbsolutePath(),
                                            "rect", rect,
                                            "is_return", true}, 5);
                                } else {
                                    bitmap_idcard_0 = Encapsulation.cropBitmapByNormalizedQuad(current_photo_bitmap, rect);
                                }
                            }
                            case 1 -> {
                                guide_view1.setVisibility(View.GONE);
                                guide_view0.setVisibility(View.VISIBLE);
                                if (manual_cutting) {
                                    Encapsulation.MyIntentPutExtra(DocPicResize.class, new Object[]{
                                            "path", photoFile.getAbsolutePath(),
                                            "rect", rect,
                                            "is_return", true}, 5);
                                } else {
                                    bitmap_idcard_1 = Encapsulation.cropBitmapByNormalizedQuad(current_photo_bitmap, rect);
                                    // Both sides go onto one A4 image saved under "temp". The side
                                    // fields are cleared so the next capture starts again at side
                                    // 0.
                                    String combinedPath = FileHelper.saveBitmap(
                                            Encapsulation.combineBitmapsOnA4(bitmap_idcard_0, bitmap_idcard_1), "temp");
                                    bitmap_idcard_0 = null;
                                    bitmap_idcard_1 = null;
                                    // The camera is unbound before the combined image is handed to
                                    // DocScanVr2 with a full-frame quad.
                                    cameraProvider.unbindAll();
                                    Encapsulation.MyIntentPutExtra(DocScanVr2.class, "path", combinedPath,
                                            "rect", new float[]{0, 0, 1, 0, 1, 1, 0, 1});
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        android.util.Log.e("TakePhotoToScan", "Photo capture failed: " + exception.getMessage());
                    }
                }
        );
    }

    /** 按 人像面(index0)→国徽面(index1) 顺序，识别身份证 → 裁剪 → 拼接 → 跳转扫描；在子线程执行，避免阻塞 UI。 */
    private void processIdCardImgsFromGallery(List<String> paths) {
        // Both checks run before any state changes, so an early return leaves preview detection
        // running.
        if (ReApp.yolo == null) {
            ReApp.showToast("扫描模型已装载，重启后生效", ToastType.Info);
            return;
        }
        // Only the first two selected paths are used: index 0 as the portrait side and index 1 as
        // the emblem side.
        if (paths == null || paths.size() < 2) {
            ReApp.showToast("请按 人像面→国徽面 的顺序选择两张照片", ToastType.Info);
            return;
        }
        // The flag pauses preview detection in processImage while this thread uses the shared
        // lastStableQuad.
        gallery_processing = true;
        pro_bar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            Bitmap front = null;
            Bitmap back = null;
            try {
                // Each source bitmap is released right after cropping, so at most one full-size
                // image is held at a time.
                for (int i = 0; i < 2; i++) {
                    Bitmap bmp = FileHelper.decodeBitmapWithOrientation(paths.get(i));
                    if (bmp == null) throw new IllegalStateException("图像读取失败: " + paths.get(i));
                    Bitmap cropped = detectAndCropIdCard(bmp);
                    bmp.recycle();
                    if (i == 0) front = cropped;
                    else back = cropped;
                }
                // The crops must stay alive until they are combined; the finally block releases
                // them afterwards.
                Bitmap combined = Encapsulation.combineBitmapsOnA4(front, back);
                String savedPath = FileHelper.saveBitmap(combined, "temp");
                combined.recycle();
                // UI changes and navigation return to the main thread. A null saved path ends in
                // an error toast instead of navigation.
                runOnUiThread(() -> {
                    gallery_processing = false;
                    pro_bar.setVisibility(View.GONE);
                    if (savedPath == null) {
                        ReApp.showToast("拼接结果保存失败", ToastType.Err);
                        return;
                    }
                    if (cameraProvider != null) cameraProvider.unbindAll();
                    Encapsulation.MyIntentPutExtra(DocScanVr2.class,
                            "path", savedPath,
                            "rect", new float[]{0, 0, 1, 0, 1, 1, 0, 1});
                });
            } catch (Exception e) {
                // Any failure, including an unreadable image, clears the busy flag and shows the
                // exception message, or a generic one when it has none.
                e.printStackTrace();
                final String msg = e.getMessage() != null ? e.getMessage() : "处理失败";
                runOnUiThread(() -> {
                    gallery_processing = false;
                    pro_bar.setVisibility(View.GONE);
                    ReApp.showToast(msg, ToastType.Err);
                });
            } finally {
                // Runs on both paths, after combine or after a failure, so neither crop is kept.
                if (front != null) front.recycle();
                if (back != null) back.recycle();
            }
        }).start();
    }

    /** 图库选的身份证照片：重置 lastStableQuad 后识别四点（失败时用整图），
     *  精修并裁剪；裁剪结果为竖向时旋转 90° 转为横向。 */
    private Bitmap detectAndCropIdCard(Bitmap bmp) {
        // 重置稳定点，避免沿用之前帧或上一张图的结果
        lastStableQuad = null;
        // lastStableQuad is cleared just before, so stabilizeQuad uses this image's detection
        // alone (no EMA blending). An invalid detection then gives null and the full-image crop.
        float[] quad = runYoloSegDetection(bmp);
        quad = stabilizeQuad(quad);
        float[] crop = (quad != null) ? refineCornersOnPhoto(bmp, quad)
                : new float[]{0, 0, 1, 0, 1, 1, 0, 1};
        Bitmap card = Encapsulation.cropBitmapByNormalizedQuad(bmp, crop);
        // A crop taller than wide is turned 90° so both sides lie landscape on the A4 sheet.
        if (card.getHeight() > card.getWidth()) {
            Bitmap rotated = FileHelper.rotateBitmap(card, 90);
            card.recycle();
            return rotated;
        }
        return card;
    }

    @Override
    public void onActivityResult(int request_code, int resultCode, Intent data) {
        super.onActivityResult(request_code, resultCode, data);
        // A cancelled picker usually returns no data, which is ignored here.
        if (data == null) return;
        switch (request_code) {
            case 1 -> {
                List<String> paths = Matisse.obtainPathResult(data);

                // In ID mode the selection goes to the two-image pipeline, and the single-image
                // document path below is skipped.
                if (photo_mode == 1) {
                    processIdCardImgsFromGallery(paths);
                    return;
                }

                // Only the first selected image is used for a document.
                String img_path = paths.get(0);
                ReApp.debug(img_path);

                Bitmap bitmap = FileHelper.decodeBitmapWithOrientation(img_path);
                if (bitmap != null && ReApp.yolo != null) {
                    float[] detected = runYoloSegDetection(bitmap);
                    // Clearing after detection but before stabilizeQuad still removes any preview
                    // history, so the gallery image is judged on its own.
                    lastStableQuad = null; // 每张新图像重置稳定点
                    float[] stabilized = stabilizeQuad(detected);
                    if (stabilized != null) {
                        // The refined quad replaces the static rect before the hand-off to
                        // DocPicResize for manual adjustment.
                        rect = refineCornersOnPhoto(bitmap, stabilized);
                    } else {
                        rect = new float[]{0, 0, 1, 0, 1, 1, 0, 1};
                    }

                    bitmap.recycle(); // refine 已完成，释放原图
                    Encapsulation.MyIntentPutExtra(DocPicResize.class,
                            "path", img_path,
                            "rect", rect);
                }
            }
            case 5 -> {
                // The quad comes back from DocPicResize and crops the stored current_photo_bitmap.
                rect = data.getFloatArrayExtra("rect");
                // With side 0 still empty, this result fills it. Otherwise it is side 1, and both
                // are combined and handed to DocScanVr2.
                if (bitmap_idcard_0 == null) {
                    bitmap_idcard_0 = Encapsulation.cropBitmapByNormalizedQuad(current_photo_bitmap, rect);
                } else {
                    bitmap_idcard_1 = Encapsulation.cropBitmapByNormalizedQuad(current_photo_bitmap, rect);
                    String combinedPath = FileHelper.saveBitmap(
                            Encapsulation.combineBitmapsOnA4(bitmap_idcard_0, bitmap_idcard_1), "temp");
                    bitmap_idcard_0 = null;
                    bitmap_idcard_1 = null;
                    cameraProvider.unbindAll();
                    Encapsulation.MyIntentPutExtra(DocScanVr2.class, "path", combinedPath,
                            "rect", new float[]{0, 0, 1, 0, 1, 1, 0, 1});
                }
            }
        }
    }

    /**
     * 回到前台时重新绑定相机用例（拍照/选图后会 unbindAll）。
     */
    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag allows auto-capture again after returning from a capture screen.
        auto_capturing = false;
        if (cameraProvider != null) {
            // cameraProvider is null until the first surface callback has started the camera, so
            // the first resume binds nothing here.
            cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture, imageAnalysis);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the analysis/surface thread once the activity is gone; queued frames are not
        // processed after shutdown.
        if (cameraExecutor != null && !cameraExecutor.isShutdown()) {
            cameraExecutor.shutdown();
        }
    }

    @Override
    protected void onEventBusArrived(Object o) {

    }
}
