/*
 * Draws a ring gauge: a full circle in the background colour, a foreground arc for the finished
 * fraction mFinish, and the remaining percentage as text centred in the view. Colours, ring width
 * and text size come from attributes, with defaults. startProgressAnimation starts a timed
 * animation from 0 to a target fraction; computeScroll, which the framework calls as part of
 * drawing, advances it, copies its value into mFinish and invalidates until it completes.
 * onMeasure sets mDiameter, which onDraw uses to size the ring.
 */
package com.obvador.xiaomi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obvador.xiaomi.R;

import java.text.DecimalFormat;

public class QuotaView extends View {
	
	/***************************************/
	// 基本值
	
	float mFinish;
	/**
	 * Shared scratch rectangle: the constructor values are replaced in onDraw, first with the ring
	 * bounds and then with the whole view for text centring.
	 */
	RectF mRect;
	int mDiameter;
	
	/**************************************************/
	// 工具
	int textHeight = 0;
	
	/**************************************************/
	// 资源
	int color_bg = Color.parseColor("#91c66a");   // 背景
	int color_show = Color.parseColor("#f97664"); // 前景
	int color_text = Color.parseColor("#4c7598"); // 中间内容
	
	int line_width = 8; // 线条宽度直接DP为单位
	int text_size = 8;  // 文字大小直接SP为单位
	
	/**************************************/
	// 画笔
	Paint paint;
	Paint textPaint;
	
	/****************************************/
	// 格式化格式
	DecimalFormat format;
	ProgressAnimation mAnimation;
	
	public QuotaView(Context context) {
		this(context, null);
	}
	
	public QuotaView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public QuotaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// 读取属性
		TypedArray type = context.obtainStyledAttributes(attrs, R.styleable.QuotaView);
		
		// 读取颜色
		color_bg = type.getColor(0, 0xff91c66a);
		// Indices 0 to 4 follow the order of the entries in R.styleable.QuotaView.
		color_show = type.getColor(1, 0xfff97664);
		color_text = type.getColor(2, 0xff4c7598);
		
		// 线条宽度
		line_width = type.getDimensionPixelSize(3, 8);
		// Both are pixel values from getDimensionPixelSize; the defaults are 8 px and 18 px with
		// no density scaling.
		text_size = type.getDimensionPixelSize(4, 18);
		
		// 初始化工具
		type.recycle();
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(spToPixel(16));
		
		// Prints an integer with no decimals, so mFinish 0.25 shows as 75%.
		format = new DecimalFormat("########0");
		textHeight = (int) textPaint.measureText("yY");
		
		
		mRect = new RectF(0, 0, mDiameter/2, mDiameter/2);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The ring is inset 15 dp on each side inside the mDiameter square, leaving room for the
		// stroke.
		int padding = dpToPiel(30);
		
		/***********************************************/
		// / 绘制内容
		paint.setAlpha(0xff);
		paint.setStyle(Paint.Style.STROKE);
		// line_width already comes as pixels from the attribute, so it is used as is
		// here.
		paint.setStrokeWidth(line_width);
		paint.setColor(color_bg);
		
		//left, top, right, bottom

		mRect.left = padding/2;
		mRect.top = padding/2;
		mRect.right = mDiameter - padding/2;
		mRect.bottom = mDiameter - padding/2;
		
		// 先去背景颜色
		canvas.drawArc(mRect, -90, 360, false, paint);
		
		// 绘制前景
		paint.setColor(color_show);
		mRect.left = padding/2;
		mRect.top = padding/2;
		mRect.right = mDiameter - padding/2;
		mRect.bottom = mDiameter - padding/2;
		// Starting at -90 degrees (12 o'clock), a negative sweep runs counterclockwise: mFinish
		// 0.25 gives -90 degrees, ending at 9 o'clock.
		canvas.drawArc(mRect, -90, -360 * mFinish, false, paint);
		
