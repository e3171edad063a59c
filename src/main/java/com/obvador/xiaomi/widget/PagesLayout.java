/*
 * Measures every child to exactly this view's size and lays the children out in a row, child k at
 * k times the width, then shows one page by setting scrollX. setPosition clamps the page and
 * starts an animated scroll through smoothScroll. onLayout sets scrollX directly unless
 * keepsScroll says an animation, or a subclass, is in charge. position is shared with subclasses,
 * which may set it and call smoothScroll themselves.
 */
package com.obvador.xiaomi.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * Pages side by side, one page per child, each as large as this layout; page 1 lies to the right
 * of page 0. Only setPosition moves between pages (a smooth horizontal scroll), so the pages
 * keep their own horizontal gestures.
 */
public class PagesLayout extends ViewGroup {
    /**
     * Set only while an animated scroll may be running; stopScroll cancels it and clears the
     * field.
     */
    ValueAnimator scrollAnimator;
    /**
     * Index of the shown page, kept in 0..childCount-1 by setPosition and onLayout.
     */
    int position = 0;

    public PagesLayout(Context context) {
        this(context, null);
    }

    public PagesLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagesLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPosition(int position) {
        int count = getChildCount();
        if (count == 0) {
            this.position = 0;
            return;
        }
        this.position = Math.max(0, Math.min(position, count - 1));
        smoothScroll();
    }

    void smoothScroll() {
        // Cancelling first makes a new target start from the current scrollX instead of competing
        // with the old animation.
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
            // Already at the target, so no animator is created.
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
        // isStarted turns false once the animation ends, even though the field is not cleared at
        // that point.
        return scrollAnimator != null && scrollAnimator.isStarted();
    }

    /** true while something else than onLayout decides where the pages stand */
    boolean keepsScroll() {
        return isScrolling();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Each child gets exactly this view's size, so every page fills the layout.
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

        // Pulls position back when children were removed after it was set.
        if (position >= count) {
            position = Math.max(0, count - 1);
        }
        if (!keepsScroll()) {
            // Skipped while animating or dragging, which any layout pass would otherwise cut
            // short.
            scrollTo(position * width, 0);
        }
    }
}
