/*
 * Every page move ends in moveToSlot: a lifted drag arrives through onDragEnd, the auto turn
 * through turnNext, and setPageIndex or setSelection come after settling any running scroll.
 * moveToSlot sets mCurrent, calls populate to attach the pages around the new slot, then either
 * animates the offset with a ValueAnimator or jumps. When the move ends, onScrollEnd renumbers
 * slots after a wrap and calls populate again, so pages left behind go to mScrap. mPages, mScrap,
 * mCurrent, wrapping and scrolling are shared by the layout, touch, scroll and auto-turn paths.
 * Adapter changes reach onDataChanged through mObserver, which detaches every page; the next
 * onLayout calls populate, which builds the pages again.
 */
package com.obvador.xiaomi.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal pager over a ListAdapter, one adapter item per page, each page as large as the
 * view. Pages are laid in "slots": slot s sits at x = s * width and shows adapter item s mod
 * count. Only the current slot and its neighbours are attached; a page that leaves them is kept
 * as the convertView for the next page that comes in.
 * Swipes move one page and do not wrap; dragging on past the last page tells the
 * OutRightListener. startAutoTurn moves to the next page every few seconds on the main looper,
 * going on from the last page to the first (through slot count), and pauses while touched.
 * A tap no page consumed is an item click. Every page change is told to the PositionListener
 * with the adapter index.
 */
public class UiPagerView extends AdapterView<ListAdapter> {

    /**
     * Receives the adapter index (mCurrent mod count) from notifyPosition after each page change;
     * it is never called while the adapter is empty.
     */
    public interface PositionListener {
        public void onPositionChange(int position);
    }

    /**
     * Called from onDragEnd when a finger lifts more than an eighth of the width past the last
     * page; the pager still settles back onto a page.
     */
    public interface OutRightListener {
        public void onRightSide();
    }

    /**
     * Milliseconds between auto turns; scheduleTurn posts turnTask with this delay, and turnTask
     * posts itself again after each turn.
     */
    static final int AUTO_TURN_DELAY = 4000;
    /**
     * Upper bound in milliseconds of a page scroll: moveToSlot uses the distance in pixels as the
     * duration, so a 300 px move takes 300 ms and a 1080 px move takes 400 ms.
     */
    static final int MAX_SCROLL_DURATION = 400;

    ListAdapter mAdapter;
    /**
     * Registered on the adapter in setAdapter and unregistered from the old one, so only the
     * current adapter's changes reach onDataChanged.
     */
    DataSetObserver mObserver;
    PositionListener mPositionListener;
    OutRightListener mOutRightListener;

    //slot -> attached page
    SparseArray<View> mPages = new SparseArray<View>();
    /**
     * Detached pages offered back to the adapter as convertView, taken from the end; populate
     * trims the list to two, dropping the oldest first.
     */
    List<View> mScrap = new ArrayList<View>();
    /**
     * Current slot, normally 0..count-1; it is count only during a wrapping auto turn, until
     * onScrollEnd renumbers it to 0.
     */
    int mCurrent = 0;
    //set while the auto turn goes from the last page to slot count (the first page again)
    boolean wrapping = false;
    /**
     * Width seen by the last onLayout; a change means the scroll offset must be rescaled to the
     * new page width.
     */
    int lastWidth = 0;

    //the page scroll in progress, and where it ends
    ValueAnimator scrollAnimator;
    /**
     * Scroll x where the running animation stops, so finishScroll can jump straight there.
     */
    int scrollEndX;
    /**
     * True from startScroll until the animation ends or is stopped; turnNext skips a turn while it
     * is set.
     */
    boolean scrolling = false;
    /**
     * Obtained on the first tracked event and recycled in endTouch; onDragEnd reads it only on a
     * lift.
     */
    VelocityTracker velTracker;
    /**
     * Scaled fling speeds in pixels per second: the maximum caps computeCurrentVelocity, and a
     * lift faster than the minimum counts as a fling.
     */
    int maxumFling = 0;
    int minumFling = 0;
    /**
     * Distance the finger must move sideways, and more than it moves vertically, before
     * checkDragStart starts a drag.
     */
    int mTouchSlop = 0;
    /**
     * Id of the pointer driving the drag; onSecondPointerUp hands it to another pointer when that
     * finger lifts.
     */
    int pointer_id;
    /**
     * Down position, against which checkDragStart measures the movement.
     */
    float touchFromX;
    float touchFromY;
    /**
     * X of the last handled move; dragBy gets the difference between it and the new x.
     */
    float lastTouchX;
    /**
     * Set once the sideways move passes the slop; from then on onInterceptTouchEvent takes the
     * gesture away from the pages.
     */
    boolean isDragging = false;
    /**
     * True between a down and an up or cancel as seen by dispatchTouchEvent; it blocks the auto
     * turn.
     */
    boolean touching = false;

