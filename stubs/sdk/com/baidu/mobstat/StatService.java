// Stand-in for the Baidu statistics SDK: events and page reports go nowhere.
// Pages pass themselves to onResume/onPause; a page is a Context (PageSingle extends ContextWrapper).
package com.baidu.mobstat;

import android.content.Context;
import android.webkit.WebView;

public class StatService
{
	public static void onEvent(Context context, String eventId, String label, int acc)
	{
	}

	public static void bindJSInterface(Context context, WebView webView)
	{
	}

	public static void onResume(Context context)
	{
	}

	public static void onPause(Context context)
	{
	}
}
