/*
 * Logs a user in with phone number and password. startLogin checks the input locally and posts it
 * with the push device token. onLoginResult decrypts the reply, stores the session in App and
 * returns RESULT_OK with login true before closing. Failures are shown in messageText instead of a
 * toast. Registration opens RegisterPage for a result and closes this page too when it reports
 * register true, without setting a login result.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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
import com.obvador.xiaomi.tools.RegHelper;

import org.json.JSONObject;

public class LoginPage extends PageSingle {
	
	private static final int USER_REGISTER=1;
	
	EditText phoneEdit=null;
	EditText passwordEdit=null;
	LoadingDialog loadDialog=null;
	ImageView loadImage=null;
	TextView messageText=null;
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.login_page);
		loadDialog=new LoadingDialog(this);
		// Adjust-pan moves the content up instead of resizing the window when the keyboard opens;
		// onFocus sets it again each time this page regains focus.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		ImageView appBack=(ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				close();
			}
			
		});
		phoneEdit=(EditText)findViewById(R.id.phoneEdit);
		messageText=(TextView)findViewById(R.id.messageText);
		App app=(App)getApplication();
		// Prefills the phone number that saveLoginId stored after the last successful login.
		phoneEdit.setText(app.getLoginId());
		passwordEdit=(EditText)findViewById(R.id.passwordEdit);
		Button loginBttn=(Button)findViewById(R.id.loginBttn);
		TextView forgetText=(TextView)findViewById(R.id.forgetText);
		TextView registerText=(TextView)findViewById(R.id.registerText);
		loadImage=(ImageView)findViewById(R.id.loadImage);
		
		loginBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideInputMethod();
				startLogin();
			}
			
		});
		forgetText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideInputMethod();
				PageIntent intent=new PageIntent(LoginPage.this, PasswordResetPage.class);
				startPagement(intent);
			}});
		registerText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideInputMethod();
				PageIntent intent=new PageIntent(LoginPage.this, RegisterPage.class);
				startPagementForResult(intent, USER_REGISTER);
			}
			
		});
	}
	
	@Override
	public void onFocus() {
		super.onFocus();
		
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	/**
	 * Checks run in order and stop at the first failure: empty phone, phone format via RegHelper,
	 * empty password, length outside 6 to 16, then network. Only when all of them pass is the
	 * request sent; e.g. a 5-character password gets the length toast and no request.
	 */
	private void startLogin(){
		final String phone=phoneEdit.getText().toString();
		final String password=passwordEdit.getText().toString();
		if(phone.equals("")){
			doToast("请输入手机号");
		}else if(!RegHelper.isMobileNO(phone)){
			doToast("手机号格式不正确");
		}else if(password.equals("")){
			doToast("请输入密码");
		}else if(password.length()<6 || password.length()>16){
			doToast("密码是6-16位");
		}else if(!JSONUtils.isNetwork(getActivity())){
			doToast(R.string.no_network);
		}else{
		loadImage.setImageDrawable(App.drawable);
		loadImage.setVisibility(View.VISIBLE);
		App.drawable.start();
		
		JSONObject json=new JSONObject();
		App app=(App)getApplication();
		try {
			json.put("phonenumber", phone);
			json.put("password", password);
			// devicetoken comes from the App push-token getter.
			json.put("devicetoken", app.getJPushToken());
			json.put("phonetype", 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
		HttpRequest.getInstance().executePost(true, "https://api.lender.example/api.php?c=User&a=login", json, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String result) {
				// phone and password are captured as finals, so the result handler saves exactly
				// what was sent even if the fields were edited meanwhile.
				onLoginResult(result, phone, password);
			}
			
			@Override
			public void onErrorResult(String errorInfo) {
				onLoginResult(null, phone, password);
			}
		});
		}
	}
	
	/**
	 * A null result makes the first parse throw, which gives network_exception. message is
	 * assigned on every path before use, either from the reply or in the catch.
	 */
	public void onLoginResult(String result, String phone, String password){
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		String message;
		int error_code=-1;
		UserToken user = null;
		try {
			JSONObject response=new JSONObject(result);
			Object obj=response.get("safejson");
			
			// The cast expects safejson to be a string; any other type throws ClassCastException,
			// which the catch treats like malformed JSON.
			String safejson=(String)obj;
			safejson=GatewayUtils.jsonDecrypt(safejson);
			JSONObject json=new JSONObject(safejson);
			error_code=json.getInt("error_code");
			message=JSONUtils.getJSONString(json, "message");
				if(error_code==0){
				json=json.getJSONObject("data");
				int userid=JSONUtils.getJSONInt(json, "userid");
				String username=JSONUtils.getJSONString(json, "username");
				String token=JSONUtils.getJSONString(json, "token");
				String picurl=JSONUtils.getJSONString(json, "picurl");
				JSONUtils.getJSONInt(json, "push_tags_new");
				JSONUtils.getJSONString(json, "push_tags");
				user=new UserToken(userid, username, token, picurl, "", "");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			message=getResources().getString(result==null?R.string.network_exception:R.string.json_exception);
		}
		App app=(App)getApplication();
		if(error_code==0){
			// Saving the phone number here lets the next LoginPage prefill it; callers such as
			// IousBillsDetailPage reload only when the login flag is true.
			app.saveLoginId(phone, password);
			app.setUserToken(user);
			Bundle data=new Bundle();
			data.putBoolean("login", true);
			setResult(Activity.RESULT_OK, data);
			close();
		}else{
			// Errors stay on the page in messageText, so the user can correct the fields and
			// retry.
			messageText.setText(message);
		}
	}
	

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back closes the page without setting a result and consumes the key; other keys return
		// false for default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			close();
			return true;
		}
		return false;
	}
	
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		if(requestCode==USER_REGISTER && resultCode==Activity.RESULT_OK){
			// A successful registration closes LoginPage as well, returning straight to the page
			// that opened the login.
			if(data!=null && data.getBoolean("register")){
				close();
			}
		}
		
	}
	
	
}
