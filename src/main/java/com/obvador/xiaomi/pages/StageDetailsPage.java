/*
 * Shows the repayment schedule for one loan. onBuild reads the loan id from the page extras, wires
 * the back button, the two agreement links and the retry text, then requests the schedule.
 * getStageData checks connectivity, shows a spinning loader and posts loanid, userid and token;
 * both the success and error callbacks go to onStag. onStag decrypts the "safejson" payload and
 * fills the total, the agreement URLs and a list of StageObject rows shown through StageAdapter.
 * Error code 2 clears the stored token and opens the login page, and a successful login reruns the
 * request.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StageDetailsPage extends PageSingle {
	
	/**
	 * Request code passed to the login page and matched in onPagementResult, so only that page's
	 * result triggers a reload.
	 */
	private final static int REQUEST_LOGIN = 1;
	
	TextView moneyText = null;
	ListView listView = null;
	
	List<StageObject> datalist = null;
	StageAdapter mAdapter = null;
	ImageView loadImage = null;
	
	/**
	 * Sent as "loanid" in every schedule request.
	 */
	int loanid = 0;
	TextView returnText = null;
	FrameLayout networkFrame = null;
	
	TextView agreeText = null;
	String fuwu_title = "";
	String shouquanshu_title = "";
	
	/**
	 * Start empty, are filled by onStag, and are read only when a link is tapped, so a tap before
	 * a response arrives opens an empty URL.
	 */
	String fuwu_url = "";
	String shouquanshu_url = "";
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.stage_details_page);
		
		loanid = getExtras().getInt("loanid");
		loadImage = (ImageView)findViewById(R.id.loadImage);
		
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		moneyText = (TextView)findViewById(R.id.moneyText);
		listView = (ListView)findViewById(R.id.listView);
		
		agreeText = (TextView)findViewById(R.id.agreeText);
		// The span covers the whole string, from 0 to its length, so every character is clickable.
		SpannableString serviceStr = new SpannableString("《信用借款服务协议》");
		serviceStr.setSpan(new ClickableSpan(){
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				// Opaque ARGB blue with no underline, so the link reads as coloured text.
				ds.setColor(0xFF199DE8);
				ds.setUnderlineText(false);
			}
			@Override
			public void onClick(View widget) {
				PageIntent intent = new PageIntent(StageDetailsPage.this, WebViewPage.class);
				Bundle extras = new Bundle();
				extras.putString("title", "《信用借款服务协议》");
				extras.putString("url", fuwu_url);
				extras.putBoolean("isShare", false);
				intent.setExtras(extras);
				startPagement(intent);
			}
		},0,"《信用借款服务协议》".length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// A transparent highlight stops a tapped link from leaving a coloured background behind.
		agreeText.setHighlightColor(0x00000000);
		// The final text is "已签署合同" followed by the two links, in the order they are appended.
		agreeText.append("已签署合同");
		agreeText.append(serviceStr);
		
		SpannableString authStr = new SpannableString("《征信授权书》");
		authStr.setSpan(new ClickableSpan(){
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(0xFF199DE8);
				ds.setUnderlineText(false);
			}
			@Override
			public void onClick(View widget) {
				PageIntent intent = new PageIntent(StageDetailsPage.this, WebViewPage.class);
				Bundle extras = new Bundle();
				extras.putString("title", "《征信授权书》");
				extras.putString("url", shouquanshu_url);
				extras.putBoolean("isShare", false);
				intent.setExtras(extras);
				startPagement(intent);
			}
		},0,"《征信授权书》".length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		agreeText.append(authStr);
		// Without LinkMovementMethod the ClickableSpans receive no taps and the text stays static.
		agreeText.setMovementMethod(LinkMovementMethod.getInstance());
		
		returnText = (TextView)findViewById(R.id.returnText);
		networkFrame = (FrameLayout)findViewById(R.id.networkFrame);
		// Retry target inside the no-network frame; it reruns the same request.
		returnText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getStageData();
			}
		});
		
		getStageData();
	}
	
	private void getStageData(){
		// The no-network frame is visible exactly when there is no connection, and in that case no
		// request is sent and the loader stays hidden.
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if(JSONUtils.isNetwork(getActivity())){
			// App.drawable is a shared animation, started here and removed again in onStag.
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
			
			JSONObject json = new JSONObject();
			UserToken user = ((App) getApplication()).getUserToken();
			// Failures from put are only logged; the request is still sent with whatever fields
			// were set.
			try {
				json.put("loanid", loanid);
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			HttpRequest.getInstance().executePost(true, "http://api.loanapp.example/api.php?c=Repayment&a=repayRule", json, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String response) {
					onStag(response);
				}
				@Override
				public void onErrorResult(String errorMsg) {
					// Passing null makes the JSON parse throw, so the catch block chooses the
					// network-exception message.
					onStag(null);
				}
			});
		}
	}
	
	private void onStag(String response){
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		// A fresh list is built on every response, but the adapter is replaced only on success, so
		// after an error the previous rows stay on screen.
		datalist = new ArrayList<StageObject>();
		
		// If error_code is 0 but "data" is absent, the page shows 0.00 and an empty list.
		int error_code = 0;
		String message = "";
		float amount = 0;
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			// The real result is wrapped in "safejson" and must be decrypted before error_code can
			// be read.
			safejson = GatewayUtils.jsonDecrypt(safejson);
			
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if(error_code == 0){
				if(JSONUtils.getJSONObjectText(json, "data")){
					JSONObject data = json.getJSONObject("data");
					amount = JSONUtils.getJSONFloat(data, "amount");
					
					JSONUtils.getJSONFloat(data, "faxi_amount");
					JSONUtils.getJSONFloat(data, "realmoney");
					JSONUtils.getJSONFloat(data, "fee");
					
					fuwu_title = JSONUtils.getJSONString(data, "fuwu_title");
					fuwu_url = JSONUtils.getJSONString(data, "fuwu_url");
					shouquanshu_title = JSONUtils.getJSONString(data, "shouquanshu_title");
					shouquanshu_url = JSONUtils.getJSONString(data, "shouquanshu_url");
					
					JSONUtils.getJSONString(data, "realmoney_desc");
					
					// Each rulelist entry becomes one row; a missing array or a missing isfinish
					// throws, and the whole response is then treated as a JSON error.
					JSONArray array = data.getJSONArray("rulelist");
					for(int i=0; i<array.length(); i++){
						JSONObject object = array.getJSONObject(i);
						int isfinish = object.getInt("isfinish");
						String date = JSONUtils.getJSONString(object, "date");
						String periods = JSONUtils.getJSONString(object, "periods");
						float itemAmount = JSONUtils.getJSONFloat(object, "amount");
						float itemFee = JSONUtils.getJSONFloat(object, "fee");
						datalist.add(new StageObject(isfinish, date, periods, itemAmount, itemFee));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			// A null response means the request failed; any other exception means a malformed or
			// undecryptable reply.
			message = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
		}
		if(error_code == 0){
			// The pattern always gives at least one integer digit and exactly two decimals: 1234.5
			// becomes "1234.50" and 0.3 becomes "0.30".
			moneyText.setText(new StringBuilder(String.valueOf(new DecimalFormat("##########0.00").format(amount))).toString());
			mAdapter = new StageAdapter(getLayoutInflater(), datalist);
			listView.setAdapter(mAdapter);
		}else{
			// error code 2: the login token is no longer valid
			if(error_code == 2){
				((App)getApplication()).setUserToken(null);
				PageIntent intent = new PageIntent(StageDetailsPage.this, LoginPage.class);
				// The login outcome comes back through onPagementResult.
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			// The toast is shown for every non-zero code, including 2.
			doToast(message);
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Reloads only when the login page returns RESULT_OK with a non-null bundle whose "login"
		// flag is true.
		if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && data != null && data.getBoolean("login")){
			getStageData();
		}
	}

	/**
	 * Shows the list it was given without copying it; a new adapter is created for each successful
	 * response.
	 */
	class StageAdapter extends BaseAdapter{
		
		LayoutInflater inflater = null;
		List<StageObject> datalist = null;

		public StageAdapter(LayoutInflater inflater, List<StageObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}

		@Override
		public int getCount() {
			return datalist.size();
		}
		@Override
		public Object getItem(int position) {
			return datalist.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and every field is set below so a reused row keeps nothing
			// from its previous item.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_stage_details, null);
			}
			TextView timeText = (TextView)convertView.findViewById(R.id.timeText);
			TextView stageText = (TextView)convertView.findViewById(R.id.stageText);
			ImageView stageStatus = (ImageView)convertView.findViewById(R.id.stageStatus);
			TextView moneyText = (TextView)convertView.findViewById(R.id.moneyText);
			
			StageObject stag = datalist.get(position);
			
			// An isfinish of 1 greys the text and shows the status icon; any other value uses dark
			// text and makes the icon invisible while it still keeps its space.
			timeText.setTextColor(getResources().getColor(stag.isfinish == 1 ? R.color.colora3b2bd : R.color.color383838));
			stageText.setTextColor(getResources().getColor(stag.isfinish == 1 ? R.color.colora3b2bd : R.color.color383838));
			
			stageStatus.setVisibility(stag.isfinish == 1 ? View.VISIBLE : View.INVISIBLE);
			moneyText.setTextColor(getResources().getColor(stag.isfinish == 1 ? R.color.colora3b2bd : R.color.color383838));
			
			timeText.setText(stag.date);
			stageText.setText(stag.periods);
			// The shown figure is amount plus fee: amount 100 and fee 5 give "105.00元" in doubly
			// enlarged text, followed by "(含服务费5.00)".
			moneyText.setText(Html.fromHtml("<big><big>"+new DecimalFormat("##########0.00").format(stag.amount+stag.fee)+"元</big></big>(含服务费"+new DecimalFormat("##########0.00").format(stag.fee)+")"));
			return convertView;
		}
	}

	/**
	 * One period of the schedule as parsed from a rulelist entry; amount and fee are kept apart so
	 * the adapter can show both the total and the fee.
	 */
	class StageObject{
		int isfinish;
		String date;
		String periods;
		float amount;
		float fee;
		public StageObject(int isfinish, String date, String periods,
				float amount, float fee) {
			this.isfinish = isfinish;
			this.date = date;
			this.periods = periods;
			this.amount = amount;
			this.fee = fee;
		}
	}
}
