/*
 * Draws the ImageView normally into an offscreen layer, then erases everything outside a circle or
 * rounded rectangle. The layer is what confines DST_OUT to the image's own pixels instead of what
 * the parent has already drawn. The circle's radius is half the shorter side of the padded area,
 * centered in it. Nothing is drawn when there is no drawable or the padded area is empty.
 */
package com.obvador.xiaomi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obvador.xiaomi.R;

/**
 * ImageView drawn inside a circle, or inside a rounded rectangle when isRadian is set (corner
 * radius from radian). The image is drawn by ImageView itself into a layer and the outside of the
 * shape is cut away, so any drawable works and no bitmap is kept here: a bitmap released by
 * ImagePool is never drawn again after the drawable changes.
 */
public class CircleImage extends ImageView {
    boolean isRadian = false;
    /**
     * Used only when isRadian is true.
     */
    float radian = 0;

    Paint maskPaint;
    Path maskPath;
    RectF bounds;

    public CircleImage(Context context) {
        this(context, null);
    }

    public CircleImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.ImageRadian);
        isRadian = attr.getBoolean(R.styleable.ImageRadian_isRadian, false);
        // corner radius in pixels, 6dp when only isRadian is given
        radian = attr.getDimension(R.styleable.ImageRadian_radian, 6 * getResources().getDisplayMetrics().density);
        attr.recycle();

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(Color.BLACK);
        // DST_OUT clears the destination wherever the mask draws, in proportion to the mask's
        // alpha; the black color itself is never seen.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        maskPath = new Path();
        bounds = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() == null) {
            return;
        }

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }

        // bounds first holds the padded content area that the shape is built from.
        bounds.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getPaddingTop() + height);
        maskPath.reset();
        if (isRadian) {
            maskPath.addRoundRect(bounds, radian, radian, Path.Direction.CW);
        } else {
            // Example: a 100x60 padded area gives radius 30 around its center, so the left and
            // right ends of a wide image are cut away.
            float radius = Math.min(width, height) / 2f;
            maskPath.addCircle(bounds.centerX(), bounds.centerY(), radius, Path.Direction.CW);
        }
        // everything outside the shape is erased
        maskPath.setFillType(Path.FillType.INVERSE_WINDING);

        // Then bounds is reused as the whole view, so the layer covers everything super.onDraw can
        // touch, including the padding the inverse path erases.
        bounds.set(0, 0, getWidth(), getHeight());
        int count = canvas.saveLayer(bounds, null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        canvas.drawPath(maskPath, maskPaint);
        // Restoring composites the masked layer back onto the real canvas.
        canvas.restoreToCount(count);
    }
}
