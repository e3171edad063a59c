/*
 * Adds touch paging to PagesLayout. A mostly horizontal drag past the touch slop takes the gesture
 * from the children, scrolls the pages with the finger and, on release, snaps to a page chosen by
 * position or by fling speed. onInterceptTouchEvent and onTouchEvent share the pointer, the start
 * point and the drag flag, so a drag may begin in either one; startDrag then stops the parent from
 * taking the gesture. keepsScroll is extended so that a layout pass during a drag does not jump
 * the pages back to position.
 */
package com.obvador.xiaomi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Pages side by side (see PagesLayout) that also follow a horizontal swipe. setPosition scrolls to a
 * page and always reports it to the OnPageListener, also when it is the page already shown, so
 * the listener can load the page's data. A horizontal swipe moves to the next or previous page
 * and reports it when the page changed.
 */
public class PagerLayout extends PagesLayout {

    public interface OnPageListener {
        public void onPageChange(int position);
    }

    OnPageListener mListener;

    /**
     * Fling limits and slop from ViewConfiguration, in pixels for this screen; the velocities are
     * in px per second.
     */
    int maxumFling = 0;
    int minumFling = 0;
    int mTouchSlop = 0;
    boolean isDragging = false;
    /**
     * The pointer whose movement drives the drag; onSecondPointerUp replaces it when that finger
     * lifts.
     */
    int pointer_id;
    float touchFromX;
    float touchFromY;
    /**
     * X of the previous handled move, so each move scrolls only by the difference.
     */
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

    @Override
    public void setPosition(int position) {
        super.setPosition(position);
        // Reports this.position, the clamped page and not the argument, even when the page did not
        // change.
        if (mListener != null) {
            mListener.onPageChange(this.position);
        }
    }

    @Override
    boolean keepsScroll() {
        // A drag moves the pages by hand, so onLayout must also leave scrollX alone while one is
        // in progress.
        return isScrolling() || isDragging;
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
                    // The horizontal movement must beat both the slop and the vertical movement,
                    // so vertical gestures stay with the children.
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
        // Adds the event that started the drag to the tracker, since the later events reach only
        // onTouchEvent.
        if (isDragging) {
            trackVelocity(ev);
        }
        // Returning true takes the rest of the gesture from the children.
        return isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no pages there is nothing to drag, and returning false lets the touch go elsewhere.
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
                // Repeats the catch for a down that reaches this view directly because no child
                // took it.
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
                    // e.g. 3 pages 1000px wide: scrollX is kept in 0..2000, and a finger moving
                    // left (fx smaller) scrolls to the right.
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
                    // CANCEL passes false, so only the nearest page counts and the fling speed is
                    // ignored.
                    onDragEnd(action == MotionEvent.ACTION_UP);
                }
                isDragging = false;
                // The tracker is released here and obtained again on the next touch.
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
            // Keeps ancestors, such as a scrolling parent, from intercepting the rest of this
            // gesture.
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
        // Nearest page by rounding: width 1000 and scrollX 1300 give (1300 + 500) / 1000 = 1.
        int target = (getScrollX() + width / 2) / width;

        if (isUp && velTracker != null) {
            // Speed in px per second, capped at the maximum fling speed.
            velTracker.computeCurrentVelocity(1000, maxumFling);
            float xVelocity = velTracker.getXVelocity(pointer_id);
            // a fling moves one page from the page the drag started on
            if (Math.abs(xVelocity) > minumFling) {
                int from = getScrollX() / width;
                // A negative velocity means the finger moved left. With scrollX 1300, from is 1,
                // so a leftward fling goes to page 2 and a rightward one to page 1.
                target = xVelocity < 0 ? from + 1 : from;
            }
        }
        // Clamped because from + 1 can pass the last page.
        target = Math.max(0, Math.min(target, getChildCount() - 1));

        // changed is taken before position is overwritten; unlike setPosition, only a real change
        // is reported.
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
            // Hands over to the other of the first two pointers and resets lastTouchX to it, so
            // the scroll does not jump by the distance between the fingers.
            int newIndex = actionIndex == 0 ? 1 : 0;
            pointer_id = event.getPointerId(newIndex);
            lastTouchX = event.getX(newIndex);
        }
    }
}
