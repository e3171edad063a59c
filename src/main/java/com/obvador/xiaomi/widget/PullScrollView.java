/*
 * Adds a pull-down gesture to ScrollView. At scroll position 0 a downward drag is taken from
 * normal scrolling; it moves the content down by translation, scales the header and reports
 * progress to the listener. Interception, touch handling and the spring-back animation share
 * pullDistance and the isPulling flag. applyPull is the single place that turns a distance into
 * view changes, and both the finger and the animator use it. When the pull returns to zero, or the
 * finger lifts, the gesture goes back to ScrollView through a synthetic DOWN or CANCEL, so
 * ScrollView's own touch state stays consistent.
 */
package com.obvador.xiaomi.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

/**
 * ScrollView with a stretching header: pulled down while at the top, the content moves down by
 * half the finger's way and the header view grows upward to fill the gap. The listener gets
 * onPull(progress) while pulling, onUp(progress) on release and onRefresh() when the pull went
 * all the way (progress 1); progress is the pull over half the header height. On release, and
 * on stopRefresh(), everything springs back.
 */
public class PullScrollView extends ScrollView {

    public interface OnTurnListener {
        public void onRefresh();

        public void onPull(float progress);

        public void onUp(float progress);
    }

    /**
     * Its laid-out height sets both the scale and the maximum pull.
     */
    View mHeader;
    OnTurnListener mListener;
    int mTouchSlop;
    boolean isPulling = false;
    /**
     * Current translation of the content in px, from 0 up to maxPull.
     */
    float pullDistance = 0;
    float touchFromY;
    float lastTouchY;
    int pointer_id;
    ValueAnimator backAnimator;

    public PullScrollView(Context context) {
        this(context, null);
    }

    public PullScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public PullScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // the header stretch replaces the edge glow at the top
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setHeader(View header) {
        mHeader = header;
    }

    public void setOnTurnListener(OnTurnListener listener) {
        mListener = listener;
    }

    /**
     * Ends a refresh: the header and content go back to rest.
     */
    public void stopRefresh() {
        springBack();
    }

    float maxPull() {
        int headerHeight = mHeader == null ? 0 : mHeader.getHeight();
        // Half the header height, e.g. 400px gives 200px. It is at least 1, so progress never
        // divides by zero, even with no header.
        return Math.max(headerHeight / 2f, 1f);
    }

    float progress() {
        // e.g. with maxPull 200, a distance of 150 gives 0.75; the result is capped at 1.
        return Math.min(pullDistance / maxPull(), 1f);
    }

    void applyPull(float distance) {
        pullDistance = distance;
        View content = getChildCount() > 0 ? getChildAt(0) : null;
        if (content != null) {
            content.setTranslationY(distance);
        }
        if (mHeader != null && mHeader.getHeight() > 0) {
            // grows upward from its bottom edge by exactly the pulled distance
            float scale = (mHeader.getHeight() + distance) / mHeader.getHeight();
            mHeader.setPivotX(mHeader.getWidth() / 2f);
            mHeader.setPivotY(mHeader.getHeight());
            mHeader.setScaleX(scale);
            mHeader.setScaleY(scale);
        }
    }

