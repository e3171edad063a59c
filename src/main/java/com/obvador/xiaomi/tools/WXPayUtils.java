/*
 * Fills a PayReq from order fields supplied by the caller and sends it through the SDK's IWXAPI
 * for the given app ID.
 */
package com.obvador.xiaomi.tools;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayUtils
{
	private static WXPayUtils instance = null;
	private Context context = null;
	
	private WXPayUtils(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Only the first call's Context is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static WXPayUtils newInstance(Context context)
	{
		if (instance == null)
		{
			instance = new WXPayUtils(context);
		}
		return instance;
	}

	public void pay(String appid, String partnerid, String prepayid, String package_w, String noncestr, String timestamp, String sign)
	{
		// A new API object is created on every payment from the stored context and the appid
		// passed in.
		IWXAPI api=WXAPIFactory.createWXAPI(context, appid);
    	
    	PayReq request = new PayReq();
		request.appId = appid;  
		request.partnerId = partnerid;  
		request.prepayId= prepayid;  
		request.packageValue = package_w; 
		request.nonceStr= noncestr;  
		request.timeStamp= timestamp;  
		request.sign= sign;

		api.sendReq(request);
	}
}
