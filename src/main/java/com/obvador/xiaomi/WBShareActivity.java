package com.obvador.xiaomi;

import com.umeng.socialize.media.WBShareCallBackActivity;

/**
 * 新浪微博分享回调界面
 */
public class WBShareActivity extends WBShareCallBackActivity {
}
