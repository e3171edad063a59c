/*
 * Bottom sheet that confirms a delete. The delete text runs the caller's
 * PageDialog.OnClickListener, or hides the sheet when none is set. The cancel text always hides
 * it.
 */
package com.obvador.xiaomi.dialog;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;

public class BankDelectDialog extends PageDialog {

	/**
	 * Once a listener is set, the delete click does not hide the sheet; the listener must do that
	 * itself.
	 */
	PageDialog.OnClickListener mListener=null;
	
	public BankDelectDialog(PageSingle pageToken) {
		super(pageToken);
		this.setContentView(R.layout.dialog_bank_delect);
		
		TextView delectText=(TextView)findViewById(R.id.delectText);
		TextView cancleText=(TextView)findViewById(R.id.cancleText);
		delectText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener!=null){
					mListener.onClick(BankDelectDialog.this);
				}else{
					hide();
				}
			}
		});
		
		cancleText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
	}

	public void setDelectListener(PageDialog.OnClickListener listener){
		this.mListener=listener;
	}
	
	@Override
	public int getDefaultLayoutGravity() {
		return Gravity.BOTTOM;
	}
	
}
