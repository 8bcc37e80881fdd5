/*
 * Lets the user drag the four corners of a crop region over a photo, then either returns the
 * region to the caller or passes it on to DocScanVr2. The region lives in rect as eight normalized
 * values, an x,y pair per corner relative to the displayed image. denormalizeRectToScreenCoords
 * turns it into pixels for ResizeImgView on every redraw. Layout-dependent sizes and positions are
 * measured in a post after layout. The touch listener installed there hit-tests corners on press,
 * rewrites the held corner on move and shows a magnified screen crop near the finger. The screen
 * closes itself when DocScanVr2 posts its finish event.
 */
package com.selvenex.crosscursor.DocScan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.Helper.ScreenHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

public class DocPicResize extends BaseActivity {

    /**
     * Static, so every instance of this screen shares one value; it is set once layout has been
     * measured.
     */
    private static int statu_bar_h;
    private int action_bar_h;
    private String img_path;
    /**
     * Must arrive in the intent with eight values, because it is converted before any edit. Drags
     * rewrite it in place, and the continue button sends it as it stands.
     */
    private float[] rect;
    private boolean is_return = false;
    private ImageView dispaly_img;
    private ImageView fine_tune_view;
    /**
     * ImageView's top-left from getLocationOnScreen; every conversion here subtracts the status
     * bar and action bar heights from its y.
     */
    private int[] offsets;
    private Point scaled_size;
    /**
     * -1 means no corner is held; release or cancel resets it to -1.
     */
    private int activeIndex = -1; // 当前拖动的点，如 0（左上）, 1（右上）等
    private ResizeImgView custom_view;

    public DocPicResize() {
        super("剪裁");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_resize_img;
    }

