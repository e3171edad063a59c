// Stand-in for the UMeng share SDK: the base of the WeChat callback activity (a plain Activity).
package com.umeng.socialize.weixin.view;

import android.app.Activity;

public class WXCallbackActivity extends Activity
{
}
