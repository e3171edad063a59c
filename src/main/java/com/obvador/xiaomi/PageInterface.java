/*
 * Callback through which an opened page returns its result code and data to its caller.
 */
package com.obvador.xiaomi;

import android.os.Bundle;

public interface PageInterface {
	
	public void onPagementResult(int tagCode, int resultCode, Bundle resultData);
}
