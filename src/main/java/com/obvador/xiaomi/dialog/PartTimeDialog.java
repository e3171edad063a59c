/*
 * Builds a PageDialog from dialog_part_time with two buttons, seeBtn and addBtn, each wired to an
 * optional PageDialog.OnClickListener. A tap calls that button's listener with this dialog, or
 * hides the dialog when no listener has been set.
 */
package com.obvador.xiaomi.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;

public class PartTimeDialog extends PageDialog{

	Button seeBtn=null;
	Button addBtn=null;
	
	PageDialog.OnClickListener plistener=null;
	PageDialog.OnClickListener nlistener=null;
	LinearLayout org_linear;
	
	public PartTimeDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_part_time);
		
		seeBtn=(Button)findViewById(R.id.seeBtn);
		addBtn=(Button)findViewById(R.id.addBtn);
		org_linear = (LinearLayout) findViewById(R.id.org_linear);
		
		seeBtn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// The listener receives the dialog itself and decides whether to close it; the
				// dialog does not hide on its own in this branch.
				if (plistener!=null) {
					plistener.onClick(PartTimeDialog.this);
				}else{
					hide();
				}
			}
		});	
		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (nlistener!=null) {
					nlistener.onClick(PartTimeDialog.this);
				}else{
					hide();
				}
			}
		});
	}
	
	/**
	 * The positive slot labels and drives seeBtn, and setNegativeButton does the same for addBtn.
	 */
	public void setPositiveButton(String lable,PageDialog.OnClickListener listener){
		seeBtn.setText(lable);
		plistener=listener;
	}
	
	public void setNegativeButton(String lable,PageDialog.OnClickListener listener){
		addBtn.setText(lable);
		nlistener=listener;
	}

}
