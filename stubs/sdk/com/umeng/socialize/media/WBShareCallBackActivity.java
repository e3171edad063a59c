// Stand-in for the UMeng share SDK: the base of the Weibo share callback activity (a plain Activity).
package com.umeng.socialize.media;

import android.app.Activity;

public class WBShareCallBackActivity extends Activity
{
}
