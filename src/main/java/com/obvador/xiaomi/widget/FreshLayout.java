/*
 * Wraps a single ListView in a FrameLayout that draws a header above its top edge and a footer
 * below its bottom edge, both shown by scrolling the layout itself: a negative scrollY reveals the
 * header, a positive one the footer. dispatchTouchEvent sorts each gesture into horizontal or
 * vertical. Horizontal gestures go straight to the list. Vertical ones pass through
 * performRefreshEvent, which scrolls the layout once the list sits at an edge and tracks velocity.
 * On release, onCancleOrUp either starts a refresh or load-more through RefreshOrLoadListener or
 * animates back with the OverScroller that computeScroll drives. The caller ends a load by calling
 * noticeRefreshDone or noticeGetmoreDone, which return the state to idle.
 */
package com.obvador.xiaomi.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.OverScroller;
import android.widget.TextView;

import com.obvador.xiaomi.R;

import java.lang.reflect.Method;

public class FreshLayout extends FrameLayout {
    /**
     * Set once either edge pull has begun during the current gesture, and reset on each
     * ACTION_DOWN.
     */
    boolean overHappen;
    /**
     * True while the current gesture is pulling the header (overFooter likewise for the footer);
     * performRefreshEvent sets these and clears both when the pull crosses back past rest.
     */
    boolean overHeader;
    boolean overFooter;
    View headerView;
    int headerSize;
    View footerView;
    int footerSize;
    ImageView headerImage;
    TextView headerText;
    TextView footerText;

    /**
     * Mirrors the latest requestDisallowInterceptTouchEvent call and is reset on each down; a
     * gesture's direction is only decided after it becomes true.
     */
    boolean noIntercept;
    boolean isHorizontal;
    boolean isVertical;
    boolean cancleEvent;
    /**
     * True from ACTION_DOWN until up or cancel; while true, the done notifications leave the
     * scroll for onCancleOrUp to settle.
     */
    boolean touchState;
    boolean dataAllLoad;
    float listDownY;
    /**
     * Layout scrollY when the gesture started, the base to which the pulled distance is added.
     */
    int scrollFromY;
    float touchFromY;
    float touchFromX;
    /**
     * Id of the pointer whose motion drives the pull; it is handed to another pointer when this
     * one lifts.
     */
    int pointer_id;
    VelocityTracker veloTracker;

    /**
     * Footer states: PUSHHEAD is idle, RELEASE means pulled far enough that letting go loads,
     * LOADING waits for noticeGetmoreDone.
     */
    static final int FETCH_PUSHHEAD = 1;
    static final int FETCH_RELEASE = 2;
    static final int FETCH_LOADING = 3;
    int fetchStatus;
    /**
     * Header states mirror the footer ones: PULLDOWN idle, RELEASE armed, LOADING waiting for
     * noticeRefreshDone.
     */
    static final int FRESH_PULLDOWN = 1;
    static final int FRESH_RELEASE = 2;
    static final int FRESH_LOADING = 3;
    int freshStatus;
    int mTouchSlop;
    int minumFling;
    int maxumFling;

    ListView uiListView;
    Animation turn_header;
    Animation turn_footer;
    AnimationDrawable loadingAnim;
    OverScroller overScroller;
    RefreshOrLoadListener mListener;

    public interface RefreshOrLoadListener{
        public void onRefresh();
        public void onGetmore();
    }

    public FreshLayout(Context context) {
        this(context, null);
    }

