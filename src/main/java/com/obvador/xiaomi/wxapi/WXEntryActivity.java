/*
 * Inherits all behaviour from the Umeng library's WXCallbackActivity and adds nothing.
 */
package com.obvador.xiaomi.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity { 
}
