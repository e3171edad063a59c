/*
 * Shows the result of an approved loan application and lets the user cancel it. On build it wires
 * the view listeners and posts userid and token to the repayment-rule endpoint, then fills the
 * status, amount, rule and time texts from the reply. The rule-frame dialog reuses the total
 * amount and stage list stored by that reply. Cancelling goes through a confirm dialog and a
 * second post. Both replies carry an encrypted "safejson" field that is decrypted and parsed
 * before error_code is read, and error_code 2 sends the user to the login page.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.ConfirmDialog;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.dialog.RepayRuleDialog;
import com.obvador.xiaomi.dialog.StageObject;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditSuccessPage extends PageSingle {
	/**
	 * Request code for the login page opened by onGetResult; onPagementResult matches it to reload
	 * the rule after a successful login.
	 */
	private final static int REQUEST_LOGIN = 1;
	
	TextView statuText = null, accountText = null, cancelOrder = null;
	FrameLayout ruleFrame = null;
	TextView ruleText = null, timeText = null, messageText = null;
	Button sureBttn = null;
	ImageView loadImage = null;
	
	/**
	 * Replaced with a fresh list at the start of each onGetResult call, before parsing. After a
	 * failed reply the dialog shows no installments, or only those parsed before the failure.
	 */
	List<StageObject> stagelist = null;
	RepayRuleDialog ruleDialog = null;
	ConfirmDialog dialog = null;
	
	/**
	 * Set only from a successful rule reply and kept for the rule dialog, whose message shows
	 * realmoney_total.
	 */
	String realmoney = "",realmoney_total="";
	
	TextView returnText = null;
	FrameLayout networkFrame = null;
	LoadingDialog loadDialog = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		
		setContentView(R.layout.audit_success_page);
		
		ruleDialog = new RepayRuleDialog(this);
		dialog = new ConfirmDialog(this);
		loadDialog = new LoadingDialog(this);
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		statuText = (TextView) findViewById(R.id.statuText);
		cancelOrder = (TextView) findViewById(R.id.cancelOrder);
		accountText = (TextView) findViewById(R.id.accountText);
		ruleFrame = (FrameLayout) findViewById(R.id.ruleFrame);
		// Shows the repayment-rule dialog with the amount and list left by the most recent
		// onGetResult call.
		ruleFrame.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				StatService.onEvent(getApplicationContext(), "locan_repaytan", "pass", 1);
				ruleDialog.setTitel("还款规则");
				ruleDialog.setMessage("总金额：￥"+realmoney_total);
				ruleDialog.setDatalist(stagelist);
				ruleDialog.show();
			}
		});
		
		cancelOrder.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.setMessage("确定要取消此次的借款申请？");
				// Confirming calls getCancelOrder; only the negative button hides the dialog.
				dialog.setPositiveButton("确定", new PageDialog.OnClickListener() {
					@Override
					public void onClick(PageDialog dialog) {
						getCancelOrder();
					}
				});
				dialog.setNegativeButton("取消", new PageDialog.OnClickListener() {
					@Override
					public void onClick(PageDialog dialog) {
						dialog.hide();
					}
				});
				dialog.show();
			}
		});
		
		ruleText = (TextView) findViewById(R.id.ruleText);
		timeText = (TextView) findViewById(R.id.timeText);
		messageText = (TextView) findViewById(R.id.messageText);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		sureBttn = (Button) findViewById(R.id.sureBttn);
		sureBttn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				PageIntent intent_btn = new PageIntent(AuditSuccessPage.this, BankCardDataPage.class);
				startPagement(intent_btn);
			}
		});
		
		returnText = (TextView) findViewById(R.id.returnText);
		networkFrame = (FrameLayout) findViewById(R.id.networkFrame);
		// Retry link inside the offline frame; it reruns the status request, which also recomputes
		// whether the frame is shown.
		returnText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getApplyStatus();
			}
		});
		
		// Initial load; with no network this only shows networkFrame and sends no request.
		getApplyStatus();
	}
	
	/**
	 * Posts userid and token to the cancel endpoint while the loading dialog is shown. A transport
	 * error calls onDeleteResult with null so the handler can pick the network-exception text.
	 */
	private void getCancelOrder() {
		if( !JSONUtils.isNetwork(getActivity()) ) {
			doToast(R.string.no_network);
		} else {
			loadDialog.show();
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			
			// A failure while building the body is only logged; the request is still sent with
			// whatever fields were set.
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true, "https://api.loanapp.example/api.php?c=TakeCash&a=cancelLoan", json, new HttpRequest.ResultListener(){
				@Override
				public void onRightResult(String response) {
					onDeleteResult(response);
				}
				@Override
				public void onErrorResult(String errorMsg) {
					onDeleteResult(null);
				}
			});
		}
	}
	
	private void onDeleteResult(String response){
		App app = (App) getApplication();
		// Hidden first, so the loading dialog closes on every outcome, including parse failures.
		loadDialog.hide();
		int error_code = -1;
		String message = "";
		
		// The outer JSON holds only "safejson", an encrypted string that GatewayUtils turns into
		// the JSON carrying error_code and message. A null response, a missing field or a failed
		// decrypt all fall into the catch.
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			// A transport error passes null, so new JSONObject(null) throws and the
			// network-exception text is used. A malformed body yields the JSON-exception text
			// instead; error_code is forced to -1 in both cases.
			message = getResources().getString(response==null?R.string.network_exception:R.string.json_exception);
		}
		
		if( error_code == 0 ) {
			doToast(message);
			// On success every page is closed and App is asked to refresh the home page.
			closeAll();
			app.updateHomePage();
		}else {
			if(error_code==2) {
				// Opened without a request code, so no reload follows this login. The toast is
				// shown in either case.
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	private void getApplyStatus(){
		// networkFrame is visible only when offline. Online, the shared App.drawable animation
		// plays in loadImage until onGetResult clears it, and both outcomes go to onGetResult.
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity())?View.GONE:View.VISIBLE);
		if( JSONUtils.isNetwork(getActivity()) ) {
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
    		JSONObject json = new JSONObject();
    		App app = (App) getApplication();
    		UserToken user = app.getUserToken();
    		try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
    		HttpRequest.getInstance().executePost(true, "https://api.loanapp.example/api.php?c=TakeCash&a=repaymentRule", json, new HttpRequest.ResultListener(){
				@Override
				public void onRightResult(String response) {
					onGetResult(response);
				}
				@Override
				public void onErrorResult(String errorMsg) {
					onGetResult(null);
				}
    		});
		}
	}
	/**
	 * 还款规则
	 * @param response
	 */
	public void onGetResult(String response) {
		// Stops the loading animation before the reply is read, whatever the outcome.
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		int error_code = -1;
		String message = "";
		
		JSONArray array = null;
		String this_time = "", rule = "", str = "";
		JSONObject jsonChild;
		stagelist = new ArrayList<StageObject>();
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			// The data block is read only when error_code is 0 and JSONUtils.getJSONObjectText
			// accepts the "data" key. Otherwise the texts and amounts keep their previous values.
			if( error_code == 0 &&
					JSONUtils.getJSONObjectText(json, "data")) {
				json = json.getJSONObject("data");
				realmoney = JSONUtils.getJSONString(json, "realmoney");
				realmoney_total = JSONUtils.getJSONString(json, "realmoney_total");
				JSONUtils.getJSONString(json, "fenqitimes");
				this_time = JSONUtils.getJSONString(json, "this_time");
				rule = JSONUtils.getJSONString(json, "rule");
				str = JSONUtils.getJSONString(json, "str");
				if (JSONUtils.getJSONObjectText(json, "rule_info")) {
					array = json.getJSONArray("rule_info");
					StageObject sto;
					// Each rule_info element becomes one StageObject holding its money, time and
					// periods strings. For example, a three-element array gives three rows in the
					// rule dialog.
					for (int index = 0; index < array.length(); index++) {
						jsonChild = array.getJSONObject(index);
						sto = new StageObject(
								JSONUtils.getJSONString(jsonChild, "money"),
								JSONUtils.getJSONString(jsonChild, "time"),
								JSONUtils.getJSONString(jsonChild, "periods"));
						stagelist.add(sto);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(response==null?R.string.network_exception:R.string.json_exception);
		}
		
		// The visible texts change only on success. For example, a realmoney of "500" shows as
		// "500元".
		if( error_code == 0 ) {
			statuText.setText(str);
			accountText.setText(realmoney+"元");
			ruleText.setText(rule);
			timeText.setText(this_time);
		}else {
			// The stored token is cleared and login is opened for a result, so onPagementResult
			// can rerun the request afterwards.
			if(error_code==2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Reloads only when the login page returns RESULT_OK with a bundle whose "login" boolean
		// is true. A cancelled or failed login leaves the page as it is.
		if( requestCode==REQUEST_LOGIN &&
    			resultCode==Activity.RESULT_OK &&
    			data!=null &&
    			data.getBoolean("login") ){
			getApplyStatus();
		}
	}
}
