// Stand-in for the Alipay SDK: the pay task that takes a signed order string and returns
// "resultStatus={..};memo={..};result={..}". Alipay pay is billing: it answers "6001"
// (the user cancelled, nothing paid) unless a test has called setNextResult(status) first;
// that status answers the next pay() only, then the default comes back. A paid trade ("9000") is
// reported to the merchant's notify_url first, as Alipay's server does.
package com.alipay.sdk.app;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class PayTask
{
	private static final String CANCELLED = "6001";
	private static final String PAID = "9000";

	private static String nextResult = null;
	private static String lastOrderInfo = null;

	private final Activity activity;

	public PayTask(Activity activity)
	{
		// The activity is kept but never used, and no payment screen is shown; the SDK's PayTask
		// opens Alipay's payment flow from it.
		this.activity = activity;
	}

	/**
	 * isShowPayLoading is ignored here; the SDK uses it to show a loading dialog.
	 */
	public String pay(String orderInfo, boolean isShowPayLoading)
	{
		String status;
		synchronized (PayTask.class)
		{
			lastOrderInfo = orderInfo;
			status = nextResult != null ? nextResult : CANCELLED;
			nextResult = null;
		}
		if (PAID.equals(status))
		{
			notifyPaid(orderInfo);
		}
		String memo = CANCELLED.equals(status) ? "用户取消" : "";
		return "resultStatus={" + status + "};memo={" + memo + "};result={}";
	}

	/** Alipay's notice of a paid trade to the merchant's notify_url (out_trade_no, total_fee, trade_status). */
	private static void notifyPaid(String orderInfo)
	{
		try
		{
			String body = "out_trade_no=" + URLEncoder.encode(field(orderInfo, "out_trade_no"), "UTF-8")
					+ "&total_fee=" + URLEncoder.encode(field(orderInfo, "total_fee"), "UTF-8")
					+ "&trade_status=TRADE_SUCCESS";
			HttpURLConnection connection = (HttpURLConnection) new URL(field(orderInfo, "notify_url")).openConnection();
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes("UTF-8"));
			connection.getInputStream().close();
			connection.disconnect();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** the value of name="value" in the order string */
	private static String field(String orderInfo, String name)
	{
		int start = orderInfo.indexOf(name + "=\"") + name.length() + 2;
		return orderInfo.substring(start, orderInfo.indexOf('"', start));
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
