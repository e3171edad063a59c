/*
 * Draws one dot per page in a horizontal row and marks the dot at pageIndex. The constructor fixes
 * the dot size and gap once, from the drawable, the attributes and the screen density.
 * setPageCount changes the measured width, so it asks for a new layout; setPageIndex only
 * repaints. onMeasure and onDraw use the same row-width formula, so the row that was measured is
 * the row that is drawn.
 */
package com.obvador.xiaomi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.obvador.xiaomi.R;

/**
 * A row of page dots, centred in the view, with the current page drawn distinct. With the
 * indicatorDrawable attribute (a selector) each dot is that drawable, the current one in the
 * selected state; without it the dots are painted circles in two colours.
 */
public class PageIndicator extends View {
    /**
     * Passed to setState for the current dot; the empty STATE_DEFAULT array puts the drawable back
     * in its unselected look for the other dots.
     */
    static final int[] STATE_SELECTED = new int[] { android.R.attr.state_selected };
    static final int[] STATE_DEFAULT = new int[] {};
    /**
     * Fill colours, used only when no indicatorDrawable is set.
     */
    static final int COLOR_SELECTED = 0xff199de8;
    static final int COLOR_DEFAULT = 0xffd0d0d0;

    Drawable indicator;
    int dotWidth;
    int dotHeight;
    int dotGap;
    int pageCount = 0;
    int pageIndex = 0;
    Paint mPaint;

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;

        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator);
        indicator = attr.getDrawable(R.styleable.PageIndicator_indicatorDrawable);
        // 8dp rounded to whole pixels, e.g. density 2.75 gives 22.5, rounded down to 22. An
        // intrinsic size of the drawable replaces this, and the width and size attributes override
        // both.
        int defaultWidth = (int) (8 * density + 0.5f);
        int defaultHeight = defaultWidth;
        if (indicator != null) {
            // the drawable changes state per dot, so it must not share state with other users
            indicator = indicator.mutate();
            if (indicator.getIntrinsicWidth() > 0) defaultWidth = indicator.getIntrinsicWidth();
            if (indicator.getIntrinsicHeight() > 0) defaultHeight = indicator.getIntrinsicHeight();
        }
        dotWidth = attr.getDimensionPixelSize(R.styleable.PageIndicator_indicatorDipWidth, defaultWidth);
        dotHeight = attr.getDimensionPixelSize(R.styleable.PageIndicator_indicatorDipSize, defaultHeight);
        attr.recycle();

        dotGap = (int) (6 * density + 0.5f);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Sets the number of dots; the current page goes back to the first one, as the pager does
     * when it gets a new adapter.
     */
    public void setPageCount(int count) {
        // A negative count is treated as zero, which draws nothing and measures no dot width.
        pageCount = Math.max(0, count);
        pageIndex = 0;
        // The measured width depends on pageCount, so a layout pass is needed and not just a
        // redraw.
        requestLayout();
        invalidate();
    }

    public void setPageIndex(int index) {
        // Not checked against pageCount: an index outside 0..pageCount-1 leaves every dot
        // unselected. Only a redraw is needed, since the size stays the same.
        pageIndex = index;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight();
        if (pageCount > 0) {
            // e.g. 5 dots of 16px with 12px gaps: 5*16 + 4*12 = 128px, plus padding.
            width += pageCount * dotWidth + (pageCount - 1) * dotGap;
        }
        int height = getPaddingTop() + getPaddingBottom() + dotHeight;
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageCount <= 0) {
            return;
        }
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int rowWidth = pageCount * dotWidth + (pageCount - 1) * dotGap;
        // Centres the row inside the padding; it is recomputed on every draw, so a size change
        // needs no stored state.
        int left = getPaddingLeft() + (contentWidth - rowWidth) / 2;
        int top = getPaddingTop() + (contentHeight - dotHeight) / 2;

        for (int k = 0; k < pageCount; k ++) {
            int l = left + k * (dotWidth + dotGap);
            boolean selected = k == pageIndex;
            if (indicator != null) {
                // The state is set before each draw because one drawable instance paints every
                // dot.
                indicator.setState(selected ? STATE_SELECTED : STATE_DEFAULT);
                indicator.setBounds(l, top, l + dotWidth, top + dotHeight);
                indicator.draw(canvas);
            } else {
                mPaint.setColor(selected ? COLOR_SELECTED : COLOR_DEFAULT);
                // The circle fits the smaller side, so a non-square dot size still gives a round
                // dot centred in its cell.
                float radius = Math.min(dotWidth, dotHeight) / 2f;
                canvas.drawCircle(l + dotWidth / 2f, top + dotHeight / 2f, radius, mPaint);
            }
        }
    }
}
