package com.obvador.xiaomi.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * Pages side by side, one page per child, each as large as this layout. setPosition scrolls to a
 * page and always reports it to the OnPageListener, also when it is the page already shown, so
 * the listener can load the page's data. A horizontal swipe moves to the next or previous page
 * and reports it when the page changed.
 */
public class PagerLayout extends ViewGroup {

    public interface OnPageListener {
        public void onPageChange(int position);
    }

    ValueAnimator scrollAnimator;
    OnPageListener mListener;
    int position = 0;

    int maxumFling = 0;
    int minumFling = 0;
    int mTouchSlop = 0;
    boolean isDragging = false;
    int pointer_id;
    float touchFromX;
    float touchFromY;
    float lastTouchX;
    VelocityTracker velTracker;

    public PagerLayout(Context context) {
        this(context, null);
    }

    public PagerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ViewConfiguration conf = ViewConfiguration.get(context);
        maxumFling = conf.getScaledMaximumFlingVelocity();
        minumFling = conf.getScaledMinimumFlingVelocity();
        mTouchSlop = conf.getScaledTouchSlop();
    }

    public void setOnPageListener(OnPageListener listener) {
        mListener = listener;
    }

    public void setPosition(int position) {
        int count = getChildCount();
        this.position = count == 0 ? 0 : Math.max(0, Math.min(position, count - 1));
        smoothScroll();
        if (mListener != null) {
            mListener.onPageChange(this.position);
        }
    }

    void smoothScroll() {
        stopScroll();
        int width = getWidth();
        if (width == 0) {
            // not laid out yet: onLayout scrolls to the page
            return;
        }
        int fromX = getScrollX();
        int endX = position * width;
        // 1ms per pixel, at most 400ms
        int duration = Math.min(Math.abs(endX - fromX), 400);
        if (duration == 0) {
            scrollTo(endX, 0);
            return;
        }
        scrollAnimator = ValueAnimator.ofInt(fromX, endX);
        scrollAnimator.setDuration(duration);
        scrollAnimator.setInterpolator(new DecelerateInterpolator());
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        scrollAnimator.start();
    }

    void stopScroll() {
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
            scrollAnimator = null;
        }
    }

    boolean isScrolling() {
        return scrollAnimator != null && scrollAnimator.isStarted();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        int count = getChildCount();
        for (int k = 0; k < count; k ++) {
            getChildAt(k).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int count = getChildCount();
        for (int k = 0; k < count; k ++) {
            getChildAt(k).layout(k * width, 0, (k + 1) * width, height);
        }

        if (position >= count) {
            position = Math.max(0, count - 1);
        }
        if (!isScrolling() && !isDragging) {
            scrollTo(position * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pointer_id = ev.getPointerId(0);
                touchFromX = lastTouchX = ev.getX();
                touchFromY = ev.getY();
                isDragging = false;
                // a touch during the page scroll catches the pages where they are
                if (isScrolling()) {
                    stopScroll();
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isDragging) {
                    int pointIndex = ev.findPointerIndex(pointer_id);
                    if (pointIndex < 0) break;
                    float dx = ev.getX(pointIndex) - touchFromX;
                    float dy = ev.getY(pointIndex) - touchFromY;
                    if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                        lastTouchX = ev.getX(pointIndex);
                        startDrag();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondPointerUp(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                break;
        }
        if (isDragging) {
            trackVelocity(ev);
        }
        return isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() == 0) {
            return false;
        }
        trackVelocity(ev);

        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pointer_id = ev.getPointerId(0);
                touchFromX = lastTouchX = ev.getX();
                touchFromY = ev.getY();
                if (isScrolling()) {
                    stopScroll();
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                int pointIndex = ev.findPointerIndex(pointer_id);
                if (pointIndex < 0) break;
                float fx = ev.getX(pointIndex);
                if (!isDragging) {
                    float dx = fx - touchFromX;
                    float dy = ev.getY(pointIndex) - touchFromY;
                    if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                        lastTouchX = fx;
                        startDrag();
                    }
                }
                if (isDragging) {
                    int maxScroll = (getChildCount() - 1) * getWidth();
                    int scrollX = getScrollX() + (int) (lastTouchX - fx);
                    scrollTo(Math.max(0, Math.min(scrollX, maxScroll)), 0);
                    lastTouchX = fx;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondPointerUp(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    onDragEnd(action == MotionEvent.ACTION_UP);
                }
                isDragging = false;
                if (velTracker != null) {
                    velTracker.recycle();
                    velTracker = null;
                }
                break;
        }
        return true;
    }

    void startDrag() {
        isDragging = true;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    void trackVelocity(MotionEvent ev) {
        if (velTracker == null) {
            velTracker = VelocityTracker.obtain();
        }
        velTracker.addMovement(ev);
    }

    void onDragEnd(boolean isUp) {
        int width = getWidth();
        if (width == 0) return;
        int target = (getScrollX() + width / 2) / width;

        if (isUp && velTracker != null) {
            velTracker.computeCurrentVelocity(1000, maxumFling);
            float xVelocity = velTracker.getXVelocity(pointer_id);
            // a fling moves one page from the page the drag started on
            if (Math.abs(xVelocity) > minumFling) {
                int from = getScrollX() / width;
                target = xVelocity < 0 ? from + 1 : from;
            }
        }
        target = Math.max(0, Math.min(target, getChildCount() - 1));

        boolean changed = target != position;
        position = target;
        smoothScroll();
        if (changed && mListener != null) {
            mListener.onPageChange(position);
        }
    }

    void onSecondPointerUp(MotionEvent event) {
        int actionIndex = event.getActionIndex();
        if (event.getPointerId(actionIndex) == pointer_id) {
            int newIndex = actionIndex == 0 ? 1 : 0;
            pointer_id = event.getPointerId(newIndex);
            lastTouchX = event.getX(newIndex);
        }
    }
}
