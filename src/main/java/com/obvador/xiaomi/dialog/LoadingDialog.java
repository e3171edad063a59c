/*
 * Full-screen loading overlay: the constructor puts the ic_loading AnimationDrawable on loadImage
 * and starts it at once. Layout params fill the parent in both directions.
 */
package com.obvador.xiaomi.dialog;

import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;

public class LoadingDialog extends PageDialog{

	public LoadingDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_loading);
		
		ImageView loadImage=(ImageView)findViewById(R.id.loadImage);
		AnimationDrawable drawable = (AnimationDrawable)getResources().getDrawable(R.drawable.ic_loading);
		loadImage.setImageDrawable(drawable);
		drawable.start();
	}
	
	@Override
	public FrameLayout.LayoutParams getDefaultLayoutParams() {
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returning true consumes every key-up, not only back.
		return true; //过滤返回键隐藏对话框的事件
	}

}
