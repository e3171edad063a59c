/*
 * Builds an Alipay order string from the caller's fields and signs it with an RSA private key. It
 * then runs the SDK's PayTask on a new thread and reports the outcome to an AlipayListener on the
 * main thread. pay drives everything: getOrderInfo builds the quoted key=value content, sign
 * produces the signature, getResultStatus pulls the status code out of the SDK reply, and
 * postResult maps that code to one listener call. A signing failure skips the SDK entirely and is
 * reported through postResult(null). Instances come only from newInstance.
 */
package com.obvador.xiaomi.tools;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.alipay.sdk.app.PayTask;

public class AlipayUtils
{
	private Activity activity = null;
	private AlipayListener mListener = null;
	/**
	 * Bound to the main looper, so listener callbacks run on the UI thread whichever thread posts
	 * them.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Each pay call ends in exactly one of these methods, always on the main thread.
	 */
	public interface AlipayListener
	{
		void onVerification(String msg);
		void onSuccess(String msg);
		void onFail(String msg);
		void onCancel(String msg);
	}

	private AlipayUtils(Activity activity, AlipayListener l)
	{
		this.activity = activity;
		this.mListener = l;
	}

	public static AlipayUtils newInstance(Activity activity, AlipayListener l)
	{
		return new AlipayUtils(activity, l);
	}

	/**
	 * 生成订单、签名，在后台线程调起支付，结果回到主线程
	 */
	public void pay(String subject, String body, String price, String partner, String seller,
			String rsaPrivate, String orderId, String notifyUrl)
	{
		String orderInfo = getOrderInfo(subject, body, price, partner, seller, orderId, notifyUrl);
		String sign = sign(orderInfo, rsaPrivate);
		if (sign == null)
		{
			postResult(null);
			return;
		}
		// The signature and sign_type are appended after the signed content, so they are not
		// themselves part of what was signed.
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&sign_type=\"RSA\"";

		// The SDK call runs off the main thread, and its reply reaches the listener only through
		// postResult.
		new Thread()
		{
			@Override
			public void run()
			{
				PayTask alipay = new PayTask(activity);
				String result = alipay.pay(payInfo, true);
				postResult(getResultStatus(result));
			}
		}.start();
	}

	/**
	 * 订单信息
	 */
	private String getOrderInfo(String subject, String body, String price, String partner, String seller,
			String orderId, String notifyUrl)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("partner=\"").append(partner).append("\"");
		sb.append("&seller_id=\"").append(seller).append("\"");
		sb.append("&out_trade_no=\"").append(orderId).append("\"");
		sb.append("&subject=\"").append(subject).append("\"");
		sb.append("&body=\"").append(body).append("\"");
		sb.append("&total_fee=\"").append(price).append("\"");
		sb.append("&notify_url=\"").append(notifyUrl).append("\"");
		// Fixed service, payment type and charset fields close the string; every caller value
		// above is wrapped in double quotes and appended as given, with no escaping.
		sb.append("&service=\"mobile.securitypay.pay\"");
		sb.append("&payment_type=\"1\"");
		sb.append("&_input_charset=\"utf-8\"");
		return sb.toString();
	}

	/**
	 * SHA1withRSA 签名（PKCS8 私钥，Base64），私钥无效时返回 null
	 */
	private String sign(String content, String rsaPrivate)
	{
		try {
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(rsaPrivate, Base64.DEFAULT));
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			String sign = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
			// The Base64 signature is URL-encoded, so '+', '/' and '=' become percent escapes
			// before it goes into the sign field; any exception (bad Base64, unusable key) falls
			// to the catch and yields null.
			return URLEncoder.encode(sign, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 取出 resultStatus={...} 的值，取不到时返回 ""
	 */
	private String getResultStatus(String result)
	{
		String key = "resultStatus={";
		// Example: for "resultStatus={9000};memo={}" the key is found, start moves past it, and
		// end is the first '}' after it, giving "9000". A null result, a missing key or a missing
		// closing brace all give "", which postResult reports as a failure.
		int start = (result == null) ? -1 : result.indexOf(key);
		if (start < 0)
		{
			return "";
		}
		start += key.length();
		int end = result.indexOf("}", start);
		return (end < 0) ? "" : result.substring(start, end);
	}

	/**
	 * 按状态码回调（主线程）：9000 成功，8000 确认中，6001 取消，其余失败；null 为签名失败
	 */
	private void postResult(final String status)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// null comes only from a signing failure in pay; an empty status from
				// getResultStatus falls through to the last onFail branch.
				if (status == null)
				{
					mListener.onFail("订单签名失败");
				} else if ("9000".equals(status))
				{
					mListener.onSuccess("支付成功");
				} else if ("8000".equals(status))
				{
					mListener.onVerification("支付结果确认中");
				} else if ("6001".equals(status))
				{
					mListener.onCancel("支付已取消");
				} else
				{
					mListener.onFail("支付失败");
				}
			}
		});
	}
}
