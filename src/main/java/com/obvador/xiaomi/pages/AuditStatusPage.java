/*
 * Shows the current state of a loan application and drives the next action from it. onBuild binds
 * the views and sets up the back button, the repayment-rule dialog and the retry text, then calls
 * getApplyStatus. getApplyStatus posts the user id and token and routes both callbacks into
 * onGetResult. onGetResult decrypts the safejson envelope, stores status in a field and switches
 * labels, divider lines and colours by that status. The confirm button's handler later reads the
 * same field to choose where to go. Results from the login page and PerfectInformationOne come
 * back through onPagementResult and reload the status.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.ExplainDialog;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AuditStatusPage extends PageSingle {
/**
 * Request codes that tell the two results apart in onPagementResult.
 */
private static final int REQUEST_LOGIN = 1;
private static final int REQUEST_PERFECT = 2;
	
	TextView repaymentAgree = null;
	ImageView statuImage = null;
	TextView statuText = null;
	TextView accountTitle = null;
	TextView accountText = null;
	View accountLine = null;
	TextView fenqiText = null;
	View fenqiLine = null;
	TextView meiqiText = null;
	View meiqiLine = null;
	TextView timeTitle = null;
	TextView timeText = null;
	View timeLine = null;
	TextView messageText = null;
	Button sureBttn = null;
	ImageView loadImage = null;
	/**
	 * Stays -1 until a successful response with data sets it. While it is -1, or any value other
	 * than 2, 3, 5, 6 or 7, the confirm button does nothing.
	 */
	int status = -1;
	String rule;
	LoadingDialog loadDialog = null;
	ExplainDialog explainDialog = null;
	TextView returnText = null;
	FrameLayout networkFrame = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.audit_status_page);
		
		// Both dialogs are created once and reused on every click.
		this.loadDialog = new LoadingDialog(this);
		this.explainDialog = new ExplainDialog(this);
		
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes every page, then asks the App to refresh the home page.
				closeAll();
				App app = (App)AuditStatusPage.this.getApplication();
				app.updateHomePage();
			}
		});
		
		repaymentAgree = (TextView)findViewById(R.id.repaymentAgree);
		// Built once and shared by every click of the rule link.
		final List<String> agreelist = new ArrayList<String>();
		agreelist.add("1.等额等息按月还款；");
		agreelist.add("2.可提前还款，只收取剩余期数50%的服务费；");
		agreelist.add("3.借款人逾期还款的需支付相应的罚息。");
		repaymentAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Records an analytics event before the dialog opens.
            	StatService.onEvent(getApplicationContext(), "locan_repayrule", "pass",1);
            	explainDialog.setExplainTitel("还款说明");
            	explainDialog.setExplainDatalist(agreelist);
            	explainDialog.show();
            }
        });
		
		statuImage = (ImageView)findViewById(R.id.statuImage);
		statuText = (TextView)findViewById(R.id.statuText);
		accountTitle = (TextView)findViewById(R.id.accountTitle);
		accountText = (TextView)findViewById(R.id.accountText);
		accountLine = findViewById(R.id.accountLine);
		fenqiText = (TextView)findViewById(R.id.fenqiText);
		fenqiLine = findViewById(R.id.fenqiLine);
		meiqiText = (TextView)findViewById(R.id.meiqiText);
		meiqiLine = findViewById(R.id.meiqiLine);
		timeTitle = (TextView)findViewById(R.id.timeTitle);
		timeText = (TextView)findViewById(R.id.timeText);
		timeLine = findViewById(R.id.timeLine);
		messageText = (TextView)findViewById(R.id.messageText);
		
		loadImage = (ImageView)findViewById(R.id.loadImage);
		
		sureBttn = (Button)findViewById(R.id.sureBttn);
		sureBttn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				App app = (App)getApplication();
				// Statuses 2, 5 and 7 close everything and refresh home. Status 3 opens
				// PerfectInformationOne with styeId 4 and waits for its result, while 6 opens
				// ElectronSignPage with commitId 1 and expects none.
				if(status == 2) {
					closeAll();
					app.updateHomePage();
					
				} else if (status == 3 ) {
					PageIntent intent = new PageIntent(AuditStatusPage.this, PerfectInformationOne.class);
					Bundle bundle = new Bundle();
					bundle.putInt("styeId", 4);
					intent.setExtras(bundle);
					startPagementForResult(intent, REQUEST_PERFECT);
					
				} else if(status == 5) {
					closeAll();
					app.updateHomePage();
					
				} else if(status == 6) {
					StatService.onEvent(getApplicationContext(), "locan_signresubmit", "pass",1);
					PageIntent intent = new PageIntent(AuditStatusPage.this, ElectronSignPage.class);
					Bundle bundle = new Bundle();
					bundle.putInt("commitId", 1);
					intent.setExtras(bundle);
					startPagement(intent);
					
				} else if(status == 7) {
					closeAll();
					app.updateHomePage();
				}
			}
		});
		returnText = (TextView)findViewById(R.id.returnText);
		networkFrame = (FrameLayout)findViewById(R.id.networkFrame);
		returnText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getApplyStatus();
			}
		});
		
		getApplyStatus();
	}
	
	private void getApplyStatus() {
		// Offline shows the banner and sends nothing, so the view keeps what it last displayed.
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if(JSONUtils.isNetwork(getActivity())) {
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
			
			JSONObject paramsJSON = new JSONObject();
			App app = (App)getApplication();
			UserToken userToken = app.getUserToken();
			// If a put fails, the exception is only printed and the request still goes out.
			try {
				paramsJSON.put("userid", userToken.getUserid());
				paramsJSON.put("token", userToken.getToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both callbacks go to onGetResult; an error passes null so the catch block shows the
			// network message.
			HttpRequest.getInstance().executePost(true, "http://api.lender.example/api.php?c=Applyforloan&a=applystatus", paramsJSON, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String response) {
					onGetResult(response);
				}
				@Override
				public void onErrorResult(String error) {
					onGetResult(null);
				}
			});
		}
	}
	
	public void onGetResult(String response) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		int error_code = -1;
		String message = "";
		
		// Empty defaults let a success without data still render; fenqiText then shows only the
		// suffix.
		String money = "";
		String time = "";
		
		String fenqitimes = "";
		String fenqi_money = "";
		try {
			JSONObject resultJSON = new JSONObject(response);
			String safejson = resultJSON.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			resultJSON = new JSONObject(safejson);
			error_code = resultJSON.getInt("error_code");
			message = JSONUtils.getJSONString(resultJSON, "message");
			if(error_code == 0) {
				boolean isnull = JSONUtils.getJSONObjectText(resultJSON, "data");
				if(isnull) {
					resultJSON = resultJSON.getJSONObject("data");
					money = JSONUtils.getJSONString(resultJSON, "money");
					time = JSONUtils.getJSONString(resultJSON, "time");
					rule = JSONUtils.getJSONString(resultJSON, "rule");
					// status is assigned only when data is present; otherwise it keeps its
					// previous value, which drives both the layout below and the button.
					status = JSONUtils.getJSONInt(resultJSON, "status");
					fenqitimes = JSONUtils.getJSONString(resultJSON, "fenqitimes");
					fenqi_money = JSONUtils.getJSONString(resultJSON, "fenqi_money");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			// Any parse or decrypt failure forces error_code -1 and the toast branch.
			message = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
		}
		
		if(error_code == 0) {
			// Statuses 3 and 6 form one group: red text, no status image, divider lines shown and
			// the resubmit label. Every other status gets blue text, the image, no lines and the
			// confirm label. The repayment link appears only for statuses 2 and 5.
			repaymentAgree.setVisibility((status == 2 || status == 5) ? View.VISIBLE : View.GONE);
			statuImage.setVisibility((status == 3 || status == 6) ? View.GONE : View.VISIBLE);
			
			statuText.setText(message);
			statuText.setTextColor(getResources().getColor((status == 3 || status == 6) ? R.color.colordd2e44 : R.color.color199de8));
			
			// Only status 2 gets the first label; every other status gets the second.
			accountTitle.setText((status == 2) ? "申请金额" : "取现金额");
			accountLine.setVisibility((status == 3 || status == 6) ? View.VISIBLE : View.GONE);
			accountText.setText(money);
			
			timeTitle.setText((status == 3 || status == 6) ? "申请提交日期" : "提交日期" );
			timeLine.setVisibility((status == 3 || status == 6) ? View.VISIBLE : View.GONE);
			timeText.setText(time);
			
			fenqiLine.setVisibility((status == 3 || status == 6) ? View.VISIBLE : View.GONE);
			// The count gets a suffix, e.g. "12" becomes "12期".
			fenqiText.setText(fenqitimes + "期");
			
			meiqiLine.setVisibility((status == 3 || status == 6) ? View.VISIBLE : View.GONE);
			meiqiText.setText(fenqi_money);
			
			sureBttn.setText((status == 3 || status == 6) ? "重新提交" : "确  认");
		} else {
			// error_code 2 clears the stored token and opens login for a result; the toast still
			// shows.
			if(error_code == 2) {
				App app = (App)getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// The two checks are independent. Each reloads only on RESULT_OK with its flag true, and a
		// missing flag reads as false, so nothing reloads.
		if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && data != null) {
			boolean isRefresh = data.getBoolean("login");
			if(isRefresh) {
				getApplyStatus();
			}
		}
		
		if(requestCode == REQUEST_PERFECT && resultCode == Activity.RESULT_OK && data != null) {
			boolean isRefresh = data.getBoolean("information");
			if(isRefresh) {
				getApplyStatus();
			}
		}
	}
}
