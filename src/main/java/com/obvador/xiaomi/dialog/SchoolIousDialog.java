/*
 * Shows a message dialog whose one handled control is a delete image; its click goes to a
 * registered listener or, without one, hides the dialog.
 */
package com.obvador.xiaomi.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;

public class SchoolIousDialog extends PageDialog {

	PageDialog.OnClickListener plistener;
	private ImageView areaDelete;

	public SchoolIousDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_school_ious);
		areaDelete =  (ImageView)findViewById(R.id.areaDelete);
		areaDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (plistener != null) {
					plistener.onClick(SchoolIousDialog.this);
				} else {
					hide();
				}
				
			}
		});
	}

	/**
	 * Only the listener is stored, and it replaces the default hide on the delete image click.
	 */
	public void setPositiveButton(String lable, PageDialog.OnClickListener listener) {
		plistener = listener;
	}

	
	public void setIousMessage(String message) {
		// The view is looked up again on each call rather than kept in a field.
		TextView messageText = (TextView) findViewById(R.id.messageText);
		messageText.setText(message);
	}
}
