/*
 * Centered two-button dialog whose message is read as HTML and which passes false to
 * setCloseTouchOutSide. Each button calls its own PageDialog.OnClickListener when one is set, and
 * otherwise hides the dialog.
 */
package com.obvador.xiaomi.dialog;

import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;

public class DoubleDialog extends PageDialog {
	Button positiveBttn;
	Button negativeBttn;
	TextView messageText;
	/**
	 * Setting a listener replaces that button's default hide, so the listener must close the
	 * dialog itself.
	 */
	PageDialog.OnClickListener plistener;
	PageDialog.OnClickListener nlistener;
	
		public DoubleDialog(PageSingle pageToken) {
		super(pageToken);
		this.setContentView(R.layout.dialog_double);
		this.setCloseTouchOutSide(false);
		
		messageText=(TextView)findViewById(R.id.messageText);
		positiveBttn=(Button)findViewById(R.id.positiveBttn);
		negativeBttn=(Button)findViewById(R.id.negativeBttn);
		
		positiveBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(plistener!=null){
					plistener.onClick(DoubleDialog.this);
				}else{
					DoubleDialog.this.hide();
				}
			}
		});
		
		negativeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(nlistener!=null){
					nlistener.onClick(DoubleDialog.this);
				}else{
					DoubleDialog.this.hide();
				}
			}
		});
	}

	public void setMessage(String msg) {
		// Html.fromHtml parses the markup, so "<b>100</b> yuan" shows 100 in bold; markup
		// characters inside plain text are read as markup too.
		messageText.setText(Html.fromHtml(msg));
	}
	
	public void setPositiveButton(String lable, PageDialog.OnClickListener listener) {
		positiveBttn.setText(lable);
		plistener=listener;
	}

	public void setNegativeButton(String lable, PageDialog.OnClickListener listener) {
		negativeBttn.setText(lable);
		nlistener=listener;
	}

	@Override
	public int getDefaultLayoutGravity() {
		return Gravity.CENTER;
	}
	
	

}
