/*
 * Measures and places children in rows using the same wrapping rule twice: onMeasure finds the
 * width and total height, onLayout positions each child. A child starts a new row when the current
 * row is not empty and adding the gap plus the child's margin box would exceed the available
 * width. The two passes must stay identical, or children overlap or get cut off. GONE children are
 * skipped in both. Layout params are always MarginLayoutParams, which the casts depend on.
 */
package com.obvador.xiaomi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Flow layout for labels: children are placed left to right and wrap to a new row when the next
 * one does not fit the width. The height is the sum of all rows, also when the height is
 * UNSPECIFIED (a ListView row). Labels are spaced by a fixed gap plus their own margins.
 */
public class LabelGroupView extends ViewGroup {
    //gap between two labels of a row, and between two rows
    int horizontalGap;
    /**
     * Both gaps are 10dp rounded to pixels, for example 30 px at density 3.
     */
    int verticalGap;

    public LabelGroupView(Context context) {
        this(context, null);
    }

    public LabelGroupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabelGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        horizontalGap = (int) (10 * density + 0.5f);
        verticalGap = (int) (10 * density + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();
        // with no width limit everything goes in one row
        int maxLine = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize - paddingH;

        int lineWidth = 0;
        int lineHeight = 0;
        int maxWidth = 0;
        int totalHeight = 0;
        int count = getChildCount();

        for (int k = 0; k < count; k ++) {
            View child = getChildAt(k);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            // A child measured against the full width may still be wider than the space left in a
            // row; the wrap test below only moves it to a new row.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int cw = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int ch = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            // Because the row must already hold something, an over-wide child never leaves an
            // empty row behind; it sits alone and overflows.
            if (lineWidth > 0 && lineWidth + horizontalGap + cw > maxLine) {
                // start a new row
                maxWidth = Math.max(maxWidth, lineWidth);
                // Example: maxLine 300, gap 30 and three 120-px children give 120, then 270, then
                // 420, which is over 300, so the third child starts row two and the height becomes
                // row one + gap + row two.
                totalHeight += lineHeight + verticalGap;
                lineWidth = cw;
                lineHeight = ch;
            } else {
                lineWidth += (lineWidth > 0 ? horizontalGap : 0) + cw;
                lineHeight = Math.max(lineHeight, ch);
            }
        }
        maxWidth = Math.max(maxWidth, lineWidth);
        totalHeight += lineHeight;

        // EXACTLY takes the given width; AT_MOST takes the widest row plus padding, capped at the
        // limit; UNSPECIFIED takes the widest row plus padding.
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize : maxWidth + paddingH;
        if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }
        // Under UNSPECIFIED, resolveSize returns the full content height, which is how a ListView
        // row gets every row of labels.
        setMeasuredDimension(Math.max(width, getSuggestedMinimumWidth()),
                resolveSize(Math.max(totalHeight + paddingV, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the width actually assigned, so rows break at the same places as in onMeasure only
        // when that width matches the measured one.
        int maxLine = r - l - getPaddingLeft() - getPaddingRight();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int lineWidth = 0;
        int lineHeight = 0;
        int count = getChildCount();

        for (int k = 0; k < count; k ++) {
            View child = getChildAt(k);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int cw = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int ch = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            if (lineWidth > 0 && lineWidth + horizontalGap + cw > maxLine) {
                top += lineHeight + verticalGap;
                lineWidth = 0;
                lineHeight = 0;
            }
            int cl = left + lineWidth + (lineWidth > 0 ? horizontalGap : 0);
            int ct = top;
            child.layout(cl + lp.leftMargin, ct + lp.topMargin,
                    cl + lp.leftMargin + child.getMeasuredWidth(), ct + lp.topMargin + child.getMeasuredHeight());
            // lineWidth becomes the right edge of this child's margin box, counted from the left
            // padding.
            lineWidth = cl + cw - left;
            lineHeight = Math.max(lineHeight, ch);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return new MarginLayoutParams((MarginLayoutParams) p);
        }
        // Converts foreign params instead of rejecting them, so addView with plain LayoutParams
        // still meets the MarginLayoutParams casts.
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
