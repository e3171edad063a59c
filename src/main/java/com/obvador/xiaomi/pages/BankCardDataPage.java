/*
 * Loads and shows the user's bank card, and lets them accept two agreements before going on to the
 * signing page. onBuild wires the views and starts getCardData, which checks the network, shows a
 * spinner and posts the userid and token. Both the success and the error callback end in
 * onCardResult, with null standing for a failed request. onCardResult decrypts the response, fills
 * in the card and builds the two clickable agreement links. Error code 2 clears the token and
 * opens the login page, and a successful login reloads the card through onPagementResult.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.ImagePool;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.tools.RegHelper;

import org.json.JSONObject;

/**
 * 银行卡详情
 * @ClassName BankCardDataPage
 */
public class BankCardDataPage extends PageSingle{
	
	/**
	 * Request code that lets onPagementResult recognise the login page's result.
	 */
	private static final int REQUEST_LOGIN = 0x01;
	
	ImageView bankLogo = null;
	TextView  bankName = null;
	TextView  bankId = null;
	ImageView agreeImage = null;
	TextView  agreeText = null;
	Button    sureBttn = null;
	ImageView loadImage = null;
	TextView  returnText = null;
	FrameLayout networkFrame = null;
	
	/**
	 * Titles and URLs of the two agreements, filled by onCardResult and read later by the link
	 * click handlers, so a tap uses the values from the last successful load.
	 */
	String fuwu_title = "";
	String shouquanshu_title = "";
	String fuwu_url = "";
	String shouquanshu_url = "";
	
	
	public void onBuild() {
		super.onBuild();
		
		setContentView(R.layout.bank_card_data_page);
		
		ImageView appBack = (ImageView)this.findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				close();
			}
		});
		
		bankLogo = (ImageView)this.findViewById(R.id.bankLogo);
		bankName = (TextView)this.findViewById(R.id.bankName);
		bankId = (TextView)this.findViewById(R.id.bankId);
		agreeImage = (ImageView)this.findViewById(R.id.agreeImage);
		agreeText = (TextView)this.findViewById(R.id.agreeText);
		sureBttn = (Button)this.findViewById(R.id.sureBttn);
		loadImage = (ImageView)this.findViewById(R.id.loadImage);
		
		// The image's selected state serves as the agree checkbox, and the confirm button is
		// enabled exactly while it is selected.
		agreeImage.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				agreeImage.setSelected(!agreeImage.isSelected());
				sureBttn.setEnabled(agreeImage.isSelected());
			}
		});
		sureBttn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// Re-checks agreement on tap; with it given, the signing page opens with commitId
				// 1.
				if(!agreeImage.isSelected()){
					doToast("请阅读并同意《信用借贷服务协议》《征信授权书》");
					return;
				}else{
					PageIntent intent = new PageIntent(BankCardDataPage.this,ElectronSignPage.class);
					Bundle extras = new Bundle();
					extras.putInt("commitId", 1);
					intent.setExtras(extras);
					startPagement(intent);
				}
			}
		});
		
		returnText = (TextView)this.findViewById(R.id.returnText);
		networkFrame = (FrameLayout)this.findViewById(R.id.networkFrame);
		
		// The retry text in the no-network frame runs the load again.
		returnText.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				getCardData();
			}
		});
		
		getCardData();
	}

	//获取银行卡基本信息
	private void getCardData(){
		
		// With no network the frame is shown and no request is made; with a network it is hidden
		// before loading.
		boolean is = JSONUtils.isNetwork(getActivity());
		networkFrame.setVisibility(is?View.GONE:View.VISIBLE);
		if(!is){
			return;
		}
		// The shared App.drawable animation is the spinner; onCardResult clears it whatever the
		// outcome.
		loadImage.setImageDrawable(App.drawable);
		loadImage.setVisibility(View.VISIBLE);
		App.drawable.start();
		JSONObject json = new JSONObject();
		App app = (App)getApplication();
		UserToken user = app.getUserToken();
		// Any failure here, including a null user token, is only printed, and the request is still
		// sent with the fields added so far.
		try{
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// The error callback passes null, so parsing in onCardResult fails and the
		// network_exception message is chosen.
		HttpRequest.getInstance().executePost(true,
		                                      "http://api.lending.example/api.php?c=TakeCash&a=bankCardInfo",
		                                      json,
		                                      new HttpRequest.ResultListener() {
        	                                     public void onRightResult(String result) {
        	                                         onCardResult(result);
        	                                     }
        	                                     public void onErrorResult(String error) {
        	                                         onCardResult(null);
        	                                     }
		                                      });
	}
	
	//获取银行卡基本信息
	private void onCardResult(String result){
		
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		int    error_code = -1;
		String message = null;
		
		//银行卡信息
		String banknumber = "";
		String bank = "";
		String banc_img = "";
		
		// The reply is an envelope whose safejson string is decrypted into the real JSON carrying
		// error_code, message and data.
		try{
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			
			if(error_code == 0){
				// Card fields are read only when error_code is 0 and data is present; otherwise
				// they stay as empty strings.
				if(JSONUtils.getJSONObjectText(json, "data")){
					json = json.getJSONObject("data");
					banknumber = JSONUtils.getJSONString(json, "banknumber");
					bank = JSONUtils.getJSONString(json, "bank");
					banc_img = JSONUtils.getJSONString(json, "banc_img");
					
					fuwu_title = JSONUtils.getJSONString(json, "fuwu_title");
					fuwu_url = JSONUtils.getJSONString(json, "fuwu_url");
					shouquanshu_title = JSONUtils.getJSONString(json, "shouquanshu_title");
					shouquanshu_url = JSONUtils.getJSONString(json, "shouquanshu_url");
				}
			}
		}catch(Exception e){
			// Any parse or decrypt failure forces error_code to -1. A null result (error callback)
			// gives network_exception; a malformed reply gives json_exception.
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
				result == null ? R.string.network_exception : R.string.json_exception
			);
		}
		
		if(error_code == 0){
			//设置银行卡的值
			ImagePool.getInstance().displayCloudImage(bankLogo, banc_img);
			bankName.setText(bank);
			bankId.setText(RegHelper.getBankCard(banknumber, 4));
			
			//协议可点击操作
			SpannableString spannable = new SpannableString(fuwu_title);
			spannable.setSpan(
				new ClickableSpan() {
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setColor(0xFF199DE8);
						ds.setUnderlineText(false);
					}
        			@Override
					public void onClick(View widget) {
						if(JSONUtils.isNetwork(getActivity())){
        					PageIntent intent = new PageIntent(BankCardDataPage.this,WebViewPage.class);
        					Bundle extras = new Bundle();
        					extras.putString("title", fuwu_title);
        					extras.putString("url", fuwu_url);
        					extras.putBoolean("isShare", false);
        					intent.setExtras(extras);
        					startPagement(intent);
        				}
					}
        		},
        		0,
        		fuwu_title.length(),
        		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        	);
        	// A transparent highlight stops a background flash on the tapped link.
        	agreeText.setHighlightColor(Color.TRANSPARENT);
        	// append adds to whatever text the view already holds rather than replacing it.
        	agreeText.append("本人已阅读并同意");
        	agreeText.append(spannable);
        	
        	//授权书可点击操作
        	SpannableString spannable1 = new SpannableString(shouquanshu_title);
        	spannable1.setSpan(
        		new ClickableSpan() {
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setColor(0xFF199DE8);
						ds.setUnderlineText(false);
					}
        			@Override
        			public void onClick(View widget) {
        				if(JSONUtils.isNetwork(getActivity())){
        					PageIntent intent = new PageIntent(BankCardDataPage.this,WebViewPage.class);
        					Bundle extras = new Bundle();
        					extras.putString("title", shouquanshu_title);
        					extras.putString("url", shouquanshu_url);
        					extras.putBoolean("isShare", false);
        					intent.setExtras(extras);
        					startPagement(intent);
        				}
        			}
        		},
        		0,
        		shouquanshu_title.length(),
        		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        	);
        	agreeText.append(spannable1);
        	// ClickableSpan taps only fire when LinkMovementMethod is set on the view.
        	agreeText.setMovementMethod(LinkMovementMethod.getInstance());
        	
		}else{
			// Error code 2 is handled as a lost login: the token is cleared and login is opened
			// for a result. The message is shown for every error.
			if(error_code==2){
				((App)getApplication()).setUserToken(null);
				PageIntent intent = new PageIntent(this,LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data){
		// The card is reloaded only when login returns RESULT_OK with the login flag true.
		switch(requestCode){
			case REQUEST_LOGIN:
				if(resultCode == Activity.RESULT_OK){
					if(data != null && data.getBoolean("login")){
						getCardData();
					}
				}
				break;
		}
	}
}
