/*
 * Shows the version name from App.getVersionName, closes when the back icon is tapped, and opens
 * FeedBackPage when the feedback row is tapped.
 */
package com.obvador.xiaomi.pages;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;

/**
 * 关于我们
 */
public class AboutUsPage extends PageSingle {

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.about_us_page);

		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		// 版本名称
		TextView valueText = (TextView) findViewById(R.id.valueText);
		valueText.setText("版本 " + App.getVersionName());

		// 意见反馈
		findViewById(R.id.opinionFrame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPagement(new PageIntent(AboutUsPage.this, FeedBackPage.class));
			}
		});
	}
}
