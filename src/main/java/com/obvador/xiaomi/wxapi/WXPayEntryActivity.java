/*
 * Receives the payment result that the WeChat SDK puts in the intent starting this activity,
 * either at creation or, when the activity is reused, through onNewIntent; handleIntent passes the
 * response to onResp. onResp shows the error code on the pay_result layout, broadcasts it under
 * App.INDEX_WEIXIN_PAY with an errCode extra, and finishes.
 */
package com.obvador.xiaomi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.R;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果：微信支付完成后由微信启动，把结果(errCode)广播给等候的支付页，随即关闭
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest launch.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onResp(BaseResp resp) {
		TextView messageText = (TextView) findViewById(R.id.messageText);
		messageText.setText(getString(R.string.pay_result_callback_msg, resp.errCode));
		Intent intent = new Intent(App.INDEX_WEIXIN_PAY);
		intent.putExtra("errCode", resp.errCode);
		sendBroadcast(intent);
		finish();
	}
}
