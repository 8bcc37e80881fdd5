/*
 * Stands in for com.scwang.smartrefresh.layout.SmartRefreshLayout (SmartRefreshLayout 1.x), which
 * no registry serves; a small pull-to-refresh / pull-up-to-load-more layout of its own, built
 * from plain views (no resources).
 *
 * Its content is its first child that is not a RefreshHeader / RefreshFooter view (e.g. the
 * RecyclerView of the layout XML); a header and a footer come from the XML or else from the
 * creators set with setDefaultRefreshHeaderCreator / setDefaultRefreshFooterCreator (a
 * MaterialHeader and a ClassicsFooter without them). Dragging down while the content can't
 * scroll up moves the content down and shows the header; released past the header's height it
 * refreshes (state Refreshing, OnRefreshListener called) until finishRefresh. Dragging up while
 * the content can't scroll down shows the footer the same way and loads more (state Loading,
 * OnLoadMoreListener) until finishLoadMore; after ...WithNoMoreData the footer only says so and
 * nothing loads until a refresh ends. Pull-down works once a refresh listener is set, pull-up
 * once a load-more listener is set (and setEnableLoadMore hasn't turned it off). finish... with a
 * delay keeps the state until the delay has passed. Loading starts only by pulling up (no
 * automatic load when a list is scrolled to its end).
 */
