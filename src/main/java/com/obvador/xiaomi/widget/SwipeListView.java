/*
 * ListView that tracks one SwipeLayout row at a time and decides per gesture whether a drag
 * scrolls the list or swipes that row. dispatchTouchEvent sets up state on each press.
 * onInterceptTouchEvent and onTouchEvent then move touchState from undecided to list scroll or row
 * swipe once the finger passes the touch slop. A press while a row is open only closes that row.
 * The row is remembered by its adapter item in swipeObject. After every draw, checkSwipeChild
 * moves the state to whichever recycled view now shows that item, or closes the row when the item
 * leaves the visible range.
 */
package com.obvador.xiaomi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class SwipeListView extends ListView {

    /**
     * touchState values: OFFSET is undecided after a press, SWIPED sends events to the row, SCROLL
     * is normal list scrolling, and CANCLE means the gesture only closes the open row.
     */
    static final int TOUCH_STATE_OFFSET = 0;
    static final int TOUCH_STATE_SWIPED = 1;
    static final int TOUCH_STATE_SCROLL = 2;
    static final int TOUCH_STATE_CANCLE = 3;

    /**
     * Tracked pointer, copied into swipeChild so the row follows the same finger.
     */
    int pointer_id;
    int mTouchSlop = 0;
    int touchState = 0;

    /**
     * Set once a move passes the slop in either direction; from then on the list intercepts the
     * rest of the gesture from its children.
     */
    boolean allow_slop = false;
    boolean startSwpie = false;

    /**
     * Row view currently swiped or being swiped; since views are recycled, it is re-matched to
     * swipeObject after every draw.
     */
    SwipeLayout swipeChild = null;

    //Important, just compare with the underlay data item
    //never compare with the child UI item
    Object swipeObject = null;

    //record location
    float touchFromX = 0;
    float touchFromY = 0;


    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration conf = ViewConfiguration.get(context);
        mTouchSlop = conf.getScaledTouchSlop();
        // Starts in list-scroll state; every press resets it in performActionDown.
        touchState = TOUCH_STATE_SCROLL;
    }

    /**
     * Dropping the item makes the next draw find no match and instantly close the row.
     */
    public void cancleSwipeObject(){
        swipeObject = null;
        invalidate();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Runs after the children are drawn, so it sees the views the adapter has just bound.
        checkSwipeChild();
    }

    private void checkSwipeChild() {  //check swipe child of visible range

        if (swipeChild != null) {
            try {
                int position = -1;
                int fp = getFirstVisiblePosition();
                int lp = getLastVisiblePosition();
                // Searches only visible positions, so an item scrolled out of view counts as gone;
                // null data or a null swipeObject never match.
                for (int k = fp; k <= lp; k ++) {
                    Object data = getObject(k);

                    if (ObjectEquals(data, swipeObject)) {
                        position = k;
                        break;
                    }

                }

                View item = getChildUi(position);
                if (position < 0) {
                    swipeChild.quick_close();
                    swipeChild = null;
                    swipeObject = null;
                } else if (swipeChild != item) {
                    // The item is now shown by another recycled view. The old view snaps closed
                    // and the new one takes over, reopening at once if the old one was open.
                    boolean wasOpen = swipeChild.openState();
                    swipeChild.quick_close();
                    swipeChild = null;
                    swipeChild = (SwipeLayout) item;
                    swipeChild.touchFromX = touchFromX;
                    if (wasOpen) {
                        swipeChild.quick_swipe();
                    }
                }
            } catch (Exception e) {
                // Any failure here, such as a matched view that is not a SwipeLayout, snaps the
                // row closed and forgets the item.
                e.printStackTrace();

                if (swipeChild != null) {
                    swipeChild.quick_close();
                    swipeObject = null;
                }
            }
        }

    }

    /**
     * True whenever a row view is tracked, whether open or still closed.
     */
    public boolean listSwiped() {
        return swipeChild == null ? false : true;
    }

    private boolean ObjectEquals(Object lhs, Object rhs){
        if (lhs != null && rhs != null) {
            return lhs.equals(rhs);
        }
        return false;
    }

    private Object getObject(int postion) {
        Object data = null;
        try {
            // Any exception from the lookup, such as a missing adapter or one rejecting position
            // -1 from pointToPosition, yields null.
            data = getAdapter().getItem(postion);
        } catch (Exception e) { }
        return data;
    }

    private View getChildUi(int position){
        // Converts an adapter position to a child index, since only visible rows exist as
        // children.
        return getChildAt(position - getFirstVisiblePosition());
    }

    private void performActionDown(MotionEvent event) {
        // Each press starts undecided with slop cleared. The open-row check comes first, so a
        // press anywhere while a row is open becomes a close gesture.
        touchState = TOUCH_STATE_OFFSET;

        pointer_id = event.getPointerId(0);
        int fromX = (int) event.getX();
        int fromY = (int) event.getY();

        touchFromX = event.getX();
        touchFromY = event.getY();
        allow_slop = false;

        //first check swipe list
        checkSwipeChild();

        if (swipeChild != null && swipeChild.openState()) {
            touchState = TOUCH_STATE_CANCLE;
        } else {
            //second check relative swipe layout
            int position = pointToPosition(fromX, fromY);
            // Only a SwipeLayout row becomes swipeChild, but the item under the finger is stored
            // either way.
            View item = getChildUi(position);
            swipeObject = getObject(position);

            if (item instanceof SwipeLayout) {
                swipeChild = (SwipeLayout) item;
            }
        }

        // The row measures its drag from the list's press point and pointer; without a swipeable
        // row the gesture is plain list scrolling from the start.
        if (swipeChild != null) {
            swipeChild.touchFromX = touchFromX;
            swipeChild.pointer_id = pointer_id;
        } else {
            //change state scroll
            touchState = TOUCH_STATE_SCROLL;
        }

    }

    /**
     * Same pointer handoff as in SwipeLayout, also resetting y, then passed on to the row so both
     * track the same finger.
     */
    private void onSecondPointerUp(MotionEvent event) {
        int actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        int poid = event.getPointerId(actionIndex);

        if (poid == pointer_id) {

            int newIndex = 0;
            if (actionIndex == 0) newIndex = 1;

            pointer_id = event.getPointerId(newIndex);

            touchFromX = event.getX(newIndex);
            touchFromY = event.getY(newIndex);
        }
        if (swipeChild != null) {
            swipeChild.touchFromX = touchFromX;
            swipeChild.pointer_id = pointer_id;
        }
    }

    private void performActionMove(MotionEvent event) {
        int pointIndex = event.findPointerIndex(pointer_id);
        float tx = event.getX(pointIndex);
        float ty = event.getY(pointIndex);
        // Vertical movement is tested first, so when both exceed the slop the list scrolls. With
        // slop 24, dx 30 and dy 10 give a swipe, while dx 30 and dy 30 give a scroll.
        int dx = (int) Math.abs(touchFromX - tx) ;
        int dy = (int)Math.abs(touchFromY - ty);
        if (dy > mTouchSlop) {
            touchState = TOUCH_STATE_SCROLL;
            allow_slop = true;
        } else if (dx > mTouchSlop) {
            touchState = TOUCH_STATE_SWIPED;
            allow_slop = true;
            startSwpie = true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();

        // Press setup here runs before any child or the intercept check sees the event.
        if (action == MotionEvent.ACTION_DOWN) {
            startSwpie = false;
            performActionDown(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_POINTER_UP:
                onSecondPointerUp(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == TOUCH_STATE_OFFSET) {
                    performActionMove(ev);
                }
                break;
        }
        // On ACTION_DOWN only ListView's own answer is used, so children still receive the press.
        // Later events are taken once a direction is chosen or a row is being closed.
        boolean intercept = super.onInterceptTouchEvent(ev);

        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN ) {
            intercept = intercept || touchState == TOUCH_STATE_CANCLE || allow_slop;
        }

        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_POINTER_UP:
                onSecondPointerUp(ev);
                break;
        }

        // While undecided, ListView still handles the events as moves are checked against the
        // slop.
        switch (touchState) {
            case TOUCH_STATE_OFFSET:
                if (action == MotionEvent.ACTION_MOVE) {
                    performActionMove(ev);
                }
                super.onTouchEvent(ev);

                break;
            case TOUCH_STATE_SCROLL:
                super.onTouchEvent(ev);
                break;
            // The list itself does not scroll while a row is dragged.
            case TOUCH_STATE_SWIPED:

                if (swipeChild != null) {
                    swipeChild.onSwipeEvent(ev);
                }

                break;
            case TOUCH_STATE_CANCLE:

                // The open row animates closed and is dropped, and the rest of the gesture does
                // nothing.
                if (swipeChild != null) {
                    swipeChild.smoothClose();
                    swipeChild = null;
                }

                break;
        }


        // Always consumes, so the list keeps receiving the whole gesture.
        return true;
    }
}
