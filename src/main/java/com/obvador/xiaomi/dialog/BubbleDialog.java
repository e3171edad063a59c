/*
 * Bottom-anchored bubble that shows up to two lines of text and hides when its root view is
 * tapped.
 */
package com.obvador.xiaomi.dialog;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;

public class BubbleDialog extends PageDialog {

	public BubbleDialog(PageSingle pageToken) {
		super(pageToken);
		this.setContentView(R.layout.dialog_bubble);
		this.setCloseTouchOutSide(true);
		
		FrameLayout rootView=(FrameLayout)findViewById(R.id.rootView);
		// A tap on the root frame, anywhere no clickable child takes it first, hides the bubble.
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BubbleDialog.this.hide();
			}
		});
		
		FrameLayout layout=(FrameLayout)findViewById(R.id.itemFrame);
		FrameLayout layout1=(FrameLayout)findViewById(R.id.item1Frame);
		int widthPixels=this.getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	public int getDefaultLayoutGravity() {
		return Gravity.BOTTOM;
	}
	
	
	/**
	 * An empty line is hidden so it takes no space; for example ("Saved", "") shows a single line.
	 * Neither argument may be null, since equals is called on it.
	 */
	public void setMessage(String line1,String line2){
		TextView line1Text=(TextView)findViewById(R.id.line1Text);
		TextView line2Text=(TextView)findViewById(R.id.line2Text);
		
		line1Text.setVisibility(line1.equals("")?View.GONE:View.VISIBLE);
		line2Text.setVisibility(line2.equals("")?View.GONE:View.VISIBLE);
		
		line1Text.setText(line1);
		line2Text.setText(line2);
	}
	
}
