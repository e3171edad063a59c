/*
 * Drives a password-reset screen where the user enters a phone number, requests an SMS code, then
 * submits that code with a new password. onBuild wires the views and listeners. The code button
 * calls sendPWDCode, whose reply goes to onPWDCodeResult; on success that method starts a
 * 60-second countdown that keeps the button disabled. The commit button runs commitNewPWD's local
 * checks before posting, and onResult closes the page on success. Both replies carry a "safejson"
 * field that GatewayUtils decrypts before error_code and message are read, and error_code 2 clears
 * the stored user token and opens LoginPage.
 */
package com.obvador.xiaomi.pages;

import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.tools.RegHelper;

import org.json.JSONObject;

public class PasswordResetPage extends PageSingle{
private EditText phoneEdit = null;
private EditText codeEdit = null;
private EditText pwdEdit = null;
/**
 * Holds the countdown created in onPWDCodeResult after a successful code request; each later
 * successful request replaces it with a new timer.
 */
CountDownTimer verifyTimer;
private TextView messageText = null;
ImageView img_error = null;
private Button codeBttn = null;
Button commitBttn = null;
LoadingDialog loadDialog = null;

@Override
public void onBuild()
{
	super.onBuild();
	setContentView(R.layout.password_reset_page);
	// Shown while the reset request is pending and hidden at the start of onResult, whether the
	// request succeeds or fails.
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
	
	phoneEdit = (EditText)this.findViewById(R.id.phoneEdit);
	codeEdit = (EditText)this.findViewById(R.id.codeEdit);
	pwdEdit = (EditText)this.findViewById(R.id.pwdEdit);
	messageText = (TextView)this.findViewById(R.id.messageText);
	img_error = (ImageView)this.findViewById(R.id.img_error);
	
	codeBttn = (Button)this.findViewById(R.id.codeBttn);
	commitBttn = (Button)this.findViewById(R.id.commitBttn);
	codeBttn.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The trimmed number is checked for emptiness first, then for format, so only a
			// well-formed number reaches sendPWDCode.
			String phone = phoneEdit.getText().toString().trim();
			if( TextUtils.isEmpty(phone) )
			{
				doToast("请输入您的手机号");
			}
			else if( !RegHelper.isMobileNO(phone) )
			{
				doToast("手机号格式不正确");
			}
			else
			{
				sendPWDCode(phone);
			}
		}
	});
	
	commitBttn.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			commitNewPWD();
		}
	});
	
	hideInputOnEnter(phoneEdit);
	phoneEdit.addTextChangedListener(new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			// Any edit clears the validation message left by commitNewPWD.
			messageText.setText("");
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			String phone = phoneEdit.getText().toString().trim();
			String code = codeEdit.getText().toString().trim();
			String pwd = pwdEdit.getText().toString().trim();
			// The commit button is enabled only when all three trimmed fields are non-empty. Each
			// field's watcher repeats the same check, so the state stays right whichever field
			// changes. For example, a password of only spaces trims to length 0 and keeps the
			// button disabled.
			commitBttn.setEnabled(phone.length() > 0 && code.length() > 0 && pwd.length() > 0);
		}
	});
	codeEdit.addTextChangedListener(new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			messageText.setText("");
			// The code field also hides the error icon that commitNewPWD shows for code problems.
			img_error.setVisibility(View.GONE);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			String phone = phoneEdit.getText().toString().trim();
			String code = codeEdit.getText().toString().trim();
			String pwd = pwdEdit.getText().toString().trim();
			commitBttn.setEnabled(phone.length() > 0 && code.length() > 0 && pwd.length() > 0);
		}
	});
	pwdEdit.addTextChangedListener(new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			messageText.setText("");
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			String phone = phoneEdit.getText().toString().trim();
			String code = codeEdit.getText().toString().trim();
			String pwd = pwdEdit.getText().toString().trim();
			commitBttn.setEnabled(phone.length() > 0 && code.length() > 0 && pwd.length() > 0);
		}
	});
}


 private void sendPWDCode(String phone)
{
	// Without a network the request is skipped and the code button keeps its enabled state and
	// label.
	if( !JSONUtils.isNetwork(getActivity()) )
	{
		doToast(R.string.no_network);
	}
	else
	{
		JSONObject obj = new JSONObject();
		try {
			obj.put("phonenumber", phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The button is disabled before the request so it cannot be tapped again while the request
		// is pending. onPWDCodeResult re-enables it right away on failure, or when the countdown
		// finishes on success.
		codeBttn.setEnabled(false);
		codeBttn.setText("正在获取");
		HttpRequest request = HttpRequest.getInstance();
		request.executePost(true,"http://api.loanapp.example/api.php?c=User&a=sendResetpasswordCode",obj,new HttpRequest.ResultListener()
 		{

			@Override
			public void onRightResult(String response)
			{
				onPWDCodeResult(response);
			}

			@Override
			public void onErrorResult(String errorMsg)
			{
				// A transport failure is passed as null, so parsing fails in onPWDCodeResult and
				// its catch picks the network-exception text instead of the JSON one.
				onPWDCodeResult(null);
			}
 			
 		});
	}
}
	
public void onPWDCodeResult(String response)
{
	String message = null;
	// The value -1 stands for no usable reply. It stays -1 whenever parsing fails, so the else
	// branch runs and restores the button.
	int error_code = -1;
	try
	{
		JSONObject json = new JSONObject(response);
		String safejson=  (String) json.get("safejson");
		safejson=GatewayUtils.jsonDecrypt(safejson);
		json = new JSONObject(safejson);
		error_code = json.getInt("error_code");
		message = json.getString("message");
	} catch (Exception e) {
		e.printStackTrace();
		message = getResources().getString(response==null?R.string.network_exception:R.string.json_exception);
	}
	if( error_code == 0 )
	{//开始倒计时
		// The timer runs 60000 ms with 1000 ms ticks. onTick shows whole seconds left because
		// integer division drops the remainder, so 59400 ms shows "59s". onFinish restores the
		// original label and re-enables the button.
		verifyTimer = new CountDownTimer(60000, 1000){
			@Override
			public void onTick(long millisUntilFinished) {
				codeBttn.setText(millisUntilFinished / 1000 + "s");
			}
			@Override
			public void onFinish() {
				codeBttn.setEnabled(true);
				codeBttn.setText("获取验证码");
			}
		};
		verifyTimer.start();
	}
	else
	{
		codeBttn.setEnabled(true);
		codeBttn.setText("获取验证码");
		doToast(message);
		// For error 2 the token is cleared and LoginPage is opened after the toast, but this page
		// is not closed.
		if( error_code == 2 )
		{//用户失效
			App app = (App)this.getApplication(); 
			app.setUserToken(null);
			
			PageIntent intent = new PageIntent(this,LoginPage.class);
			this.startPagement(intent);
		}
	}
}
	
private void commitNewPWD()
{
	String phone = phoneEdit.getText().toString().trim();
	String code = codeEdit.getText().toString().trim();
	String pwd = pwdEdit.getText().toString().trim();

	// The checks run in order and the first failure writes its message to messageText, so no
	// request is sent.
	if (TextUtils.isEmpty(phone)) {
		messageText.setText("请填写手机号");
	} else
		if (!RegHelper.isMobileNO(phone)) {
			messageText.setText("手机号格式不正确");
		} else
		if(TextUtils.isEmpty(code)){
			img_error.setVisibility(View.VISIBLE);
			messageText.setText("请填写短信认证码");
		} else
			if (code.length() != 4) {
				img_error.setVisibility(View.VISIBLE);
				messageText.setText("请填写完整短信认证码");
			} else
			if(TextUtils.isEmpty(pwd)){
				messageText.setText("请设置登录密码");
			}else if(pwd.length() < 6){
				messageText.setText("请输入 6-16位数字、字母组合登录密码");
			}else if(!JSONUtils.isNetwork(getActivity())){
					doToast(R.string.no_network);
			}else{
					// The dialog is shown before the post, and onResult hides it on every path.
					loadDialog.show();
					JSONObject json = new JSONObject();
					try {
						json.put("phonenumber", phone);
						json.put("password", pwd);
						json.put("messagecode", code);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					HttpRequest request = HttpRequest.getInstance();
					request.executePost(true,"http://api.loanapp.example/api.php?c=User&a=resetPassword",json,new HttpRequest.ResultListener()
					{
						@Override
						public void onRightResult(String response) {
							onResult(response);
						}
						@Override
						public void onErrorResult(String errorMsg) {
							onResult(null);
						}
					});
				}
	}
	
	public void onResult(String response) {
		loadDialog.hide();
		String message = null;
		int error_code = -1;
		JSONObject json;
		try {
			json = new JSONObject(response);
			String safejson= (String) json.get("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json,"message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					response == null ? R.string.network_exception
							: R.string.json_exception);
		}

		// On success the server's message is shown as a toast and the page closes.
		if (error_code == 0) {
			doToast(message);
			close();
		} else {
			// For error 2 LoginPage is opened first and the message is shown afterwards.
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
}
