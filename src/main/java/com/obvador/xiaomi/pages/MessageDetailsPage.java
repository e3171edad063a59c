/*
 * Shows a message screen whose back icon closes the page and whose title and body come from fixed
 * text in the code rather than from passed data.
 */
package com.obvador.xiaomi.pages;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;

public class MessageDetailsPage extends PageSingle{

	@Override
	public void onBuild() {
		super.onBuild();
		
		setContentView(R.layout.message_details_page);
		
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close();
			}});
		
		TextView messageTitle = (TextView)findViewById(R.id.messageTitle);
		TextView messageText = (TextView)findViewById(R.id.messageText);
		
		// Both texts are constant strings, so every opening shows the same content.
		messageTitle.setText("aksfgkgfkla");
		messageText.setText("啊设计开发葛拉卡发过来FAUWYR汽车别人哟iCRY也不QWR去iq为容易破");
		
		
	}
	
}