    void springBack() {
        if (backAnimator != null) {
            backAnimator.cancel();
            backAnimator = null;
        }
        // Nothing to undo when already at rest, and no animator is left set.
        if (pullDistance <= 0) {
            return;
        }
        backAnimator = ValueAnimator.ofFloat(pullDistance, 0f);
        // Shorter pulls return faster: 50px takes 150ms, and anything from 200px on takes 300ms.
        backAnimator.setDuration(Math.min((long) pullDistance + 100, 300));
        backAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Goes through applyPull so the content and the header move together, and
                // pullDistance ends at 0.
                applyPull((Float) animation.getAnimatedValue());
            }
        });
        backAnimator.start();
    }

    void startPull() {
        isPulling = true;
        // the grown header reaches above its parents' tops: they must let it draw there (this
        // view still clips everything to its own area in dispatchDraw)
        if (mHeader != null) {
            ViewParent parent = mHeader.getParent();
            while (parent instanceof ViewGroup) {
                ((ViewGroup) parent).setClipChildren(false);
                // Stops at this view, so ancestors above it keep their clipping.
                if (parent == this) break;
                parent = parent.getParent();
            }
        }
        // A new pull takes over from a running spring-back at the current distance.
        if (backAnimator != null) {
            backAnimator.cancel();
            backAnimator = null;
        }
        if (getParent() != null) {
            // Keeps ancestors from taking the gesture once it is a pull.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int save = canvas.save();
        // Clips to the visible area in scroll coordinates, since startPull also turns off child
        // clipping on this view.
        canvas.clipRect(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    boolean canPull() {
        // Only at the very top, and only with both a header and content.
        return mHeader != null && getScrollY() == 0 && getChildCount() > 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pointer_id = ev.getPointerId(0);
            touchFromY = lastTouchY = ev.getY();
            isPulling = false;
        } else if (action == MotionEvent.ACTION_MOVE && canPull()) {
            int pointIndex = ev.findPointerIndex(pointer_id);
            if (pointIndex >= 0) {
                float y = ev.getY(pointIndex);
                // a downward drag at the top is a pull, even when the content cannot scroll
                if (y - touchFromY > mTouchSlop) {
                    // lastTouchY starts here, so the slop distance is not added to the pull.
                    lastTouchY = y;
                    startPull();
                    return true;
                }
            }
        }
        // When no pull starts, ScrollView decides as usual.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pointer_id = ev.getPointerId(0);
                touchFromY = lastTouchY = ev.getY();
                isPulling = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // follow the pointer ScrollView follows: the newest one down, or the one left
                if (action == MotionEvent.ACTION_POINTER_DOWN) {
                    pointer_id = ev.getPointerId(ev.getActionIndex());
                    lastTouchY = ev.getY(ev.getActionIndex());
                } else if (ev.getPointerId(ev.getActionIndex()) == pointer_id) {
                    int newIndex = ev.getActionIndex() == 0 ? 1 : 0;
                    pointer_id = ev.getPointerId(newIndex);
                    lastTouchY = ev.getY(newIndex);
                }
                // While pulling, the pointer change is consumed here and does not reach
                // ScrollView.
                if (isPulling) return true;
                break;
            case MotionEvent.ACTION_MOVE: {
                int pointIndex = ev.findPointerIndex(pointer_id);
                if (pointIndex < 0) break;
                float y = ev.getY(pointIndex);
                // dy is measured per event, unlike the interception test, which measures from the
                // down position.
                float dy = y - lastTouchY;
                lastTouchY = y;
                // An upward move counts only while a pull is already on, and then it shrinks the
                // pull.
                if (canPull() && (isPulling || dy > 0)) {
                    if (!isPulling) {
                        startPull();
                    }
                    // The content moves half the finger's distance: a 60px finger move adds 30px,
                    // kept within 0..maxPull.
                    float distance = Math.max(0f, Math.min(pullDistance + dy / 2f, maxPull()));
                    applyPull(distance);
                    if (mListener != null) {
                        mListener.onPull(progress());
                    }
                    if (distance == 0f) {
                        // pushed back to rest: the scroll view takes the gesture over from here
                        isPulling = false;
                        // ScrollView gets a fresh DOWN at the current point, so its scrolling
                        // starts from here without a jump.
                        MotionEvent down = MotionEvent.obtain(ev);
                        down.setAction(MotionEvent.ACTION_DOWN);
                        super.onTouchEvent(down);
                        down.recycle();
                    }
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isPulling) {
                    isPulling = false;
                    // ScrollView saw the DOWN but not the pull, so it gets a CANCEL instead of the
                    // UP, which ends its own gesture state without a release.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();

                    // Read once, before springBack, so that onUp and the refresh test see the same
                    // value.
                    float progress = progress();
                    if (mListener != null) {
                        mListener.onUp(progress);
                    }
                    springBack();
                    // onRefresh comes after springBack has started, so the listener is called
                    // while the view is already returning.
                    if (progress >= 1f && mListener != null) {
                        mListener.onRefresh();
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
