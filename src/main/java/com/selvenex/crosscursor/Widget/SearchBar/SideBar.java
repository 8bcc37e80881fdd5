/*
 * Draws an index strip of A to Z plus # and turns finger positions on it into letter picks. onDraw
 * and onTouchEvent share the choose index: touches set it and call invalidate, and the next draw
 * highlights that slot. Both cut the view's height into the same equal slices, so the letter that
 * is drawn is the one that is hit.
 */
package com.selvenex.crosscursor.Widget.SearchBar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Vertical index bar A–Z and # for a list sorted by pinyin. The letters share the view's height
 * evenly. While a finger is down on the bar, the letter under it is highlighted, shown large in
 * the TextView given to setTextView, and reported to the listener each time it changes; lifting
 * the finger hides that TextView again.
 */
public class SideBar extends View {
    /**
     * Twenty-seven entries; their order is both the drawing order from top to bottom and the index
     * that a touch maps to, so adding one shrinks every slot.
     */
    private static final String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    /**
     * Index into letters of the highlighted entry, or -1 while no finger is down; a change of this
     * value is what triggers the listener.
     */
    private int choose = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Optional large-letter popup; when it is unset, touches still highlight and notify.
     */
    private TextView mTextDialog;

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextView(TextView textDialog) {
        this.mTextDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.onTouchingLetterChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        // Each letter gets an equal slice: a 540-pixel-tall bar gives 20-pixel slots.
        float singleHeight = (float) height / letters.length;
        float maxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        // Text is capped at 12sp, and otherwise at 80% of a slot, so letters don't overlap on a
        // short bar.
        paint.setTextSize(Math.min(maxSize, singleHeight * 0.8f));
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#3399FF") : Color.parseColor("#666666"));
            paint.setFakeBoldText(i == choose);
            float xPos = width / 2f - paint.measureText(letters[i]) / 2f;
            // ascent is negative, so subtracting half of descent plus ascent puts the glyph's
            // vertical middle at the slot's middle.
            float yPos = singleHeight * i + singleHeight / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(letters[i], xPos, yPos, paint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // c uses the same slicing as onDraw: y 100 on a 540-pixel bar gives 100 / 540 * 27 = 5,
        // which is F. The cast truncates toward zero, so a touch just above the top still gives A.
        int action = event.getAction();
        // 手指所在位置对应的字母序号
        int c = (int) (event.getY() / getHeight() * letters.length);
        // Lifting or cancelling clears the highlight and hides the popup without notifying the
        // listener.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            if (mTextDialog != null) mTextDialog.setVisibility(View.INVISIBLE);
            invalidate();
            return true;
        }
        // Only a move into a different, in-range letter notifies, so sliding within one slot or
        // below the bar sends nothing.
        if (c != choose && c >= 0 && c < letters.length) {
            choose = c;
            if (onTouchingLetterChangedListener != null) {
                onTouchingLetterChangedListener.onTouchingLetterChanged(letters[c]);
            }
            if (mTextDialog != null) {
                mTextDialog.setText(letters[c]);
                mTextDialog.setVisibility(View.VISIBLE);
            }
            invalidate();
        }
        // Every event is consumed, so the bar keeps the whole gesture from down to up.
        return true;
    }
}
