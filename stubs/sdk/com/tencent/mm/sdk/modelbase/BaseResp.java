// Stand-in for the WeChat open SDK: what WeChat answers to a request.
package com.tencent.mm.sdk.modelbase;

/**
 * Has only errCode; the SDK's BaseResp also has errStr, transaction and openId.
 */
public abstract class BaseResp
{
	/** 0 done, -1 failed, -2 cancelled by the user */
	public int errCode;
}
