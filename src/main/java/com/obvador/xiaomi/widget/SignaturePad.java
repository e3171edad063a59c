/*
 * Turns one-finger touch input into ink. Every touch point goes through addPoint, which keeps the
 * last three points and at once draws the new curve piece into an off-screen bitmap, so onDraw
 * only copies that bitmap. strokeWidthFor carries the smoothed speed and the width from piece to
 * piece, so each piece starts at the width the previous one ended with. ACTION_DOWN resets the
 * point window and the width, and endStroke closes the stroke. The bitmap is created in
 * onSizeChanged, which must run before anything can be drawn.
 */
package com.obvador.xiaomi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obvador.xiaomi.R;

/**
 * Handwriting pad. Each stroke is drawn into a backing bitmap as smooth curves whose width
 * follows the pen speed: slow strokes near maxWidth, fast ones down to minWidth; the speed is
 * smoothed by velocityFilterWeight. getSignatureBitmap returns a new opaque copy on white.
 */
public class SignaturePad extends View {

    public interface OnSignedListener {
        public void onStartSigning();

        public void onSigned();

        public void onClear();
    }

    /**
     * Pen widths in px; the constructor keeps maxWidth at least as large as minWidth.
     */
    float minWidth;
    float maxWidth;
    float velocityFilterWeight;
    Paint penPaint;
    OnSignedListener mListener;

    /**
     * Off-screen drawing that holds all strokes; null until the view has a size, and drawCurve
     * draws nothing until then.
     */
    Bitmap signBitmap;
    Canvas signCanvas;
    /**
     * Set by any drawn piece and cleared only by clear, so onSigned fires for every finished
     * stroke after the first ink.
     */
    boolean isEmpty = true;

    //the last three touch points, with their times in ms
    float[] pointX = new float[3];
    float[] pointY = new float[3];
    long[] pointTime = new long[3];
    int pointCount;
    /**
     * Speed and width of the previous piece; both are reset on each DOWN.
     */
    float lastVelocity;
    float lastWidth;

    public SignaturePad(Context context) {
        this(context, null);
    }

