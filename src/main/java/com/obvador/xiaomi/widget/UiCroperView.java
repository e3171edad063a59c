/*
 * Shows a bitmap under a dimmed overlay with a centred square crop window, pans it with one finger
 * and zooms it with a pinch, and copies the window's contents into a new square bitmap. Touch and
 * scale callbacks only change imgTranX, imgTranY and imgScale and then request a redraw. onDraw
 * calls checkMatrix first, which clamps scale and offset so the scaled image spans the square, and
 * only then draws. setImageBitmap sets showCenter so the next checkMatrix centres the image.
 * getCropImage reuses the stored scale and offset, so it reflects the values last clamped by a
 * draw.
 */
package com.obvador.xiaomi.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

public class UiCroperView extends View implements ScaleGestureDetector.OnScaleGestureListener {

	ScaleGestureDetector scaleDetector;
	
	Bitmap mBitmap;
	
	/**
	 * Offset of the scaled image in view pixels; checkMatrix keeps it within the bounds from
	 * getMinMoveX through getMaxMoveY.
	 */
	int imgTranX, imgTranY;
	float imgScale;
	/**
	 * Upper limit on the crop square's side, set to the screen width in pixels; onMeasure also
	 * uses it for non-exact sizes.
	 */
	int imgSize;
	Paint mPaint;
	Rect bounds;
	
	boolean showCenter;
	/**
	 * Becomes true once a drag has moved more than mTouchSlop from its start; until then moves do
	 * not pan.
	 */
	boolean allow_slop; 
	float fromTouchX, fromTouchY;
	float lastTouchX, lastTouchY;
	/**
	 * Id of the finger driving the pan; it is handed to another finger if this one lifts first.
	 */
	int pointer_id;
	int mTouchSlop;
	
	Matrix matrix;
	Path border;
	
	public UiCroperView(Context context) {
		this(context, null);
	}
	
	public UiCroperView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UiCroperView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		int mWindowWidth = getResources().getDisplayMetrics().widthPixels;
		bounds = new Rect();
		border = new Path();
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		
		matrix = new Matrix();
		
		imgSize = mWindowWidth;
		imgScale = 1f;
		
		ViewConfiguration conf = ViewConfiguration.get(context);
        mTouchSlop = conf.getScaledTouchSlop();
		
