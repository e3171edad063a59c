// Stand-in for the Alipay SDK: the pay task that takes a signed order string and returns
// "resultStatus={..};memo={..};result={..}". Alipay pay is billing: it answers "6001"
// (the user cancelled, nothing paid) unless a test has called setNextResult(status) first;
// that status answers the next pay() only, then the default comes back.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask
{
	private static final String CANCELLED = "6001";

	private static String nextResult = null;
	private static String lastOrderInfo = null;

	private final Activity activity;

	public PayTask(Activity activity)
	{
		this.activity = activity;
	}

	public String pay(String orderInfo, boolean isShowPayLoading)
	{
		String status;
		synchronized (PayTask.class)
		{
			lastOrderInfo = orderInfo;
			status = nextResult != null ? nextResult : CANCELLED;
			nextResult = null;
		}
		String memo = CANCELLED.equals(status) ? "用户取消" : "";
		return "resultStatus={" + status + "};memo={" + memo + "};result={}";
	}

	/** Test-facing: the status the next pay() answers (e.g. "9000"); used once, then reset. */
	public static synchronized void setNextResult(String status)
	{
		nextResult = status;
	}

	/** Test-facing: the signed order string of the last pay() call, or null. */
	public static synchronized String getLastOrderInfo()
	{
		return lastOrderInfo;
	}
}
