/*
 * Shows a bitmap under a crop frame centred in the view, dims the area outside the frame, and lets
 * the user pan by dragging and zoom by pinching. Touch and scale callbacks only change imgScale,
 * imgTranX and imgTranY and then invalidate. Each onDraw first runs checkMatrix, which clamps
 * those values so the scaled image always covers the frame, then draws the image with them.
 * getCropImage reuses the same scale and translation, shifted so the frame's top-left corner
 * becomes the origin of a frame-sized bitmap.
 */
package com.obvador.xiaomi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.obvador.xiaomi.R;

public class PaperCroperView extends View implements ScaleGestureDetector.OnScaleGestureListener{
	
	/****************************/
	// 初始化用
	int imageWidth;
	/**
	 * Upper bound for the crop frame; both are set to the screen width, so the frame is a square
	 * of that side unless the measured view is smaller.
	 */
	int imageHeight;
	
	/*****************************************/
	// 基本数据
	Bitmap mBitmap;
	/**
	 * imgScale maps bitmap pixels to view pixels; imgTranX and imgTranY are where the scaled
	 * bitmap's top-left corner sits in view coordinates.
	 */
	float imgScale;
	int imgTranX;
	int imgTranY;
	int imgSize;//图片大小
	
	/****************************************/
	// 临时变量：计算绘制区域大小
	int mWindowWidth = 0, mTouchSlop;
	/****************************************/
	// 缓存对象
	Rect bounds;
	Path border;
	
	/************************************************/
	// 辅助对象 
	ScaleGestureDetector scaleDetector;
	Paint mPaint;
	Matrix matrix;

	float lastTouchX;
	float lastTouchY;
	
	float fromTouchX;
	float fromTouchY;
	/**
	 * Id of the one finger whose movement pans the image; other fingers only feed the scale
	 * detector.
	 */
	int pointer_id; // 永远保持处理手指
	/**
	 * Set by setImageBitmap and cleared by the next checkMatrix, so a new image is centred once
	 * and then only clamped.
	 */
	boolean showCenter;// 显示到中心位置
	
	public PaperCroperView(Context context) {
		this(context, null);
	}

	public PaperCroperView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PaperCroperView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// init
		mWindowWidth = getResources().getDisplayMetrics().widthPixels;
		bounds = new Rect();
		border = new Path();

		mPaint  = new Paint();
		mPaint.setAntiAlias(true);
		matrix = new Matrix();
		imgSize = 400;
		imgScale = 1.f;

		// get screen data
		ViewConfiguration conf = ViewConfiguration.get(context);
		mTouchSlop = conf.getScaledTouchSlop();

		scaleDetector = new ScaleGestureDetector(context, this);

