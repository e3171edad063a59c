/*
 * Represents one screen layered inside a PageAgent activity: a FrameLayout decor view plus
 * lifecycle callbacks driven by the agent. A page is created with a no-argument constructor.
 * doSetup then attaches the application context and agent, and doBuild calls onBuild. doFocus,
 * doPause and doClose guard their callbacks with isFocused and isClosed, so each callback fires
 * once per state change. On close, open dialogs are hidden and, if the page was started for a
 * result, the result goes to callObject.
 */
package com.obvador.xiaomi;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

/**
 * 页面:PageAgent里按栈叠放的一层视图。
 * 它是一个以Application为底的Context,界面相关的操作经由当前的PageAgent。
 */
public class PageSingle extends ContextWrapper implements PageInterface {

	public static final int RESULT_OK = Activity.RESULT_OK;

	int pageIndex;
	Bundle extrasData;
	PageInterface callObject;
	int requestCode = -1;
	FrameLayout decorView;
	PageAgent agent;

	/**
	 * Stays RESULT_CANCELED with no data unless setResult is called before the page closes.
	 */
	int resultCode = Activity.RESULT_CANCELED;
	Bundle resultData = null;
	boolean isFocused = false;
	boolean isClosed = false;
	/**
	 * Holds dialogs in the order they were shown; the last one is the top dialog.
	 */
	Vector<PageDialog> dialogs = new Vector<PageDialog>();
	ObjectAnimator slider = null;

	public PageSingle() {
		// There is no base context yet, so Context methods such as getResources fail until doSetup
		// attaches one.
		super(null);
	}

	void doSetup(int pageIndex, PageAgent agent) {
		this.pageIndex = pageIndex;
		this.agent = agent;
		// ContextWrapper accepts a base context only once, so doSetup must run exactly once per
		// page.
		attachBaseContext(agent.getApplicationContext());
		decorView = new FrameLayout(agent);
		// 吸收触摸,不让事件落到下层页面
		decorView.setClickable(true);
	}

	void doBuild() {
		onBuild();
	}

	/**
	 * 页面切换动画
	 * @param show 显示或隐藏
	 * @param type 1:从右侧进入;0:下层页面(向左退让/从左返回);2:向右退出
	 * @param duration 0则直接到终态
	 */
	void doSlide(final boolean show, int type, int duration) {
		// Cancelling first stops a running animation from fighting the new one; its listener sees
		// the cancel and leaves visibility alone.
		if (slider != null) {
			slider.cancel();
			slider = null;
		}
		float width = agent.getResources().getDisplayMetrics().widthPixels;
		float from;
		float to;
		if (show) {
			// Example with a width of 1080: showing with type 1 slides from 1080 to 0, and showing
			// with type 0 slides from -360 to 0. Hiding with type 2 slides from the current offset
			// to 1080, and hiding with type 0 moves to -360.
			from = (type == 1) ? width : -width / 3;
			to = 0;
			decorView.setVisibility(View.VISIBLE);
		} else {
			// Starting from the current offset lets a hide interrupt a half-finished show without
			// a jump.
			from = decorView.getTranslationX();
			to = (type == 2) ? width : -width / 3;
		}
		if (duration <= 0) {
			decorView.setTranslationX(to);
			decorView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			return;
		}
		slider = ObjectAnimator.ofFloat(decorView, "translationX", from, to);
		slider.setDuration(duration);
		slider.addListener(new AnimatorListenerAdapter() {
			boolean canceled = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				canceled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// A cancelled hide must not make the view invisible, because the animation that
				// replaced it may be showing the page.
				if (!canceled && !show) {
					decorView.setVisibility(View.INVISIBLE);
				}
			}
		});
		slider.start();
	}

	void doFocus() {
		if (!isFocused && !isClosed) {
			isFocused = true;
			onFocus();
		}
	}

	void doPause() {
		if (isFocused) {
			isFocused = false;
			onPause();
		}
	}

	void doClose() {
		if (isClosed) {
			return;
		}
		isClosed = true;
		onClose();
		// Iterates over a copy because hide removes each dialog from dialogs.
		for (PageDialog dialog : new Vector<PageDialog>(dialogs)) {
			dialog.hide();
		}
		// Runs after onClose, so a result set inside onClose is still delivered. A requestCode of
		// -1 marks a page that was not started for a result.
		if (callObject != null && requestCode != -1) {
			callObject.onPagementResult(requestCode, resultCode, resultData);
		}
	}

	void doResume(PageAgent agent) {
		this.agent = agent;
	}

	PageDialog getTopDialog() {
		return dialogs.isEmpty() ? null : dialogs.lastElement();
	}

	public void onBuild() {
	}

	public void onClose() {
	}

	public void onFocus() {
	}

	public void onPause() {
	}

	public void onMessage(int msg) {
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Consumes every key-down, so none reaches pages or the activity below.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		}
		return false;
	}

	public void setContentView(int layoutResID) {
		decorView.removeAllViews();
		getLayoutInflater().inflate(layoutResID, decorView, true);
	}

	public View findViewById(int id) {
		return decorView.findViewById(id);
	}

	public LayoutInflater getLayoutInflater() {
		return agent.getLayoutInflater();
	}

	public Application getApplication() {
		return agent.getApplication();
	}

	public PageAgent getActivity() {
		return agent;
	}

	public Bundle getExtras() {
		return extrasData;
	}

	public void startPagement(PageIntent intent) {
		agent.startPagement(intent);
	}

	public void startPagementForResult(PageIntent intent, int requestCode) {
		agent.startPagementForResult(intent, requestCode);
	}

	public void setResult(int resultCode, Bundle data) {
		this.resultCode = resultCode;
		this.resultData = data;
	}

	public void close() {
		agent.destroyInstance(this);
	}

	public void closeAll() {
		agent.destoryAll();
	}

	@Override
	public void startActivity(Intent intent) {
		agent.startActivity(intent);
	}

	/** 请求码高16位带上页面序号,PageAgent据此把结果送回本页 */
	public void startActivityForResult(Intent intent, int requestCode) {
		// Example: pageIndex 3 and requestCode 1 give 0x30001; only the lower 16 bits of
		// requestCode are kept.
		agent.startActivityForResult(intent, (pageIndex << 16) | (requestCode & 0xFFFF));
	}

	public void doToast(final String message) {
		// Posted to the UI thread, so network callbacks and worker threads can call it.
		agent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(agent, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void doToast(int resId) {
		doToast(getResources().getString(resId));
	}

	public void hideInputMethod() {
		InputMethodManager imm = (InputMethodManager) agent.getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
	}

	/** 输入框按回车(完成)时收起键盘 */
	public void hideInputOnEnter(EditText edit) {
		edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				hideInputMethod();
				// Any editor action, not only Done, hides the keyboard and is consumed.
				return true;
			}
		});
	}

	/** 0:横屏 1:竖屏 */
	public void setOrientation(int orientation) {
		agent.setRequestedOrientation(orientation);
	}
}
