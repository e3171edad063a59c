/*
 * Shows the user's credit summary, namely available credit, total credit and the amount due this
 * month, with links to the unpaid, bill and repayment record pages. getIousData posts the user id
 * and token and passes the decrypted reply to onAccount. onAccount fills the labels and stores the
 * amount due in a field that the month entry checks before opening the unpaid page. A status of 1
 * shows the credit layout, any other status the empty layout. The summary reloads on retry, after
 * a successful login and when a child page reports a paid status.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.SchoolIousDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;

import java.text.DecimalFormat;

import org.json.JSONObject;

// 赊销信用
public class SchoolIousPage extends PageSingle {
	/**
	 * Request codes used to route child-page results in onPagementResult.
	 */
	private static final int REQUEST_LOGIN = 1;
	
	private static final int REQUEST_UNPAID = 2;
	private static final int REQUEST_IOUS_BILL = 2;
	
	ImageView creditText = null;
	TextView availableCredit = null;
	TextView allCredit = null;
	
	LinearLayout itemLayout = null;
	FrameLayout monthFrame = null;
	TextView monthText = null;
	
	FrameLayout iousFrame = null;
	FrameLayout recordFrame = null;
	
	ImageView loadImage = null;
	
	TextView returnText = null;
	FrameLayout networkFrame = null;
	
	SchoolIousDialog iousDialog = null;
	
	FrameLayout nullLoan = null;
	TextView nullText = null;
	
	/**
	 * Amount due this month from the last successful reply; it starts at 0, so the month entry
	 * refuses to open before data arrives.
	 */
	float amount = 0f;
	
	@Override
	public void onBuild() {
		super.onBuild();
		this.setContentView(R.layout.school_ious_page);
		
		iousDialog = new SchoolIousDialog(this);
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				close();
			}
		});
		
		creditText = (ImageView) findViewById(R.id.creditText);
		availableCredit = (TextView) findViewById(R.id.availableCredit);
		allCredit = (TextView) findViewById(R.id.allCredit);
		
		itemLayout = (LinearLayout) findViewById(R.id.itemLayout);
		monthFrame = (FrameLayout) findViewById(R.id.monthFrame);
		monthText = (TextView) findViewById(R.id.monthText);
		
		iousFrame = (FrameLayout) findViewById(R.id.iousFrame);
		recordFrame = (FrameLayout) findViewById(R.id.recordFrame);
		
		loadImage = (ImageView) findViewById(R.id.loadImage);
		
		nullLoan = (FrameLayout) findViewById(R.id.nullLoan);
		nullText = (TextView) findViewById(R.id.nullText);
		
		// The info icon explains that available credit is total minus used credit, and that used
		// credit only recovers once fully repaid.
		creditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String message = "您的可用额度=总额度-已用额度\n\n" +
						"已用额度全部还清后才会恢复";
				iousDialog.setIousMessage(message);
				iousDialog.show();
			}
		});
		
		monthFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only a positive amount opens the unpaid page; 0 or a negative value shows a
				// toast instead.
				if(amount > 0f) {
					PageIntent intent = new PageIntent(SchoolIousPage.this, MonthUnpaidPage.class);
					startPagementForResult(intent, REQUEST_UNPAID);
				} else {
					doToast("您无待还金额");
				}
			}
		});
		
		iousFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PageIntent intent = new PageIntent(SchoolIousPage.this, IousBillPage.class);
				startPagementForResult(intent, REQUEST_IOUS_BILL);
			}
		});
		
		recordFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PageIntent intent = new PageIntent(SchoolIousPage.this, RepaymentRecordPage.class);
				// Opened without a result, so returning from the record list does not reload this
				// page.
				startPagement(intent);
			}
		});
		
		returnText = (TextView) findViewById(R.id.returnText);
		networkFrame = (FrameLayout) findViewById(R.id.networkFrame);
		returnText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getIousData();
			}
		});
		
		getIousData();
	}
	
	/**
	 * Each call shows the loader and starts a new request; with no network it only shows
	 * networkFrame and returns.
	 */
	private void getIousData() {
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if(!JSONUtils.isNetwork(getActivity())) {return;}
		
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
		
		HttpRequest.getInstance().executePost(true,
				"https://api.campus-shop.example/api.php?c=Ious&a=index", json, 
				new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String result) {
				onAccount(result);
			}
			@Override
			public void onErrorResult(String error) {
				onAccount(null);
			}
		});
	}
	
	/**
	 * Fills the summary from a reply, or from null on a transport error. The local credit values
	 * default to 0 and status to -1, so a success without a data object shows zero credit and the
	 * empty layout.
	 */
	private void onAccount(String result) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		float ious_credit = 0f;
		float available_credit = 0f;
		int status = -1;

		String message = null;
		int error_code = -1;
		try {
			JSONObject json = new JSONObject(result);
			// 检查网关加密
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			// Values are read only on success with a data object; amount is a field and keeps its
			// previous value otherwise.
			if (error_code == 0) {
				if (JSONUtils.getJSONObjectText(json, "data")) {
					json = json.getJSONObject("data");
					JSONUtils.getJSONInt(json, "id");
					ious_credit = JSONUtils.getJSONFloat(json, "ious_credit");
					available_credit = JSONUtils.getJSONFloat(json, "available_credit");
					amount = JSONUtils.getJSONFloat(json, "amount");
					status = JSONUtils.getJSONInt(json, "status");
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			// A null result marks the transport-error path and picks network_exception, otherwise
			// json_exception.
			message = getResources().getString(result == null ?
					R.string.network_exception : R.string.json_exception);
		}
		
		if(error_code == 0) {
			allCredit.setVisibility(status == 1 ? View.VISIBLE : View.GONE);
			itemLayout.setVisibility(status == 1 ? View.VISIBLE : View.GONE);
			
			// 有商品显示否则显示空布局
			nullLoan.setVisibility(status == 1 ? View.GONE : View.VISIBLE);
			nullText.setText(status == 1 ? "" : "还没有商品哦,\n快去购买吧!!");
			
			// The pattern keeps at least one integer digit and always two decimals: 1234.5 becomes
			// 1234.50 and 0 becomes 0.00.
			availableCredit.setText(new DecimalFormat("##########0.00").format(available_credit) + "");
			allCredit.setText("总额度" + new DecimalFormat("##########0.00").format(ious_credit) + "元");
			monthText.setText(new DecimalFormat("##########0.00").format(amount) + "");
		} else {
			// Error code 2 is handled as an expired session: the token is dropped and the login
			// page is opened for a result.
			if(error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	
	/**
	 * A child page's result reloads the summary only with RESULT_OK, non-null extras and the
	 * matching true flag: "login" from the login page, "payStatus" from the unpaid and bill pages.
	 */
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle extras) {
		switch (requestCode) {
		case REQUEST_LOGIN:
			if(resultCode == Activity.RESULT_OK && extras != null) {
				if(extras.getBoolean("login")) {
					getIousData();
				}
			}
			break;
		case REQUEST_UNPAID: // REQUEST_IOUS_BILL uses the same code
			// A true payStatus means a payment went through, so the credit figures and amount due
			// are fetched again.
			if(resultCode == Activity.RESULT_OK && extras != null) {
				if(extras.getBoolean("payStatus")) {
					getIousData();
				}
			}
			break;
		}
	}

}