		// 绘制内容
		paint.setStyle(Paint.Style.FILL);
		textPaint.setColor(color_text);
		// Replaces the 16 sp size set in the constructor with the attribute size.
		textPaint.setTextSize(text_size);
		
		Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();  
		mRect.left = 0;
		mRect.right = getMeasuredWidth();
		mRect.top = 0;
		mRect.bottom = getMeasuredHeight();  
		// Centres the text's font box vertically: height 200 with font top -40 and bottom 10 gives
		// (200 - 10 - 40) / 2 + 40 = 115, so the box spans 75 to 125 around the centre 100.
		int baseline = (int) (mRect.top + (mRect.bottom - mRect.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top);
		
		// 绘制剩余百分比
		canvas.drawText(format.format(100f * (1 - mFinish)) + "%", mRect.centerX(), baseline, textPaint);
	}
	
	public void startProgressAnimation(float finish){
		mAnimation = new ProgressAnimation(0, finish, 1200);

		// Resets the displayed fraction so the ring starts empty; the invalidate triggers the
		// drawing that drives computeScroll.
		mFinish = 0;
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 获取父亲容器的大小
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int measureWidth = 100;
		int measureHeight = 100;
		// With neither side exact the view is 100x100 px; if only the width is exact the height
		// copies it, and if only the height is exact both sides take the height.
		if (widthMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.EXACTLY) {// 只要有一个EXACTLY后面自适应
			if (widthMode == MeasureSpec.EXACTLY) {
				measureWidth = MeasureSpec.getSize(widthMeasureSpec);
				if (heightMode == MeasureSpec.EXACTLY) {
					measureHeight = MeasureSpec.getSize(heightMeasureSpec);
				}else{
					measureHeight = MeasureSpec.getSize(widthMeasureSpec);
				}
			} else {
				measureWidth = MeasureSpec.getSize(heightMeasureSpec);
				measureHeight = MeasureSpec.getSize(heightMeasureSpec);
			}
		}

		setMeasuredDimension(measureWidth, measureHeight);
		// The ring uses the smaller side so it fits inside a non-square view.
		mDiameter = Math.min(measureWidth, measureHeight);
	}
	
	@Override
	public void computeScroll() {
		// isComplete also advances the animation, so it must run before getCurrentProgress reads
		// the new value.
		if(mAnimation!=null&&!mAnimation.isComplete()){
			mFinish = mAnimation.getCurrentProgress();
			invalidate();
		}
	}
	
	class ProgressAnimation {
		
		/***********************************/
		// 属性
		private float from;
		private float stop;

		private float current;
		private int duration;
		private long fromtamp;

		public ProgressAnimation(float from, float stop, int duration) {
			this.from = from;
			current = from;
			this.stop = stop;
			this.duration = duration;

			fromtamp = 0;
		}

		/**
		 * 返回当前动画进度值
		 * @return 动画当前进度值
		 */
		public float getCurrentProgress(){
			return current;
		}
		
		public boolean isComplete() {

			boolean result = false;
			// Returns true only on the call after current reaches stop, so the final value is
			// drawn once before the animation stops.
			if (current == stop) {
				result = true;
			} else {
				if (duration <= 0) {
					current = stop;
				} else {
					// The clock starts on the first poll, not at construction, so time before the
					// first draw does not count.
					if (fromtamp == 0) {// 初次动作开始记录
						fromtamp = System.currentTimeMillis();
					}

					long timetamp = System.currentTimeMillis();
					int timeSpend = (int) (timetamp - fromtamp);// 已经走过时间
					// Clamping at 1 makes current land on stop: with from 0, stop 0.6 and 600 ms
					// of 1200 elapsed, current is 0.3.
					float percent = Math.min(timeSpend / (float) duration, 1);
					current = (stop - from) * percent + from;
				}
			}

			return result;
		}
	}
	
	/**********************************************/
	// util function
	public float spToPixel(float sp){
		float fontscale = getContext().getResources().getDisplayMetrics().scaledDensity;
		return sp * fontscale;
	}
	
	public int dpToPiel(int dp){
		float density = getContext().getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 30 dp at density 2.75 gives
		// 82.5 + 0.5, which is 83.
		return (int) (dp * density + 0.5f);
	}
}