    public FreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        overScroller = new OverScroller(context);
        ViewConfiguration conf = ViewConfiguration.get(context);
        mTouchSlop = conf.getScaledTouchSlop();
        minumFling = conf.getScaledMinimumFlingVelocity();
        maxumFling = conf.getScaledMaximumFlingVelocity();

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int widthSpec = MeasureSpec.makeMeasureSpec(context.getResources().getDisplayMetrics().widthPixels, MeasureSpec.EXACTLY);
        // A very large AT_MOST height lets the inflated header and footer measure at their natural
        // height; that height is kept as the pull threshold and the resting offset while loading.
        int heightSpec = MeasureSpec.makeMeasureSpec((1<<29)-1, MeasureSpec.AT_MOST);
        headerView = inflater.inflate(R.layout.uiheader_default, null);
        headerView.measure(widthSpec, heightSpec);
        headerSize = headerView.getMeasuredHeight();
        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, headerSize);
        // addViewInLayout goes straight to ViewGroup, so the ListView-only check in the addView
        // overrides is not applied. The footer is then also inserted at index 0, which moves the
        // header to index 1.
        this.addViewInLayout(headerView, 0, param);
        footerView = inflater.inflate(R.layout.uifooter_default, null);
        footerView.measure(widthSpec, heightSpec);
        footerSize = footerView.getMeasuredHeight();
        param = new LayoutParams(LayoutParams.MATCH_PARENT, footerSize);
        this.addViewInLayout(footerView, 0, param);

        headerImage = (ImageView)headerView.findViewById(R.id.headerImage);
        headerText = (TextView)headerView.findViewById(R.id.headerText);
        footerText = (TextView)footerView.findViewById(R.id.footerText);
        freshStatus = FRESH_PULLDOWN;
        fetchStatus = FETCH_PUSHHEAD;

        // The arrow turns to -180 when a pull is armed and from -180 to -360 when disarmed;
        // fillAfter keeps it at the end angle between animations. Both animations run on the
        // header image.
        turn_header = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF ,0.5f);
        turn_header.setDuration(500);
        turn_header.setFillAfter(true);
        turn_footer = new RotateAnimation(-180, -360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF ,0.5f);
        turn_footer.setDuration(500);
        turn_footer.setFillAfter(true);
        try {
            loadingAnim = (AnimationDrawable) context.getResources().getDrawable(R.drawable.ic_loading);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    //FreshLayout.... data refresh complete, notify this layout show result, success or failure
    public void noticeRefreshDone(boolean isSuccess){
        // Ignored unless a refresh is in progress, so a late or repeated call does nothing.
        if (freshStatus == FRESH_LOADING){
            freshStatus = FRESH_PULLDOWN;
            headerImage.clearAnimation();
            loadingAnim.stop();
            headerImage.setImageResource(R.drawable.refresh_arrow);
            headerText.setText(isSuccess ? "数据刷新成功" : "数据刷新失败");
            if (!touchState){
                int scroll2Y = getScrollY();
                int scroll2To = 0;
                // 2 ms per pixel, capped at 180 ms: scrollY -60 takes 120 ms, while -150 or beyond
                // takes 180 ms.
                int scrollDuration = Math.min(2*Math.abs(scroll2Y-scroll2To), 180);
                overScroller.startScroll(0, scroll2Y, 0, scroll2To-scroll2Y, scrollDuration);
                invalidate();
            }
        }
    }

    //FreshLayout.... data getmore complete, notify this layout show result, success or failure
    public void noticeGetmoreDone(boolean isSuccess){
        // Same as noticeRefreshDone, but for the footer; the scroll back only starts when no
        // finger is down.
        if (fetchStatus == FETCH_LOADING){
            fetchStatus = FETCH_PUSHHEAD;
            footerText.setText(isSuccess ? "加载数据成功" : "加载数据失败");
            if (!touchState){
                int scroll2Y = getScrollY();
                int scroll2To = 0;
                int scrollDuration = Math.min(2*Math.abs(scroll2Y-scroll2To), 180);
                overScroller.startScroll(0, scroll2Y, 0, scroll2To-scroll2Y, scrollDuration);
                invalidate();
            }
        }
    }

    //FreshLayout.... all data has loaded toadapter?
    public void noticeDataAllLoad(boolean isAllLoad){
        // While true, updateStatus never arms the footer, so pulling it only shows this text and
        // releasing just scrolls back.
        dataAllLoad = isAllLoad;
        if (dataAllLoad) footerText.setText("已加载完");
    }

    //bind Listener for RefreshOrLoad from data
    public void setRefreshOrLoadListener(RefreshOrLoadListener listener){
        mListener = listener;
    }

    @Override
    public void addView(View child) {
        // Every addView overload applies this check, and setupListView keeps the most recently
        // added list as the one tracked.
        if (!(child instanceof ListView)){
            throw new RuntimeException("only ListView or subclass can be add to " + FreshLayout.class.getName());
        }
        super.addView(child);
        setupListView(child);
    }

    @Override
    public void addView(View child, int index) {
        if (!(child instanceof ListView)){
            throw new RuntimeException("only ListView or subclass can be add to " + FreshLayout.class.getName());
        }
        super.addView(child, index);
        setupListView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (!(child instanceof ListView)){
            throw new RuntimeException("only ListView or subclass can be add to " + FreshLayout.class.getName());
        }
        super.addView(child, params);
        setupListView(child);
    }

    @Override
    public void addView(View child, int width, int height) {
        if (!(child instanceof ListView)){
            throw new RuntimeException("only ListView or subclass can be add to " + FreshLayout.class.getName());
        }
        super.addView(child, width, height);
        setupListView(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (!(child instanceof ListView)){
            throw new RuntimeException("only ListView or subclass can be add to " + FreshLayout.class.getName());
        }
        super.addView(child, index, params);
        setupListView(child);
    }

    /**
     * Looks up setOverScrollMode by reflection and sets OVER_SCROLL_NEVER so the list draws no
     * edge effect of its own; any failure is only printed.
     */
    private void setupListView(View child){
        try {
            uiListView = (ListView) child;
            Class mClass = uiListView.getClass();
            Method setOverScrollMode = mClass.getMethod("setOverScrollMode", int.class);
            setOverScrollMode.setAccessible(true);
            setOverScrollMode.invoke(uiListView, View.OVER_SCROLL_NEVER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right,  int bottom) {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        // Header occupies y from -headerSize to 0 and footer lies just below the bottom, so
        // neither shows until scrollY reaches past 0; scrollY -headerSize exposes the whole
        // header.
        headerView.layout(0, -headerSize, width, 0);
        footerView.layout(0, height, width, footerSize + height );
        if (uiListView != null){
            uiListView.layout(0, 0, width, height);
        }
    }

    @Override
    public void computeScroll() {
        // Called while drawing; each frame moves to the scroller's current Y and invalidates again
        // until the animation finishes.
        if (overScroller.computeScrollOffset()){
            int y = overScroller.getCurrY();
            scrollTo(0, y);
            invalidate();
        }
    }

    private void updateStatus(){
        int curScrollY = getScrollY();
        // Arms the refresh once pulled further than the header height: with headerSize 80, scrollY
        // -81 arms and -79 disarms, while exactly -80 changes nothing.
        if (freshStatus == FRESH_PULLDOWN && curScrollY < -headerSize){
            headerText.setText("松开立即刷新");
            headerImage.clearAnimation();
            headerImage.startAnimation(turn_header);
            freshStatus = FRESH_RELEASE;
        }
        if (freshStatus == FRESH_RELEASE && curScrollY > -headerSize){
            headerText.setText("下拉刷新数据");
            headerImage.clearAnimation();
            headerImage.startAnimation(turn_footer);
            freshStatus = FRESH_PULLDOWN;
        }

        // Footer thresholds work the same way, with the sign reversed and no arrow animation, and
        // are skipped once all data is loaded.
        if (!dataAllLoad){
            if (fetchStatus == FETCH_PUSHHEAD && curScrollY > footerSize){
                fetchStatus = FETCH_RELEASE;
                footerText.setText("松手立即加载");
            }
            if (fetchStatus == FETCH_RELEASE && curScrollY < footerSize){
                fetchStatus = FETCH_PUSHHEAD;
                footerText.setText("上拉加载更多");
            }
        }
    }

    /**
     * Replaces the arrow with the frame animation and calls the listener; the state stays LOADING
     * until noticeRefreshDone.
     */
    private void freshLoading(){
        headerImage.clearAnimation();
        headerImage.setImageDrawable(loadingAnim);
        loadingAnim.start();
        headerText.setText("正在刷新数据");
        freshStatus = FRESH_LOADING;
        if (mListener != null) mListener.onRefresh();
    }

    private void fetchLoading(){
        footerText.setText("正在加载数据");
        fetchStatus = FETCH_LOADING;
        if (mListener != null) mListener.onGetmore();
    }

    /**
     * True for an empty list, or when the first item is shown with its top at or below the list's
     * top edge.
     */
    private boolean isScrollHeader(){
        boolean result = false;
        int count = uiListView.getCount();
        if (count == 0) result = true;
        else if (uiListView.getFirstVisiblePosition() == 0){
            int scrollY = (uiListView.getChildAt(0).getTop());
            result = scrollY >= 0;
        }
        return result;
    }

    private boolean isScrollFooter(){
        boolean result = false;
        int count = uiListView.getCount();
        // The last adapter item must be visible. Its child index is end-start because children are
        // indexed from the first visible position. Its bottom must not pass the list's height.
        if (count > 0 && uiListView.getLastVisiblePosition() == count-1){
            if (count > 0){
                int start = uiListView.getFirstVisiblePosition();
                int end = uiListView.getLastVisiblePosition();
                int soc = uiListView.getMeasuredHeight();
                View lastView = uiListView.getChildAt(end-start);
                result = lastView != null && (lastView.getBottom() <= soc);
            }
        }
        return result;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        noIntercept = disallowIntercept;
    }

    /**
     * Always returns true, so this layout keeps receiving the whole gesture whatever the list does
     * with it.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (uiListView == null)
           return super.dispatchTouchEvent(event);
        final int action = event.getActionMasked();

        switch (action){
            case MotionEvent.ACTION_DOWN:
                // A finger landing mid-animation stops the settle and records the current scroll,
                // so the pull resumes from where the animation was.
                if (!overScroller.isFinished()){
                    overScroller.abortAnimation();
                }
                pointer_id = event.getPointerId(0);
                scrollFromY = getScrollY();
                touchFromX = event.getX();
                touchFromY = event.getY();
                cancleEvent = false;
                overHappen = false;
                overHeader = false;
                overFooter = false;
                touchState = true;

                isVertical = false;
                noIntercept = false;
                isHorizontal = false;
                super.dispatchTouchEvent(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Pointer index of the finger going up; if it was the tracked one, tracking moves
                // to index 1 when index 0 lifted and to index 0 otherwise, and the touch origin is
                // reset so the offset does not jump.
                int updIdx = ((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                int pid = event.getPointerId(updIdx);
                if (pid == pointer_id){
                    int newPidx = updIdx == 0 ? 1 : 0;
                    pointer_id = event.getPointerId(newPidx);
                    touchFromX = event.getX(newPidx);
                    touchFromY = event.getY(newPidx);
                }
                if (isHorizontal || !cancleEvent)
                   super.dispatchTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                int pidx = event.findPointerIndex(pointer_id);
                // Positive diffX or diffY means the finger moved left or up from its origin.
                int diffX = (int)(touchFromX-event.getX(pidx));
                int diffY = (int)(touchFromY-event.getY(pidx));
                if (isHorizontal)
                   super.dispatchTouchEvent(event);
                else if (isVertical){
                    // performRefreshEvent may rewrite the action. While a pull is active, each
                    // move reaches the list as a cancel. When the pull is pushed back past rest,
                    // the move becomes a down with a fresh origin, so the list restarts its own
                    // scroll from there.
                    performRefreshEvent(event);
                    if (!cancleEvent){
                        if (action == MotionEvent.ACTION_DOWN) listDownY = event.getY(pidx);
                        if (overHappen && action == MotionEvent.ACTION_UP){
                            int checkY = (int)(listDownY-event.getY(pidx));
                            if (Math.abs(checkY) <= mTouchSlop) event.setAction(MotionEvent.ACTION_CANCEL);
                        }
                        cancleEvent = action == MotionEvent.ACTION_CANCEL || cancleEvent;
                        super.dispatchTouchEvent(event);
                    }
                }else {
                    // Until the direction is known the list gets every move. Horizontal wins if
                    // both deltas pass the touch slop, and neither is chosen before noIntercept is
                    // set.
                    super.dispatchTouchEvent(event);
                    if (noIntercept){
                        if (Math.abs(diffX) > mTouchSlop) isHorizontal = true;
                        else if (Math.abs(diffY) > mTouchSlop) isVertical = true;
                    }
                }
                break;
            default:
                // Up, cancel and other actions are still given to the list and then settled
                // through performRefreshEvent.
                if (isHorizontal) {
                    super.dispatchTouchEvent(event);
                    performRefreshEvent(event);
                } else {
                    if (!cancleEvent) super.dispatchTouchEvent(event);
                    performRefreshEvent(event);
                }
                break;
        }
        return true;
    }

    public boolean performRefreshEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        if (veloTracker == null) veloTracker = VelocityTracker.obtain();

        switch (action){
            case MotionEvent.ACTION_MOVE:
                int pidx = event.findPointerIndex(pointer_id);
                int pointY = (int)(touchFromY-event.getY(pidx));

                // 判断水平移动自己处理...
                if (uiListView instanceof SwipeListView){
                    boolean horiScroll = ((SwipeListView) uiListView).startSwpie;
                    if (horiScroll) break;
                }

                // 判断是否应该开始上拉下拉处理... 并修改事件
                if (!overHeader){
                    // A header pull begins when the list is at its top and the finger has moved
                    // down, or whenever the layout is already scrolled into the header, such as
                    // during loading or after catching an animation.
                    overHeader = isScrollHeader() && pointY < 0 || getScrollY()<0;
                    overHappen = overHappen || overHeader;
                }
                if (!overFooter){
                    overFooter = isScrollFooter() && pointY > 0 || getScrollY() > 0;
                    overHappen = overHappen || overFooter;
                }
                if ((overHeader||overFooter) && !cancleEvent)
                    event.setAction(MotionEvent.ACTION_CANCEL);

                // 开始上拉下拉处理... 并计算速度速度
                veloTracker.addMovement(event);
                if (overHeader){
                    // One third resistance: a finger moved 300 px down gives pointY -300 and dropY
                    // -100, so from scrollFromY 0 the layout scrolls to -100.
                    int dropY = pointY / 3;
                    int totalY = scrollFromY + dropY;
                    // Pushing back past rest ends the pull: scroll is pinned to 0, the origin
                    // moves here and the list is handed a down so it scrolls normally.
                    if (totalY > 0){
                        event.setAction(MotionEvent.ACTION_DOWN);
                        touchFromY = event.getY(pidx);
                        cancleEvent = false;
                        overHeader = false;
                        overFooter = false;
                        scrollFromY = 0;
                        totalY = 0;
                    }
                    scrollTo(0, totalY);
                    updateStatus();
                }
                if (overFooter){
                    // The footer has no resistance: the layout moves the full finger distance.
                    int totalY = scrollFromY + pointY;
                    if (totalY < 0){
                        event.setAction(MotionEvent.ACTION_DOWN);
                        touchFromY = event.getY(pidx);
                        cancleEvent = false;
                        overHeader = false;
                        overFooter = false;
                        scrollFromY = 0;
                        totalY = 0;
                    }
                    scrollTo(0, totalY);
                    updateStatus();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // touchState is cleared only after settling, so a done notification arriving later
                // performs its own scroll back.
                onCancleOrUp(event);
                touchState = false;
                break;
            default:
                break;
        }
        return true;
    }

    public void onCancleOrUp(MotionEvent event) {
        // If neither end was pulled and the layout is at rest there is nothing to settle. The tracker is only recycled.
        if (!overHeader && !overFooter && getScrollY() == 0){
            veloTracker.recycle();
            veloTracker = null;
            return;
        }
        // 计算速度设定滚动
        veloTracker.computeCurrentVelocity(1000, maxumFling);
        int velocityY = (int)veloTracker.getYVelocity();
        veloTracker.recycle();
        veloTracker = null;

        int scroll2Y = getScrollY();
        int canMaxY = 0, canMinY = 0;
        // On a fast release, a downward fling while armed starts the refresh and an upward one
        // starts the load. Bounds default to 0 so the fling ends at rest, widened to the header or
        // footer size only when loading and moving toward that edge. The velocity is negated
        // because scrollY grows as the finger moves up.
        if (Math.abs(velocityY)>minumFling){
            if (freshStatus == FRESH_RELEASE && velocityY > 0) freshLoading();
            if (fetchStatus == FETCH_RELEASE && velocityY < 0) fetchLoading();
            if (freshStatus == FRESH_LOADING && velocityY > 0 && overHeader) canMinY = -headerSize;
            if (fetchStatus == FETCH_LOADING && velocityY < 0 && overFooter) canMaxY = footerSize;
            overScroller.fling(0, scroll2Y, 0, -velocityY, 0, 0, canMinY, canMaxY);
            invalidate();
        }else {
            // On a slow release, an armed edge snaps to exactly its size and starts loading, then
            // the target is clamped. With headerSize 80, an armed scrollY -130 goes to -80. An
            // unarmed -50 goes to 0, since canMinY stays 0 unless loading.
            int totalY = scroll2Y;
            int scrollDuration = 0;
            if (freshStatus == FRESH_RELEASE){
                totalY = -headerSize;
                freshLoading();
            }
            if (fetchStatus == FETCH_RELEASE){
                totalY = footerSize;
                fetchLoading();
            }

            if (freshStatus == FRESH_LOADING ) canMinY = -headerSize;
            if (fetchStatus == FETCH_LOADING) canMaxY = footerSize;
            totalY = Math.max(canMinY, totalY);
            totalY = Math.min(canMaxY, totalY);
            if (totalY != scroll2Y){
                scrollDuration = Math.min(2*Math.abs(totalY-scroll2Y), 180);
                overScroller.startScroll(0, scroll2Y, 0, totalY-scroll2Y, scrollDuration);
                invalidate();
            }
        }
    }

}
