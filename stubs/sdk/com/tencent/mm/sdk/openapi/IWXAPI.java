// Stand-in for the WeChat open SDK: the handle to the WeChat app.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI
{
	boolean registerApp(String appId);

	/**
	 * Takes only PayReq here; the SDK's sendReq takes any BaseReq.
	 */
	boolean sendReq(PayReq req);

	/** hands the answer WeChat delivered in the intent to the handler; false when the intent holds none */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
