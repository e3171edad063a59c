/*
 * Runs a phone-number registration screen where the user enters a phone number, an SMS code and a
 * password, ticks an agreement, and registers with a remote API. onBuild finds the views and wires
 * the listeners. Pressing codeBttn checks the phone and calls getCodeMessage, whose reply goes to
 * onCodeResult; on success that starts a 60-second countdown stored in verifyTimer, which onClose
 * cancels. confirmBttn calls startRegister, which checks every field in order and posts; the reply
 * is handled in onRegisterResult. Both result handlers unwrap an encrypted "safejson" field before
 * reading error_code, and a null response means a network failure.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.View;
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
import com.obvador.xiaomi.tools.DeviceUuidFactory;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.tools.RegHelper;

import org.json.JSONObject;

public class RegisterPage extends PageSingle {

	EditText phoneEdit = null;
	TextView phonreError = null;
	View phoneLine = null;
	EditText codeEdit = null;
	Button codeBttn = null;
	ImageView img_error = null;
	View codeLine = null;
	EditText pwdEdit = null;
	View pwdLine = null;
	TextView messageError = null;
	ImageView agreeImage = null;
	ImageView eye_img = null;
	TextView agreeText = null;
	Button confirmBttn = null;
	/**
	 * Shown by startRegister just before the register request, and hidden by onRegisterResult on
	 * both success and failure.
	 */
	LoadingDialog loadDialog = null;
	boolean confir = false;
	boolean isChick = false;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.register_page);
		loadDialog = new LoadingDialog(this);
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		
		phoneEdit = (EditText) findViewById(R.id.phoneEdit);
		phonreError = (TextView) findViewById(R.id.phonreError);
		phoneLine = findViewById(R.id.phoneLine);
		codeEdit = (EditText) findViewById(R.id.codeEdit);
		codeBttn = (Button) findViewById(R.id.codeBttn);
		img_error = (ImageView) findViewById(R.id.img_error);
		codeLine = findViewById(R.id.codeLine);
		pwdEdit = (EditText) findViewById(R.id.pwdEdit);
		pwdLine = findViewById(R.id.pwdLine);
		messageError = (TextView) findViewById(R.id.messageError);
		agreeImage = (ImageView) findViewById(R.id.agreeImage);
		agreeText = (TextView) findViewById(R.id.agreeText);
		confirmBttn = (Button) findViewById(R.id.confirmBttn);
		eye_img = (ImageView) findViewById(R.id.eye_img);
		
		// Each focus listener copies its field's focus state onto the focusable flag of the
		// underline view below it.
		phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				phoneLine.setFocusable(hasFocus);
			}
		});
		codeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				codeLine.setFocusable(hasFocus);
			}
		});
		pwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				pwdLine.setFocusable(hasFocus);
			}
		});
		// The three text watchers and the agreement click all use one rule: confirmBttn is enabled
		// only when the trimmed phone, code and password are all non-empty and agreeImage is
		// selected. For example, a phone of "   " trims to "" and keeps the button disabled.
		phoneEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Typing in the phone field clears both the inline phone error and the shared
				// message error left by an earlier startRegister.
				phonreError.setText("");
				messageError.setText("");
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				String phone = phoneEdit.getText().toString().trim();
				String code = codeEdit.getText().toString().trim();
				String pwd = pwdEdit.getText().toString().trim();
				
				confirmBttn.setEnabled(phone.length() > 0 && code.length() > 0 && pwd.length() > 0 && agreeImage.isSelected());
			}
		});
		eye_img.setOnClickListener(new PsdVisibleChangeListener(eye_img,pwdEdit));
		codeEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Any edit to the code hides the error icon that startRegister shows for a missing
				// or short code.
				img_error.setVisibility(View.GONE);
				messageError.setText("");
			}
			public void afterTextChanged(Editable s) {
				String phone = phoneEdit.getText().toString().trim();
				String code = codeEdit.getText().toString().trim();
				String pwd = pwdEdit.getText().toString().trim();
				
				confirmBttn.setEnabled(phone.length() > 0 && code.length() > 0 && pwd.length() > 0 && agreeImage.isSelected());
			}
		});
		pwdEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				messageError.setText("");
			}
			public void afterTextChanged(Editable s) {
				String phone = phoneEdit.getText().toString().trim();
				String code = codeEdit.getText().toString().trim();
				String pwd = pwdEdit.getText().toString().trim();
				
				confirmBttn.setEnabled(phone.length() > 0 && code.length() > 0 && pwd.length() > 0 && agreeImage.isSelected());
			}
		});
		
		// The phone is checked here before any request is made, and failures appear as a toast
		// rather than in phonreError.
		codeBttn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideInputMethod();
				String phone = phoneEdit.getText().toString().trim();
				if (TextUtils.isEmpty(phone)) {
					doToast("请输入您的手机号");
				} else if (!RegHelper.isMobileNO(phone)) {
					doToast("手机号格式不正确");
				} else {
					getCodeMessage(phone);
				}
			}
		});
		confirmBttn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideInputMethod();
				startRegister();
			}
		});
		agreeImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggling the agreement is not a text change, so no watcher fires; the enable
				// rule has to be re-checked here.
				agreeImage.setSelected(!agreeImage.isSelected());
				String phone = phoneEdit.getText().toString().trim();
				String code = codeEdit.getText().toString().trim();
				String pwd = pwdEdit.getText().toString().trim();
				
				confirmBttn.setEnabled(phone.length() > 0 && code.length() > 0 && pwd.length() > 0 && agreeImage.isSelected());
			}
		});
		
		// The clickable span covers the whole bracketed title. Tapping it opens WebViewPage with a
		// title, a url and isShare set to false.
		SpannableString spStr = new SpannableString("《用户服务协议》");
		spStr.setSpan(new ClickableSpan() {
		  @Override
		  public void updateDrawState(TextPaint ds) {
		    super.updateDrawState(ds);
		    ds.setColor(Color.parseColor("#199DE8"));
		    ds.setUnderlineText(false);
		  }
		  @Override
		  public void onClick(View widget) {
			  PageIntent intent = new PageIntent(RegisterPage.this, WebViewPage.class);
		      Bundle extras = new Bundle();
		      extras.putString("title", "《用户服务协议》");
		      extras.putString("url", "https://api.lendapp.example/index.php?s=/Home/Xieyi/protoco.html");
		      extras.putBoolean("isShare", false);
		      intent.setExtras(extras);
		      startPagement(intent);
		  }
		}, 0, "《用户服务协议》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// A transparent highlight stops the link from flashing a background color when tapped.
		agreeText.setHighlightColor(Color.TRANSPARENT);
		agreeText.append("我已阅读并同意");
		agreeText.append(spStr);
		// Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, so the
		// link would not open.
		agreeText.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Cancelling the countdown stops its callbacks from updating codeBttn after the page is
	 * closed.
	 */
	public void onClose() {
		if (verifyTimer != null) {
			verifyTimer.cancel();
		}
	}
	
	/**
	 * Set only when onCodeResult receives error_code 0; it stays null until the first code is sent
	 * successfully.
	 */
	CountDownTimer verifyTimer;
	public void getCodeMessage(String phone) {
		if (!JSONUtils.isNetwork(getActivity())) {
			doToast(R.string.no_network);
		} else {
			JSONObject params = new JSONObject();
			try {
				// A failed put is only logged; the request is still sent with whatever params
				// holds.
				params.put("phonenumber", phone);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// The button is locked and shows a busy label so the request cannot be repeated. Only
			// onCodeResult unlocks it: at once on failure, or when the countdown ends.
			codeBttn.setEnabled(false);
			codeBttn.setSelected(true);
			codeBttn.setText("正在获取");
			HttpRequest.getInstance().executePost(true, "https://api.lendapp.example/api.php?c=User&a=sendRegisterCode", params, new HttpRequest.ResultListener() {
				public void onErrorResult(String errorMsg) {
					// Passing null makes the JSON parse in onCodeResult throw, so the user sees
					// the network_exception string.
					onCodeResult(null);
				}
				public void onRightResult(String response) {
					onCodeResult(response);
				}
			});
		}
	}
	
	public void onCodeResult(String response) {
		String message = null;
		int error_code = -1;
		try {
			// A null response throws here, so it ends up in the catch block like a reply that
			// cannot be parsed.
			JSONObject json = new JSONObject(response);
			String safejson = (String) json.get("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");//返回码error_code，0是执行成功，其他是出错了
			message = json.getString("message");//返回码信息
		} catch (Exception ex) {
			ex.printStackTrace();
			error_code = -1;
			// The null check separates a transport failure (network_exception) from a reply that
			// could not be parsed (json_exception).
			message = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
		}
		
		if (error_code == 0) {
			// The timer runs 60000 ms with 1000 ms ticks. For example, a tick with 59000 ms left
			// shows "59s", and onFinish unlocks the button and restores its label.
			verifyTimer = new CountDownTimer(60000, 1000) {
				public void onTick(long millisUntilFinished) {
					codeBttn.setText(millisUntilFinished / 1000 + "s");
				}
				public void onFinish() {
					codeBttn.setEnabled(true);
					codeBttn.setSelected(false);
					codeBttn.setText("获取验证码");
				}
			};
			verifyTimer.start();
		} else {
			// On failure the button is reset at once, and the server's message, or the fallback
			// string, is shown as a toast.
			codeBttn.setEnabled(true);
			codeBttn.setSelected(false);
			codeBttn.setText("获取验证码");
			doToast(message);
		}
	}
	
	/**
	 * The checks run in order and stop at the first one that fails. Phone problems go to
	 * phonreError and all others to messageError. For example, a valid phone with code "123" fails
	 * the length-4 check and also shows img_error.
	 */
	public void startRegister() {
		String phone = phoneEdit.getText().toString().trim();
		String code = codeEdit.getText().toString().trim();
		String pwd = pwdEdit.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			phonreError.setText("请填写手机号");
		} else if (!RegHelper.isMobileNO(phone)) {
			phonreError.setText("手机号格式不正确");
		} else if (TextUtils.isEmpty(code)) {
			img_error.setVisibility(View.VISIBLE);
			messageError.setText("请填写短信认证码");
		} else if (code.length() != 4) {
			img_error.setVisibility(View.VISIBLE);
			messageError.setText("请填写完整短信认证码");
		} else if (TextUtils.isEmpty(pwd)) {
			messageError.setText("请设置登录密码");
		} else if (pwd.length() < 6) {
			messageError.setText("请输入 6-16位数字、字母组合登录密码");
		} else if (!agreeImage.isSelected()) {
			messageError.setText("请阅读并同意《借款合同信息》");
		} else if (!JSONUtils.isNetwork(getActivity())) {
			doToast(R.string.no_network);
		} else {
			// Nothing else is locked during the request; the loading dialog stays up until
			// onRegisterResult hides it.
			loadDialog.show();
			App app = (App) getApplication();
			JSONObject json = new JSONObject();
			try {
				json.put("phonenumber", phone);
				json.put("messagecode", code);
				json.put("password", pwd);
				json.put("uuid", new DeviceUuidFactory(getActivity()).getDeviceUuid());
				json.put("devicetoken", app.getJPushToken());
				json.put("phonetype", 2);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true, "https://api.lendapp.example/api.php?c=User&a=register", json, new HttpRequest.ResultListener() {
				public void onErrorResult(String errorMsg) {
					// The phone and password that were sent are passed along, so the credentials
					// saved on success match the ones registered.
					onRegisterResult(null, phone, pwd);
				}
				public void onRightResult(String response) {
					onRegisterResult(response, phone, pwd);
				}
			});
		}
	}
	
	public void onRegisterResult(String response, String phone, String pwd) {
		// The dialog is hidden first so it is dismissed on every outcome, including parse
		// failures.
		loadDialog.hide();
		String message = null;
		UserToken user = null;
		int error_code = -1;
		try {
			JSONObject json = new JSONObject(response);
			String safejson = (String) json.get("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			// A UserToken is built only when error_code is 0 and a data object is present. If data
			// is absent, user stays null and setUserToken receives null.
			if (error_code == 0 && JSONUtils.getJSONObjectText(json, "data")) {
				json = json.getJSONObject("data");
				int userid = json.getInt("userid");
				String username = json.getString("username");
				String token = json.getString("token");
				user = new UserToken(userid, username, token, "", "", "");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any missing field inside data also throws and lands here, which sets error_code to
			// -1 so the page stays open and shows a toast.
			error_code = -1;
			message = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
		}
		
		App app = (App) getApplication();
		if (error_code == 0) {
			app.saveLoginId(phone, pwd);
			app.setUserToken(user);
			
			Bundle extras = new Bundle();
			extras.putBoolean("register", true);
			// The "register" flag in the result extras tells the caller the page closed after a
			// new registration.
			setResult(Activity.RESULT_OK, extras);
			close();
		} else {
			doToast(message);
		}
	}

   // 密码可见变换监听类
   
 public  class PsdVisibleChangeListener implements View.OnClickListener{
	private ImageView eye_img;
	private EditText pwdEdit;
	
	public PsdVisibleChangeListener(ImageView eye_img,EditText pwdEdit){
		this.pwdEdit = pwdEdit;
		this.eye_img = eye_img;
	}
	
	/**
	 * The selected state of eye_img tracks visibility: selected means the password is shown in
	 * plain text. Each click flips it and swaps the transformation method, then moves the cursor
	 * back to the end of the text.
	 */
	@Override
	public void onClick(View v) {
       if(pwdEdit != null){
    	   if(eye_img.isSelected()){
    		   eye_img.setSelected(false);
    		   pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());//密码不可见
    		   pwdEdit.setSelection(pwdEdit.getText().length());
    		}else{
    		  eye_img.setSelected(true);
    		  pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());//密码可见
    		  pwdEdit.setSelection(pwdEdit.getText().length());
    		}
       }
	  }
	 }
}