		// 读取属性
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.PaperCroper);
		
		imageWidth = mWindowWidth;
		imageHeight = mWindowWidth;
		
		a.recycle();
	}
	
	public void setImageBitmap(Bitmap bitmap){
		mBitmap = bitmap;
		showCenter = true;
		
		invalidate();
	}
	
	public Bitmap getCropImage(){
		Bitmap cropBitmap = null;
		if(mBitmap!=null){
			int useWidth = getCropSizeWidth();// 可以绘制的图像区域
			int useHeight = getCropSizeHeight();
			
			// ARGB_4444 stores 4 bits per channel, so the result has less colour depth than a
			// typical source bitmap.
			cropBitmap = Bitmap.createBitmap(useWidth, useHeight, Bitmap.Config.ARGB_4444);
			
			Canvas canvas = new Canvas(cropBitmap);
			
			Matrix matrix = new Matrix();
			matrix.setScale(imgScale, imgScale);
			
			// Negative when the view is larger than the frame, which moves view coordinates into
			// frame coordinates: view 1120 wide with frame 1080 gives -20, so an image at imgTranX
			// -520 lands at -540 in the crop. The scale and translation are used as they stand and
			// are clamped only when onDraw runs checkMatrix.
			int distanceX = (useWidth - getMeasuredWidth()) / 2;
			int distanceY = (useHeight - getMeasuredHeight()) / 2 ;
			
			matrix.postTranslate(imgTranX + distanceX, imgTranY + distanceY);
			
			// Image pixels outside the frame fall outside cropBitmap and are dropped.
			canvas.drawBitmap(mBitmap, matrix, null);
		}
		
		return cropBitmap;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int defaultBorder = 40; // 
		int useWidth, useHeight;
		if (widthMode == MeasureSpec.EXACTLY) {
			useWidth = widthSize;
		} else {
			// Without an exact size the view asks for the frame size plus 40 px, leaving 20 px of
			// dimmed margin on each side once the frame is centred.
			useWidth = defaultBorder + imageWidth;
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			useHeight = heightSize;
		} else {
			useHeight = defaultBorder + imageHeight;
		}

		setMeasuredDimension(useWidth, useHeight);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(mBitmap!=null){
			// 调整Matrix
			checkMatrix();
			
			int width = getMeasuredWidth();// 实际绘制区域
			int height = getMeasuredHeight();
			
			int useWidth = getCropSizeWidth();// 可以绘制的图像区域
			int useHeight = getCropSizeHeight();
			
			matrix.reset();
			matrix.setScale(imgScale, imgScale);
			
			matrix.postTranslate(imgTranX, imgTranY);
			

			canvas.drawBitmap(mBitmap, matrix, null);
			
			// 绘制空间
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.BLACK);
			mPaint.setAlpha(128);
			
			bounds.top = 0;
			bounds.bottom = height;
			bounds.left = 0;
			// The left and right strips span the full height; the top and bottom strips span only
			// the frame's width, so no area is darkened twice.
			bounds.right = (width - useWidth) / 2;
			canvas.drawRect(bounds, mPaint);

			bounds.top = 0;
			bounds.bottom = height;
			bounds.left = (width + useWidth) / 2;
			bounds.right = width;
			canvas.drawRect(bounds, mPaint);
			
			
			bounds.top = 0;
			bounds.bottom = (height - useHeight) / 2;
			bounds.left = (width - useWidth) / 2;
			bounds.right = (width + useWidth) / 2;
			canvas.drawRect(bounds, mPaint);

			bounds.top = (height + useHeight) / 2;
			bounds.bottom = height;
			bounds.left = (width - useWidth) / 2;
			bounds.right = (width + useWidth) / 2;
			canvas.drawRect(bounds, mPaint);

			// 绘制边框
			border.reset();

			border.moveTo((width - useWidth) / 2, (height - useHeight) / 2);
			border.lineTo((width + useWidth) / 2, (height - useHeight) / 2);
			border.lineTo((width + useWidth) / 2, (height + useHeight) / 2);
			border.lineTo((width - useWidth) / 2, (height + useHeight) / 2);
			border.close();

			// A 2 dp stroke converted to pixels with the screen density.
			float borderSize = 2 * getContext().getResources().getDisplayMetrics().density;
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(Color.WHITE);
			mPaint.setAlpha(255);
			mPaint.setStrokeWidth(borderSize);
			canvas.drawPath(border, mPaint);
		}
	}

	public void checkMatrix() {
		int width = getMeasuredWidth();// 实际绘制区域
		int height = getMeasuredHeight();
		int imgWidth = mBitmap.getWidth();
		int imgHeight = mBitmap.getHeight();
		int useWidth = getCropSizeWidth();// 可以绘制的图像区域
		int useHeight = getCropSizeHeight();

		// The larger of the two ratios makes the scaled image cover the frame on both axes: frame
		// 1080 and image 540x720 give 2.0 and 1.5, so minScale is 2.0.
		float minScaleX = useWidth / (float) imgWidth;
		float minScaleY = useHeight / (float) imgHeight;
		float maxScaleX = width / (float) imgWidth;
		float maxScaleY = height / (float) imgHeight;
		float minScale = Math.max(minScaleX, minScaleY);
		float maxScale = Math.max(maxScaleX, maxScaleY);
		
		       // The upper limit is the larger of 2 and twice minScale; with minScale 2.0 the
		       // image can be zoomed up to 4.0.
		       maxScale = Math.max(2.f, 2 * minScale);
		imgScale = Math.max(minScale, imgScale);// 放大倍数最小要保证能够填充完剪切框
		imgScale = Math.min(maxScale, imgScale);// 放大倍数最大为2倍或最小倍数的2倍

		// 检查宽度方向的放大，保证图片不被内部填充，也就是顶格
		int maxX = getMaxMoveX();
		int maxY = getMaxMoveY();
		int minX = getMinMoveX();
		int minY = getMinMoveY();
	
		// With frame left at maxX 20 and minX -1060 (image 2160 wide), centring puts imgTranX at
		// -520, which splits the overflow equally on both sides.
		if(showCenter){// 调整到图片中间
			imgTranX = (maxX + minX)/2;
			imgTranY = (maxY + minY)/2;
			
			showCenter = false;
		}else{// 顶格
			// Keeps the image's left edge at or left of the frame's left edge and its right edge
			// at or right of the frame's right edge, so no empty area shows inside the frame.
			imgTranX = Math.min(imgTranX, maxX);
			imgTranX = Math.max(imgTranX, minX);
		
			imgTranY = Math.min(imgTranY, maxY);
			imgTranY = Math.max(imgTranY, minY);
		}
	}

	/**
	 * 获得水平方向最大可以向右移动距离有图片内容填充时确定
	 * @return 水平方向最大可以向右移动距离像素数
	 */
	public int getMaxMoveX() {
		int width = getMeasuredWidth();// 实际绘制区域
		int useDimen = getCropSizeWidth();// 剪切区域
		// The frame's left edge; moving the image further right would uncover the frame's left
		// side.
		int deltaX = (width - useDimen) / 2;  // 剪切区域边界
		return deltaX;
	}

	/**
	 * 获得垂直方向最大可以向下移动距离有图片内容填充时确定
	 * @return 垂直方向最大可以向下移动距离像素数
	 */
	public int getMaxMoveY() {
		int height = getMeasuredHeight();// 实际绘制区域
		int useDimen = getCropSizeHeight();// 剪切区域
		int deltaY = (height - useDimen) / 2; // 剪切区域边界
		return deltaY;
	}

	/**
	 * 获得水平方向最大可以向左移动距离有图片内容填充时确定
	 * @return 水平方向最大可以向左移动距离像素数
	 */
	public int getMinMoveX() {
		int width = getMeasuredWidth();// 实际绘制区域
		int imgWidth = mBitmap.getWidth();
		int useDimen = getCropSizeWidth();// 剪切区域
		// The frame's right edge minus the scaled image width: view 1120, frame 1080 and scaled
		// width 2160 give 1100 - 2160 = -1060.
		int deltaX = (width + useDimen) / 2 ;
		return (int) (deltaX - imgScale * imgWidth);
	}

	/**
	 * 获得垂直方向最大可以向上移动距离有图片内容填充时确定
	 * @return 垂直方向最大可以向上移动距离像素数
	 */
	public int getMinMoveY() {
		int height = getMeasuredHeight();// 实际绘制区域
		int imgHeight = mBitmap.getHeight();
		int useDimen = getCropSizeHeight();// 剪切区域
		int deltaY = (height + useDimen) / 2 ;
		return (int) (deltaY - imgScale * imgHeight);
	}

	public int getCropSizeWidth() {
		int width = getMeasuredWidth();// 实际绘制区域
		// Never larger than the measured view, so the frame fits inside the view even when the
		// view is narrower than the screen.
		int useWidth = Math.min(width, imageWidth); // 剪切区域
		return useWidth;
	}

	public int getCropSizeHeight() {
		int height = getMeasuredHeight();// 实际绘制区域
		int useHeight = Math.min(height, imageHeight);
		return useHeight;
	}
	
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scaleFactor = detector.getScaleFactor();
		// Scale factors multiply, so a pinch can push imgScale past its limits here; the next
		// onDraw pulls it back into range.
		imgScale = (scaleFactor * imgScale);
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

	/**
	 * True once the active finger has moved more than the touch slop from where it went down;
	 * until then drags do not pan.
	 */
	boolean allow_slop;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// 判断用哪跟手指去画
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			pointer_id = ev.getPointerId(0);
			int index = ev.findPointerIndex(pointer_id);

			lastTouchX = fromTouchX = ev.getX(index);
			lastTouchY = fromTouchY = ev.getY(index);

			allow_slop = false;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			int index = ev.findPointerIndex(pointer_id);

			float x = ev.getX(index);
			float y = ev.getY(index);
			// After the slop is passed, each move adds the offset since the previous event;
			// casting to int drops the fraction of every step.
			if (allow_slop) {
				int deltaX = (int) (x - lastTouchX);
				int deltaY = (int) (y - lastTouchY);

				imgTranX += deltaX;
				imgTranY += deltaY;
			} else {
				int deltaX = (int) (x - fromTouchX);
				int deltaY = (int) (y - fromTouchY);
				// Distance is measured from the down point, so small jitters before a real drag
				// never move the image.
				allow_slop = Math.abs(deltaX) > mTouchSlop
						|| Math.abs(deltaY) > mTouchSlop;
			}

			lastTouchX = x;
			lastTouchY = y;
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			int pointerId = ev.getPointerId(pointerIndex);
			if (pointerId == pointer_id) {
				// the change finger to draw
				pointerIndex = pointerIndex == 0 ? 1 : 0;
				pointer_id = ev.getPointerId(pointerIndex);

				lastTouchX = fromTouchX = ev.getX(pointerIndex);
				lastTouchY = fromTouchY = ev.getY(pointerIndex);
			}
			break;
		}
		}
		// scale
		scaleDetector.onTouchEvent(ev);
		invalidate();
		return true;
	}
}
