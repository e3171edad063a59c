/*
 * Resets a transaction password in two server steps: the code button checks the name and ID-card
 * input and requests an SMS code, then the commit button sends the name, ID card and a 4-character
 * code for verification. Both requests carry the stored user id and token. Both replies hold an
 * encrypted "safejson" field that is decrypted before error_code is read. An error_code of 0
 * either starts a 60-second resend countdown or opens PasswordSetPage, and 2 clears the stored
 * token and opens LoginPage. Text watchers on the three inputs keep the commit button enabled only
 * while all three are non-empty.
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

import com.baidu.mobstat.StatService;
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

import java.text.ParseException;

import org.json.JSONObject;

/**
 * 交易密码重置页面
 */
public class PasswordGetbackPage extends PageSingle {
	// 错误图片
	ImageView img_error = null;
	// 真实姓名输入框
	EditText nameEdit = null;
	// 身份证号输入框
	EditText numEdit = null;
	// 验证码输入框
	EditText codeEdit = null;
	// 网络请求返回
	TextView messageText = null;
	// 下步按钮
	Button commitBttn = null;
	// 发送验证码
	Button codeBttn = null;
	// 加载框
	LoadingDialog loadDialog = null;
	// 倒计时
	CountDownTimer verifyTimer;

	@Override
	public void onBuild() {
		super.onBuild();
		// The layout must be set before any findViewById call below, since every view comes from
		// it.
		setContentView(R.layout.password_getback_page);
		// 加载框
		loadDialog = new LoadingDialog(this);
		// 百度统计
		StatService.onEvent(getApplicationContext(), "bai_password_find",
				"pass", 1);
		// 关闭页面监听
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close(); // 关闭页面
			}
		});
		messageText = (TextView) findViewById(R.id.messageText);
		// 获取真实姓名输入框
		nameEdit = (EditText) findViewById(R.id.nameEdit);
		// 获取身份证号输入框
		numEdit = (EditText) findViewById(R.id.numEdit);
		// 获取验证码输入框
		codeEdit = (EditText) findViewById(R.id.codeEdit);
		img_error = (ImageView) findViewById(R.id.img_error);
		// 获取发送验证码
		codeBttn = (Button) findViewById(R.id.codeBttn);
		// 获取下步按钮
		commitBttn = (Button) findViewById(R.id.commitBttn);
		// 名字输入框监听
		nameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit clears the last validation or server message.
				messageText.setText("");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String name = nameEdit.getText().toString().trim();
				String number = numEdit.getText().toString().trim();
				String code = codeEdit.getText().toString().trim();
				// All three fields are re-read after every edit, so the button follows the whole
				// form and not just this field; with a name and ID filled but an empty code it
				// stays disabled.
				commitBttn.setEnabled(name.length() > 0 && number.length() > 0
						&& code.length() > 0);
			}
		});
		// 身份证号输入框监听
		numEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				messageText.setText("");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String name = nameEdit.getText().toString().trim();
				String code = codeEdit.getText().toString().trim();
				String number = numEdit.getText().toString().trim();
				commitBttn.setEnabled(name.length() > 0 && code.length() > 0
						&& number.length() > 0);
			}
		});
		// 验证码输入框监听
		codeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				messageText.setText("");
				// Only the code watcher also hides the error icon, because getTransactionPWD shows
				// that icon only for code problems.
				img_error.setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String name = nameEdit.getText().toString().trim();
				String code = codeEdit.getText().toString().trim();
				String number = numEdit.getText().toString().trim();
				commitBttn.setEnabled(name.length() > 0 && code.length() > 0
						&& number.length() > 0);
			}
		});

		// 发送短信验证码
		codeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameEdit.getText().toString().trim();
				String number = numEdit.getText().toString().trim();
				// Checks run in order and stop at the first failure, so one click gives at most
				// one toast.
				if (TextUtils.isEmpty(name))
					doToast("请输入真实姓名");
				else if (!RegHelper.checkNameChese(name))
					doToast("请输入真实中文姓名");
				else if (TextUtils.isEmpty(number))
					doToast("请输入身份证号码");
				else {
					try {
						// 验证身份证号是否合法
						boolean result = RegHelper.IDCardValidate(number);
						// An ID number that fails validation stops here, and no SMS code is
						// requested.
						if (!result) {
							doToast("身份验证未通过");
							return;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// 发送验证码
					sendPWDCode(number);
				}
			}
		});

		// 下一步按钮监听
		commitBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 获取密码
				getTransactionPWD();
			}
		});
	}

	/**
	 * 获取交易密码 验证码的下发在当前页进行
	 */
	private void getTransactionPWD() {
		// 获取真实姓名
		String name = nameEdit.getText().toString().trim();
		// 获取身份证号
		String number = numEdit.getText().toString().trim();
		// 获取验证码
		String code = codeEdit.getText().toString().trim();
		// Applies the same name and ID checks as the code button, then requires a code of exactly
		// 4 characters after trimming; for example "123" shows the "incomplete" message inline.
		if (TextUtils.isEmpty(name))
			doToast("请输入真实姓名");
		else if (!RegHelper.checkNameChese(name))
			doToast("请输入真实中文姓名");
		else if (TextUtils.isEmpty(number))
			doToast("请输入身份证号码");
		else if (TextUtils.isEmpty(code)) {
			// Code problems are shown inline with the error icon instead of a toast.
			img_error.setVisibility(View.VISIBLE);
			messageText.setText("请填写短信认证码");
		} else if (code.length() != 4) {
			img_error.setVisibility(View.VISIBLE);
			messageText.setText("请填写完整短信认证码");
		} else if (!JSONUtils.isNetwork(getActivity()))
			doToast(R.string.no_network);
		else {
			// 显示加载框
			loadDialog.show();
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			try {
				// 传入信息
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("name", name);
				json.put("idcard", number);
				json.put("messagecode", code);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 网络请求
			HttpRequest.getInstance().executePost(true,
					"http://api.shop.example/api.php?c=Shopping&a=findpwd", json,
					new HttpRequest.ResultListener() {
						@Override
						public void onRightResult(String result) {
							// Both callbacks end in TransactionBtnResult, which hides the loading
							// dialog in every case.
							TransactionBtnResult(result);
						}

						@Override
						public void onErrorResult(String result) {
							// Passing null lets TransactionBtnResult tell a network failure from a
							// bad reply.
							TransactionBtnResult(null);
						}
					});
		}
	}

	private void TransactionBtnResult(String result) {
		// 隐藏加载框
		loadDialog.hide();
		// -1 is kept when parsing fails, so neither the success branch nor the logout branch runs
		// and only the toast is shown.
		int error_code = -1;
		String message = null;
		try {
			// 获取返回信息
			String safejson = new JSONObject(result).getString("safejson");
			// 返回信息解密
			safejson = GatewayUtils.jsonDecrypt(safejson);
			// 获取判断码
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			// A null result (network error) gives network_exception, while a reply that is present
			// but can't be parsed or decrypted gives json_exception.
			message = getResources().getString(
					result == null ? R.string.network_exception
							: R.string.json_exception);
		}
		// Success returns before the final toast, so no message is shown when moving on to
		// PasswordSetPage.
		if (error_code == 0) {
			// 设置交易密码页面
			PageIntent intent = new PageIntent(this, PasswordSetPage.class);
			// 开启页面跳转
			startPagement(intent);
			return;
		} else if (error_code == 2) {
			((App) getApplication()).setUserToken(null);
			// After the token is cleared and LoginPage is opened, control falls through so the
			// server message is still toasted.
			PageIntent intent = new PageIntent(this, LoginPage.class);
			startPagement(intent);
		}
		doToast(message);
	}

	/*
	 * 获取短信验证码
	 */
	private void sendPWDCode(String number) {
		// With no network the button stays enabled, since it is only disabled further down.
		if (!JSONUtils.isNetwork(getActivity()))
			doToast(R.string.no_network);
		else {
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The button is disabled before the request goes out; onPWDCodeResult re-enables it on
			// failure, or the countdown does when it ends.
			codeBttn.setEnabled(false);
			codeBttn.setText("正在获取");
			// 网络请求
			HttpRequest.getInstance().executePost(true,
					"http://api.shop.example/api.php?c=Shopping&a=messagecode", json,
					new HttpRequest.ResultListener() {
						@Override
						public void onRightResult(String result) {
							onPWDCodeResult(result);
						}

						@Override
						public void onErrorResult(String result) {
							onPWDCodeResult(null);
						}
					});
		}
	}

	/*
	 * 短信验证码请求返回
	 */
	private void onPWDCodeResult(String result) {
		// Unlike TransactionBtnResult this never touches loadDialog, because sendPWDCode doesn't
		// show it.
		int error_code = -1;
		String message = null;
		try {
			String safejson = (String) new JSONObject(result).get("safejson");
			JSONObject json = new JSONObject(
					GatewayUtils.jsonDecrypt(safejson));
			error_code = json.getInt("error_code");
			// getString throws if "message" is missing, and the catch then sets a fallback
			// message, but error_code keeps the value already parsed, so a code of 0 still starts
			// the countdown.
			message = json.getString("message");
		} catch (Exception e) {
			e.printStackTrace();
			message = getResources().getString(
					result == null ? R.string.network_exception
							: R.string.json_exception);
		}
		if (error_code == 0) {
			// The countdown runs 60000 ms in total and ticks every 1000 ms; the label shows whole
			// seconds left, so 59999 ms displays as "59s".
			verifyTimer = new CountDownTimer(60000, 1000) {
				// 1秒调用一次方法 总共60秒
				@Override
				public void onTick(long millisUntilFinished) {
					codeBttn.setText(millisUntilFinished / 1000 + "s");
				}

				@Override
				public void onFinish() {
					// The button is re-enabled only here, so a new code can't be requested until
					// the 60 seconds have passed.
					codeBttn.setEnabled(true);
					codeBttn.setText("获取验证码");
				}
			};
			verifyTimer.start();

		} else if (error_code == 2) {
			// The button is restored before the message and the jump to LoginPage.
			codeBttn.setEnabled(true);
			codeBttn.setText("获取验证码");
			doToast(message);
			((App) getApplication()).setUserToken(null);
			PageIntent intent = new PageIntent(this, LoginPage.class);
			startPagement(intent);
		} else {
			codeBttn.setEnabled(true);
			codeBttn.setText("获取验证码");
			doToast(message);
		}
	}
}
