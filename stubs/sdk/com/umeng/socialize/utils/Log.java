// Stand-in for the UMeng share SDK: its debug log, written to the platform log.
package com.umeng.socialize.utils;

public class Log
{
	public static void d(String tag, String msg)
	{
		android.util.Log.d(tag, msg);
	}
}
