/*
 * Shows a progress bar with one button; setProgress maps a fraction onto the bar, and setButton
 * sets the label plus an optional listener that replaces the default hide on click.
 */
package com.obvador.xiaomi.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;

public class ProgressDialog extends PageDialog {

	Button button;
	ProgressBar progress;
	PageDialog.OnClickListener plistener;

	public ProgressDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_progress);
		progress = (ProgressBar) findViewById(R.id.progress);
		button = (Button) findViewById(R.id.button);
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (plistener != null) {
					plistener.onClick(ProgressDialog.this);
				} else {
					hide();
				}
				
			}
		});
	}

	public void setProgress(float p) {
		// Scales and truncates toward zero, so 0.456 becomes 45 and 1.0 becomes 100.
		progress.setProgress((int) (p * 100));
	}

	public void setButton(String lable, PageDialog.OnClickListener listener) {
		button.setText(lable);
		plistener = listener;
	}

}