    @Override
    protected void initChildView() {

        img_path = this.getIntent().getStringExtra("path");
        rect = this.getIntent().getFloatArrayExtra("rect");
        is_return = getIntent().getBooleanExtra("is_return", false);
        dispaly_img = findViewById(R.id.img4adjust);
        fine_tune_view = findViewById(R.id.fine_tune_view);
        findViewById(R.id.reset_bt).setOnClickListener(v -> {
            // Resets to the whole image. scaled_size and offsets come from the post below, so this
            // relies on layout having been measured.
            rect = new float[]{0, 0, 1, 0, 1, 1, 0, 1};

            int[] rect_in_screen = denormalizeRectToScreenCoords(
                    rect, scaled_size.x, scaled_size.y,
                    offsets[0], offsets[1] - statu_bar_h - action_bar_h
            );

            custom_view.updateView(rect_in_screen);
        });
        findViewById(R.id.continue_bt).setOnClickListener(v -> {
            if (is_return) {
                Intent intent = new Intent();
                // Carries every drag made so far; the result is returned with code 5.
                intent.putExtra("rect", rect);
                setResult(5, intent);
                finish();
            } else {
                // Passes the keys "path" and "rect", which DocScanVr2 reads back as its extras.
                Encapsulation.MyIntentPutExtra(
                        DocScanVr2.class,
                        "path", img_path,
                        "rect", rect
                );
            }
        });

        custom_view = findViewById(R.id.custom_view);
        custom_view.bringToFront();


        // 从图片文件读取图片，并进行调整大小，避免太大导致OOM
        Bitmap source_img = FileHelper.decodeBitmapWithOrientation(img_path);
        if(source_img==null){
            ReApp.showToast("图片加载失败: "+img_path, ToastType.Err);
        }else {
            int max_resolution = 2048;
            // Example: a 4000x3000 photo gives 2048/4000 = 0.512, so it becomes 2048x1536. A photo
            // whose longest side is 2048 or less keeps scale 1 and is not copied.
            float scale = Math.min(1f, (float) max_resolution / Math.max(source_img.getWidth(), source_img.getHeight()));
            if (scale < 1f) {
                int newWidth = (int) (source_img.getWidth() * scale);
                int newHeight = (int) (source_img.getHeight() * scale);
                Bitmap scaled = Bitmap.createScaledBitmap(source_img, newWidth, newHeight, true);
                // Once the scaled copy exists the original is recycled, and only the copy is kept.
                source_img.recycle();
                source_img = scaled;
            }
        }
        // After a failed load, source_img is null here.
        dispaly_img.setImageBitmap(source_img);

        Matrix matrix = new Matrix();
        dispaly_img.getImageMatrix().invert(matrix);
        matrix.postTranslate(dispaly_img.getScrollX(),dispaly_img.getScrollY());


        // Posted so the ImageView has been laid out before its size and screen position are read.
        dispaly_img.post(() -> {

            statu_bar_h = getStatusBarHeight();
            action_bar_h = actionBar.getHeight();

            scaled_size = getScaledDrawableSize(dispaly_img);
            offsets = new int[2];
            dispaly_img.getLocationOnScreen(offsets); // 获取 ImageView 左上角在屏幕的坐标



            // Every conversion in this screen uses the same offsets, so drawn corners, hit tests
            // and dragged values share one coordinate frame.
            int[] rect_in_screen = denormalizeRectToScreenCoords(
                    rect, scaled_size.x, scaled_size.y,
                    offsets[0], offsets[1] - statu_bar_h - action_bar_h
            );

            custom_view.updateView(rect_in_screen);

            //处理触摸事件
            custom_view.setOnTouchListener((v, event) -> {
                int action = event.getAction();  //获取当前触摸事件的动作（事件类型）
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        // 用户按下时，判断是否点在某个点（40px 内）
                        float touch_x = event.getX();
                        float touch_y = event.getY();
                        // Recomputed from rect on each press, so it reflects the latest drag or
                        // reset.
                        int[] screen_rect_in_view = denormalizeRectToScreenCoords(
                                rect, scaled_size.x, scaled_size.y,
                                offsets[0], offsets[1] - statu_bar_h - action_bar_h
                        );
                        for (int i = 0; i < 4; i++) {
                            // 转换成屏幕坐标（以 ImageView 为基准）
                            int px = screen_rect_in_view[i * 2];
                            int py = screen_rect_in_view[i * 2 + 1];

                            float dx = touch_x - px;
                            float dy = touch_y - py;
                            float distance2 = dx * dx + dy * dy;
                            //判断点是否被选中
                            if (distance2 <= 1600) { // 40px 范围内触发
                                activeIndex = i;
                                break;
                            }
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (activeIndex != -1) {
                            float touch_x = event.getX();
                            float touch_y = event.getY();

                            // Moves outside the displayed image are ignored, so the corner stays
                            // at its last in-bounds spot and rect stays within 0 to 1.
                            if (touch_x < offsets[0] || touch_x > offsets[0] + scaled_size.x ||
                                    touch_y < (offsets[1] - statu_bar_h - action_bar_h) || touch_y > (offsets[1] + scaled_size.y - statu_bar_h - action_bar_h)) {
                                return true; // touch is outside of the scaled drawable
                            }

                            // Inverse of the denormalize step. Example: x offset 0, scaled width
                            // 1080 and touch x 270 give 0.25.
                            rect[activeIndex * 2] = (touch_x - offsets[0]) / scaled_size.x;
                            rect[activeIndex * 2 + 1] = (touch_y - (offsets[1] - statu_bar_h - action_bar_h)) / scaled_size.y;
                            fine_tune_view.setVisibility(View.VISIBLE);
                            // The screen is captured on every move event to feed the magnifier.
                            Bitmap full_screen = ScreenHelper.captureScreen(this), part2display;

                            // The bar heights are added back because the capture is in screen
                            // coordinates, while touch y is in the overlay's frame.
                            part2display = ScreenHelper.getRoundedRectBitmap(full_screen, (int) touch_x, (int) (touch_y + statu_bar_h + action_bar_h), 200, 30f);

                            fine_tune_view.setImageBitmap(part2display);


                            custom_view.updateView(denormalizeRectToScreenCoords(
                                    rect, scaled_size.x, scaled_size.y,
                                    offsets[0], offsets[1] - statu_bar_h - action_bar_h
                            ));

                            custom_view.invalidate(); // 仅重绘选框视图
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // Hides the magnifier and releases the corner, so the next press hit-tests
                        // afresh.
                        fine_tune_view.setVisibility(View.INVISIBLE);
                        activeIndex = -1;
                        break;
                    }
                }

                // Every event is consumed, so the overlay keeps receiving the whole gesture.
                return true;
            });
        });


    }


