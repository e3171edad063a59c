/*
 * Collects a six-character trade password in a dialog that outside touches do not close. The
 * constructor sizes the container, title and input frame from the screen width, then wires the
 * close image and a text watcher on the input. Once the trimmed input reaches six characters and a
 * callback is registered, the dialog clears the field, passes the password on and hides itself.
 */
package com.obvador.xiaomi.dialog;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.widget.SpecialEdit;

public class TradePasswordDialog extends PageDialog {

	OnPasswordCallback mListener = null;
	
	public TradePasswordDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_trade_password);
		setCloseTouchOutSide(false);
		
		FrameLayout containerFrame = (FrameLayout) findViewById(R.id.containerFrame);
		ImageView closeDialog = (ImageView) findViewById(R.id.closeDialog);
		TextView titleText = (TextView) findViewById(R.id.titleText);
		FrameLayout psdFrame = (FrameLayout) findViewById(R.id.psdFrame);
		final SpecialEdit pswdEdit = (SpecialEdit) findViewById(R.id.pswdEdit);
		
		// The 120 pixels removed match the two 60-pixel margins; for a 1080-pixel screen, width
		// 960 gives a container height of 244 * 960 / 630 = 371.
		int width = getContext().getResources().getDisplayMetrics().widthPixels - 120;
		int height = getContext().getResources().getDisplayMetrics().heightPixels;
		int relative = 0;
		relative = 244 * width / 630;
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
		layoutParams.leftMargin = 60;
		layoutParams.rightMargin = 60;
		layoutParams.width = width;
		layoutParams.height = relative;
		layoutParams.gravity = Gravity.CENTER;
		containerFrame.setLayoutParams(layoutParams);
		
		relative = 80 * width / 630;
		FrameLayout.LayoutParams titleView = new FrameLayout.LayoutParams(width, height);
		titleView.width = width;
		titleView.height = relative;
		titleText.setLayoutParams(titleView);
		
		relative = 164 * width / 630;
		FrameLayout.LayoutParams psdView = new FrameLayout.LayoutParams(width, height);
		psdView.width = width;
		// The top margin equals the title height, 121 for width 960, so the 249-pixel input frame
		// sits just below the title inside the container.
		psdView.topMargin = 80 * width / 630;
		psdView.gravity = Gravity.CENTER;
		psdView.height = relative;
		psdFrame.setLayoutParams(psdView);
		
		closeDialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideInputMethod();
				// Clearing the field here means a reopened dialog starts empty.
				pswdEdit.setText("");
				hide();
			}
		});
		
		pswdEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Trim drops surrounding whitespace, so spaces don't count toward the six
				// characters.
				String password = s.toString().trim();
				// Submit once six digits have been entered
				if (password.length() == 6 && mListener != null) {
					hideInputMethod();
					// The password is already captured, and clearing re-enters this watcher with
					// empty text, which submits nothing; without a callback, six characters stay
					// in the field unsent.
					pswdEdit.setText("");
					mListener.onPasswordCallback(password);
					hide();
				}
			}
		});
	}

	public void setOnPasswordCallback(OnPasswordCallback mListener) {
		this.mListener = mListener;
	}
	
	public interface OnPasswordCallback {
		public void onPasswordCallback(String password);
	}
}
