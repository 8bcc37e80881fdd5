/*
 * Stands in for com.scwang.smartrefresh.layout.footer.ClassicsFooter (SmartRefreshLayout 1.x),
 * which no registry serves. A LinearLayout built in code with one centred line of text that
 * follows the load-more state: pull up to load, release to load, loading, loaded / load failed,
 * and "no more data" after finishLoadMoreWithNoMoreData. setSpinnerStyle says whether it moves in
 * with the content (Translate, the default) or waits behind it (FixedBehind).
 */
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

public class ClassicsFooter extends LinearLayout implements RefreshFooter {

    private static final String PULLING = "上拉加载更多";
    private static final String RELEASE = "释放立即加载";
    private static final String LOADING = "正在加载...";
    private static final String FINISH = "加载完成";
    private static final String FAILED = "加载失败";
    private static final String NOTHING = "没有更多数据了";

    private final TextView mTitle;
    private SpinnerStyle mSpinnerStyle = SpinnerStyle.Translate;
    private boolean mNoMoreData;

    public ClassicsFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setMinimumHeight((int) (60 * getResources().getDisplayMetrics().density + 0.5f));
        mTitle = new TextView(context);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mTitle.setTextColor(0xFF666666);
        mTitle.setText(PULLING);
        addView(mTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public ClassicsFooter setSpinnerStyle(SpinnerStyle style) {
        mSpinnerStyle = style;
        return this;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public SpinnerStyle getSpinnerStyle() {
        return mSpinnerStyle;
    }

    @Override
    public void setNoMoreData(boolean noMoreData) {
        mNoMoreData = noMoreData;
        mTitle.setText(noMoreData ? NOTHING : PULLING);
    }

    @Override
    public void onMoving(float percent) {
    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        if (mNoMoreData) {
            mTitle.setText(NOTHING);
            return;
        }
        switch (newState) {
            case PullUpToLoad:
                mTitle.setText(PULLING);
                break;
            case ReleaseToLoad:
                mTitle.setText(RELEASE);
                break;
            case Loading:
                mTitle.setText(LOADING);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFinish(RefreshLayout refreshLayout, boolean success) {
        if (!mNoMoreData) mTitle.setText(success ? FINISH : FAILED);
    }
}
