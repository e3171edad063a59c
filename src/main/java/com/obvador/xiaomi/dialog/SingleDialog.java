/*
 * Shows a centered one-button message dialog that outside touches do not close; the button calls a
 * registered listener or otherwise hides the dialog.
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

public class SingleDialog extends PageDialog {

	TextView messageText;
	Button positiveBttn;
	PageDialog.OnClickListener plistener;

	public SingleDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_single);
		setCloseTouchOutSide(false);
		
		messageText = (TextView) findViewById(R.id.messageText);
		positiveBttn = (Button) findViewById(R.id.positiveBttn);

		positiveBttn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (plistener != null) {
					plistener.onClick(SingleDialog.this);
				} else {
					hide();
				}

			}
		});
	}

	public void setMessage(String msg) {
		// Parses the message as HTML, so tags such as bold render as styled text instead of
		// showing literally.
		messageText.setText(Html.fromHtml(msg));
	}

	public void setPositiveButton(String lable,
			PageDialog.OnClickListener listener) {
		positiveBttn.setText(lable);
		plistener = listener;
	}

	@Override
	public int getDefaultLayoutGravity() {
		return Gravity.CENTER;
	}

}
