/*
 * Two-choice panel with one row for camera and one for album; it ignores outside touches and
 * closes only from its close icon or a row. Each row first notifies OnHeadChangeListener. It then
 * passes the dialog to the listener set through setPositiveButton (camera) or setNegativeButton
 * (album), or hides itself when none is set.
 */
package com.obvador.xiaomi.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;

public class HeadChangeDialog extends PageDialog {
	
	LinearLayout cameraLayout=null;
	LinearLayout albumLayout=null;
	TextView cameraText=null;
	TextView albumText=null;
	ImageView closeImage=null;
	
	OnHeadChangeListener mListener=null;
	
	/**
	 * When set, these replace the automatic hide, so the listener must close the dialog itself.
	 */
	PageDialog.OnClickListener nlistener;
	PageDialog.OnClickListener plistener;

	public HeadChangeDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_head_change);
		setCloseTouchOutSide(false);
		
		cameraLayout=(LinearLayout)findViewById(R.id.cameraLayout);
		cameraText=(TextView)findViewById(R.id.cameraText);
		albumLayout=(LinearLayout)findViewById(R.id.albumLayout);
		albumText=(TextView)findViewById(R.id.albumText);
		closeImage=(ImageView)findViewById(R.id.closeImage);
		
		closeImage.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				hide();
			}
		});
		cameraLayout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(mListener!=null){
					mListener.onCameraListener();
				}
				if(plistener!=null){
					plistener.onClick(HeadChangeDialog.this);
				}else{
					hide();
				}
			}
		});
		albumLayout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(mListener!=null){
					mListener.onAlbumListener();
				}
				if(nlistener!=null){
					nlistener.onClick(HeadChangeDialog.this);
				}else{
					hide();
				}
			}
		});
	}
	
	public void setOnHeadChnageListener(OnHeadChangeListener listener){
		this.mListener=listener;
	}

	/**
	 * Camera row: relabels it and sets the listener it calls after onCameraListener.
	 */
	public void setPositiveButton(String lable,PageDialog.OnClickListener listener){
		cameraText.setText(lable);
		plistener=listener;
	}
	/**
	 * Album row, in the same way, called after onAlbumListener.
	 */
	public void setNegativeButton(String lable,PageDialog.OnClickListener listener){
		albumText.setText(lable);
		nlistener=listener;
	}
	public interface OnHeadChangeListener{
		public void onCameraListener();
		public void onAlbumListener();
	}
}
