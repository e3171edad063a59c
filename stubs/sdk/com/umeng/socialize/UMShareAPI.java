// Stand-in for the UMeng share SDK: the entry that receives the platforms' activity results.
// Nothing is waiting for a result here, so onActivityResult has nothing to do.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI
{
	private static UMShareAPI instance = null;

	private UMShareAPI()
	{
	}

	public static synchronized UMShareAPI get(Context context)
	{
		if (instance == null)
		{
			instance = new UMShareAPI();
		}
		return instance;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
}