    /**
     * 获取 ImageView 中 Drawable 的实际显示尺寸（考虑缩放后）
     *
     * @param imageView 目标 ImageView
     * @return 一个 Point，x 是 width，y 是 height
     */
    public static Point getScaledDrawableSize(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        // Before layout, or with no image set, this returns (0,0).
        if (drawable == null) {
            return new Point(0, 0);
        }

        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();

        // 只有当 Drawable 和 View 都有正宽高时，才计算缩放
        if (intrinsicWidth <= 0 || intrinsicHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return new Point(0, 0);
        }

        // 计算缩放比例（fitCenter 默认）
        float widthRatio = (float) viewWidth / intrinsicWidth;
        float heightRatio = (float) viewHeight / intrinsicHeight;
        float scale = Math.min(widthRatio, heightRatio);

        int scaledWidth = Math.round(intrinsicWidth * scale);
        int scaledHeight = Math.round(intrinsicHeight * scale);

        return new Point(scaledWidth, scaledHeight);
    }


    /*
     * 将归一化矩形坐标数组（rect）转换为屏幕坐标系中的像素值 - 提供图形绘制的实际显示位置
     * rect_coords: 归一化的 rect 数组，值域0~1
     * img_w, img_h: 缩放后图片的实际宽度和高度
     * offset_x, offset_y: 图片在屏幕上实际显示的左上角坐标
     */
    public static int[] denormalizeRectToScreenCoords(float[] rect_coords, int img_w, int img_h, int offset_x, int offset_y) {
        // The output has the input's length. Values are read as x,y pairs, so an odd length fails
        // on the last pair.
        int[] res = new int[rect_coords.length];


        for (int i = 0; i < rect_coords.length; i += 2) {
            float x_in_img = rect_coords[i];    // 点在图片中的相对位置x（0~1）
            float y_in_img = rect_coords[i + 1];

            // 实际屏幕坐标 = 图片显示位置 + 点的图片内相对位置 * 图片显示尺寸
            int screen_x = Math.round(x_in_img * img_w + offset_x); // 四舍五入取最近的整数值
            int screen_y = Math.round(y_in_img * img_h + offset_y);

            res[i] = screen_x;
            res[i + 1] = screen_y;
        }

        return res;
    }

    /**
     * Inverse of denormalizeRectToScreenCoords without rounding; 270 with offset 0 and width 1080
     * gives 0.25. A zero width or height yields infinite or NaN values from float division.
     */
    public static float[] normalizeScreenCoordsToRect(int[] coords, int img_w, int img_h, int offset_x, int offset_y) {
        float[] rect = new float[coords.length];

        for (int i = 0; i < coords.length; i += 2) {
            // 当前点在屏幕上的绝对坐标
            int screen_x = coords[i];
            int screen_y = coords[i + 1];

            // 转换为图片中的相对坐标
            float x_in_img = (float) (screen_x - offset_x) / img_w;
            float y_in_img = (float) (screen_y - offset_y) / img_h;

            rect[i] = x_in_img;
            rect[i + 1] = y_in_img;
        }

        return rect;
    }

    @Override
    protected void onEventBusArrived(Object event) {
        // event BaseEvent took from EventBus
        if (event instanceof BaseEvent) {
            BaseEvent _event = (BaseEvent) event;
            // DocScanVr2 posts this event after sending its result, so this crop screen closes as
            // well.
            if (_event.getEvent().equals(EventBusType.MakeResizeCVFileFinishEvent)) {
                finish();
            }
        }
    }


    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; the height is 0 if that
        // resource is not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the touch listener, whose lambda refers to this activity's fields.
        custom_view.setOnTouchListener(null);
    }


}
