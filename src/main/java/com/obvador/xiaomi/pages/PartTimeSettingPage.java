/*
 * Shows the part-time settings screen: a back arrow closes it, two switches come from the layout,
 * and a button opens SearchGoodsPage. The switch listeners have empty bodies, so toggling them
 * changes only the switch itself.
 */
package com.obvador.xiaomi.pages;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.widget.SwitchButton;

public class PartTimeSettingPage extends PageSingle{
	SwitchButton largeSwitch = null;
	SwitchButton teacherSwitch;
	Button cancleGroup = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.parttime_setting_page);
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		// Views come from parttime_setting_page, so these ids must exist in that layout or the
		// casts fail.
		largeSwitch = (SwitchButton)findViewById(R.id.largeSwitch);
		teacherSwitch = (SwitchButton)findViewById(R.id.teacherSwitch);
		cancleGroup = (Button)findViewById(R.id.cancleGroup);
		
		largeSwitch.onStateChangeListener(new SwitchButton.onStateChangeListener() {
			@Override
			public void onStateChanged(boolean isOpen) {
			}
		});
		
		teacherSwitch.onStateChangeListener(new SwitchButton.onStateChangeListener() {
			@Override
			public void onStateChanged(boolean isOpen) {
			}
		});
		
		cancleGroup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens SearchGoodsPage with the title "兼职设置" and isSearch set to false.
				final PageIntent intent = new PageIntent(PartTimeSettingPage.this, SearchGoodsPage.class);
				Bundle extras = new Bundle();
				extras.putString("title", "兼职设置");
				extras.putBoolean("isSearch", false);
				intent.setExtras(extras);
				PartTimeSettingPage.this.startPagement(intent);
			}
		});
	}
}
