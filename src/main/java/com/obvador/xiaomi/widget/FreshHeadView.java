/*
 * A pull-to-refresh container that places a header view above the layout's other content and hides
 * it with a negative top margin equal to its height. onInterceptTouchEvent takes over a downward
 * drag only when the content child is scrolled to its top. onTouchEvent then moves the header's
 * margin through doMovement. On release, fling either animates the header to margin 0, starts the
 * loading animation and calls the RefreshListener, or animates it back out of sight. The Scroller
 * drives those animations through computeScroll, and the header stays shown until finishRefresh is
 * called.
 */
package com.obvador.xiaomi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import com.obvador.xiaomi.R;

/**
 * 
 * 包含刷新视图的View
 * 
 */
public class FreshHeadView extends LinearLayout {
	private Scroller scroller;
	private int lastY;
	/**
	 * Negative header height in pixels; it is both the hidden top margin and the lowest margin the
	 * header may reach.
	 */
	private int headerSize;
	private View refreshView;
	private TextView fresgText;

	private boolean isDragging = false;
	private boolean isRefreshing = false;

	private ImageView freshImage;

	@SuppressLint("NewApi")
	public FreshHeadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		refreshView = LayoutInflater.from(context).inflate(
				R.layout.fresh_header_default, null);
		// With density 2.0, dpToPiel(90) gives 180.5 truncated to 180, so headerSize is -180 and
		// the header is 180 px tall.
		headerSize = -dpToPiel(90);
		freshImage = (ImageView) refreshView.findViewById(R.id.freshImage);
		fresgText = (TextView) refreshView.findViewById(R.id.fresgText);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				-headerSize);
		lp.topMargin = headerSize;
		lp.gravity = Gravity.CENTER;
		this.addView(refreshView, lp);
		try {
			loadingAnim = (AnimationDrawable) context.getResources()
					.getDrawable(R.drawable.ic_head_fresh);
		} catch (Exception e) {
			e.printStackTrace();
		}
		freshImage.setImageResource(R.drawable.fresh_0001);
	}

	public FreshHeadView(Context context) {
		this(context, null);
	}

	public FreshHeadView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Adding 0.5 before the int cast rounds positive values to the nearest pixel.
	 */
	public int dpToPiel(int dp) {
		float density = getContext().getResources().getDisplayMetrics().density;
		return (int) ((float) dp * density + 0.5F);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = y;
			Log.e("down", scroller.getCurrY() + "");

			break;
		case MotionEvent.ACTION_MOVE:
			int m = y - lastY;
			// Moves of 0 to 5 px pass, and so does every move while isDragging is false.
			if (m < 6 && m > -1 || !isDragging) {
				doMovement(m);
			}
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
			fling();
			break;
		}
		return true;
	}

	private void fling() {
		LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
		// A positive margin means the header was pulled fully into view and beyond.
		if (lp.topMargin > 0)
			refresh();
		else
			returnInitState();
	}

	private void returnInitState() {
		LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
		int i = lp.topMargin;
		// The scroll ends at the margin plus headerSize, e.g. -50 + -180 = -230, which
		// computeScroll clamps to -180.
		scroller.startScroll(0, i, 0, headerSize);
		invalidate();
	}

	@SuppressLint("NewApi")
	private void refresh() {
		LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
		int i = lp.topMargin;
		freshImage.setImageDrawable(null);
		freshImage.clearAnimation();
		loadingAnim.stop();
		freshImage.setImageDrawable(loadingAnim);
		loadingAnim.start();
		fresgText.setVisibility(VISIBLE);
		fresgText.setText("加载中...");
		// Animates from the current margin to 0, leaving the header exactly in view while loading.
		scroller.startScroll(0, i, 0, 0 - i);
		invalidate();

		if (refreshListener != null) {
			refreshListener.onRefresh();
			isRefreshing = true;
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int i = scroller.getCurrY();
			LayoutParams localLayoutParams = (LayoutParams) refreshView
					.getLayoutParams();
			// Keeps the header from sliding above its hidden position, however far the scroll
			// target overshoots.
			int k = Math.max(i, headerSize);
			localLayoutParams.topMargin = k;
			refreshView.setLayoutParams(localLayoutParams);
			refreshView.invalidate();
			invalidate();
		}
	}

	private void doMovement(int moveY) {
		LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
		if (moveY > 0) {
			// Downward drags are damped to 30%: a 10 px move adds 3 px, since the compound
			// assignment truncates.
			lp.topMargin += moveY * 0.3f;
			refreshView.setLayoutParams(lp);
			refreshView.invalidate();
			invalidate();
		} else {
			// Upward moves follow at 90% and are ignored if they would push the header above
			// headerSize.
			int m = (int) (lp.topMargin + moveY * 0.9f);
			Log.i("aa", String.valueOf(m));
			if (m >= headerSize) {
				lp.topMargin = m;
				refreshView.setLayoutParams(lp);
				refreshView.invalidate();
				invalidate();
			}
		}

		fresgText.setVisibility(VISIBLE);
		int i = lp.topMargin + moveY;
		// The label switches once the margin passes 0, the same threshold fling uses to decide on
		// a refresh.
		if (lp.topMargin > 0) {
			fresgText.setText("松开可刷新");
		} else {
			fresgText.setText("下拉可刷新");
		}
	}

	public float getAlpha(int scrollY) {
		// Maps scrollY -230 to 0 and 0 to 1, then raises the result to the tenth power; e.g. -115
		// gives 0.5^10, about 0.001.
		float input = (scrollY + 230f) / 230f;
		input = Math.max(0, input);
		if (input > 0)
			input = (float) Math.pow(input, 10);
		return input;
	}

	private RefreshListener refreshListener;
	AnimationDrawable loadingAnim;

	public void setRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public interface RefreshListener {
		public void onRefresh();
	}

	/**
	 * Runs the same hiding scroll as returnInitState and clears the refreshing flag.
	 */
	public void finishRefresh() {
		LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
		int i = lp.topMargin;
		scroller.startScroll(0, i, 0, headerSize);
		invalidate();
		isRefreshing = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		int y = (int) ev.getRawY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// record action when touch down
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaY = (y - lastY);
			lastY = y;
			// Intercepts only a downward step of more than 6 px while the content is at its top,
			// so smaller moves and upward scrolling stay with the child.
			if (deltaY > 6 && canScroll()) {
				return true;
			}
			break;
		}
		return false;
	}

	private boolean canScroll() {
		// The header added in the constructor is child 0, so the content is expected at index 1.
		if (this.getChildCount() > 1) {
			View childView = this.getChildAt(1);
			if (childView instanceof ListView) {
				View firstChild = ((ListView) childView).getChildAt(0);
				// an empty list is already at its top
				if (firstChild == null) {
					return true;
				}
				int top = firstChild.getTop();
				int pad = ((ListView) childView).getListPaddingTop();
				// The list counts as at its top when position 0 is the first visible one and its
				// top lies within 3 px of the list padding.
				return (Math.abs(top - pad) < 3 && ((ListView) childView)
						.getFirstVisiblePosition() == 0);
			} else if (childView instanceof ScrollView) {
				return ((ScrollView) childView).getScrollY() == 0;
			} else if (childView instanceof ScrollLayout) {
				return ((ScrollLayout) childView).getScrollY() == 0;
			}

		}
		return false;
	}
}
