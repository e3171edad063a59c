/*
 * Two-button confirmation dialog that uses PageDialog's default gravity. Each button runs its own
 * PageDialog.OnClickListener when one is set, and otherwise just hides the dialog.
 */
package com.obvador.xiaomi.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;

public class ConfirmDialog extends PageDialog {
	Button positive;
	Button negative;
	TextView message;
	/**
	 * A listener takes the place of the default hide, so it must hide the dialog itself if the
	 * dialog should close.
	 */
	PageDialog.OnClickListener plistener;
	PageDialog.OnClickListener nlistener;
	
	public ConfirmDialog(PageSingle pageToken) {
		super(pageToken);
		this.setContentView(R.layout.dialog_confirm);
		
		message=(TextView)findViewById(R.id.message);
		positive=(Button)findViewById(R.id.positive);
		negative=(Button)findViewById(R.id.negative);
		
		positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(plistener!=null){
					plistener.onClick(ConfirmDialog.this);
				}else{
					ConfirmDialog.this.hide();
				}
			}
		});
		
		negative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(nlistener!=null){
					nlistener.onClick(ConfirmDialog.this);
				}else{
					ConfirmDialog.this.hide();
				}
			}
		});
	}

	public void setMessage(String msg) {
		message.setText(msg);
	}
	
	/**
	 * Takes a string resource id, which TextView.setText resolves to text.
	 */
	public void setMessage(int res) {
		message.setText(res);
	}
	
	/**
	 * Sets the label and the listener together; passing a null listener keeps the new label and
	 * brings back the default hide.
	 */
	public void setPositiveButton(String lable, PageDialog.OnClickListener listener) {
		positive.setText(lable);
		plistener=listener;
	}

	public void setNegativeButton(String lable, PageDialog.OnClickListener listener) {
		negative.setText(lable);
		nlistener=listener;
	}

}
