/*
 * A custom view that draws a semicircular gauge. It shows a faint background arc, a white progress
 * arc covering mFinish of the half circle, and a fan of tick marks lit up to the same fraction.
 * Below these it draws min and max value labels, plus centre text chosen by status.
 * startProgressAnimation installs a SemiAnimation. computeScroll, which runs during drawing, reads
 * its progress into mFinish and invalidates until it completes, so the arc grows over two seconds.
 * setMinMaxData and setStatuData only store values for onDraw; the latter also triggers a redraw.
 */
package com.obvador.xiaomi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;

public class SemiCircleView extends View {
	Paint circlePaint = null;
	Paint textPaint = null;
	int color_bg = Color.parseColor("#20ffffff");
	int color_white = Color.parseColor("#ffffff");
	int color_text = Color.parseColor("#eeeeee");
	int color_line_bg = Color.parseColor("#40ffffff");
	int color_lne_white = Color.parseColor("#ffffff");
	int textHeight = 0;
	Paint markingPaint = null;
	RectF mRect = null;
	int mDiameter = 0;
	int scales = 3;
	SemiAnimation mAnimation;
	float mFinish;
	
	String valuesMin="0";
	String valuesMax="0";
	int status=-1;
	float amount=0f;
	float is_fenqi=0f;
	String lastdate="";
	float is_yuqi=0f;
	float faxi_amount=0f;

	public SemiCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setAntiAlias(true);
		circlePaint.setStyle(Paint.Style.FILL);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(spToPixel(10));
		textPaint.setAntiAlias(true);
		textPaint.setColor(color_text);
		textHeight = (int) textPaint.measureText("yY");
		
		markingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		markingPaint.setAntiAlias(true);
		markingPaint.setStyle(Paint.Style.FILL);
		markingPaint.setStrokeWidth(spToPixel(1));

