/*
 * Lets the user submit the courier tracking number and courier company for a refund's return
 * shipment. The order and refund ids come from the page extras, and the confirm button checks that
 * both fields are non-empty after trimming. getReturnLogistics posts them with the user's id and
 * token, and onLogisticsResult decrypts the reply. On success it returns RESULT_OK with a
 * returnLogistics flag and closes the page; on error code 2 it clears the token and opens the
 * login page.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;

import org.json.JSONObject;

// 退款物流
public class ReturnLogistics extends PageSingle {
	
	EditText logistId = null;
	EditText logistName = null;
	Button sureBttn = null;
	LoadingDialog loadDialog = null;
	
	int order_id;
	int refundid;
	
	TextView returnText = null;
	FrameLayout networkFrame = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		this.setContentView(R.layout.return_logistics);
		
		loadDialog = new LoadingDialog(this);
		
		// Both ids are read once when the page is built and are sent unchanged with every
		// submission.
		order_id = this.getExtras().getInt("order_id");
		refundid = this.getExtras().getInt("refundid");
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				close();
			}
		});
		
		logistId = (EditText) findViewById(R.id.logistId);
		logistName = (EditText) findViewById(R.id.logistName);
		sureBttn = (Button) findViewById(R.id.sureBttn);
		
		sureBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String cour = logistId.getText().toString().trim();
				String firm = logistName.getText().toString().trim();
				
				// The tracking number is checked first, so with both fields empty only its prompt
				// is shown.
				if(TextUtils.isEmpty(cour)) {
					doToast("请填写快递单号");
					return;
				}
				if(TextUtils.isEmpty(firm)) {
					doToast("请填写快递公司");
					return;
				}
				getReturnLogistics(cour,firm);
			}
		});
	}
	
	private void getReturnLogistics(String cour, String firm) {
		// Without network it only toasts and returns before the loading dialog is shown, so no
		// dialog is left open.
		if(!JSONUtils.isNetwork(getActivity())) {doToast(R.string.no_network); return;}
		loadDialog.show();
		
		JSONObject json = new JSONObject();
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		try {
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
			json.put("order_id", order_id);
			json.put("refundid", refundid);
			json.put("invoice_no", cour);
			json.put("invoice_name", firm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The error callback passes null, so onLogisticsResult reports a network exception rather
		// than a parse error.
		HttpRequest.getInstance().executePost(true,
				"https://api.campus-shop.example/api.php?c=Refund&a=saveLogistics", json, 
				new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String result) {
				onLogisticsResult(result);
			}
			@Override
			public void onErrorResult(String error) {
				onLogisticsResult(null);
			}
		});
	}
	
	private void onLogisticsResult(String result) {
		// Hidden first so the dialog closes on every outcome, including parse failures.
		loadDialog.hide();
		int error_code = -1;
		String message = null;
		
		try {
			JSONObject json = new JSONObject(result);
			// 检查网关加密
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			// A null result means the transport failed, so the network message is chosen;
			// otherwise the reply could not be parsed.
			message = getResources().getString(result == null ?
					R.string.network_exception : R.string.json_exception);
		}
		
		if(error_code == 0) {
			doToast(message);
			Bundle bundle = new Bundle();
			bundle.putBoolean("returnLogistics", true);
			// The calling page can read returnLogistics from the result extras to learn the
			// shipment was saved.
			setResult(Activity.RESULT_OK, bundle);
			close();
		} else {
			// The login page here is started without a result, so nothing is resubmitted after
			// sign-in.
			if(error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
		}
		
		// Runs for every outcome, so failures other than the session case still show the server or
		// exception message.
		doToast(message);
	}
}
