/*
 * Lays its children out side by side and scrolls its own content left to reveal those past its
 * right edge, as a swipe-to-reveal row. The row settles either closed at scroll 0 or open at
 * swipeWidth. Touch input is fed in from outside through onSwipeEvent, which follows one pointer
 * and scrolls with the finger. On release it picks the end state by fling velocity or by distance.
 * The Scroller animates the settle via computeScroll, while quick_close and quick_swipe jump there
 * directly. The owning list sets touchFromX and pointer_id before events arrive.
 */
package com.obvador.xiaomi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.obvador.xiaomi.R;

/**
 * the child layout slide as gallery
 */
public class SwipeLayout extends FrameLayout {
    //view go back to screen after touch up
    Scroller mScroller = null;
    /**
     * Fling speed cap and threshold in pixels per second from ViewConfiguration, used only when a
     * release is judged.
     */
    int maxumFling = 0;
    int minumFling = 0;
    int mTouchSlop = 0;
    /**
     * Open scroll distance in pixels, from the first SwipeLayout styleable attribute, default 160.
     */
    int swipeWidth = 0;
    boolean openState = false;
    /**
     * Id of the tracked pointer, set by the owner on press and moved to another finger when this
     * one lifts.
     */
    int pointer_id;

    //record for compute velocity
    float touchFromX = 0;
    /**
     * Scroll offset a drag is measured from; a move scrolls to this value plus how far the finger
     * has travelled left of touchFromX.
     */
    int scrollFromX = 0;
    VelocityTracker velTracker;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScroller = new Scroller(context);

        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.SwipeLayout);
        swipeWidth = attr.getDimensionPixelSize(0, 160);
        attr.recycle();

        ViewConfiguration conf = ViewConfiguration.get(context);
        maxumFling = conf.getScaledMaximumFlingVelocity();
        minumFling = conf.getScaledMinimumFlingVelocity();
        mTouchSlop = conf.getScaledTouchSlop();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        int cl = 0;

        // Each child keeps its measured size at the top and is placed right after the previous
        // one. For example, a 1080 px content view and a 160 px button give the button 1080..1240,
        // off screen until scrolled.
        for (int k = 0; k < childCount; k ++) {
            View child = getChildAt(k);
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            child.layout(cl, 0, cl + cw, ch);
            cl = cl + cw;
        }
    }

    boolean openState() {
        return openState;
    }

    void smoothClose() {
        openState = false;
        smoothScroll();
    }

    void quick_close() {
        // Stops any settle animation first, otherwise computeScroll would keep moving the content
        // after the jump.
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        openState = false;
        scrollTo(0, 0);
    }

    /**
     * Jumps straight to the fully scrolled position and marks the row open, so a later press
     * closes it.
     */
    void quick_swipe() {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        openState = true;
        scrollTo(swipeWidth,0);
    }

    void smoothScroll() {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }

        int endX = 0;
        if (openState) {
            endX = swipeWidth;
        }

        int fromX = getScrollX();
        // Duration in ms equals the pixel distance capped at 180: settling from 40 to 160 takes
        // 120 ms, and a full 0 to 160 takes 160 ms.
        int duration = Math.min(Math.abs(endX - fromX), 180);
        mScroller.startScroll(fromX, 0, endX - fromX, 0, duration);
        invalidate();
    }

    void onSecondPointerUp(MotionEvent event) {
        // Unpacks the index of the pointer that went up from the action value.
        int actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int poid = event.getPointerId(actionIndex);

        // Only when the tracked finger lifts does tracking switch to the other of the first two
        // pointers, with touchFromX reset to that finger's position.
        if (poid == pointer_id) {

            int newIndex = 0;

            if (actionIndex == 0) newIndex = 1;
            pointer_id = event.getPointerId(newIndex);
            touchFromX = event.getX(newIndex);
        }

    }

    void onTouchCancleOrUp() {

            // Velocity is in pixels per second, capped at maxumFling; velTracker must already
            // exist, which onSwipeEvent ensures before calling here.
            velTracker.computeCurrentVelocity(1000, maxumFling);
            float xVelocity =  velTracker.getXVelocity();

            // A fling faster than the minimum decides by direction, with leftward (negative)
            // opening. Otherwise the row opens if scrolled past half: with swipeWidth 160, 90
            // opens and 70 closes.
            if (Math.abs(xVelocity) > minumFling) {
                //Open & Close depends on velocity
                openState = xVelocity < 0 ? true : false;
            } else {
                //Open & Close depends on scroller scale
                openState = getScrollX() > swipeWidth / 2 ? true : false;
            }
            smoothScroll();
    }

    void onSwipeEvent(MotionEvent event) {

            // The tracker lives for one gesture and is recycled and nulled on release or cancel.
            if (velTracker == null) {
                velTracker = VelocityTracker.obtain();
            }

            velTracker.addMovement(event);


            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_MOVE:

                    int pointIndex = event.findPointerIndex(pointer_id);
                    float fx = event.getX(pointIndex);

                    // A finger moving left gives a positive dx and scrolls the content left; start
                    // 300, now 250, with scrollFromX 0, scrolls to 50. Nothing is clamped here;
                    // release brings the offset back to 0 or swipeWidth.
                    int dx = (int) (touchFromX - fx);
                    int successiveX = scrollFromX + dx;
                    scrollTo(successiveX, 0);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    onTouchCancleOrUp();
                    velTracker.recycle();
                    velTracker = null;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    onSecondPointerUp(event);
                    break;
            }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // A press inside the revealed strip stops the parent from intercepting, so the hidden
        // child keeps the gesture. The strip runs from width - scrollX to that plus swipeWidth; at
        // width 1080 and scroll 160 that is 920 to 1080.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int width = getMeasuredWidth();
            float touchFromX = ev.getX();
            if (touchFromX > width - getScrollX() && touchFromX < width - getScrollX() + swipeWidth) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // Advances the settle animation each frame and keeps invalidating until the Scroller
        // finishes.
        if (mScroller.computeScrollOffset()) {
            int currX = mScroller.getCurrX();
            scrollTo(currX, 0);
            invalidate();
        }
    }
}