		mRect = new RectF(0, 0, mDiameter, mDiameter);
	}

	public SemiCircleView(Context context) {
		this(context, null);
	}

	public SemiCircleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The radius is half the smaller side; the ticks rotate around (px, px).
		int px = getMeasuredWidth() / 2;
		int py = getMeasuredHeight() / 2;
		int radius = Math.min(px, py);
		// Half of this 60dp padding insets the arc rectangle on each side.
		int padding = dpToPiel(60);

		circlePaint.setAlpha(255);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(dpToPiel(5));
		circlePaint.setColor(color_bg);
		circlePaint.setStrokeCap(Paint.Cap.ROUND);
		mRect.left = padding / 2;
		mRect.top = padding / 2;
		mRect.right = getMeasuredWidth() - padding / 2;
		mRect.bottom = getMeasuredWidth() - padding / 2;
		//背景
		canvas.drawArc(mRect, 180, 180, false, circlePaint);

		circlePaint.setColor(color_white);
		//实时状态
		mRect.left = padding / 2;
		mRect.top = padding / 2;
		mRect.right = getMeasuredWidth() - padding / 2;
		mRect.bottom = getMeasuredWidth() - padding / 2;
		// Progress sweep: mFinish 0.5 covers 90 degrees, reaching the top.
		canvas.drawArc(mRect, 180, mFinish * 180, false, circlePaint);	
		
		
		textPaint.setTextSize(spToPixel(8));
		canvas.save();
		// The rotation starts at -90 so the first vertical tick points left, matching the arc's
		// start.
		canvas.rotate(-90, px, px);
		// scales is 3, so length is 60 and the loop draws 61 ticks, 3 degrees apart, across 180
		// degrees.
		int length=180/scales;
		// Ticks up to this index are white: mFinish 0.5 gives 30, so ticks 0 to 30 are lit.
		int lengths=(int)(length*mFinish);
		for (int i = 0; i <= length; i++) {
			markingPaint.setColor(i<=lengths?color_lne_white:color_line_bg);
			// Ticks 22 and 42 run from 1dp to 20dp inside the arc; all other ticks are shorter,
			// from 12dp to 20dp.
			if(i==22){
				canvas.drawLine(px, (py - radius + padding
						/ 2+dpToPiel(1)), px,
						(py - radius + padding / 2+dpToPiel(20)), markingPaint);
			}else if(i==42){
				canvas.drawLine(px, (py - radius + padding
						/ 2+dpToPiel(1)), px,
						(py - radius + padding / 2+dpToPiel(20)), markingPaint);
			}else{
			canvas.drawLine(px, (py - radius + padding
					/ 2+dpToPiel(12)), px,
					(py - radius + padding / 2+dpToPiel(20)), markingPaint);
			}
			
			//刻度值不绘制
			canvas.save();
			canvas.translate(0, textHeight);
			canvas.restore();
			canvas.rotate(scales, px, px);
		}
		canvas.restore();

		textPaint.setTextSize(spToPixel(12));
		String zone = String.valueOf("¥"+valuesMin);
		int zoneWidth = (int) textPaint.measureText(zone);
		// Centres the min label on a point 10dp inside the arc's left end.
		int zoneX = padding / 2 + dpToPiel(20) / 2 - zoneWidth / 2;
		int zoneY = getMeasuredWidth() / 2 + dpToPiel(18);
		canvas.drawText(zone, zoneX, zoneY, textPaint);
		
		String big = String.valueOf("¥"+valuesMax);
		int bigWidth = (int) textPaint.measureText(big);
		// The max label is centred at the mirrored point on the right end.
		int bigX = getMeasuredWidth() - padding / 2 - dpToPiel(20) / 2 - bigWidth / 2;
		int bigY = getMeasuredWidth() / 2 + dpToPiel(18);
		canvas.drawText(big, bigX, bigY, textPaint);
		
		// Status 0 or 1 shows a fixed title. Statuses 2–3, 4–7 and 8 each show a label above the
		// formatted amount. Any other status, including the initial -1, shows no centre text.
		if(status==0||status==1){
			textPaint.setTextSize(spToPixel(30));
			String title = String.valueOf("校米钱包");
			int strWidth = (int) textPaint.measureText(title);
			int valueTextX = getMeasuredWidth() / 2 - strWidth / 2;
			int valueTextY = getMeasuredHeight() / 2 + padding / 4;
			canvas.drawText(title, valueTextX, valueTextY, textPaint);
		}else if (status==2||status==3){
			textPaint.setTextSize(spToPixel(14));
			String valuetitle = String.valueOf("申请金额(元)");
			int valueTWidth = (int) textPaint.measureText(valuetitle);
			int valueTX = getMeasuredWidth() / 2 - valueTWidth / 2;
			int valueTY = getMeasuredHeight() / 2 - padding / 4;
			canvas.drawText(valuetitle, valueTX, valueTY, textPaint);
			
			//金额
			textPaint.setTextSize(spToPixel(36));
			// The pattern always keeps two decimals and at least one integer digit: 5 becomes
			// 5.00.
			String monthpay = new DecimalFormat("##########0.00") .format(amount);
			int valueWidth = (int) textPaint.measureText(monthpay);
			int valueX = getMeasuredWidth() / 2 - valueWidth / 2;
			int valueY = getMeasuredHeight() / 2+padding/2;
			canvas.drawText(monthpay, valueX, valueY, textPaint);
		}else if (status==4||status==5||status==6||status==7){			
			textPaint.setTextSize(spToPixel(14));
			String valuetitle = String.valueOf("取现金额(元)");
			int valueTWidth = (int) textPaint.measureText(valuetitle);
			int valueTX = getMeasuredWidth() / 2 - valueTWidth / 2;
			int valueTY = getMeasuredHeight() / 2 - padding / 4;
			canvas.drawText(valuetitle, valueTX, valueTY, textPaint);
			
			//金额
			textPaint.setTextSize(spToPixel(36));
			String monthpay = new DecimalFormat("##########0.00") .format(amount);
			int valueWidth = (int) textPaint.measureText(monthpay);
			int valueX = getMeasuredWidth() / 2 - valueWidth / 2;
			int valueY = getMeasuredHeight() / 2+padding/2;
			canvas.drawText(monthpay, valueX, valueY, textPaint);
		}else if(status==8){
			textPaint.setTextSize(spToPixel(14));
			String valuetitle = String.valueOf("待还金额(元)");
			int valueTWidth = (int) textPaint.measureText(valuetitle);
			int valueTX = getMeasuredWidth() / 2 - valueTWidth / 2;
			int valueTY = getMeasuredHeight() / 2 - padding / 4;
			canvas.drawText(valuetitle, valueTX, valueTY, textPaint);
			
			//金额
			textPaint.setTextSize(spToPixel(36));
			String monthpay = new DecimalFormat("##########0.00") .format(amount);
			int valueWidth = (int) textPaint.measureText(monthpay);
			int valueX = getMeasuredWidth() / 2 - valueWidth / 2;
			int valueY = getMeasuredHeight() / 2+padding/2;
			canvas.drawText(monthpay, valueX, valueY, textPaint);
			
			// The second amount is drawn after the right edge of the main amount, on the same
			// baseline, prefixed with a plus sign.
			if(is_yuqi==1){
				textPaint.setTextSize(spToPixel(12));
				String yuText = String.valueOf("+"+new DecimalFormat("##########0.00") .format(faxi_amount));
				int yuTextX = getMeasuredWidth()/2+valueWidth/2;
				int i = getMeasuredHeight()/2+padding/2;
				canvas.drawText(yuText, yuTextX, valueY, textPaint);
			}
		}
	}
	//sp转像素函数
	public float spToPixel(float sp){
        float fontscale = getContext().getResources().getDisplayMetrics().scaledDensity;
        return (float)(sp * fontscale);
    }
	
	public int dpToPiel(int dp) {
		float scale = getContext().getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 5dp at density 1.5 is 7.5, which becomes 8.
		return (int) (dp * scale + 0.5f);
	}
	

	public void startProgressAnimation(float finish) {
		// Animates from 0 to finish over 2000ms. The clock starts on the first isComplete call,
		// which happens in computeScroll on the next draw.
		mAnimation = new SemiAnimation(0, finish, 2000);
		mFinish = 0f;
	}
	
	public void setMinMaxData(String min,String max){
		valuesMin=min;
		valuesMax=max;
	}
	
	public void setStatuData(int status,float amount,int is_fenqi,String lastdate,int is_yuqi,float faxi_amount){
		this.status=status;
		this.amount=amount;
		this.is_fenqi=is_fenqi;
		this.lastdate=lastdate;
		this.is_yuqi=is_yuqi;
		this.faxi_amount=faxi_amount;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wa = MeasureSpec.getMode(widthMeasureSpec);
		int ha = MeasureSpec.getMode(heightMeasureSpec);
		int width = 0, height = 0;
		// With neither side exact, the size falls back to 100 by 100 pixels. With only one side
		// exact, that size is used for both sides, giving a square.
		if (wa != MeasureSpec.EXACTLY && ha != MeasureSpec.EXACTLY) {
			width = height = 100;
		} else if (wa == MeasureSpec.EXACTLY) {
			width = MeasureSpec.getSize(widthMeasureSpec);
			if (ha == MeasureSpec.EXACTLY)
				height = MeasureSpec.getSize(heightMeasureSpec);
			else {
				height = MeasureSpec.getSize(widthMeasureSpec);
			}
		} else {
			width = MeasureSpec.getSize(heightMeasureSpec);
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		this.setMeasuredDimension(width, height);
		mDiameter = Math.min(width, height);
	}

	@Override
	public void computeScroll() {
		if (mAnimation != null && !mAnimation.isComplete()) {
			mFinish = mAnimation.getCurrentProgress();
			invalidate();
		}
	}

	/**
	 * A time-based linear interpolation whose isComplete call also advances current.
	 */
	class SemiAnimation {
		private float from;
		private float stop, current, duration;
		private long fromtime;

		public SemiAnimation(float from, float stop, float duration) {
			this.from = from;
			this.current = from;
			this.stop = stop;
			this.duration = duration;
			fromtime = 0;
		}

		public float getCurrentProgress() {
			return current;
		}

		public boolean isComplete() {
			// The animation counts as complete only when current equals stop exactly. A zero or
			// negative duration jumps straight to stop.
			if (current != stop) {
				if (duration <= 0) {
					current = stop;
				} else {
					float percent = 0f;
					if (fromtime == 0)
						fromtime = System.currentTimeMillis();
					long currtime = System.currentTimeMillis();
					int timeSpend = (int) (currtime - fromtime);
					// Elapsed time is clamped to the full duration: with stop 0.8 and 2000ms,
					// after 1000ms current is 0.4. With from at 0, percent 1 lands exactly on
					// stop, so the next call returns true.
					percent = Math.min(timeSpend / duration, 1F);
					current = (stop - from) * percent + from;
				}
				return false;
			} else {
				return true;
			}
		}
	}
}
