/*
 * Shows a perspective-corrected version of a photo and lets the user pick among enhancement
 * results, rotate the chosen one, and then save-and-copy it or send it to the PC. On start, a
 * worker thread warps the input with the corners from DocPicResize into transformedMat and builds
 * the default enhanced bitmap. final_output holds whatever is on screen, and every action works on
 * it. Each mode button highlights itself, computes or reuses a cached result on a new thread, and
 * posts the display update back to the UI thread.
 */
package com.selvenex.crosscursor.DocScan;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.github.chrisbanes.photoview.PhotoView;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.Interface.SendX2PC;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import java.io.File;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class DocScanVr2 extends BaseActivity {

    private LinearLayout mode0_bt;
    private LinearLayout mode1_bt;
    private LinearLayout mode2_bt;
    private LinearLayout mode3_bt;
    private PhotoView res_img_view;
    /**
     * Volatile because worker threads write these fields while the UI thread reads them. A null
     * final_output means the first pass has not finished, and each action checks for that.
     */
    private volatile Bitmap inputImage, final_output, ours_method1_res_bitmap, ours_method2_res_bitmap,ours_method3_res_bitmap,ours_method4_res_bitmap;
    /**
     * Perspective-corrected input from which every mode is derived.
     */
    private Mat transformedMat;

    public DocScanVr2() {
        super("图像增强处理");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_doc_scan;
    }

    @Override
    protected void initChildView() {

        String path = getIntent().getStringExtra("path");
        // Normalized corners from DocPicResize, handed straight to perspective_transform.
        float[] rect = getIntent().getFloatArrayExtra("rect");

        mode0_bt = findViewById(R.id.mode0_bt);
        mode1_bt = findViewById(R.id.mode1_bt);
        mode2_bt = findViewById(R.id.mode2_bt);
        mode3_bt = findViewById(R.id.mode3_bt);
        res_img_view = findViewById(R.id.doc_scan_view);
        inputImage =FileHelper.decodeBitmapWithOrientation(path);
        // The original stays on screen until the first pass replaces it.
        res_img_view.setImageBitmap(inputImage);

        findViewById(R.id.send_and_copy_bt).setOnClickListener(v -> {
            if (final_output == null) return;
            long time = System.currentTimeMillis();
            // The millisecond timestamp gives each save its own file name.
            String img_name = "CC文档扫描图像_"+time+".png";
            String path_in_ex = FileHelper.saveBitmapToExternal(final_output, img_name);

            Uri sp_copy_uri =  Encapsulation.getUriFromFile(new File(path_in_ex));

            // The clipboard receives a content URI for the saved file, not the pixels.
            ClipData my_clip = ClipData.newUri(ReApp.c.getContentResolver(), "media", sp_copy_uri);
            ReApp.clipboard.setPrimaryClip(my_clip);
            ReApp.showToast("图像保存至本地并复制到剪切板", ToastType.Info);
            finish();
        });

        findViewById(R.id.send_continue_bt).setOnClickListener(v -> {
            if (final_output != null){
                // The send runs with callbacks that only show a toast for the outcome.
                String _img_to_send = FileHelper.compressImage(final_output);
                Encapsulation.sendImg2pc(_img_to_send, "扫描图像", new SendX2PC() {
                    @Override
                    public void onSuc(String suc_msg) {
                        ReApp.showToast(suc_msg, ToastType.Suc);
                    }

                    @Override
                    public void onErr(String err_msg) {
                        ReApp.showToast(err_msg, ToastType.Info);
                    }
                });


                // Posted and followed by finish right after the send starts, without waiting for
                // either callback; DocPicResize finishes when it receives this event.
                BaseEvent _event = new BaseEvent(EventBusType.MakeResizeCVFileFinishEvent,"");
                ReApp.eventPost(_event);
                finish();
            }
        });


        findViewById(R.id.close_bt).setOnClickListener(v -> {
            finish();
        });


        AddCustomToolBarItem(
                R.drawable.img_rotate_90, (View.OnClickListener) v -> {
                    if (final_output == null) return;
                    // Rotation replaces only final_output. The cached mode results stay unrotated,
                    // so picking a mode afterwards shows that mode's unrotated result.
                    final_output = FileHelper.rotateBitmap(final_output, 90);
                    res_img_view.setImageBitmap(final_output);
                },

                R.drawable.img_rotae_90_1, (View.OnClickListener) v -> {
                    if (final_output == null) return;
                    final_output = FileHelper.rotateBitmap(final_output, -90);
                    res_img_view.setImageBitmap(final_output);
                }
        );

        pro_bar.setVisibility(View.VISIBLE);
        runOnUiThread(() -> {
            // Heavy OpenCV work runs off the UI thread, and view changes go back through
            // runOnUiThread.
            new Thread(() -> {
                // The mode buttons wait for final_output, which is set only after transformedMat.
                transformedMat = Encapsulation.perspective_transform(inputImage, rect);
                ours_method1_res_bitmap = Encapsulation.ours_method_best( transformedMat);
                // Only this default pass adds the replaceBorderNonWhiteBitmap step; the recompute
                // branch of mode 1 calls ours_method_best alone.
                ours_method1_res_bitmap = Encapsulation.replaceBorderNonWhiteBitmap(ours_method1_res_bitmap, 0.03f, true);
                final_output = ours_method1_res_bitmap;
                runOnUiThread(() -> {
                    res_img_view.setImageBitmap(final_output);
                    pro_bar.setVisibility(View.GONE);
                });
            }).start();
        });

        mode0_bt.setOnClickListener(v -> {
            if (final_output == null) return;
            pro_bar.setVisibility(View.VISIBLE);
            // The chosen button gets the highlight background and the other three are cleared.
            // Each mode handler repeats this pattern.
            mode0_bt.setBackgroundResource(R.drawable.bg_cover_white_radius);
            mode1_bt.setBackground(null);
            mode2_bt.setBackground(null);
            mode3_bt.setBackground(null);

            new Thread(() -> {
                // Shows the warped image without enhancement. It is not cached, so it is converted
                // again on every press.
                final_output = matToBitmap(transformedMat);
                runOnUiThread(() -> {
                    res_img_view.setImageBitmap(final_output);
                    pro_bar.setVisibility(View.GONE);
                });
            }).start();



        });

        mode1_bt.setOnClickListener(v -> {
            if (final_output == null) return;
            pro_bar.setVisibility(View.VISIBLE);
            mode0_bt.setBackground(null);
            mode1_bt.setBackgroundResource(R.drawable.bg_cover_white_radius);
            mode2_bt.setBackground(null);
            mode3_bt.setBackground(null);

            new Thread(() -> {
                // Reuses the bitmap from the initial pass when one is present.
                if (ours_method1_res_bitmap != null) {
                    final_output = ours_method1_res_bitmap;
                } else {
                    ours_method1_res_bitmap = Encapsulation.ours_method_best( transformedMat);
                    final_output = ours_method1_res_bitmap;
                }
                runOnUiThread(() -> {
                    res_img_view.setImageBitmap(final_output);
                    pro_bar.setVisibility(View.GONE);
                });
            }).start();
        });

        mode2_bt.setOnClickListener(v -> {
            if (final_output == null) return;
            pro_bar.setVisibility(View.VISIBLE);
            mode0_bt.setBackground(null);
            mode1_bt.setBackground(null);
            mode2_bt.setBackgroundResource(R.drawable.bg_cover_white_radius);
            mode3_bt.setBackground(null);

            new Thread(() -> {
                if (ours_method2_res_bitmap != null) {
                    final_output = ours_method2_res_bitmap;
                } else {
                    // Mode 2 is backed by ours_method_1 and is computed only on its first pick.
                    ours_method2_res_bitmap = Encapsulation.ours_method_1( transformedMat);
                    final_output = ours_method2_res_bitmap;
                }
                runOnUiThread(() -> {
                    res_img_view.setImageBitmap(final_output);
                    pro_bar.setVisibility(View.GONE);
                });
            }).start();
        });

        mode3_bt.setOnClickListener(v -> {
            if (final_output == null) return;
            pro_bar.setVisibility(View.VISIBLE);
            mode0_bt.setBackground(null);
            mode1_bt.setBackground(null);
            mode2_bt.setBackground(null);
            mode3_bt.setBackgroundResource(R.drawable.bg_cover_white_radius);

            new Thread(() -> {
                if (ours_method3_res_bitmap != null) {
                    final_output = ours_method3_res_bitmap;
                } else {
                    // Mode 3 is backed by ours_method_2 and is likewise cached after its first
                    // pick.
                    ours_method3_res_bitmap = Encapsulation.ours_method_2( transformedMat);
                    final_output = ours_method3_res_bitmap;
                }
                runOnUiThread(() -> {
                    res_img_view.setImageBitmap(final_output);
                    pro_bar.setVisibility(View.GONE);
                });
            }).start();
        });

    }

    @Override
    protected void onEventBusArrived(Object event) {
    }

    public static Bitmap matToBitmap(Mat mat) {
        // A new ARGB_8888 bitmap sized cols by rows is made on each call and filled by OpenCV's
        // Utils.matToBitmap.
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);
        return bitmap;
    }

}
