/*
 * A FrameLayout that draws its whole subtree several times, once per fold part. Each pass goes
 * through a perspective matrix that squeezes one horizontal strip into a trapezoid. draw does the
 * work: at factor 0 it draws normally, at 1 it draws nothing, and in between it stacks
 * numberOfFolds shrunken strips from the top. setFoldFactor clamps the value, requests a redraw
 * and notifies the listener, and touches are refused whenever the factor is above 0. Measurement
 * and layout are left alone, so the space below the visible strips stays blank.
 */
package com.obvador.xiaomi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.obvador.xiaomi.R;
import com.obvador.xiaomi.tools.OnFoldListener;

/**
 * Folds its content like a paper strip folded up in equal parts (numberOfFolds). foldFactor 0
 * shows the content fully open, 1 folds it shut; in between each part is drawn compressed to
 * (1 - foldFactor) of its height in perspective, stacked from the top. The measured height stays
 * the full content height at every factor: views below are moved up by the caller.
 * setFoldFactor (also the ObjectAnimator property "foldFactor") tells the OnFoldListener at once:
 * onStartFold at 0 (open), onEndFold at 1 (folded), onFoldingState in between.
 */
public class FoldingLayout extends FrameLayout {
    int numberOfFolds = 2;
    float foldFactor = 0;
    OnFoldListener mListener;

    Matrix matrix;
    float[] src;
    float[] dst;
    Paint shadePaint;

    public FoldingLayout(Context context) {
        this(context, null);
    }

    public FoldingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FoldingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.FoldingMenu);
        // At least one part, so partHeight in draw never divides by zero.
        numberOfFolds = Math.max(1, attr.getInt(R.styleable.FoldingMenu_foldNumber, 2));
        attr.recycle();

        matrix = new Matrix();
        src = new float[8];
        dst = new float[8];
        shadePaint = new Paint();
        shadePaint.setColor(Color.BLACK);
        // the view draws itself folded, so it must draw even without a background
        setWillNotDraw(false);
    }

    public void setNumberOfFolds(int numberOfFolds) {
        this.numberOfFolds = Math.max(1, numberOfFolds);
        invalidate();
    }

    public void setFoldListener(OnFoldListener listener) {
        mListener = listener;
    }

    public float getFoldFactor() {
        return foldFactor;
    }

    public void setFoldFactor(float foldFactor) {
        this.foldFactor = Math.max(0f, Math.min(foldFactor, 1f));
        invalidate();

        if (mListener != null) {
            if (this.foldFactor == 0f) {
                mListener.onStartFold(this.foldFactor);
            } else if (this.foldFactor == 1f) {
                mListener.onEndFold(this.foldFactor);
            } else {
                // The second argument is the visible height; for example, 400 px measured at
                // factor 0.25 gives 300.
                mListener.onFoldingState(this.foldFactor, getMeasuredHeight() * (1f - this.foldFactor));
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // folded content is not shown, so it takes no touches
        if (foldFactor > 0f) {
            // The event is reported as unhandled, so neither the children nor this view react
            // until the factor is back to 0.
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void draw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (foldFactor <= 0f || width == 0 || height == 0) {
            super.draw(canvas);
            return;
        }
        if (foldFactor >= 1f) {
            return;
        }

        float partHeight = height / (float) numberOfFolds;
        // Each part keeps its full length partHeight but tilts so that only drawHeight shows on
        // screen.
        float drawHeight = partHeight * (1f - foldFactor);
        // how far the folded edge goes back from the screen, seen from a camera one width away
        float depth = (float) Math.sqrt(partHeight * partHeight - drawHeight * drawHeight);
        // Perspective narrowing of the far edge on each side; with width 320 and depth 80 the
        // inset is 160 * 80 / 400 = 32 px.
        float inset = width / 2f * depth / (depth + width);
        // Example: factor 0.5 gives alpha 80 for odd parts and 26 for even ones.
        int shadeAlpha = (int) (foldFactor * 160);

        for (int k = 0; k < numberOfFolds; k ++) {
            float srcTop = k * partHeight;
            float srcBottom = srcTop + partHeight;
            float dstTop = k * drawHeight;
            float dstBottom = dstTop + drawHeight;

            setRect(src, 0, srcTop, width, srcBottom, 0, 0);
            // parts alternate: an even part keeps its top edge in front, an odd part its bottom edge
            if (k % 2 == 0) {
                setRect(dst, 0, dstTop, width, dstBottom, 0, inset);
            } else {
                setRect(dst, 0, dstTop, width, dstBottom, inset, 0);
            }
            // Four point pairs give a full perspective mapping from the strip's corners to the
            // trapezoid's corners.
            matrix.setPolyToPoly(src, 0, dst, 0, 4);

            int save = canvas.save();
            canvas.concat(matrix);
            // The clip is in source coordinates because it comes after concat, so only this part's
            // strip of the content passes through the matrix.
            canvas.clipRect(0, srcTop, width, srcBottom);
            // The full subtree, background included, is drawn once per part, so the drawing cost
            // grows with numberOfFolds.
            super.draw(canvas);
            // the part turned away from the light is darker
            shadePaint.setAlpha(k % 2 == 0 ? shadeAlpha / 3 : shadeAlpha);
            canvas.drawRect(0, srcTop, width, srcBottom, shadePaint);
            canvas.restoreToCount(save);
        }
    }

    /**
     * Fills the four corners (top-left, top-right, bottom-right, bottom-left) of a rectangle whose
     * top edge is narrowed by topInset on each side and bottom edge by bottomInset.
     */
    static void setRect(float[] points, float l, float t, float r, float b, float topInset, float bottomInset) {
        // Corner order must match between src and dst, since setPolyToPoly pairs the points by
        // index.
        points[0] = l + topInset;
        points[1] = t;
        points[2] = r - topInset;
        points[3] = t;
        points[4] = r - bottomInset;
        points[5] = b;
        points[6] = l + bottomInset;
        points[7] = b;
    }
}
