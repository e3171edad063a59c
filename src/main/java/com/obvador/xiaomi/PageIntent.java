/*
 * Describes a page launch: the caller that gets results, the PageSingle class to open, and
 * optional extras.
 */
package com.obvador.xiaomi;

import android.os.Bundle;

public class PageIntent {

	PageInterface callObject;
	Class<? extends PageSingle> openObject;
	Bundle extrasData;

	public PageIntent(PageInterface object, Class<? extends PageSingle> clazz) {
		callObject = object;
		openObject = clazz;
	}
	
	public void setExtras(Bundle extras) {
		
		extrasData = extras;
	}
}
