// Stand-in for the WeChat open SDK: makes the handle to the WeChat app.
// WeChat pay is billing: sendReq only records the request (a test reads it with getLastPayReq()), and WeChat
// answers it only when a test calls deliverPayResult(): cancelled (-2), unless the test has called
// setNextPayResult(0) first. WeChat delivers the answer as it does on a phone, by starting the app's
// <package>.wxapi.WXPayEntryActivity with the answer in the intent; isPaid() is WeChat's side of the
// merchant server's order query.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.HashSet;
import java.util.Set;

public class WXAPIFactory
{
	private static final int CANCELLED = -2;
	private static final String KEY_ERRCODE = "_wxapi_baseresp_errcode";
	private static final String KEY_PREPAYID = "_wxapi_payresp_prepayid";

	private static PayReq lastPayReq = null;
	private static int nextPayResult = CANCELLED;
	private static final Set<String> paidPrepayIds = new HashSet<String>();

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature)
	{
		// Every argument is ignored here, so checkSignature has no effect; the SDK uses it to
		// decide whether to verify WeChat's app signature.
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

	/** Test-facing: the errCode WeChat answers the next pay request with (0 = paid); used once, then reset. */
	public static synchronized void setNextPayResult(int errCode)
	{
		nextPayResult = errCode;
	}

	/**
	 * Test-facing: WeChat answers the last pay request: it starts the app's WXPayEntryActivity with the answer
	 * and returns that intent (Robolectric only records the start).
	 */
	public static Intent deliverPayResult(Context context)
	{
		int errCode;
		String prepayId;
		synchronized (WXAPIFactory.class)
		{
			if (lastPayReq == null)
			{
				throw new IllegalStateException("no pay request to answer");
			}
			errCode = nextPayResult;
			nextPayResult = CANCELLED;
			prepayId = lastPayReq.prepayId;
			if (errCode == 0)
			{
				paidPrepayIds.add(prepayId);
			}
		}
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(KEY_ERRCODE, errCode);
		intent.putExtra(KEY_PREPAYID, prepayId);
		context.startActivity(intent);
		return intent;
	}

	/** WeChat's answer to the merchant's order query: true once the prepay order was paid. */
	public static synchronized boolean isPaid(String prepayId)
	{
		return paidPrepayIds.contains(prepayId);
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
			// Always true, with no check of the request here; the SDK's sendReq checks the
			// request's fields and answers false when they fail.
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler)
		{
			if (intent == null || !intent.hasExtra(KEY_ERRCODE))
			{
				return false;
			}
			PayResp resp = new PayResp();
			resp.errCode = intent.getIntExtra(KEY_ERRCODE, CANCELLED);
			resp.prepayId = intent.getStringExtra(KEY_PREPAYID);
			handler.onResp(resp);
			return true;
		}
	}
}
