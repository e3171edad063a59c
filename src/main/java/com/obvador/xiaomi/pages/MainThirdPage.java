/*
 * Shows the main_third_page layout with no listeners, data or other behavior attached.
 */
package com.obvador.xiaomi.pages;

import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;

public class MainThirdPage extends PageSingle{

	@Override
	public void onBuild() {
		super.onBuild();
		
		setContentView(R.layout.main_third_page);
		
		
	}
	
}
