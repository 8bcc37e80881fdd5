/*
 * Builds a custom dialog on top of whatever activity `ActivityManager` reports as current, and
 * shows it as soon as the constructor returns. The constructor fills in a title, a message and an
 * icon chosen by `type`; type 1 also starts a rotation on the icon. The caller then adds buttons,
 * an edit box or a new message to the dialog while it is already on screen. The buttons stack
 * vertically in `buttonLayout` in the order they are added. `getEDString` reads the edit box, and
 * `dismiss` closes the dialog.
 */
package com.selvenex.crosscursor.Widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvenex.crosscursor.Encapsulation.ActivityManager;
import com.selvenex.crosscursor.R;

/**
 * 自定义dialog
 * @param type: 0:信息,1:加载,2:成功,3:失败,4:确认,5:编辑
 * @param cancel: 能否取消
 * @param title: 标题
 * @param message: 信息
 */
public class GEDialog {

    private final Dialog dialog;
    private final Activity activity;
    private final TextView remainingInfoText;
    private final LinearLayout buttonLayout;
    private final View lineView;
    public EditText editText;

    public GEDialog(int type, boolean cancel, String title, String message) {
        // The current activity must be non-null here. It serves as the context for the dialog and
        // for every button and separator that is created later.
        activity = ActivityManager.getInstance().getCurrentActivity();
        dialog = new Dialog(activity);
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.drawable.bg_cover_white_radius);
        // The content view has to be set before any `findViewById` call, or those lookups would
        // find nothing in the window.
        window.setContentView(R.layout.item_dialog_ge);
        window.setWindowAnimations(R.style.pop_animation);
        TextView titleText = window.findViewById(R.id.titletxt);
        remainingInfoText = window.findViewById(R.id.remaininfotxt);
        editText = window.findViewById(R.id.dialog_ed);
        // The edit box stays hidden for every dialog type until `setEdite` makes it visible.
        editText.setVisibility(View.GONE);
        buttonLayout = window.findViewById(R.id.btlay);
        ImageView remainImg = window.findViewById(R.id.remainimg);
        lineView = window.findViewById(R.id.lineview);
        WindowManager.LayoutParams params = window.getAttributes();
        double d = 0.8;
        // The dialog is 80% of the display width; for example, a 1080 px wide display gives
        // (int)(1080 * 0.8) = 864 px.
        params.width = (int) (window.getWindowManager().getDefaultDisplay().getWidth() * d);
        window.setAttributes(params);
        // With `cancel` false, the back key does not close the dialog, so only `dismiss` does.
        // This suits a loading dialog that must stay up until work finishes.
        dialog.setCancelable(cancel);
        // A type outside 0 to 5 matches no case, so the icon stays as the layout defines it.
        switch (type) {
            case 0:
                remainImg.setImageResource(R.drawable.svg_info);
                break;
            case 1:
                remainImg.setImageResource(R.drawable.img_loading);
                Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
                remainImg.startAnimation(rotation);
                break;
            case 2:
                remainImg.setImageResource(R.drawable.svg_check);
                break;
            case 3:
                remainImg.setImageResource(R.drawable.svg_error);
                break;
            case 4:
                remainImg.setImageResource(R.drawable.svg_ask);
                break;
            case 5:
                remainImg.setImageResource(R.drawable.svg_edite);
                break;
        }
        // `title` must not be null. An empty title uses INVISIBLE rather than GONE, so the title
        // still takes up its space.
        if (title.isEmpty()) {
            titleText.setVisibility(View.INVISIBLE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(title);
        }
        remainingInfoText.setText(message);
        // The dialog is shown before any button or edit box exists, so the calls below change a
        // dialog that is already visible.
        dialog.show();
    }

    /**
     * @description: 设置否定按钮
     * @param value: 按钮文本
     * @param listener: 点击事件
     */
    public void setNagativeBt(String value, View.OnClickListener listener) {
        // The divider above the button area is revealed only once the first button is added.
        lineView.setVisibility(View.VISIBLE);
        Button button = new Button(activity);
        button.setBackgroundResource(R.drawable.bg_cover_white);
        button.setText(value);
        button.setTextColor(Color.BLACK);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        button.setLayoutParams(params);
        // This appends at the end with no separator in front, unlike `setConfirmBt`.
        buttonLayout.addView(button);
    }

    /**
     * @description: 设置确定按钮
     * @param value: 按钮文本
     * @param listener: 点击事件
     */
    public void setConfirmBt(String value, View.OnClickListener listener) {
        lineView.setVisibility(View.VISIBLE);
        Button button = new Button(activity);
        button.setBackgroundResource(R.drawable.bg_cover_white);
        button.setText(value);
        button.setTextColor(Color.BLACK);
        button.setOnClickListener(listener);
        // A 1 px separator goes in only when something is already in the layout. Negative then
        // confirm gives button, line, button. Confirm alone gives no line.
        if (buttonLayout.getChildCount() > 0) {
            View lineView2 = new View(activity);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1
            );
            lineView2.setBackgroundColor(activity.getResources().getColor(R.color.line));
            lineView2.setLayoutParams(params2);
            buttonLayout.addView(lineView2);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        button.setLayoutParams(params);
        buttonLayout.addView(button);
    }

    /**
     * @description: 设置编辑框
     * @param placeholder: 提示信息
     * @param typeValue: 编辑框类型 number text phone password
     */
    public void setEdite(String placeholder, String typeValue) {
        editText.setVisibility(View.VISIBLE);
        editText.setHint(placeholder);
        int type;
        // Matching ignores case, so "Password" selects the password type. A null `typeValue`
        // throws here.
        switch (typeValue.toLowerCase()){
            case "number":
                type = 0;
                break;
            case "text":
                type = 1;
                break;
            case "phone":
                type = 2;
                break;
            case "password":
                type = 3;
                break;
            default:
                // Any unrecognised string maps to -1, which the next switch treats as plain text.
                type = -1;
                break;
        }
        switch (type) {
            case 0:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 1:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case 2:
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case 3:
                // The text class combined with the password variation masks the typed characters.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            default:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
        // Focus moves to the edit box so that typing goes straight into it.
        editText.requestFocus();
    }

    /**
     * @description: 获取编辑框字符串
     * @return String: 编辑框字符串
     */
    public String getEDString() {
        // Leading and trailing whitespace is removed, so "  42 " returns "42". An empty box
        // returns "".
        return editText.getText().toString().trim();
    }

    /**
     * @description: 设置提示信息, 之后可以在相应响应函数中进行更改
     * @param value: 提示信息
     */
    public void setMessage(String value) {
        // The message can be changed while the dialog is open, for example from a button listener,
        // to report progress or an error.
        remainingInfoText.setText(value);
    }

    /**
     * @description: 销毁对话框
     */
    public void dismiss() {
        dialog.dismiss();
    }
}
