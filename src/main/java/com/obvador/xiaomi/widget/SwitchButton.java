/*
 * Toggle switch drawn from four drawables: a track chosen by the checked state and a square thumb
 * whose left edge is slideCurrX. The thumb can be dragged between 0 and width - min(width,
 * height); for a 120 x 60 view it is 60 px square and moves between 0 and 60. On release, a fast
 * horizontal fling sets the state by direction and anything slower flips it. changeState then
 * notifies the listener on a change and snaps the thumb through a very short Scroller run.
 * setChecked takes the same path, so programmatic changes also reach the listener.
 */
package com.obvador.xiaomi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import com.obvador.xiaomi.R;

public class SwitchButton extends View {

    int maxumFling = 0;
    int minumFling = 0;
    int mTouchSlop = 0;

    /**
     * Thumb left edge at drag start and now, in pixels from the view's left.
     */
    int slideFromX = 0 ;
    int slideCurrX = 0 ;
    /**
     * Raw screen x where the drag started, rebased when a secondary finger lifts.
     */
    float touchFromX = 0;
    boolean slopHappen = false;
    boolean switchChecked = false;

    Rect bounds = null;
    Scroller mScroller = null;
    VelocityTracker  veTracker = null;
    Drawable thumbDefaultDrawable = null;
    Drawable thumbCheckedDrawable = null;
    Drawable defaultDrawable = null;
    Drawable checkedDrawable = null;

    onStateChangeListener stateListener = null;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScroller = new Scroller(context);
        bounds = new Rect();
        thumbDefaultDrawable = context.getResources().getDrawable(R.drawable.switch_default_circle);
        thumbCheckedDrawable = context.getResources().getDrawable(R.drawable.switch_checked_circle);
        defaultDrawable = context.getResources().getDrawable(R.drawable.switch_default_square);
        checkedDrawable = context.getResources().getDrawable(R.drawable.switch_checked_square);
    }

    public void onStateChangeListener(onStateChangeListener listener) {
        this.stateListener = listener;
    }

    public boolean getChecked() {
        return switchChecked;
    }

    public void setChecked(boolean check) {
        // Setting the current state again does nothing, not even a redraw.
        if (switchChecked != check) {
            changeState(check);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Re-snaps the thumb whenever measurement runs, since its end positions depend on the
        // size.
        reviseScrollX();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        Drawable backGround = switchChecked ? checkedDrawable : defaultDrawable;
        Drawable thumbForeGround = switchChecked ? thumbDefaultDrawable : thumbCheckedDrawable;

        bounds.left = 0;
        bounds.right = width;
        bounds.top = 0;
        bounds.bottom = height;
        backGround.setBounds(bounds);
        backGround.draw(canvas);

        int maxsize = Math.min(width, height);

        // The thumb is a square of the smaller dimension, centred vertically.
        bounds.top = (height - maxsize) / 2;
        bounds.bottom = bounds.top + maxsize;

        bounds.left = slideCurrX;
        bounds.right = slideCurrX + maxsize;
        thumbForeGround.setBounds(bounds);
        thumbForeGround.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (veTracker == null) {
            veTracker = VelocityTracker.obtain();
        }
        veTracker.addMovement(event);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int maxsize = Math.min(width, height);
        int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                onTouchFinish();
                break;
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                // Keeps ancestors such as scrolling containers from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The drag starts from the thumb's resting place for the current state, not from
                // slideCurrX.
                slideFromX = switchChecked ? (width - maxsize) : 0;
                touchFromX = event.getRawX();
                slopHappen = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The thumb follows the finger, clamped to the track; at 120 x 60, starting at 0
                // and moving 80 px right gives 80, clamped to 60.
                slideCurrX = (int) (slideFromX + event.getRawX() - touchFromX);
                slideCurrX = Math.min(width - maxsize, slideCurrX);
                slideCurrX = Math.max(0, slideCurrX);
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Rebases the drag on the current raw x and thumb position when a secondary finger
                // lifts.
                touchFromX = event.getRawX();
                slideFromX = slideCurrX;
                break;
        }
        return true;
    }

    public void onTouchFinish() {

        // Called only after onTouchEvent has created the tracker; it is released here for the next
        // gesture.
        veTracker.computeCurrentVelocity(1000, maxumFling);
        int velocityY = (int) veTracker.getXVelocity();
        veTracker.recycle();
        veTracker = null;

        boolean newCheckState = true;

        // Faster than minumFling decides by direction, with leftward giving checked. A slower
        // release, including a tap, flips the state wherever the thumb was left.
        if (Math.abs(velocityY) > minumFling) {

            newCheckState = velocityY < 0 ? true : false;

        } else {

            newCheckState = switchChecked ? false : true;
        }

        changeState(newCheckState);
    }

    private void changeState(boolean newCheckState) {

        if (switchChecked != newCheckState) {
            switchChecked = newCheckState;

            if(stateListener != null){
                stateListener.onStateChanged(switchChecked);
            }

        }
        // Runs even when the state is unchanged, so a thumb dragged partway always returns to an
        // end.
        reviseScrollX();
    }

    private void reviseScrollX() {

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int maxsize = Math.min(width, height);
        int fromX = slideCurrX;
        int endX = switchChecked ? width - maxsize : 0;

        if (endX != fromX) {
            // A one-millisecond scroll, so computeScroll puts the thumb at its end almost at once
            // instead of animating.
            mScroller.startScroll(fromX, 0, endX - fromX, 0, 1);
        }
        invalidate();
    }

    @Override
    public void computeScroll(){
        // Copies the Scroller's position into slideCurrX, which onDraw reads.
        if (mScroller.computeScrollOffset()) {
            slideCurrX = mScroller.getCurrX();
            invalidate();
        }
    }

    public interface onStateChangeListener {
        void onStateChanged(boolean checked);
    }
}
