/*
 * Lets a logged-in user set a six-character payment password entered twice. Each change in the two
 * SpecialEdit fields runs editableButtonStatus, which enables the confirm button only when both
 * fields hold six characters and match. requestLogin repeats these checks on trimmed text, then
 * posts the password with the stored user id and token. onGetLogin decrypts the "safejson" reply.
 * On error_code 0 it returns RESULT_OK to the caller with a "password" flag and closes the page;
 * on error_code 2 it clears the token and opens LoginPage.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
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
import com.obvador.xiaomi.widget.SpecialEdit;

import org.json.JSONObject;

public class PasswordSetPage extends PageSingle{
SpecialEdit setEdit = null;
SpecialEdit setaginEdit = null;
TextView messageText = null;
Button confirmBttn = null;
LoadingDialog loadDialog = null;

@Override
public void onBuild()
{
	super.onBuild();
	setContentView(R.layout.password_set_page);
	loadDialog = new LoadingDialog(this);
	
	ImageView appBack = (ImageView)this.findViewById(R.id.appBack);
	appBack.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			close();
		}
	});
	
	setEdit = (SpecialEdit)this.findViewById(R.id.setEdit);
	setaginEdit = (SpecialEdit)this.findViewById(R.id.setaginEdit);
	messageText = (TextView)this.findViewById(R.id.messageText);
	confirmBttn = (Button)this.findViewById(R.id.confirmBttn);
	
	confirmBttn.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The keyboard is hidden before validation, so the message or toast is not covered.
			hideInputMethod();
			requestLogin();
		}
	});
	
	setEdit.addTextChangedListener(new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			// Any edit clears the previous message. The mismatch text from editableButtonStatus is
			// written later, in afterTextChanged, so it survives this clearing.
			messageText.setText("");
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			editableButtonStatus();
		}

		});
	setaginEdit.addTextChangedListener(new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			messageText.setText("");
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			editableButtonStatus();		
		}

		});
	hideInputOnEnter(setaginEdit);
}

private void requestLogin()
{
	String paypswd = setEdit.getText().toString().trim();
	String paypswd_agin = setaginEdit.getText().toString().trim();
	// The checks run in order and stop at the first failure. For example, "123456" and "123457"
	// pass the length checks and fail on the equality check.
	if(TextUtils.isEmpty(paypswd)){
		messageText.setText("请设置您的交易密码");
	}else if( paypswd.length() != 6 ){
		messageText.setText("请输入完整的交易密码");
	}else if(TextUtils.isEmpty(paypswd_agin)){
		messageText.setText("请确认交易密码");
	}else if(paypswd_agin.length() != 6 ){
		messageText.setText("请输入正确交易密码");
	}else if(!paypswd.equals(paypswd_agin)){
		messageText.setText("您输入的二次交易密码不一致");
	}else if(!JSONUtils.isNetwork(getActivity())){
		doToast(R.string.no_network);
	}else{
		loadDialog.show();

		JSONObject json = new JSONObject();
		App app = (App)getApplication();
		// The user id and token come from the UserToken stored on App.
		UserToken user = app.getUserToken();
		try
		{
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
			// The confirmation copy is sent; the equality check above makes it identical to the
			// first entry.
			json.put("payment_password", paypswd_agin);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		HttpRequest request = HttpRequest.getInstance();
		request.executePost(true,"http://api.loanapp.example/api.php?c=My&a=paymentPassword",json,new HttpRequest.ResultListener()
		{
			@Override
			public void onRightResult(String response) {
				onGetLogin(response);
			}

			@Override
			public void onErrorResult(String errorMsg) {
				// A transport failure becomes null, so onGetLogin's catch chooses the
				// network-exception text.
				onGetLogin(null);
			}
		});
	}
}

private void onGetLogin(String response)
{
	loadDialog.hide();
	String message = null;
	int error_code = -1;
	try
	{
		JSONObject json = new JSONObject(response);
		String safejson= (String) json.get("safejson");
		safejson = GatewayUtils.jsonDecrypt(safejson);
		json = new JSONObject(safejson);
		error_code = json.getInt("error_code");
		message = JSONUtils.getJSONString(json,"message");
	}
	catch (Exception e)
	{
		e.printStackTrace();
		// Forced back to -1 so that any parse failure takes the error branch.
		error_code = -1;
		message = getResources().getString(response==null?R.string.network_exception:R.string.json_exception);
	}
	
	if (error_code == 0) {
		Bundle bundle = new Bundle();
		// The caller reads this "password" flag from the result bundle to learn that setup
		// succeeded.
		bundle.putBoolean("password", true);
		this.setResult(Activity.RESULT_OK, bundle);
		close();
	} else {
		if (error_code == 2) {
			App app = (App) getApplication();
			app.setUserToken(null);
			PageIntent intent = new PageIntent(this, LoginPage.class);
			startPagement(intent);
		}
		doToast(message);
	}
}

/**
 * Only acts when the given view's id is confirmBttn; any other view is ignored.
 */
private void isEditable(View v,boolean status){
	switch (v.getId()) {
		
		case R.id.confirmBttn:
			confirmBttn.setEnabled(status);
			break;

		default:
			break;
	}
}
private void editableButtonStatus(){
	String paypswd = setEdit.getText().toString();
	String paypswd_agin = setaginEdit.getText().toString();
	// There are three outcomes. Both six and equal enables the button. Both six but different
	// shows the mismatch message and disables it. Either length other than six disables it, so
	// "123456" with "12345" keeps the button off. Untrimmed text is used here.
	if( paypswd.length() == 6 && paypswd_agin.length() == 6 && paypswd_agin.equals(paypswd)){
		isEditable(confirmBttn,true);
	}else if( paypswd.length() == 6 && paypswd_agin.length() == 6 && !paypswd_agin.equals(paypswd)){
		messageText.setText("两次密码输入不一致");
		isEditable(confirmBttn,false);
	}else if(paypswd.length() != 6 || paypswd_agin.length() != 6 ){
		isEditable(confirmBttn,false);
	}
}
}
