/*
 * Page base class that fetches share content from the server and opens the Umeng share panel.
 * UMSharedInterface posts the user, page position and flag, and onUMShared decrypts the reply and
 * opens the panel. When a share succeeds, umShareListener calls isShared, which posts again with a
 * channel code and handles the reply in onSharedResult. page and flagid are kept between the two
 * requests. loadDialog is created in doBuild, so UMSharedInterface must only be called after the
 * page is built.
 */
package com.obvador.xiaomi;

import android.content.Intent;

import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.Log;

import org.json.JSONObject;

/**
 * 友盟分享
 */
public class PageUMSingle extends PageSingle {

	/**
	 * Null until doBuild runs.
	 */
	LoadingDialog loadDialog = null;

	@Override
	void doBuild() {
		super.doBuild();
		loadDialog = new LoadingDialog(PageUMSingle.this);
	}

	/**
	 * Remembered so that the follow-up report in isShared sends the same position and flag.
	 */
	int page = -1;
	int flagid =  -10;
	/**
	 * Without a logged-in user, getUserid throws inside the try; the exception is caught and the
	 * request is sent with no keys set.
	 */
	public void UMSharedInterface(int page, int flagid){
		loadDialog.show();
		this.page = page;
		this.flagid = flagid;
		JSONObject obj = new JSONObject();
		App app = (App) getApplication();
		UserToken userToken = app.getUserToken();
		try {
			obj.put("userid",userToken.getUserid());
			// 0 marks the request for share content; isShared sends the platform's code instead.
			obj.put("channelid",0);
			obj.put("posid",page);
			obj.put("flagid",flagid);
		}catch (Exception e){
			e.printStackTrace();
		}
		// Both outcomes go to onUMShared, and failures pass null.
		HttpRequest.getInstance().executePost(true, "http://api.shop.example/api.php?c=Bproxy&a=share", obj,
				new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(String response) {
						onUMShared(response);
					}
					@Override
					public void onErrorResult(String errorMsg) {
						onUMShared(null);
					}
				});

	}

	/*** 分享链接**/
	public void onUMShared(String response){
		// Hidden first so that every outcome, including errors, dismisses the dialog.
		loadDialog.hide();
		int error_code = -1;
		String icon = "";
		String title = "";
		String description = "";
		String weburl = "";
		String message = null;
		try {
			// A null response fails here and the catch chooses network_exception; any other parse
			// failure chooses json_exception. In both cases error_code stays -1.
			JSONObject data = new JSONObject(response);
			String safejson = data.getString("safejson");
			// The real reply is an encrypted string inside "safejson" that must be decrypted
			// before it can be parsed.
			safejson = GatewayUtils.jsonDecrypt(safejson);//解密
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if (error_code == 0) {
				// When the check fails, the fields stay empty strings and case 0 still opens the
				// panel with them.
				if (JSONUtils.getJSONObjectText(json, "data")) {
					JSONObject shareData = json.getJSONObject("data");
					icon = shareData.getString("icon");
					title = shareData.getString("title");
					description = shareData.getString("description");
					weburl = shareData.getString("weburl");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			message = getResources().getString((response == null) ? R.string.network_exception : R.string.json_exception);
		}

		// 0 opens the share panel, 2 logs the user out, and any other code, including -1 after a
		// parse failure, only shows the message.
		switch (error_code) {
			case 0:
				UMImage urlImage = new UMImage(getApplicationContext(), icon);
				new ShareAction(getActivity()).setDisplayList(
						SHARE_MEDIA.SINA,
						SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE,
						SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
						SHARE_MEDIA.TENCENT)
						.withTitle(title)
						.withText(description)
						.withMedia(urlImage).withTargetUrl(weburl).setCallback(umShareListener).open();
				break;
			case 2:
				App app = (App) getApplication();
				// Clears the saved token and sends MESSAGE_TOKEN_CHANGE to the current agent.
				app.setUserToken(null);
				doToast(message);
				break;
			default:
				doToast(message);
				break;
		}
	}




	/**
	 * Only a successful share is reported back to the server; errors and cancels just show a
	 * toast.
	 */
	private UMShareListener umShareListener = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA platform) {
			Log.d("plat", "platform"+platform);
			isShared(platform);
			doToast(platform + " 分享成功啦");
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			doToast(platform + " 分享失败啦");
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			doToast(platform + " 分享取消了");
		}
	};
	/**判断是从哪里分享的***/
	private void isShared(SHARE_MEDIA platform) {
		int channelid=0;
		if (platform.toString().equals("weixin")) {
			channelid = 1;
		} else if (platform.toString().equals("qq")) {
			channelid = 2;
		} else if (platform.toString().equals("sina")) {
			channelid = 3;
		} else if (platform.toString().equals("weixin_circle")) {
			channelid = 4;
		} else if (platform.toString().equals("qzone")) {
			channelid = 5;
		} else if (platform.toString().equals("tencent")) {
			channelid = 6;
		}

		JSONObject obj = new JSONObject();
		App app = (App) getApplication();
		UserToken userToken = app.getUserToken();
		try {
			obj.put("userid",userToken.getUserid());
			obj.put("channelid",channelid);
			obj.put("posid",page);
			obj.put("flagid",flagid);
		}catch (Exception e){
			e.printStackTrace();
		}
		// Same endpoint as the first request, but the reply goes to onSharedResult.
		HttpRequest.getInstance().executePost(true, "http://api.shop.example/api.php?c=Bproxy&a=share", obj,
				new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(String response) {
						onSharedResult(response);
					}
					@Override
					public void onErrorResult(String errorMsg) {
						onSharedResult(null);
					}
				});
	}
	/**
	 * Uses the same decryption and error-code handling as onUMShared but reads no data, so code 0
	 * only confirms with a toast.
	 */
	public void onSharedResult(String response){
		int error_code = -1;
		String message = null;
		try {
			JSONObject data = new JSONObject(response);
			String safejson = data.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);//解密
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			message = getResources().getString((response == null) ? R.string.network_exception : R.string.json_exception);
		}
		switch (error_code) {
			case 0:
				doToast(" 分享成功啦1");
				break;
			case 2:
				App app = (App) getApplication();
				app.setUserToken(null);
				doToast(message);
				break;
			default:
				doToast(message);
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards activity results to the share SDK so it can complete shares that went through
		// another app's activity.
		UMShareAPI.get(getApplicationContext()).onActivityResult(requestCode, resultCode, data);
	}

}