    /**
     * Set by startAutoTurn and cleared only by setAdapter; scheduleTurn and turnNext both require
     * it.
     */
    boolean autoTurn = false;
    /**
     * Tracks window attachment so no turn is posted while the pager is detached.
     */
    boolean attached = false;
    Handler mHandler;
    Runnable turnTask;

    public UiPagerView(Context context) {
        this(context, null);
    }

    public UiPagerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UiPagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The fling and slop thresholds come scaled to the screen's density.
        ViewConfiguration conf = ViewConfiguration.get(context);
        maxumFling = conf.getScaledMaximumFlingVelocity();
        minumFling = conf.getScaledMinimumFlingVelocity();
        mTouchSlop = conf.getScaledTouchSlop();

        // A change and an invalidation both rebuild the pages in the same way.
        mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                onDataChanged();
            }

            @Override
            public void onInvalidated() {
                onDataChanged();
            }
        };

        // The handler runs on the main looper, so turnTask runs on the UI thread whichever thread
        // builds the view.
        mHandler = new Handler(Looper.getMainLooper());
        // Each run turns one page (or nothing, when turnNext declines) and then posts itself
        // again, so one startAutoTurn keeps the cycle going until autoTurn is cleared or the view
        // is detached.
        turnTask = new Runnable() {
            @Override
            public void run() {
                turnNext();
                scheduleTurn();
            }
        };
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Sets the pages' adapter (null is allowed): drops all pages, goes back to the first page and
     * stops the auto turn.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // Only the adapter in use keeps the observer, so the old one stops reporting here.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }

        // The auto turn is switched off here; it runs for the new adapter only after another
        // startAutoTurn.
        autoTurn = false;
        mHandler.removeCallbacks(turnTask);
        stopScroll();
        wrapping = false;
        // Unlike onDataChanged, old pages are not kept as convert views: the new adapter's getView
        // gets null until its own pages are scrapped.
        removeAllViewsInLayout();
        mPages.clear();
        mScrap.clear();

        int old = mCurrent;
        mCurrent = 0;
        // The offset is reset at once so it agrees with mCurrent before the next layout.
        scrollTo(0, 0);
        requestLayout();
        invalidate();
        // The listener hears of the reset only if the pager was on another slot, and
        // notifyPosition reports index 0 only when the new adapter has items.
        if (old != 0) {
            notifyPosition();
        }
    }

    public void setPositionListener(PositionListener listener) {
        mPositionListener = listener;
    }

    public void setOutRightListener(OutRightListener listener) {
        mOutRightListener = listener;
    }

    /**
     * Turns to the next page every few seconds, from the last page on to the first. Paused while
     * the pager is touched or not attached to a window.
     */
    public void startAutoTurn() {
        // Calling it again only restarts the delay, because scheduleTurn removes any pending task
        // first.
        autoTurn = true;
        scheduleTurn();
    }

    /**
     * Scrolls to the page of that adapter index.
     */
    public void setPageIndex(int index) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        // An out-of-range index is clamped; for example, 7 with 5 items becomes 4.
        index = Math.max(0, Math.min(index, count - 1));
        // A running scroll is settled first, so mCurrent and the offset agree before moveToSlot
        // compares slots.
        finishScroll();
        // The move is smooth only to a neighbouring page; moveToSlot jumps when the index is more
        // than one away.
        moveToSlot(index, true);
    }

    @Override
    public View getSelectedView() {
        // Null when no page is attached for the current slot, for example before the first layout
        // or when getView returned a view that already had a parent.
        return mPages.get(mCurrent);
    }

    @Override
    public void setSelection(int position) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        position = Math.max(0, Math.min(position, count - 1));
        finishScroll();
        // Unlike setPageIndex, this always jumps without animation.
        moveToSlot(position, false);
    }

    @Override
    public int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    void notifyPosition() {
        int count = getCount();
        if (mPositionListener != null && count > 0) {
            // The modulo maps slot count, which is reached during a wrap, to index 0; with 3
            // items, slot 3 is reported as 0.
            mPositionListener.onPositionChange(mCurrent % count);
        }
    }

    void onDataChanged() {
        // The scroll is cancelled without being finished, so the offset stays where it was until
        // the scrollTo below.
        stopScroll();
        wrapping = false;
        // the pages are rebuilt from the adapter; the old ones become convert views
        for (int k = 0; k < mPages.size(); k ++) {
            View page = mPages.valueAt(k);
            removeViewInLayout(page);
            mScrap.add(page);
        }
        mPages.clear();

        int count = getCount();
        int old = mCurrent;
        // The current page follows a shrink: mCurrent 4 with a new count of 3 gives 4 % 3 = 1, and
        // an empty adapter gives 0.
        mCurrent = count == 0 ? 0 : Math.min(mCurrent % count, count - 1);
        // Before the first layout the width is 0, which leaves the offset at 0; onLayout sets it
        // once the width is known.
        scrollTo(mCurrent * getWidth(), 0);
        requestLayout();
        invalidate();
        // Only a slot change is reported, not new content on the same slot.
        if (old != mCurrent) {
            notifyPosition();
        }
    }

    /**
     * Makes the given slot current, attaches its neighbours and scrolls there (smoothly, or at
     * once); tells the PositionListener when the page changed.
     */
    void moveToSlot(int slot, boolean smooth) {
        // Compared before mCurrent changes, so only a real page change calls notifyPosition.
        boolean changed = slot != mCurrent;
        int width = getWidth();
        // a jump over more than one page has no attached pages in between: no animation
        if (Math.abs(slot - mCurrent) > 1) {
            smooth = false;
        }
        // mCurrent is set before populate so the pages around the target are attached before the
        // scroll starts, and the animation can draw them.
        mCurrent = slot;
        // With no width yet only mCurrent changes, and onLayout scrolls there once the view is
        // sized.
        if (width > 0) {
            populate();
            if (smooth) {
                int fromX = getScrollX();
                int endX = slot * width;
                // The duration is the distance in pixels, up to 400: moving from 900 to 1080 takes
                // 180 ms, and a zero distance skips the animator and ends the move at once.
                int duration = Math.min(Math.abs(endX - fromX), MAX_SCROLL_DURATION);
                if (duration > 0) {
                    startScroll(fromX, endX, duration);
                } else {
                    scrollTo(endX, 0);
                    onScrollEnd();
                }
            } else {
                scrollTo(slot * width, 0);
                // onScrollEnd runs at once here, as the animator's end would, so a wrap is
                // renumbered and pages out of range are dropped.
                onScrollEnd();
            }
        }
        if (changed) {
            notifyPosition();
        }
    }

    void startScroll(int fromX, int endX, int duration) {
        // A running animation is cancelled before the new one starts, so only one ever moves the
        // offset.
        stopScroll();
        scrolling = true;
        scrollEndX = endX;
        final ValueAnimator animator = ValueAnimator.ofInt(fromX, endX);
        animator.setDuration(duration);
        // The pages move fastest at the start and slow into place.
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame only sets the scroll offset; no layout is needed, because pages sit
                // at fixed x positions.
                scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // a stopped scroll is no longer scrollAnimator and ends nothing
                if (animation == scrollAnimator) {
                    scrollAnimator = null;
                    scrolling = false;
                    onScrollEnd();
                }
            }
        });
        scrollAnimator = animator;
        animator.start();
    }

    void stopScroll() {
        if (scrollAnimator != null) {
            // scrollAnimator is cleared before cancel, because cancel fires onAnimationEnd, which
            // then finds no match and skips onScrollEnd.
            ValueAnimator animator = scrollAnimator;
            scrollAnimator = null;
            animator.cancel();
        }
        // The offset stays where the animation left it; only finishScroll jumps to the end.
        scrolling = false;
    }

    /**
     * Ends a running page scroll at its end, so a new move starts from a settled page.
     */
    void finishScroll() {
        if (scrolling) {
            stopScroll();
            // The jump and onScrollEnd give the same end state the animation would have reached,
            // including a pending wrap.
            scrollTo(scrollEndX, 0);
            onScrollEnd();
        }
    }

    void onScrollEnd() {
        int count = getCount();
        // Renumbering happens only after a wrapping turn has reached slot count: with 3 items,
        // slots 2 and 3 become -1 and 0, mCurrent goes from 3 to 0, and the offset drops by three
        // widths while the screen shows the same page.
        if (wrapping && count > 0 && mCurrent >= count) {
            // slot count shows the first page: it becomes slot 0, the others move along
            SparseArray<View> moved = new SparseArray<View>();
            for (int k = 0; k < mPages.size(); k ++) {
                moved.put(mPages.keyAt(k) - count, mPages.valueAt(k));
            }
            mPages = moved;
            mCurrent -= count;
            int width = getWidth();
            for (int k = 0; k < mPages.size(); k ++) {
                int slot = mPages.keyAt(k);
                View page = mPages.valueAt(k);
                // Pages are laid out again at their new slot's x, so the picture does not jump
                // when the offset changes below.
                page.layout(slot * width, 0, slot * width + width, getHeight());
            }
            scrollTo(mCurrent * width, 0);
        }
        // wrapping is cleared before populate, so slot count is out of range again and the page at
        // slot -1 goes to the scrap.
        wrapping = false;
        populate();
    }

    /**
     * Keeps exactly the current slot and its neighbours attached: pages leaving are removed and
     * kept as convert views, pages coming in are made by the adapter and attached at once.
     */
    void populate() {
        int count = getCount();
        int width = getWidth();
        int height = getHeight();
        // With nothing to show, attached pages are removed but not scrapped; mScrap keeps what it
        // had.
        if (count == 0 || width == 0) {
            for (int k = 0; k < mPages.size(); k ++) {
                removeViewInLayout(mPages.valueAt(k));
            }
            mPages.clear();
            return;
        }

        // Slot count is allowed only while wrapping, so the first page can come in to the right of
        // the last; with 3 items and mCurrent 2 the range is 1..3 instead of 1..2.
        int maxSlot = wrapping ? count : count - 1;
        int from = Math.max(0, mCurrent - 1);
        int to = Math.min(maxSlot, mCurrent + 1);

        // The loop walks backwards because removeAt shifts the later entries.
        for (int k = mPages.size() - 1; k >= 0; k --) {
            int slot = mPages.keyAt(k);
            if (slot < from || slot > to) {
                View page = mPages.valueAt(k);
                removeViewInLayout(page);
                mPages.removeAt(k);
                mScrap.add(page);
            }
        }

        boolean added = false;
        for (int slot = from; slot <= to; slot ++) {
            if (mPages.get(slot) != null) {
                continue;
            }
            // The most recently scrapped page is offered first.
            View convertView = mScrap.isEmpty() ? null : mScrap.remove(mScrap.size() - 1);
            // slot % count maps the wrap slot count back to adapter item 0.
            View page = mAdapter.getView(slot % count, convertView, this);
            if (page == null) {
                continue;
            }
            // A view that already has a parent is not added; that slot stays empty and is tried
            // again on the next populate.
            if (page.getParent() != null) {
                continue;
            }
            // the page joins the tree before the next one is made, so its images stay bound
            LayoutParams lp = page.getLayoutParams();
            if (lp == null) {
                lp = generateDefaultLayoutParams();
            }
            // addViewInLayout with preventRequestLayout attaches without asking for another layout
            // pass; the measure and layout below size the page at once.
            addViewInLayout(page, -1, lp, true);
            mPages.put(slot, page);
            page.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            page.layout(slot * width, 0, slot * width + width, height);
            added = true;
        }
        // only a few pages are kept for reuse
        while (mScrap.size() > 2) {
            mScrap.remove(0);
        }
        if (added) {
            invalidate();
        }
    }

    void turnNext() {
        int count = getCount();
        // The turn is skipped while touched, while a scroll runs, before layout, or with fewer
        // than two pages; turnTask still posts the next try.
        if (!autoTurn || touching || count < 2 || getWidth() == 0 || scrolling) {
            return;
        }
        // From the last page the turn goes to slot count rather than 0, so it scrolls one page
        // right onto the first page again, and onScrollEnd then renumbers it to slot 0.
        if (mCurrent >= count - 1) {
            wrapping = true;
        }
        moveToSlot(mCurrent + 1, true);
    }

    void scheduleTurn() {
        // Removing first keeps at most one pending turn, so repeated calls only restart the delay.
        mHandler.removeCallbacks(turnTask);
        if (autoTurn && !touching && attached) {
            mHandler.postDelayed(turnTask, AUTO_TURN_DELAY);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        scheduleTurn();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        // The pending turn is dropped; onAttachedToWindow posts a new one if autoTurn is still
        // set.
        mHandler.removeCallbacks(turnTask);
        super.onDetachedFromWindow();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Pages without params fill the pager; populate measures them to the exact pager size
        // anyway.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pager takes the size its parent offers (or its minimum), never a size from its
        // pages, and each attached page is measured to exactly that size.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int k = 0; k < mPages.size(); k ++) {
            mPages.valueAt(k).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (width != lastWidth) {
            // a new size: settle on the current page at the new page width
            lastWidth = width;
            // A running scroll is settled first so its end point, worked out at the old width, is
            // not applied after the rescale.
            finishScroll();
            // On slot 2, for example, a new width of 720 gives an offset of 1440.
            scrollTo(mCurrent * width, 0);
        }
        // populate runs on every layout, so the first layout after setAdapter or a data change
        // attaches the pages.
        populate();
        // Every page is laid out again, including those populate just placed, so a change of
        // height reaches them too.
        for (int k = 0; k < mPages.size(); k ++) {
            int slot = mPages.keyAt(k);
            mPages.valueAt(k).layout(slot * width, 0, slot * width + width, height);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // the auto turn waits while a finger is on the pager
            touching = true;
            // The pending turn is removed at once; an up or cancel posts a fresh full delay.
            mHandler.removeCallbacks(turnTask);
        }
        // touching is set before the children or onInterceptTouchEvent see the down, and cleared
        // only after they have handled the up.
        boolean handled = super.dispatchTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            scheduleTurn();
        }
        return handled;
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
                // A touch down ends a running scroll on its target page, so the finger starts from
                // a settled page.
                finishScroll();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isDragging) {
                    int pointIndex = ev.findPointerIndex(pointer_id);
                    if (pointIndex < 0) break;
                    // The pages keep getting events until the sideways move passes the slop;
                    // returning true then takes the gesture over, and the rest goes to
                    // onTouchEvent.
                    checkDragStart(ev.getX(pointIndex), ev.getY(pointIndex));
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
            // Tracking starts with the event that began the drag, since earlier events went to the
            // pages.
            trackVelocity(ev);
        }
        return isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event is tracked, including the down when no page took it.
        trackVelocity(ev);

        int action = ev.getActionMasked();
        switch (action) {
            // Reached when no page consumed the down; it sets the same start state as
            // onInterceptTouchEvent.
            case MotionEvent.ACTION_DOWN:
                pointer_id = ev.getPointerId(0);
                touchFromX = lastTouchX = ev.getX();
                touchFromY = ev.getY();
                isDragging = false;
                finishScroll();
                break;
            case MotionEvent.ACTION_MOVE: {
                int pointIndex = ev.findPointerIndex(pointer_id);
                if (pointIndex < 0) break;
                float fx = ev.getX(pointIndex);
                if (!isDragging) {
                    // A drag can also start here, when the down was not taken by a page.
                    checkDragStart(fx, ev.getY(pointIndex));
                }
                if (isDragging) {
                    // The finger's movement is reversed: moving left by 30 px gives dx = 30, which
                    // scrolls 30 px to the right.
                    dragBy(lastTouchX - fx);
                    lastTouchX = fx;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondPointerUp(ev);
                break;
            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    onDragEnd(true);
                } else {
                    // A lift without a drag counts as a tap on the current page and is reported as
                    // an item click.
                    performPageClick();
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag still settles on a page, but ignores any fling and never tells
                // OutRightListener.
                if (isDragging) {
                    onDragEnd(false);
                }
                endTouch();
                break;
        }
        // Always true, so the pager receives the whole gesture once it has it.
        return true;
    }

    void checkDragStart(float x, float y) {
        float dx = x - touchFromX;
        float dy = y - touchFromY;
        // The sideways move must beat both the slop and the vertical move, so a vertical swipe is
        // left to a scrolling parent.
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            isDragging = true;
            lastTouchX = x;
            if (getParent() != null) {
                // Once dragging, the pager asks its parent not to intercept the rest of this
                // gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    /**
     * Moves the pages with the finger; past the first or last page they follow at half speed, at
     * most a third of the width.
     */
    void dragBy(float dx) {
        int width = getWidth();
        int count = getCount();
        if (width == 0) return;
        int minScroll = 0;
        // maxScroll is the last page's x; with 4 pages of 1080 px it is 3240.
        int maxScroll = Math.max(0, count - 1) * width;
        float scrollX = getScrollX();
        // A move that would end past either edge is halved as a whole, including the part still
        // inside the pages.
        if (scrollX + dx < minScroll || scrollX + dx > maxScroll) {
            dx = dx / 2;
        }
        // Over-scroll is capped at a third of the width: at 1080 px with 4 pages the offset stays
        // within -360..3600.
        float newX = Math.max(minScroll - width / 3f, Math.min(scrollX + dx, maxScroll + width / 3f));
        scrollTo((int) newX, 0);
    }

    void onDragEnd(boolean isUp) {
        int width = getWidth();
        int count = getCount();
        if (width == 0) return;

        int maxScroll = Math.max(0, count - 1) * width;
        // Lifting more than an eighth of the width past the last page (over 135 px at 1080) marks
        // an out-right lift; a cancel never does.
        boolean outRight = isUp && getScrollX() - maxScroll > width / 8;

        // Without a fling the nearest page wins: offset 1700 at width 1080 gives (1700 + 540) /
        // 1080 = 2.
        int target = (getScrollX() + width / 2) / width;
        if (isUp && velTracker != null) {
            // The velocity is in pixels per second, capped at the maximum fling speed.
            velTracker.computeCurrentVelocity(1000, maxumFling);
            float xVelocity = velTracker.getXVelocity(pointer_id);
            // a fling moves one page on from where the pages are
            if (Math.abs(xVelocity) > minumFling) {
                // Offset 1200 at width 1080 gives from = 1, so a leftward fling (negative
                // velocity) picks 2 and a rightward one picks 1.
                int from = (int) Math.floor(getScrollX() / (float) width);
                target = xVelocity < 0 ? from + 1 : from;
            }
        }
        // The target is clamped to real pages, so a drag never reaches the wrap slot, and then to
        // one page on either side of mCurrent.
        target = Math.max(0, Math.min(target, Math.max(0, count - 1)));
        target = Math.max(mCurrent - 1, Math.min(target, mCurrent + 1));
        moveToSlot(target, true);

        // The listener is told after the move has started, while the pager is already heading back
        // to the last page.
        if (outRight && mOutRightListener != null) {
            mOutRightListener.onRightSide();
        }
    }

    void performPageClick() {
        int count = getCount();
        View page = mPages.get(mCurrent);
        // No click is sent without a page for the current slot.
        if (count == 0 || page == null) {
            return;
        }
        int position = mCurrent % count;
        // AdapterView.performItemClick gives the item click listener the page, its adapter index
        // and the adapter's item id.
        performItemClick(page, position, mAdapter.getItemId(position));
    }

    void endTouch() {
        isDragging = false;
        if (velTracker != null) {
            // The tracker goes back to its pool, and a new one is obtained on the next gesture's
            // first event.
            velTracker.recycle();
            velTracker = null;
        }
    }

    void trackVelocity(MotionEvent ev) {
        if (velTracker == null) {
            velTracker = VelocityTracker.obtain();
        }
        velTracker.addMovement(ev);
    }

    void onSecondPointerUp(MotionEvent event) {
        int actionIndex = event.getActionIndex();
        // Another finger takes over only when the lifting one was driving the drag; lastTouchX
        // moves to it so the scroll does not jump.
        if (event.getPointerId(actionIndex) == pointer_id) {
            int newIndex = actionIndex == 0 ? 1 : 0;
            pointer_id = event.getPointerId(newIndex);
            lastTouchX = event.getX(newIndex);
        }
    }
}
