// Stand-in for the WeChat open SDK: receives the answers WeChat delivers to the app's entry activity.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * The SDK's handler also has onReq, for requests WeChat sends to the app.
 */
public interface IWXAPIEventHandler
{
	void onResp(BaseResp resp);
}
