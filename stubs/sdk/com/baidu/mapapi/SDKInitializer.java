// Stand-in for the Baidu map SDK: its start-up call (nothing to start here).
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer
{
	/**
	 * Empty here; the SDK's call starts its map engine.
	 */
	public static void initialize(Context context)
	{
	}
}
