/*
 * Activation prompt whose panel and image areas are sized from the screen width, with a close icon
 * and one action button. The caller sets the message, the button text and its listener. The action
 * button passes the dialog to its listener, or hides the dialog when none is set.
 */
package com.obvador.xiaomi.dialog;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;

public class IousActivationDialog extends PageDialog{
	
	LinearLayout viewLayout=null;
	ImageView cancleImage=null;
	ImageView topImage=null;
	LinearLayout bottomLayout=null;
	Button takeBttn=null;
	
	PageDialog.OnClickListener nlistener;

	public IousActivationDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_ious_activation);
		
		viewLayout=(LinearLayout)findViewById(R.id.viewLayout);
		cancleImage=(ImageView)findViewById(R.id.cancleImage);
		topImage=(ImageView)findViewById(R.id.topImage);
		bottomLayout=(LinearLayout)findViewById(R.id.bottomLayout);
		takeBttn=(Button)findViewById(R.id.takeBttn);
		
		// sizes scale with the screen width against a 750px-wide design
		int widthPixel = getContext().getResources().getDisplayMetrics().widthPixels;
		// On a 1080px-wide screen the panel is 976 by 763px; multiplying before dividing keeps
		// integer division from losing the ratio.
		FrameLayout.LayoutParams param1 = new FrameLayout.LayoutParams(widthPixel*678/750,widthPixel*530/750);
		param1.gravity=Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
		param1.topMargin=dpToPiel(20);
		viewLayout.setLayoutParams(param1);
		
		// At 1080px, this gives 429px for the top image and 334px for the area below it, both full
		// width.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, widthPixel *298/ 750);
		topImage.setLayoutParams(param);
		LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, widthPixel *232/ 750);
		bottomLayout.setLayoutParams(param2);
		
		cancleImage.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				hide();
			}
		});
		takeBttn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(nlistener!=null){
					nlistener.onClick(IousActivationDialog.this);
				}else{
					hide();
				}
			}
		});
	}
	
	/**
	 * Rounds to the nearest pixel, e.g. 20dp at density 2.625 is 52.5, and adding 0.5 before the
	 * cast gives 53.
	 */
	public int dpToPiel(int dp){
		float density=getContext().getResources().getDisplayMetrics().density;
		return (int)(dp*density+0.5f);
	}
	
	/**
	 * Looks the text view up on each call and only changes its text.
	 */
	public void setMessage(String msg){
		TextView messageText=(TextView)findViewById(R.id.messageText);
		messageText.setText(msg);
	}

	public void setCheckedButton(String lable,PageDialog.OnClickListener listener){
		takeBttn.setText(lable);
		nlistener=listener;
	}
}
