// Stand-in for the WeChat open SDK: makes the handle to the WeChat app.
// WeChat pay is billing: sendReq only records the request (a test reads it with
// getLastPayReq()); nothing answers it, and nothing here ever reports a payment.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory
{
	private static PayReq lastPayReq = null;

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature)
	{
		return new StandInAPI();
	}

	public static IWXAPI createWXAPI(Context context, String appId)
	{
		return createWXAPI(context, appId, false);
	}

	/** Test-facing: the last request handed to sendReq, or null. */
	public static synchronized PayReq getLastPayReq()
	{
		return lastPayReq;
	}

	private static class StandInAPI implements IWXAPI
	{
		@Override
		public boolean registerApp(String appId)
		{
			return true;
		}

		@Override
		public boolean sendReq(PayReq req)
		{
			synchronized (WXAPIFactory.class)
			{
				lastPayReq = req;
			}
			return true;
		}
	}
}
