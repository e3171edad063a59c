/*
 * Alert-style dialog with an icon, a message and two buttons; its linear container plays the shake
 * animation when constructed. The left button goes to the positive listener and the right one to
 * the negative listener. Each hides the dialog when no listener is set; a set listener must hide
 * it itself.
 */
package com.obvador.xiaomi.dialog;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.tools.ImagePool;

public class OrganizeDialog extends PageDialog {

	Button leftBttn = null, rightBttn = null;
	PageDialog.OnClickListener plistener, nlistener;
	LinearLayout linear = null;

	public OrganizeDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_organize);
		linear = (LinearLayout) findViewById(R.id.linear);
		leftBttn = (Button) findViewById(R.id.leftBttn);
		rightBttn = (Button) findViewById(R.id.rightBttn);

		Animation anim = AnimationUtils.loadAnimation(getContext(),R.anim.shake);
		// Started only in the constructor; nothing in this class restarts it on later shows.
		findViewById(R.id.linear).startAnimation(anim);

		leftBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (plistener != null) {
					plistener.onClick(OrganizeDialog.this);
				} else {
					hide();
				}
			}
		});

		rightBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (nlistener != null) {
					nlistener.onClick(OrganizeDialog.this);
				} else {
					hide();
				}
			}
		});
	}

	/**
	 * Looks up iconImage on every call and hands the drawable resource id to ImagePool for
	 * display.
	 */
	public void setIconImage(int image) {
		ImageView iconImage = (ImageView) findViewById(R.id.iconImage);
		ImagePool.getInstance().displayLocalImage(iconImage, "", image);
	}

	/**
	 * Plain text, unlike MyOrderDialog, so any markup in msg appears literally.
	 */
	public void setMessage(String msg) {
		TextView messageText = (TextView) findViewById(R.id.messageText);
		messageText.setText(msg);
	}

	public void setPositiveButton(String lable,
			PageDialog.OnClickListener listener) {
		leftBttn.setText(lable);
		this.plistener = listener;
	}

	public void setNegativeButton(String lable,
			PageDialog.OnClickListener listener) {
		rightBttn.setText(lable);
		this.nlistener = listener;
	}

}