		scaleDetector = new ScaleGestureDetector(context, this);
	}

	public void setImageBitmap(Bitmap bitmap){
		mBitmap = bitmap;
		// Makes the next checkMatrix centre the image instead of clamping the previous offset.
		showCenter = true;
		invalidate();
	}
	
	public Bitmap getCropImage(){
		Bitmap ret = null;
		if(mBitmap!=null){
			int useSize = getCropSize();
			ret = Bitmap.createBitmap(useSize, useSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(ret);
			Matrix matrix = new Matrix();
			matrix.setScale(imgScale, imgScale);
			
			// This is the negative of the crop square's left edge in the view, so adding it turns
			// view positions into crop-bitmap positions; width 1080, height 1500 and crop 1080
			// give distanceX 0 and distanceY -210.
			int distanceX = (useSize - getMeasuredWidth()) / 2;
			int distanceY = (useSize - getMeasuredHeight()) / 2;
			matrix.postTranslate(imgTranX + distanceX, imgTranY + distanceY);
			
			canvas.drawBitmap(mBitmap, matrix, null);
		}
		return ret;
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Sizes that are not exact get the image size plus 20 px on each side.
		int defaultBorder = 20 * 2;

		int useWidth, useHeight;

		if (widthMode == MeasureSpec.EXACTLY) {
			useWidth = widthSize;
		} else {
			useWidth = defaultBorder + imgSize;
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			useHeight = heightSize;
		} else {
			useHeight = defaultBorder + imgSize;
		}

		setMeasuredDimension(useWidth, useHeight);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if(mBitmap!=null){
			// Runs before the matrix is built, so pinch and drag changes are clamped before they
			// are drawn.
			checkMatrix();
			
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			int useSize = getCropSize();
			
			matrix.reset();
			matrix.setScale(imgScale, imgScale);
			matrix.postTranslate(imgTranX, imgTranY);
			
			canvas.drawBitmap(mBitmap, matrix, null);
			
			mPaint.setStyle(Style.FILL);
			mPaint.setColor(Color.BLACK);
			mPaint.setAlpha(128);
			
			// The four rectangles dim the left strip, the right strip, and the areas above and
			// below the square, so only the square stays undimmed.
			bounds.top = 0;
			bounds.bottom = height;
			bounds.left = 0;
			bounds.right = (width - useSize) / 2;
			
			canvas.drawRect(bounds, mPaint);
			
			bounds.top = 0;
			bounds.bottom = height;
			bounds.left = (width + useSize) / 2;
			bounds.right = width;
			
			canvas.drawRect(bounds, mPaint);
			
			bounds.top = 0;
			bounds.bottom = (height - useSize) / 2;
			bounds.left = (width - useSize) / 2;
			bounds.right = (width + useSize) / 2;
			
			canvas.drawRect(bounds, mPaint);
			
			bounds.top = (height + useSize) / 2;
			bounds.bottom = height;
			bounds.left = (width - useSize) / 2;
			bounds.right = (width + useSize) / 2;
			
			canvas.drawRect(bounds, mPaint);
			
			border.reset();
			border.moveTo((width - useSize) / 2, (height - useSize) / 2);
			border.lineTo((width + useSize) / 2, (height - useSize) / 2);
			border.lineTo((width + useSize) / 2, (height + useSize) / 2);
			border.lineTo((width - useSize) / 2, (height + useSize) / 2);
			border.close();
			
			// Stroke width of two density-independent pixels.
			float borderSize = getContext().getResources().getDisplayMetrics().density * 2;
					
			mPaint.setStyle(Style.STROKE);
			mPaint.setColor(Color.WHITE);
			mPaint.setAlpha(255);
			mPaint.setStrokeWidth(borderSize);
			
			canvas.drawPath(border, mPaint);
		}
	}
	
	public void checkMatrix(){
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		int imgWidth = mBitmap.getWidth();
		int imgHeight = mBitmap.getHeight();
		int useDimen = getCropSize();

		// The larger of these two ratios is the smallest scale at which both image sides reach the
		// crop size; a 540x720 bitmap with crop 1080 gives 2 and 1.5, so minRatio is 2.
		float minWidthRatio = 1f * useDimen / imgWidth;
		float minHeightRatio = 1f * useDimen / imgHeight;

		float maxWidthRatio = 1f * width / imgWidth;
		float maxHeightRatio = 1f * height / imgHeight;
		
		float minRatio = Math.max(minWidthRatio, minHeightRatio);
		float maxRatio = Math.max(maxWidthRatio, maxHeightRatio);
		
		// Zoom is capped at 2 or at twice the minimum, whichever is larger; in the example above
		// that is 4.
		maxRatio = Math.max(2f, 2 * minRatio);
		
		imgScale = Math.max(minRatio, imgScale);
		imgScale = Math.min(maxRatio, imgScale);
		
		int maxMoveX, maxMoveY;
		int minMoveX, minMoveY;
		
		maxMoveX = getMaxMoveX();
		maxMoveY = getMaxMoveY();
		minMoveX = getMinMoveX();
		minMoveY = getMinMoveY();
		
		if(showCenter){
			// Averaging the two bounds puts the image centre on the square's centre.
			imgTranX = (maxMoveX + minMoveX) / 2;
			imgTranY = (maxMoveY + minMoveY) / 2;
			showCenter = false;
		}else{
			// Keeps the image's left edge from passing right of the square's left edge and its
			// right edge from passing left of the square's right edge; Y is clamped the same way.
			imgTranX = Math.min(imgTranX, maxMoveX);
			imgTranX = Math.max(imgTranX, minMoveX);
			
			imgTranY = Math.min(imgTranY, maxMoveY);
			imgTranY = Math.max(imgTranY, minMoveY);
		}
	}
	
	//最左边能边（每个都需要再减）
	public int getMaxMoveX(){
		int width = getMeasuredWidth();
		int useDimen = getCropSize();
		return (width - useDimen) / 2;
	}
	
	//最上面
	public int getMaxMoveY(){
		int height = getMeasuredHeight();
		int useDimen = getCropSize();
		return (height - useDimen) / 2;
	}

	//最右边（都得减掉）
	public int getMinMoveX(){
		int width = getMeasuredWidth();
		int imgWidth = mBitmap.getWidth();
		int useDimen = getCropSize();
		
		// Subtracting the scaled width from the square's right edge gives the offset at which the
		// image's right edge lines up with it.
		int baseX = (width + useDimen) / 2;
		
		return (int) (baseX - imgScale * imgWidth);
	}
	
	//最下面
	public int getMinMoveY(){
		int height = getMeasuredHeight();
		int imgHeight = mBitmap.getHeight();
		int useDimen = getCropSize();
		
		// The same as in getMinMoveX, using the square's bottom edge and the scaled height.
		int baseY = (height + useDimen) / 2;
		
		return (int) (baseY - imgScale * imgHeight);
	}
	
	
	public int getCropSize(){
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		
		// The square fits the smaller view side and never exceeds imgSize.
		int ratio = Math.min(width, height);
		
		int useSize = Math.min(ratio, imgSize);
		
		return useSize;
	}
	
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scaleFactor = detector.getScaleFactor();
		
		// Scale is not limited here; the next onDraw clamps it through checkMatrix.
		imgScale *= scaleFactor;
		
		invalidate();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		
		switch(action){
		case MotionEvent.ACTION_DOWN:
			// Tracks the first finger, and each new gesture starts with panning turned off.
			pointer_id = event.getPointerId(0);
			int pIndex = event.findPointerIndex(pointer_id);
			fromTouchX = lastTouchX = event.getX(pIndex);
			fromTouchY = lastTouchY = event.getY(pIndex);
			allow_slop = false;
			break;
		case MotionEvent.ACTION_MOVE:
			pIndex = event.findPointerIndex(pointer_id);
			float eventX = event.getX(pIndex);
			float eventY = event.getY(pIndex);
			if(allow_slop){
				// Deltas are measured from the previous event and truncated to whole pixels.
				int dx = (int) (eventX - lastTouchX);
				int dy = (int) (eventY - lastTouchY);
				imgTranX += dx;
				imgTranY += dy;	
			}else{
				int fdx = (int) (eventX - fromTouchX);
				int fdy = (int) (eventY - fromTouchY);
				// The move that crosses the slop only turns panning on; it does not move the
				// image.
				allow_slop = Math.abs(fdx) > mTouchSlop || Math.abs(fdy) > mTouchSlop;
			}
			// Updated in both branches, so the first pan step starts from the latest position and
			// not from the touch-down point.
			lastTouchX = eventX;
			lastTouchY = eventY;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Index of the finger that is leaving, taken from the action bits.
			final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) 
				>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int new_id = event.getPointerId(pointerIndex);
			if(new_id == pointer_id){
				// If the tracked finger lifted, switch to the finger at index 0, or index 1 when 0
				// is the one leaving, and reset the reference points so the image does not jump.
				final int newIndex = pointerIndex == 0 ? 1 : 0;
				pointer_id = event.getPointerId(newIndex);
				fromTouchX = lastTouchX = event.getX(newIndex);
				fromTouchY = lastTouchY = event.getY(newIndex);
			}
			break;
		}
		// Every event also goes to the scale detector, so a pinch and a pan can apply in the same
		// gesture.
		scaleDetector.onTouchEvent(event);
		invalidate();
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}

}