package com.scwang.smartrefresh.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    private static final float DRAG_RATE = 0.5f;
    private static final int ANIMATION_MS = 250;

    private static DefaultRefreshHeaderCreator sHeaderCreator;
    private static DefaultRefreshFooterCreator sFooterCreator;

    private View mContent;
    private RefreshHeader mHeader;
    private RefreshFooter mFooter;
    private RefreshState mState = RefreshState.None;
    // how far the content is moved: > 0 down (header shows), < 0 up (footer shows)
    private int mSpinner;
    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;
    private Boolean mEnableLoadMore;
    private boolean mNoMoreData;
    private final int mTouchSlop;
    private float mDownX, mDownY;
    // 1: dragging down, -1: dragging up, 0: not dragging
    private int mDragging;
    private ValueAnimator mAnimator;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Makes the header of every layout that has none in its XML. */
    public static void setDefaultRefreshHeaderCreator(DefaultRefreshHeaderCreator creator) {
        sHeaderCreator = creator;
    }

    /** Makes the footer of every layout that has none in its XML. */
    public static void setDefaultRefreshFooterCreator(DefaultRefreshFooterCreator creator) {
        sFooterCreator = creator;
    }

    // ---- RefreshLayout ----

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadMore(boolean enabled) {
        mEnableLoadMore = enabled;
        return this;
    }

    @Override
    public RefreshState getState() {
        return mState;
    }

    @Override
    public RefreshLayout finishRefresh() {
        return finish(true, 0, true, false);
    }

    @Override
    public RefreshLayout finishRefresh(int delayed) {
        return finish(true, delayed, true, false);
    }

    @Override
    public RefreshLayout finishRefresh(boolean success) {
        return finish(true, 0, success, false);
    }

    @Override
    public RefreshLayout finishRefreshWithNoMoreData() {
        return finish(true, 0, true, true);
    }

    @Override
    public RefreshLayout finishLoadMore() {
        return finish(false, 0, true, false);
    }

    @Override
    public RefreshLayout finishLoadMore(int delayed) {
        return finish(false, delayed, true, false);
    }

    @Override
    public RefreshLayout finishLoadMore(boolean success) {
        return finish(false, 0, success, false);
    }

    @Override
    public RefreshLayout finishLoadMoreWithNoMoreData() {
        return finish(false, 0, true, true);
    }

    private RefreshLayout finish(boolean refresh, int delayed, boolean success, boolean noMoreData) {
        Runnable end = () -> {
            RefreshState busy = refresh ? RefreshState.Refreshing : RefreshState.Loading;
            if (mState != busy) return;
            setState(refresh ? RefreshState.RefreshFinish : RefreshState.LoadFinish);
            RefreshHeader header = mHeader;
            RefreshFooter footer = mFooter;
            if (refresh && header != null) header.onFinish(this, success);
            if (!refresh && footer != null) footer.onFinish(this, success);
            // a refresh starts the list again: it may have more now, unless it said otherwise
            if (refresh || noMoreData) {
                mNoMoreData = noMoreData;
                if (footer != null) footer.setNoMoreData(noMoreData);
            }
            animateSpinner(0, () -> setState(RefreshState.None));
        };
        if (delayed > 0) {
            postDelayed(end, delayed);
        } else {
            end.run();
        }
        return this;
    }

    // ---- children ----

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ensureParts();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ensureParts();
    }

    private void ensureParts() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RefreshHeader) {
                if (mHeader == null) mHeader = (RefreshHeader) child;
            } else if (child instanceof RefreshFooter) {
                if (mFooter == null) mFooter = (RefreshFooter) child;
            } else if (mContent == null) {
                mContent = child;
            }
        }
        if (mHeader == null) {
            mHeader = sHeaderCreator != null ? sHeaderCreator.createRefreshHeader(getContext(), this) : new MaterialHeader(getContext());
            addView(mHeader.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (mFooter == null) {
            mFooter = sFooterCreator != null ? sFooterCreator.createRefreshFooter(getContext(), this) : new ClassicsFooter(getContext());
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            if (mFooter.getSpinnerStyle() == SpinnerStyle.FixedBehind) {
                addView(mFooter.getView(), 0, lp); // drawn behind the content
            } else {
                addView(mFooter.getView(), lp);
            }
            mFooter.setNoMoreData(mNoMoreData);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // built in code and measured before being attached: find the parts now
        if (mContent == null || mHeader == null) ensureParts();
        int padH = getPaddingLeft() + getPaddingRight(), padV = getPaddingTop() + getPaddingBottom();
        int contentW = 0, contentH = 0;
        if (mContent != null) {
            LayoutParams lp = mContent.getLayoutParams();
            mContent.measure(getChildMeasureSpec(widthMeasureSpec, padH, lp.width),
                    getChildMeasureSpec(heightMeasureSpec, padV, lp.height));
            contentW = mContent.getMeasuredWidth();
            contentH = mContent.getMeasuredHeight();
        }
        int width = resolveSize(contentW + padH, widthMeasureSpec);
        int height = resolveSize(contentH + padV, heightMeasureSpec);
        int innerW = MeasureSpec.makeMeasureSpec(Math.max(0, width - padH), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mContent && child.getVisibility() != GONE) {
                child.measure(innerW, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft(), top = getPaddingTop();
        int width = r - l - getPaddingLeft() - getPaddingRight();
        int contentBottom = top;
        if (mContent != null) {
            mContent.layout(left, top, left + mContent.getMeasuredWidth(), top + mContent.getMeasuredHeight());
            contentBottom = top + mContent.getMeasuredHeight();
        }
        if (mHeader != null) {
            View h = mHeader.getView();
            h.layout(left, top - h.getMeasuredHeight(), left + width, top);
        }
        if (mFooter != null) {
            View f = mFooter.getView();
            int fh = f.getMeasuredHeight();
            if (mFooter.getSpinnerStyle() == SpinnerStyle.FixedBehind) {
                f.layout(left, contentBottom - fh, left + width, contentBottom);
            } else {
                f.layout(left, contentBottom, left + width, contentBottom + fh);
            }
        }
        moveSpinner(mSpinner);
    }

    // ---- dragging ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = 0;
                return false;
            case MotionEvent.ACTION_MOVE:
                return startDragging(ev);
            default:
                return mDragging != 0;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = 0;
                // the content didn't take the touch (e.g. an empty list): the drag may still be ours
                return canRefresh() || canLoadMore();
            case MotionEvent.ACTION_MOVE:
                if (mDragging == 0 && !startDragging(ev)) return true;
                dragTo(ev.getY() - mDownY - mDragging * mTouchSlop);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging != 0) {
                    mDragging = 0;
                    release();
                }
                return true;
            default:
                return true;
        }
    }

    private boolean startDragging(MotionEvent ev) {
        if (mDragging != 0) return true;
        if (mState != RefreshState.None) return false;
        float dx = ev.getX() - mDownX, dy = ev.getY() - mDownY;
        if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) return false;
        if (dy > 0 && canRefresh() && !canScroll(mContent, -1, mDownX, mDownY)) {
            mDragging = 1;
        } else if (dy < 0 && canLoadMore() && !canScroll(mContent, 1, mDownX, mDownY)) {
            mDragging = -1;
        }
        if (mDragging != 0 && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        return mDragging != 0;
    }

    private void dragTo(float distance) {
        if (mDragging > 0) {
            int spinner = (int) Math.max(0, distance * DRAG_RATE);
            moveSpinner(Math.min(spinner, 3 * headerHeight()));
            setState(spinner >= headerHeight() ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
        } else {
            int spinner = (int) Math.min(0, distance * DRAG_RATE);
            moveSpinner(Math.max(spinner, -3 * footerHeight()));
            setState(-spinner >= footerHeight() ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
        }
    }

    private void release() {
        if (mState == RefreshState.ReleaseToRefresh) {
            setState(RefreshState.Refreshing);
            animateSpinner(headerHeight(), null);
            mRefreshListener.onRefresh(this);
        } else if (mState == RefreshState.ReleaseToLoad && !mNoMoreData) {
            setState(RefreshState.Loading);
            animateSpinner(-footerHeight(), null);
            mLoadMoreListener.onLoadMore(this);
        } else {
            animateSpinner(0, () -> setState(RefreshState.None));
        }
    }

    private boolean canRefresh() {
        return mRefreshListener != null && mContent != null;
    }

    private boolean canLoadMore() {
        return mLoadMoreListener != null && mContent != null && (mEnableLoadMore == null || mEnableLoadMore);
    }

    /** Whether the view, or a view inside it under the point, can still scroll that way (-1 up, 1 down). */
    private static boolean canScroll(View view, int direction, float x, float y) {
        if (view == null || view.getVisibility() != VISIBLE) return false;
        if (view.canScrollVertically(direction)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            float lx = x - view.getLeft() - view.getTranslationX() + view.getScrollX();
            float ly = y - view.getTop() - view.getTranslationY() + view.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (lx >= child.getLeft() && lx < child.getRight() && ly >= child.getTop() && ly < child.getBottom()
                        && canScroll(child, direction, lx, ly)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- moving ----

    private int headerHeight() {
        return mHeader == null ? 0 : Math.max(1, mHeader.getView().getMeasuredHeight());
    }

    private int footerHeight() {
        return mFooter == null ? 0 : Math.max(1, mFooter.getView().getMeasuredHeight());
    }

    private void moveSpinner(int spinner) {
        mSpinner = spinner;
        if (mContent != null) mContent.setTranslationY(spinner);
        if (mHeader != null) {
            mHeader.getView().setTranslationY(Math.max(0, spinner));
            mHeader.onMoving(Math.max(0, spinner) / (float) headerHeight());
        }
        if (mFooter != null) {
            View f = mFooter.getView();
            boolean behind = mFooter.getSpinnerStyle() == SpinnerStyle.FixedBehind;
            f.setTranslationY(behind ? 0 : Math.min(0, spinner));
            // a footer behind the content would show through a see-through list
            f.setVisibility(spinner < 0 ? VISIBLE : INVISIBLE);
            mFooter.onMoving(Math.max(0, -spinner) / (float) footerHeight());
        }
    }

    private void animateSpinner(int target, Runnable then) {
        if (mAnimator != null) {
            mAnimator.removeAllListeners();
            mAnimator.cancel();
        }
        if (mSpinner == target) {
            mAnimator = null;
            if (then != null) then.run();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(mSpinner, target);
        animator.setDuration(ANIMATION_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> moveSpinner((Integer) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                moveSpinner(target);
                if (then != null) then.run();
            }
        });
        mAnimator = animator;
        animator.start();
    }

    private void setState(RefreshState state) {
        if (state == mState) return;
        RefreshState old = mState;
        mState = state;
        if (mHeader != null) mHeader.onStateChanged(this, old, state);
        if (mFooter != null) mFooter.onStateChanged(this, old, state);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // jumps to where the running move ends (and what follows it) rather than leaving it half way
        if (mAnimator != null) mAnimator.end();
    }
}
