/*
 * A vertical LinearLayout that scrolls its own content through scrollY when its children are
 * taller than it is. onMeasure sums the children's heights into maxSlide, the largest allowed
 * scroll offset. onInterceptTouchEvent and onTouchEvent turn vertical drags into scrollTo calls,
 * and release into an OverScroller fling. computeScroll then steps that scroller frame by frame.
 * The drag baseline (touchFromY, slideFromY, pointer_id) is shared by the touch methods, and the
 * listener gets the new scroll Y on every drag step and animation frame.
 */
package com.obvador.xiaomi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.OverScroller;

public class ScrollLayout extends LinearLayout {

	public interface OnScrollListener {
		public void onScrollListener(int yDiff);
	};

	VelocityTracker ev_tracker;

	int maxSlide;
	int maxVelocity;

	float touchFromY;
	int slideFromY;
	int pointer_id;
	int overLength;

	boolean haveSloped;
	int mTouchSlop;
	OnScrollListener mListener = null;

	OverScroller mScroller;

	@SuppressLint("NewApi")
	public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		intialize(context);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		intialize(context);
	}

	public ScrollLayout(Context context) {
		super(context);
		intialize(context);
	}

	@Override
	public void setOrientation(int orientation) {
		// The argument is ignored, so the layout stays vertical whatever a caller or XML attribute
		// asks for.
		super.setOrientation(LinearLayout.VERTICAL);
	}

	public void intialize(Context context) {
		super.setOrientation(LinearLayout.VERTICAL);
		mScroller = new OverScroller(context);
		ViewConfiguration conf = ViewConfiguration.get(context);
		maxVelocity = conf.getScaledMaximumFlingVelocity();
		mTouchSlop = conf.getScaledTouchSlop();
		// Fling overscroll distance of 36dp; at density 2.0 this is 72px.
		overLength = (int) (36 * context.getResources().getDisplayMetrics().density);
	}

	public void setOnScrollListener(OnScrollListener l) {
		mListener = l;
	}

	public void scrollByCommand(int yTo) {
		if (!mScroller.isFinished())
			mScroller.abortAnimation();

		int at = getScrollY();
		// Animation takes 2ms per pixel, capped at 360ms: a 100px move takes 200ms, a 500px move
		// takes 360ms.
		int duration = Math.abs(yTo - at) * 2;
		duration = Math.min(360, duration);
		mScroller.startScroll(0, at, 0, yTo - at, duration);
		invalidate();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 只对width heigth match parent/exactly 处理
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY
				|| MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			// Scroll range is the content height minus this view's own height, so an exact own
			// size is required.
			throw new RuntimeException(
					"ScrollLayout width And height must be exactly");
		}

		int chidx, chhc;
		int count = getChildCount();
		final int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int specHeight = MeasureSpec.getSize(heightMeasureSpec);
		View child = null;
		LayoutParams lp = null;
		for (chidx = 0; chidx < count; chidx++) {
			child = getChildAt(chidx);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			lp = (LayoutParams) child.getLayoutParams();
			int childWidthMeasureSpec;
			int childHeightMeasureSpec;
			if (lp.width > 0) {
				childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.width,MeasureSpec.EXACTLY);
			} else if (lp.width == LayoutParams.MATCH_PARENT) {
				childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(specWidth
						- getPaddingLeft() - getPaddingRight() - lp.leftMargin
						- lp.rightMargin, MeasureSpec.EXACTLY);
			} else {
				// 其他宽度：以可用宽度的四分之一做不限定测量
				int avgWidth = specWidth - getPaddingLeft() - getPaddingRight();
				// A quarter of the inner width is passed only as an UNSPECIFIED hint: 400px inner
				// gives 100.
				avgWidth = avgWidth >> 2;
				childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(avgWidth,
						MeasureSpec.UNSPECIFIED);
			}

			if (lp.height > 0) {
				childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.height,
						MeasureSpec.EXACTLY);
			} else {
				// Children without a fixed height may be as tall as they like; the shifted maximum
				// still fits in the MeasureSpec size bits.
				childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
						Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			}

			if (child instanceof ListView) {
				Log.i("--", "debug");
			}
			child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
		}
		setMeasuredDimension(specWidth, specHeight);
		// need adds vertical padding plus each visible child's margins and height; GONE children
		// are skipped.
		int need = 0;
		need += getPaddingTop() + getPaddingBottom();
		for (chidx = 0; chidx < count; chidx++) {
			child = getChildAt(chidx);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			lp = (LayoutParams) child.getLayoutParams();
			chhc = child.getMeasuredHeight();
			need += lp.topMargin + lp.bottomMargin + chhc;
		}
		chhc = getMeasuredHeight();
		need = Math.max(need, chhc);
		// maxSlide is the content's excess over the view height, or 0 if it fits: 1500 content in
		// 1000 height gives 500. The clamp check runs only when this changes.
		if (maxSlide != need - chhc) {
			maxSlide = need - chhc;
			onScrollSizeChanged();
		}
	}

	void onScrollSizeChanged() {
		int checkY;
		// While an animation runs, its destination is checked rather than the current position, so
		// a scroll heading past the new limit is redirected too.
		if (mScroller.isFinished()) {
			checkY = getScrollY();
		} else {
			checkY = mScroller.getFinalY();
		}
		if (checkY > maxSlide) {
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			int at = getScrollY();
			// Moves back at 1ms per pixel, capped at 360ms.
			int duration = Math.abs(maxSlide - at);
			mScroller.startScroll(0, at, 0, maxSlide - at,Math.min(duration, 360));
			invalidate();
		}
	}

	void onSecondaryPointerUp(MotionEvent ev) {
		int action = ev.getAction();
		int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		final int pointerId = ev.getPointerId(pointerIndex);
		// Only the lifting of the tracked pointer matters; the drag then continues on another
		// finger with a fresh baseline, so the content does not jump to the new finger's position.
		if (pointerId == pointer_id) {
			if (ev_tracker != null) {
				ev_tracker.clear();
			}
			// With the tracked pointer at index 0, index 1 takes over; otherwise index 0 does.
			final int reIndex = (pointerIndex == 0) ? 1 : 0;
			pointer_id = ev.getPointerId(reIndex);
			touchFromY = ev.getY(reIndex);
			slideFromY = getScrollY();
		}
	}

	// 判断是否要拦截滑动事件，这里主要进行上下滑动检测，判断paren是否要滑动
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int slop;
		int ptIndex;
		boolean toIntercept = false;
		int action = ev.getActionMasked();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			/* 初始化 */
			pointer_id = ev.getPointerId(0);
			// A touch during a running animation is taken at once, so onTouchEvent can stop the
			// motion.
			if (!mScroller.isFinished()) {
				/* 保持滑动状态 */
				toIntercept = true;
			} else {
				slideFromY = getScrollY();
				touchFromY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			// 检测是否要开始拖动scroll
			ptIndex = ev.findPointerIndex(pointer_id);
			slop = (int) Math.abs(touchFromY - ev.getY(ptIndex));
			if (slop > mTouchSlop) {
				/* 开始移动 */
				// 拦截事件,不让父亲节点消耗
				ViewParent p = getParent();
				if (p != null) {
					p.requestDisallowInterceptTouchEvent(true);
				}
				toIntercept = true;
				haveSloped = true;
				// Resetting the baseline where the slop was crossed keeps the content from jumping
				// by the slop distance.
				slideFromY = getScrollY();
				touchFromY = ev.getY(ptIndex);
			}
			break;
		default:
			break;
		}
		return toIntercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		int pIndx, yDiff;

		// Obtained lazily per gesture and recycled on UP or CANCEL.
		if (ev_tracker == null) {
			/* 分配这个tracker */
			ev_tracker = VelocityTracker.obtain();
		}
		ev_tracker.addMovement(ev);
		switch (action) {
		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			break;
		case MotionEvent.ACTION_DOWN:
			// Touching a moving list stops it and treats the gesture as an ongoing drag without
			// waiting for the slop.
			if (!mScroller.isFinished()) {
				ViewParent p = getParent();
				if (p != null) {
					p.requestDisallowInterceptTouchEvent(true);
				}
				mScroller.abortAnimation();
				haveSloped = true;
			} else {
				haveSloped = false;
			}
			pointer_id = ev.getPointerId(0);
			slideFromY = getScrollY();
			touchFromY = ev.getY();
			break;
		case MotionEvent.ACTION_CANCEL:
			int ptop = getScrollY();
			int ay = ptop;
			// Clamps the drag position into 0..maxSlide and animates there at 1ms per pixel: a
			// position of -30 returns to 0 in 30ms.
			ay = Math.max(0, ay);
			ay = Math.min(ay, maxSlide);
			ev_tracker.recycle();
			ev_tracker = null;
			if (ay != ptop) {
				int duration = Math.abs(ay - ptop);
				/* 开始进行动画 */
				mScroller.startScroll(0, ptop, 0, ay - ptop, duration);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			/* 计算滑动速度 */
			ev_tracker.computeCurrentVelocity(1000, maxVelocity);
			int vy = (int) ev_tracker.getYVelocity();
			ev_tracker.recycle();
			ev_tracker = null;
			// Velocity is negated because a finger moving down (positive vy) lowers scrollY. The
			// fling is bounded to 0..maxSlide with overLength of overscroll.
			mScroller.fling(0, getScrollY(), 0, -vy, 0, 0, 0, maxSlide, 0,overLength);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			pIndx = ev.findPointerIndex(pointer_id);
			// yDiff is positive when the finger moves up. The target is not clamped here, so a
			// drag can pull past either end.
			yDiff = (int) (touchFromY - ev.getY(pIndx));
			if (haveSloped) {
				int to = (int) (slideFromY + yDiff);
				scrollTo(0, to);
				if (mListener != null) {
					mListener.onScrollListener(to);
				}
			} else {
				ViewParent p = getParent();
				if (p != null) {
					p.requestDisallowInterceptTouchEvent(true);
				}
				// The move that first exceeds the slop only arms dragging; scrolling starts with
				// the next move.
				haveSloped = Math.abs(yDiff) > mTouchSlop;
			}
			break;
		default:
			break;
		}
		// Every event is consumed so that this view keeps receiving the rest of the gesture.
		return true;
	}

	@Override
	public void computeScroll() {

		// Returns true while the scroller is active; each invalidate schedules another frame until
		// it finishes.
		if (mScroller.computeScrollOffset()) {
			int cx = mScroller.getCurrX();
			int cy = mScroller.getCurrY();
			scrollTo(cx, cy);
			invalidate();
			/* 有滑动 */
			if (mListener != null) {
				mListener.onScrollListener(cy);
			}
		}
	}
}
