/*
 * Shows a full-screen alert that cannot be cancelled, built from the dialog_alert layout, with an
 * optional title, a message and one button. The button hands the click to a
 * DialogInterface.OnClickListener set by the caller, passing this dialog and 0 as the button
 * index. With no listener set, the button dismisses the dialog itself.
 */
package com.obvador.xiaomi.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obvador.xiaomi.R;

public class AlertDialog extends Dialog {

	Button alertBttn;
	/**
	 * While this is null the button dismisses the dialog; once set, the listener has to dismiss
	 * the dialog itself if it should close.
	 */
	DialogInterface.OnClickListener listener=null;
	
	public AlertDialog(Context context) {
		this(context, 0);
	}
	
	public AlertDialog(Context context, int theme) {
		super(context, R.style.dialogStyle);
		intialize(context);
	}
	
	protected AlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, R.style.dialogStyle); 
		intialize(context);
	}

	/**
	 * This runs in every constructor, before any setter can be called, because the setters look up
	 * views that exist only after setContentView.
	 */
	private void intialize(Context context){
		this.setCancelable(false);
		this.setContentView(R.layout.dialog_alert);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		
		alertBttn=(Button)findViewById(R.id.alertBttn);
		alertBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener!=null){
					listener.onClick(AlertDialog.this,0);
				}else{
					AlertDialog.this.dismiss();
				}
			}
		});
	}
	
	public void setTitle(String title){
		TextView alertTitle=(TextView)findViewById(R.id.alertTitle);
		// An empty title hides the view so it takes no space. The title must not be null, since
		// equals is called on it.
		alertTitle.setVisibility(title.equals("")?View.GONE:View.VISIBLE);
		alertTitle.setText(title);
	}
	
	public void setMessage(String msg) {
		TextView alertmessage=(TextView)findViewById(R.id.alertmessage);
		alertmessage.setText(msg);
	}

	public void setButtonListener(DialogInterface.OnClickListener listener) {
		this.listener=listener;
	}
}