    public SignaturePad(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignaturePad(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;

        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.SignaturePad);
        minWidth = attr.getDimension(R.styleable.SignaturePad_minWidth, 2 * density);
        maxWidth = attr.getDimension(R.styleable.SignaturePad_maxWidth, 5 * density);
        int penColor = attr.getColor(R.styleable.SignaturePad_penColor, Color.BLACK);
        velocityFilterWeight = attr.getFloat(R.styleable.SignaturePad_velocityFilterWeight, 0.9f);
        attr.recycle();

        if (maxWidth < minWidth) maxWidth = minWidth;
        // Clamped to 0..1. At 1 only the new speed counts. At 0 the speed stays at its reset value
        // of 0, so every stroke is drawn at maxWidth.
        velocityFilterWeight = Math.max(0f, Math.min(velocityFilterWeight, 1f));

        penPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        penPaint.setColor(penColor);
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnSignedListener(OnSignedListener listener) {
        mListener = listener;
    }

    /**
     * Erases the drawing and tells the listener onClear.
     */
    public void clear() {
        if (signBitmap != null) {
            // Transparent, so getSignatureBitmap supplies the white background.
            signBitmap.eraseColor(Color.TRANSPARENT);
        }
        isEmpty = true;
        // Drops the points of any stroke in progress, so the next move does not join up with
        // erased ink.
        pointCount = 0;
        invalidate();
        if (mListener != null) {
            mListener.onClear();
        }
    }

    /**
     * A new bitmap of the pad's size: the strokes on a white background (it may be saved as JPEG
     * and recycled by the caller; the pad keeps its own drawing). Null before the pad has a size.
     */
    public Bitmap getSignatureBitmap() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Opaque white under the transparent stroke bitmap, so the result looks the same in
        // formats without alpha.
        canvas.drawColor(Color.WHITE);
        if (signBitmap != null) {
            canvas.drawBitmap(signBitmap, 0, 0, null);
        }
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap old = signBitmap;
        signBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        signCanvas = new Canvas(signBitmap);
        // the strokes already made stay where they were
        if (old != null) {
            signCanvas.drawBitmap(old, 0, 0, null);
            // Recycled only after its contents have been copied into the new bitmap.
            old.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (signBitmap != null) {
            canvas.drawBitmap(signBitmap, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking the stroke.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                pointCount = 0;
                lastVelocity = 0;
                // Each stroke starts halfway between the widths, e.g. 2 and 5 give 3.5, and at
                // zero speed.
                lastWidth = (minWidth + maxWidth) / 2;
                addPoint(x, y, event.getEventTime());
                if (mListener != null) {
                    mListener.onStartSigning();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                addPoint(x, y, event.getEventTime());
                break;
            case MotionEvent.ACTION_UP:
                addPoint(x, y, event.getEventTime());
                endStroke();
                if (mListener != null && !isEmpty) {
                    mListener.onSigned();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // CANCEL adds no final point: the stroke is closed at the last point already
                // added.
                endStroke();
                if (mListener != null && !isEmpty) {
                    mListener.onSigned();
                }
                break;
            default:
                // Other actions, such as a second finger going down, are not handled and not
                // consumed.
                return false;
        }
        invalidate();
        return true;
    }

    void addPoint(float x, float y, long time) {
        if (pointCount > 0) {
            int last = pointCount - 1;
            // a point at the same place adds nothing to the curve
            if (pointX[last] == x && pointY[last] == y) {
                return;
            }
        }
        // A sliding window of three: the oldest point drops out, so points 1 and 2 become points 0
        // and 1.
        if (pointCount == 3) {
            pointX[0] = pointX[1];
            pointY[0] = pointY[1];
            pointTime[0] = pointTime[1];
            pointX[1] = pointX[2];
            pointY[1] = pointY[2];
            pointTime[1] = pointTime[2];
            pointCount = 2;
        }
        pointX[pointCount] = x;
        pointY[pointCount] = y;
        pointTime[pointCount] = time;
        pointCount++;

        if (pointCount == 2) {
            // the first piece: a straight line to the middle of the first two points
            strokeWidthFor(0, 1);
            // Using the start point as the control point makes the quadratic a straight line.
            drawCurve(pointX[0], pointY[0], pointX[0], pointY[0],
                    (pointX[0] + pointX[1]) / 2, (pointY[0] + pointY[1]) / 2, lastWidth, lastWidth);
        } else if (pointCount == 3) {
            // from the middle of points 0-1 to the middle of points 1-2, bent through point 1
            float startWidth = lastWidth;
            float endWidth = strokeWidthFor(1, 2);
            drawCurve((pointX[0] + pointX[1]) / 2, (pointY[0] + pointY[1]) / 2, pointX[1], pointY[1],
                    (pointX[1] + pointX[2]) / 2, (pointY[1] + pointY[2]) / 2, startWidth, endWidth);
        }
    }

    void endStroke() {
        if (pointCount == 1) {
            // a tap leaves a dot
            drawCurve(pointX[0], pointY[0], pointX[0], pointY[0], pointX[0], pointY[0], lastWidth, lastWidth);
        } else if (pointCount >= 2) {
            int last = pointCount - 1;
            float midX = (pointX[last - 1] + pointX[last]) / 2;
            float midY = (pointY[last - 1] + pointY[last]) / 2;
            // A straight piece from the last midpoint to the final point, which the curve pieces
            // never reach.
            drawCurve(midX, midY, midX, midY, pointX[last], pointY[last], lastWidth, lastWidth);
        }
        // Resets the window so the next stroke does not join up with this one.
        pointCount = 0;
    }

    /**
     * Width for the move from point a to point b: the smoothed speed in px/ms sets it between
     * maxWidth (still) and minWidth (fast). Remembers both speed and width for the next piece.
     */
    float strokeWidthFor(int a, int b) {
        float dx = pointX[b] - pointX[a];
        float dy = pointY[b] - pointY[a];
        // At least 1ms, so two points with the same time do not divide by zero.
        long dt = Math.max(1, pointTime[b] - pointTime[a]);
        float velocity = (float) Math.sqrt(dx * dx + dy * dy) / dt;
        velocity = velocityFilterWeight * velocity + (1 - velocityFilterWeight) * lastVelocity;
        lastVelocity = velocity;
        // e.g. minWidth 2 and maxWidth 5: speed 0 gives 5, 1.5 px/ms gives 5/2.5 = 2, and faster
        // speeds stay at 2. With weight 0.9, a raw speed of 2 after 1 is smoothed to 1.9.
        lastWidth = Math.max(maxWidth / (velocity + 1), minWidth);
        return lastWidth;
    }

    /**
     * Draws the quadratic curve from (x0,y0) to (x2,y2) with control point (x1,y1) in short
     * pieces, the width going from startWidth to endWidth.
     */
    void drawCurve(float x0, float y0, float x1, float y1, float x2, float y2, float startWidth, float endWidth) {
        if (signCanvas == null) {
            return;
        }
        isEmpty = false;
        // Length of the control polygon, which is never shorter than the curve itself.
        float length = (float) (Math.hypot(x1 - x0, y1 - y0) + Math.hypot(x2 - x1, y2 - y1));
        // Pieces of about 2px or less: a length of 9 gives 5 steps.
        int steps = Math.max(1, (int) Math.ceil(length / 2));
        float prevX = x0;
        float prevY = y0;
        if (length == 0) {
            penPaint.setStrokeWidth(startWidth);
            // The round cap makes this point a dot of startWidth.
            signCanvas.drawPoint(x0, y0, penPaint);
            return;
        }
        for (int k = 1; k <= steps; k ++) {
            float t = k / (float) steps;
            float u = 1 - t;
            // The quadratic Bézier point at t; t reaches exactly 1 on the last step, so the curve
            // ends at (x2,y2).
            float x = u * u * x0 + 2 * u * t * x1 + t * t * x2;
            float y = u * u * y0 + 2 * u * t * y1 + t * t * y2;
            penPaint.setStrokeWidth(startWidth + (endWidth - startWidth) * t);
            signCanvas.drawLine(prevX, prevY, x, y, penPaint);
            prevX = x;
            prevY = y;
        }
    }
}
