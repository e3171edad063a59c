/*
 * Shows the user's credit quota screen. onBuild wires the views and click handlers, then calls
 * getQuotaData, which checks the network, starts a loading animation and posts the stored userid
 * and token to the quota endpoint. Both the success and error callbacks go to onQuotaResult, which
 * decrypts the "safejson" payload, fills in the loan and ious figures and animates each QuotaView
 * with its used/total ratio. An error_code of 2 clears the token and opens LoginPage for a result,
 * and onPagementResult reloads the data once login reports success.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.obvador.xiaomi.widget.QuotaView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信用额度
 */
public class QuotaDetailPage extends PageSingle{
	/**
	 * Request code passed to startPagementForResult and matched in onPagementResult to recognise
	 * the return from LoginPage.
	 */
	private static final int REQUEST_LOGIN				= 1;
	ImageView creditImage								= null;			//信用总额度信息
	TextView totalAmount								= null;			//信用总额度
	QuotaView loanView									= null;			//借款额度视图
	TextView loanTotalAmount							= null;			//借款总额度
	TextView loanUsableText								= null;			//可用额度
	TextView loanUsedText								= null;			//已用额度
	QuotaView iousView									= null;			//白条额度视图
	TextView iousTotalAmount							= null;			//白条总额度
	TextView iousUsableText								= null;			//可用额度
	TextView iousUsedText								= null;			//已用额度
	ImageView loadImage									= null;			//缓冲图片
	FrameLayout networkFrame							= null;
	TextView returnText									= null;
	SchoolIousDialog iousDialog							= null;			//白条额度提示
	/**
	 * Stays -1 unless the page is opened with extras; then it takes the "styeId" int, which
	 * Bundle.getInt gives as 0 when the key is absent.
	 */
	int styeId											= -1;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.quota_detail_page);
		
		// Built once and reused on every creditImage click, which only swaps its message before
		// showing it.
		iousDialog	= new SchoolIousDialog(this);
		
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		View bottomView = findViewById(R.id.bottomView);
		FrameLayout bottomFrame = (FrameLayout)findViewById(R.id.bottomFrame);
		Bundle extras = this.getExtras();
		// The bottom view and bottom frame are made visible only when the page was opened with
		// extras.
		if(extras!=null){
			bottomView.setVisibility(View.VISIBLE);
			bottomFrame.setVisibility(View.VISIBLE);
			this.styeId = this.getExtras().getInt("styeId");
		}
		Button nextBttn = (Button)findViewById(R.id.nextBttn);
		nextBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageIntent intent =  new PageIntent(QuotaDetailPage.this, ApplyAmountPage.class);
				startPagement(intent);
			}
		});
		
		creditImage = (ImageView)findViewById(R.id.creditImage);
		creditImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iousDialog.setIousMessage("信用总额度=借款总额度+白条总额度");
				iousDialog.show();
			}
		});
		totalAmount = (TextView)findViewById(R.id.totalAmount);
		
		loanView = (QuotaView)findViewById(R.id.loanView);
		loanTotalAmount = (TextView)findViewById(R.id.loanTotalAmount);
		loanUsableText = (TextView)findViewById(R.id.loanUsableText);
		loanUsedText = (TextView)findViewById(R.id.loanUsedText);
		
		iousView = (QuotaView)findViewById(R.id.iousView);
		iousTotalAmount = (TextView)findViewById(R.id.iousTotalAmount);
		iousUsableText = (TextView)findViewById(R.id.iousUsableText);
		iousUsedText = (TextView)findViewById(R.id.iousUsedText);
		
		loadImage = (ImageView)findViewById(R.id.loadImage);
		networkFrame = (FrameLayout)findViewById(R.id.networkFrame);
		returnText = (TextView)findViewById(R.id.returnText);
		// Acts as the retry control inside networkFrame, which getQuotaData shows when there is no
		// network.
		returnText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getQuotaData();
			}
		});
		// First load happens as soon as the views are bound, because getQuotaData needs
		// networkFrame and loadImage to be set.
		getQuotaData();
	}
	
	/**
	 * 获取额度信息
	 */
	private void getQuotaData(){
		// networkFrame is shown exactly when there is no network, and the early return keeps the
		// loading animation from starting with no request to stop it.
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity())?View.GONE:View.VISIBLE);
		if(!JSONUtils.isNetwork(getActivity())) return;
		
		// App.drawable is shared at application level; onQuotaResult detaches and hides it again
		// on every outcome.
		loadImage.setImageDrawable(App.drawable); loadImage.setVisibility(View.VISIBLE);App.drawable.start();
		JSONObject json = new JSONObject();
		App app 		= (App)getApplication();
		UserToken user 	= app.getUserToken();
		// If a put fails, the request is still sent with whatever fields were added.
		try {
			json.put("userid", user.getUserid());			//用户ID
			json.put("token", user.getToken());				//随机TOKEN
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both callbacks end in onQuotaResult; the error path passes null so the catch block picks
		// the network_exception message.
		HttpRequest.getInstance().executePost(true,"https://api.quota-service.example/api.php?c=My&a=myAvailableCredit", json, new HttpRequest.ResultListener(){
			@Override
			public void onRightResult(String response) {
				onQuotaResult(response);
			}
			@Override
			public void onErrorResult(String errorMsg) {
				onQuotaResult(null);
			}
		});
	}
	
	/**
	 * 返回信息
	 */
	private void onQuotaResult(String response){
		loadImage.setImageDrawable(null); loadImage.setVisibility(View.GONE);
		// These defaults make every parse failure fall through to the toast branch with error_code
		// -1.
		int error_code 					= -1;
		String total 					= "";					//信用总额度
		String loan_total 				= "";					//借款总额
		String loan_total_txt			= "";					//借款说明
		String loan_canuse				= "";					//借款可用额度
		String loan_haduse				= "";					//借款已用额度
		String ious_total				= "";					//白条总额度
		String ious_total_txt			= "";					//白条说明
		String ious_canuse				= "";					//白条可用额度
		String ious_haduse				= "";					//白条已用额度
		String message					= "";
		
		try{
			// The outer object only carries the encrypted "safejson" string, which is decrypted
			// and parsed again to get error_code, message and data.
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");	//加密数据
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json	 = new JSONObject(safejson);
			error_code	 = json.getInt("error_code");		//错误代码
			message		 = JSONUtils.getJSONString(json, "message");
			// A success code without a "data" object is rethrown so it is reported as a JSON error
			// instead of showing empty figures.
			if(error_code==0&&JSONUtils.getJSONObjectText(json, "data")){ //成功
				JSONObject data		= json.getJSONObject("data");
				total			= JSONUtils.getJSONString(data, "total"); 
				String loandata	= JSONUtils.getJSONString(data, "loandata");
				String ioudata	= JSONUtils.getJSONString(data, "ioudata");
				// loandata and ioudata arrive as strings holding JSON, so each is parsed a second
				// time.
				JSONObject loan = new JSONObject(loandata);
				loan_total		= JSONUtils.getJSONString(loan, "total"); 
				loan_total_txt	= JSONUtils.getJSONString(loan, "total_txt"); 
				loan_canuse		= JSONUtils.getJSONString(loan, "canuse"); 
				loan_haduse		= JSONUtils.getJSONString(loan, "haduse"); 
				JSONObject ious = new JSONObject(ioudata);
				ious_total		= JSONUtils.getJSONString(ious, "total"); 
				ious_total_txt	= JSONUtils.getJSONString(ious, "total_txt"); 
				ious_canuse		= JSONUtils.getJSONString(ious, "canuse"); 
				ious_haduse		= JSONUtils.getJSONString(ious, "haduse"); 
			}else if(error_code==0){
				throw new JSONException("data");
			}
		}catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			// A null response means the request failed and selects network_exception; any other
			// failure selects json_exception.
			message = this.getResources().getString(response==null?R.string.network_exception:R.string.json_exception);
		}
		if(error_code==0){
			totalAmount.setText("¥" + this.setSingleStyle(total));
			// Progress is used over total, e.g. haduse 2500 and total 10000 give 0.25; a total of
			// 0 gives 0 instead of dividing by zero.
			this.loanView.startProgressAnimation(Float.valueOf(loan_total)>0?Float.valueOf(loan_haduse)/Float.valueOf(loan_total):0);
			loanTotalAmount.setText(loan_total_txt);
			loanUsableText.setText("¥" + this.setSingleStyle(loan_canuse));
			loanUsedText.setText("¥" + this.setSingleStyle(loan_haduse));
			this.iousView.startProgressAnimation(Float.valueOf(ious_total)>0?Float.valueOf(ious_haduse)/Float.valueOf(ious_total):0);
			iousTotalAmount.setText(ious_total_txt);
			iousUsableText.setText("¥" + this.setSingleStyle(ious_canuse));
			iousUsedText.setText("¥" + this.setSingleStyle(ious_haduse));
		}else if(error_code==2){
			App app = (App)getApplication();
			app.setUserToken(null);
			PageIntent intent =  new PageIntent(this, LoginPage.class);
			startPagementForResult(intent,REQUEST_LOGIN);
		}else{	
			// Any other code, including -1 from the catch block, shows the server or local message
			// as a toast.
			this.doToast(message);
		}
	}
	
	/**
	 * 数据样式（整数部分每三位加逗号）
	 */
	private String setSingleStyle(String money){
		// Empty input and the literal "null" both give an empty string, so the label shows only
		// "¥".
		if(money.equals("")||money.equals("null"))
			return "";
		
		String result = "";
		int count = 0;
		// Only the integer part is grouped and the fraction is appended unchanged. For
		// "1234567.89", counting from the right, commas go before positions 2 and 5, which gives
		// "1,234,567.89".
		if(money.indexOf(".")!=-1){
			String m1 = money.substring(0,money.indexOf("."));
			String m2 = money.substring(money.indexOf("."),money.length());
			for(int i=m1.length()-1; i>=0; i--){
				// The length check stops a leading comma when the leftmost digit falls on a group
				// boundary, so "123" stays "123".
				result = (m1.length()-1 != count)&&(count % 3==2)?(","+m1.charAt(i)) + result:m1.charAt(i) + result;
				count ++;
			}
			result = result + m2;
		}else{
			// With no decimal point the whole string is grouped the same way, so "45000" becomes
			// "45,000".
			for(int i=money.length()-1; i>=0; i--){
				result = (money.length()-1 != count)&&(count % 3==2)?(","+money.charAt(i)) + result:money.charAt(i) + result;
				count ++;
			}
		}
		return result;
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle bundle) {
		switch (requestCode) {
		case REQUEST_LOGIN:
			// The data is reloaded only when login returns RESULT_OK with a bundle whose "login"
			// flag is true; a cancelled login leaves the page as it was.
			if(resultCode == Activity.RESULT_OK&&bundle!=null&&bundle.getBoolean("login"))
				getQuotaData();
			break;
		}
	}
}
