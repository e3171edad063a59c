// Stand-in for the WeChat open SDK: the handle to the WeChat app.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI
{
	boolean registerApp(String appId);

	boolean sendReq(PayReq req);
}
