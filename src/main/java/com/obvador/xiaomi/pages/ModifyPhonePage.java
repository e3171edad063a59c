/*
 * Changes the phone number bound to the logged-in account through an SMS code. codeBttn asks the
 * server to send a code to the entered phone. On success the button runs a 60-second countdown; on
 * failure it is re-enabled at once. confirmBttn checks the phone and a 4-character code and posts
 * them with the user token. Both replies are decrypted from "safejson", and error code 2 logs the
 * user out and opens LoginPage.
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

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.dialog.SingleDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.tools.RegHelper;

import org.json.JSONObject;

public class ModifyPhonePage extends PageSingle {

	EditText phoneEdit = null;
	EditText codeEdit = null;
	ImageView imgError = null;
	Button codeBttn = null;
	Button confirmBttn = null;
	
	/**
	 * Created anew for each successful code request; it keeps codeBttn disabled until onFinish
	 * runs.
	 */
	CountDownTimer verifyTimer = null;
	SingleDialog singleDialog = null;
	LoadingDialog loadDialog = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.modify_phone_page);
		
		singleDialog = new SingleDialog(this);
		loadDialog = new LoadingDialog(this);
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		phoneEdit = (EditText) findViewById(R.id.phoneEdit);
		final View phoneLine = findViewById(R.id.phoneLine);
		codeEdit = (EditText) findViewById(R.id.codeEdit);
		final View codeLine = findViewById(R.id.codeLine);
		imgError = (ImageView) findViewById(R.id.imgError);
		codeBttn = (Button) findViewById(R.id.codeBttn);
		confirmBttn = (Button) findViewById(R.id.confirmBttn);
		
		// Each underline view's focusable state follows the focus of its field, and any text
		// change sets it to true again.
		phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				phoneLine.setFocusable(hasFocus);
			}
		});
		

		codeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {	
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				codeLine.setFocusable(hasFocus);
			}
		});

		phoneEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				phoneLine.setFocusable(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				String phone = phoneEdit.getText().toString();
				String code = codeEdit.getText().toString();
				
				confirmBttn.setEnabled((phone.length() > 0) && (code.length() > 0));
			}
		});

		codeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				codeLine.setFocusable(true);
				// Any edit of the code hides the error mark that setModifyPwd shows for a missing
				// or wrong-length code.
				imgError.setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				String phone = phoneEdit.getText().toString().trim();
				String code = codeEdit.getText().toString().trim();

				confirmBttn.setEnabled((phone.length() > 0) && (code.length() > 0));
			}
		});

		codeBttn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// When offline the click does nothing at all, because the no-network toast in
				// getCodeMessage is never reached from here.
				if (JSONUtils.isNetwork(getActivity())) {
					String phone = phoneEdit.getText().toString().trim();
					if (TextUtils.isEmpty(phone)) {
						doToast("请输入您的手机号");
					} else if (!RegHelper.isMobileNO(phone)) {
						doToast("手机号格式不正确");
					} else {
						getCodeMessage(phone);
					}
				}
			}
		});

		confirmBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setModifyPwd();
			}
		});
	}
	
	public void getCodeMessage(String phone) {
		if (!JSONUtils.isNetwork(getActivity())) {
			doToast(R.string.no_network);
		} else {
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("phone", phone);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Disabling the button before the post stops repeated requests; onCodeResult either
			// starts the countdown or re-enables it.
			codeBttn.setEnabled(false);
			codeBttn.setText("正在获取");
			
			String url = "http://api.shop.example/api.php?c=My&a=messagecode";
			HttpRequest.getInstance().executePost(true, url, json, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String result) {
					onCodeResult(result);
				}
				
				@Override
				public void onErrorResult(String result) {
					onCodeResult(null);
				}
			});
		}
	}
	
	

	public void onCodeResult(String result) {
		int error_code = 0;
		String message = null;
		try {
			// A null result makes the constructor throw, which gives error_code -1 and the network
			// message.
			JSONObject json = new JSONObject(result);
			String safejson = (String) json.get("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			// getString throws when "message" is absent, so a reply without it is treated as
			// failure with the JSON-error text, even if error_code was 0.
			message = json.getString("message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					null == result ? R.string.network_exception : R.string.json_exception);
		}

		if (0 == error_code) {
			// Ticks every second for 60 seconds; the label shows whole seconds left by integer
			// division, so 59500 ms shows "59s".
			verifyTimer = new CountDownTimer(60 * 1000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					codeBttn.setText(String.valueOf(millisUntilFinished / 1000)+"s");
				}
				@Override
				public void onFinish() {
					codeBttn.setEnabled(true);
					codeBttn.setText("获取验证码");
				}
			};
			verifyTimer.start();
		} else {
			codeBttn.setEnabled(true);
			codeBttn.setText("获取验证码");
			doToast(message);
			// Unlike the update reply, the toast here is shown before LoginPage is opened.
			if (2 == error_code) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
		}
	}

	/**
	 * Rules are checked in order: phone not empty, phone format, code not empty, code exactly 4
	 * characters; the last two also show imgError.
	 */
	private void setModifyPwd() {
		String phone = phoneEdit.getText().toString().trim();
		String code = codeEdit.getText().toString().trim();
		
		if (TextUtils.isEmpty(phone)) {
			doToast("请输入手机号");
			return;
		}  else if (!RegHelper.isMobileNO(phone)) {
			doToast("请填写正确的11位手机号码");
			return;
		} else if (TextUtils.isEmpty(code)) {
			doToast("请填写验证码");
			imgError.setVisibility(View.VISIBLE);
			return;
		} else if (code.length() != 4) {
			doToast("请填写正确验证码");
			imgError.setVisibility(View.VISIBLE);
			return;
		}

		// The request is sent only after all checks pass and the network is available; loadDialog
		// stays visible until onResult.
		if (!JSONUtils.isNetwork(getActivity())) {
			doToast(R.string.no_network);
		} else {
			loadDialog.show();
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("phone", phone);
				json.put("messagecode", code);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String url = "http://api.shop.example/api.php?c=My&a=updetaPhone";
			HttpRequest.getInstance().executePost(true, url, json, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String result) {
					onResult(result);
				}
				
				@Override
				public void onErrorResult(String result) {
					onResult(null);
				}
			});
		}

	}
	
	/**
	 * Decodes the update reply in the same way as onCodeResult, but reads the message through
	 * JSONUtils.getJSONString.
	 */
	public void onResult(String result) {
		loadDialog.hide();
		int error_code = 0;
		String message = null;
		try {
			JSONObject json = new JSONObject(result);
			String safejson = (String) json.get("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					null == result ? R.string.network_exception
							: R.string.json_exception);
		}

		// On success the page is closed only when the dialog's button is pressed.
		if (0 == error_code) {
			singleDialog.setMessage("下次直接用新手机号登陆，密码不变");
			singleDialog.show();
			singleDialog.setPositiveButton("知道了", new PageDialog.OnClickListener() {	
				@Override
				public void onClick(PageDialog pageDialog) {
					close();
				}
			});
			
		} else {
			if (2 == error_code) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
}
