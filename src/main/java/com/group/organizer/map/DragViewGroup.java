/*
 * A FrameLayout that lets the user drag its first child vertically through ViewDragHelper. On
 * release it snaps the child either back to the top or down by the child's own height. Touches
 * reach the helper through onInterceptTouchEvent and onTouchEvent, and computeScroll keeps the
 * settle animation running frame by frame. Drag state, position and release events are passed on
 * to an optional OnCallback. The main child is taken in onFinishInflate and its height in
 * onSizeChanged, so both depend on the layout being inflated with at least one child before it is
 * sized.
 */
package com.group.organizer.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * 两个view之间的拖动
 */
public class DragViewGroup extends FrameLayout {

    private ViewDragHelper mViewDragHelper;
    private View mMainView;
    /**
     * Measured height of the main child. Half of it is the snap threshold, and the full value is
     * the lower snap target.
     */
    private int mMainHeight;

    public DragViewGroup(Context context) {
        super(context);
        initView();
    }

    public DragViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DragViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        mViewDragHelper = ViewDragHelper.create(this, mCallback);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mMainView = getChildAt(0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mMainHeight = mMainView.getMeasuredHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mViewDragHelper.shouldInterceptTouchEvent(ev);


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mViewDragHelper.processTouchEvent(event);
        // Returning true consumes the whole gesture, so the helper keeps receiving move and up
        // events after the down.
        return true;

    }

    @Override
    public void computeScroll() {
        // continueSettling advances the smoothSlideViewTo animation by one step. Posting another
        // invalidation calls computeScroll again until the helper reports that the slide has
        // finished.
        if (mViewDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private ViewDragHelper.Callback mCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            // Only the first child can be captured; the others never move.
            return mMainView == child;
        }

        @Override
        public void onViewCaptured(@NonNull View capturedChild, int activePointerId) {
            super.onViewCaptured(capturedChild, activePointerId);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);
            if (mOnCallback != null) {
                mOnCallback.onViewDragStateChanged(state);
            }
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
            if (mOnCallback != null) {
                mOnCallback.onViewPositionChanged(changedView, left, top, dx, dy);
            }
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            // Always 0, so the captured view keeps its left edge at 0 and moves only vertically.
            return 0;
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            // Stops the view from rising above the top edge. There is no lower limit while
            // dragging.
            return Math.max(top, 0);
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            // Snaps by position and ignores velocity. With a height of 800, a release at top 350
            // slides back to 0, and a release at 420 slides down to 800.
            if (mMainView.getTop() < mMainHeight / 2) {
                mViewDragHelper.smoothSlideViewTo(mMainView, 0, 0);
            } else {
                mViewDragHelper.smoothSlideViewTo(mMainView, 0, mMainHeight);
            }
            ViewCompat.postInvalidateOnAnimation(DragViewGroup.this);
            if (mOnCallback != null) {
                mOnCallback.onViewReleased(releasedChild, xvel, yvel);
            }
        }
    };


    public interface OnCallback {
        void onViewDragStateChanged(int state);

        void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy);

        void onViewReleased(@NonNull View releasedChild, float xvel, float yvel);
    }

    private OnCallback mOnCallback;

    public void setOnCallback(OnCallback mOnCallback) {
        this.mOnCallback = mOnCallback;
    }
}
