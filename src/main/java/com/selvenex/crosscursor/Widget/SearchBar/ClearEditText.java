package com.selvenex.crosscursor.Widget.SearchBar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.selvenex.crosscursor.R;

/**
 * Search box with a clear button at its end. The button is the drawableRight/drawableEnd given in
 * the layout, or R.drawable.img_clear when none is given. It shows only while the box has focus
 * and holds text; a tap on it empties the box, which the text watchers see as a change to "".
 */
public class ClearEditText extends AppCompatEditText {
    private Drawable mClearDrawable;
    private Drawable mLeftDrawable, mTopDrawable, mBottomDrawable;
    private boolean hasFocus;

    public ClearEditText(Context context) {
        super(context);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // 布局里给的图标可能是 left/right，也可能是 start/end
        Drawable[] absolute = getCompoundDrawables();
        Drawable[] relative = getCompoundDrawablesRelative();
        mLeftDrawable = absolute[0] != null ? absolute[0] : relative[0];
        mTopDrawable = absolute[1];
        mBottomDrawable = absolute[3];
        mClearDrawable = absolute[2] != null ? absolute[2] : relative[2];
        if (mLeftDrawable != null && mLeftDrawable.getBounds().isEmpty()) {
            mLeftDrawable.setBounds(0, 0, mLeftDrawable.getIntrinsicWidth(), mLeftDrawable.getIntrinsicHeight());
        }
        if (mClearDrawable == null) {
            mClearDrawable = ContextCompat.getDrawable(getContext(), R.drawable.img_clear);
        }
        if (mClearDrawable != null && mClearDrawable.getBounds().isEmpty()) {
            // 按文字高度设定图标大小
            int size = (int) (getTextSize() * 1.2f);
            mClearDrawable.setBounds(0, 0, size, size);
        }
        setOnFocusChangeListener((v, focus) -> {
            hasFocus = focus;
            setClearIconVisible(focus && length() > 0);
        });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (hasFocus) setClearIconVisible(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        setClearIconVisible(false);
    }

    /**
     * A release over the button clears the text; every other touch is the EditText's own.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            int iconStart = getWidth() - getTotalPaddingRight();
            if (event.getX() > iconStart && event.getX() < getWidth() - getPaddingRight()) {
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private void setClearIconVisible(boolean visible) {
        setCompoundDrawables(mLeftDrawable, mTopDrawable, visible ? mClearDrawable : null, mBottomDrawable);
    }
}
