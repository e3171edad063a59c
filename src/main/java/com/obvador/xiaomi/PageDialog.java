/*
 * Shows dialog content over a page inside the page's own activity, not in a separate window. The
 * content is wrapped in a full-screen, half-transparent container. On show the dialog registers
 * itself in the owning page's dialogs list and asks the page's agent to attach the container; on
 * hide it reverses both steps. Every key event that reaches the dialog is consumed, and releasing
 * Back hides it.
 */
package com.obvador.xiaomi;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 页面内的对话框:盖在页面之上的半透明层,内容按getDefaultLayoutParams()摆放
 */
public class PageDialog {

	public static interface OnClickListener {
		public void onClick(PageDialog dialog);
	}

	PageSingle pageToken;
	FrameLayout container;
	boolean closeTouchOutSide = false;
	boolean isShowing = false;

	/**
	 * The owning page's activity, resources and inflater are used, so the page must already have
	 * an agent when a dialog is built.
	 */
	public PageDialog(PageSingle pageToken) {
		this.pageToken = pageToken;
		container = new FrameLayout(pageToken.getActivity());
		container.setBackgroundColor(0x80000000);
		// Taps that reach the container itself, outside the clickable content, close the dialog
		// only after setCloseTouchOutSide(true).
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (closeTouchOutSide) {
					hide();
				}
			}
		});
	}

	public void setContentView(int layoutResID) {
		View content = getLayoutInflater().inflate(layoutResID, container, false);
		// 内容区吸收点击,不当作点在外面
		content.setClickable(true);
		// Replaces any earlier content, so calling this twice leaves only the second layout.
		container.removeAllViews();
		container.addView(content, getDefaultLayoutParams());
	}

	public View findViewById(int id) {
		return container.findViewById(id);
	}

	public Context getContext() {
		return pageToken.getActivity();
	}

	public Resources getResources() {
		return pageToken.getResources();
	}

	public LayoutInflater getLayoutInflater() {
		return pageToken.getLayoutInflater();
	}

	public void show() {
		// The flag makes repeated show calls harmless; without it the dialog would be added to the
		// page's list twice.
		if (!isShowing) {
			isShowing = true;
			pageToken.dialogs.add(this);
			pageToken.agent.showDialog(this);
		}
	}

	public void hide() {
		if (isShowing) {
			isShowing = false;
			pageToken.dialogs.remove(this);
			pageToken.agent.hideDialog(this);
		}
	}

	public void setCloseTouchOutSide(boolean close) {
		closeTouchOutSide = close;
	}

	public int getDefaultLayoutGravity() {
		return Gravity.CENTER;
	}

	public FrameLayout.LayoutParams getDefaultLayoutParams() {
		// Full width and the content's own height, placed by getDefaultLayoutGravity(), which
		// subclasses can override to move the content.
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, getDefaultLayoutGravity());
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			hide();
		}
		return true;
	}

	public void hideInputMethod() {
		pageToken.hideInputMethod();
	}
}
