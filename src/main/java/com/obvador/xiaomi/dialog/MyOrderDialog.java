/*
 * Centered confirmation dialog with an HTML-formatted message, two labelled buttons and a close
 * icon. Each button calls its registered PageDialog.OnClickListener with this dialog, or hides the
 * dialog when none is set. A registered listener gets no automatic hide and must close the dialog
 * itself. The close icon always hides it.
 */
package com.obvador.xiaomi.dialog;

import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;

public class MyOrderDialog extends PageDialog{

	TextView messageText = null;
	Button positiveBttn = null, negativeBttn = null;
	ImageView cancleImage=null;
	PageDialog.OnClickListener plistener, nlistener;

	public MyOrderDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_myorder_ok_btn);
		setCloseTouchOutSide(false);
		messageText = (TextView)findViewById(R.id.messageText);
		positiveBttn = (Button)findViewById(R.id.positiveBttn);
		negativeBttn = (Button)findViewById(R.id.negativeBttn);
		cancleImage=(ImageView)findViewById(R.id.cancleImage);
		
		cancleImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		
		positiveBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(plistener != null){
					plistener.onClick(MyOrderDialog.this);
				}else{
					hide();
				}
			}
		});
		
		negativeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(nlistener != null){
					nlistener.onClick(MyOrderDialog.this);
				}else{
					hide();
				}
			}
		});
	}
	
	public void setMessage(String msg){
		// Html.fromHtml interprets markup in msg, so literal angle brackets or ampersands have to
		// be escaped by the caller.
		messageText.setText(Html.fromHtml(msg));
	}
	
	/**
	 * The label takes effect at once; passing a null listener brings back the default
	 * hide-on-click behaviour.
	 */
	public void setPositiveButton(String lable, PageDialog.OnClickListener listener){
		positiveBttn.setText(lable);
		this.plistener = listener;
	}
	
	public void setNegativeButton(String lable, PageDialog.OnClickListener listener){
		negativeBttn.setText(lable);
		this.nlistener = listener;
	}

	@Override
	public int getDefaultLayoutGravity() {
		return Gravity.CENTER;
	}

}
