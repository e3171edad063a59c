/*
 * Changes the transaction password. The current password comes from the caller's extras and is
 * compared locally as the user types; the old and new passwords are then posted with the user id
 * and token. Watchers enable the submit button once all three fields are non-empty, and
 * setPswdtask adds 6-character length checks and a match check before sending. The decrypted
 * safejson reply decides the outcome: 0 returns RESULT_OK with "success" set to true and closes,
 * and 2 clears the token and opens LoginPage.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改交易密码页面
 */
public class PasswordModifyPage extends PageSingle {
	// 旧密码输入框
	SpecialEdit oldPwd = null;
	// 新密码输入框
	SpecialEdit newOnePwd = null;
	// 确认密码输入框
	SpecialEdit newTwoPwd = null;
	// 提交按钮
	Button commitBttn = null;
	// 旧密码提示框
	TextView oldMessage = null;
	// 新密码提示框
	TextView newMessage = null;
	// 加载框
	LoadingDialog loadDialog = null;
	/**
	 * Filled from the extras in onBuild; it is used only for the inline mismatch hint, while the
	 * request sends the typed old password for the server to check.
	 */
	String payment_password = null;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.password_modify_page);
		// 加载框
		loadDialog = new LoadingDialog(this);
		// 获取上一页面 payment_password 交易密码
		payment_password = getExtras().getString("payment_password");
		// 返回按钮
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		// 旧密码输入框
		oldPwd = (SpecialEdit) findViewById(R.id.oldPwd);
		// 旧密码提示框
		oldMessage = (TextView) findViewById(R.id.oldMessage);
		// 新密码输入框
		newOnePwd = (SpecialEdit) findViewById(R.id.newOnePwd);
		// 确认密码输入框
		newTwoPwd = (SpecialEdit) findViewById(R.id.newTwoPwd);
		// 新密码提示框
		newMessage = (TextView) findViewById(R.id.newMessage);
		// 提交按钮
		commitBttn = (Button) findViewById(R.id.commitBttn);
		// 提交按钮监听
		commitBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden before validation and the request.
				hideInputMethod();
				// 修改密码
				setPswdtask();
			}
		});
		App application = (App) getApplication();
		// 旧密码输入框监听
		oldPwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				oldMessage.setText("");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The hint only appears once exactly 6 characters are typed; "12345" shows
				// nothing, while "123456" is compared with payment_password, and if that extra was
				// absent (null) any 6 characters are flagged.
				String oldps = s.toString().trim();
				// 旧密码判断输入是否一致，减少点击提交按钮的错误弹窗
				if (oldps.length() == 6 && !oldps.equals(payment_password))
					oldMessage.setText("您输入的旧密码不正确");
				// 获取旧密码
				String oldpwd = oldPwd.getText().toString().trim();
				// 获取新密码
				String newOnepwd = newOnePwd.getText().toString().trim();
				// 获取确认密码
				String newTwopwd = newTwoPwd.getText().toString().trim();
				// Uses the same all-fields rule as the other two watchers, so the button state
				// doesn't depend on which field changed.
				commitBttn.setEnabled(oldpwd.length() > 0
						&& newOnepwd.length() > 0 && newTwopwd.length() > 0);
			}
		});
		// 新密码输入框监听
		newOnePwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				newMessage.setText("");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String oldpwd = oldPwd.getText().toString().trim();
				String newOnepwd = newOnePwd.getText().toString().trim();
				String newTwopwd = newTwoPwd.getText().toString().trim();
				commitBttn.setEnabled(oldpwd.length() > 0
						&& newOnepwd.length() > 0 && newTwopwd.length() > 0);
			}
		});
		// 确认密码输入框监听
		newTwoPwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				newMessage.setText("");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String oldpwd = oldPwd.getText().toString().trim();
				String newOnepwd = newOnePwd.getText().toString().trim();
				String newTwopwd = newTwoPwd.getText().toString().trim();
				commitBttn.setEnabled(oldpwd.length() > 0
						&& newOnepwd.length() > 0 && newTwopwd.length() > 0);
			}
		});

		// Only the last field hides the keyboard on enter.
		hideInputOnEnter(newTwoPwd);
	}

	/*
	 * 更换交易密码任务
	 */
	private void setPswdtask() {
		// 获取旧密码
		String oldpwd = oldPwd.getText().toString().trim();
		// 获取新密码
		String newOnepwd = newOnePwd.getText().toString().trim();
		// 获取确认密码
		String newTwopwd = newTwoPwd.getText().toString().trim();
		// Checks stop at the first failure; old-password problems go to oldMessage, and every new
		// or confirm problem goes to newMessage.
		if (TextUtils.isEmpty(oldpwd))
			oldMessage.setText("请输入原交易密码");
		else if (oldpwd.length() != 6) {
			oldMessage.setText("请输入完整原交易密码");
		}

		else if (TextUtils.isEmpty(newOnepwd))
			newMessage.setText("请输入交易密码");
		else if (newOnePwd.length() != 6) {
			newMessage.setText("请输入完整交易密码");
		} else if (TextUtils.isEmpty(newTwopwd))
			newMessage.setText("请输入确认交易密码");
		else if (newTwopwd.length() != 6) {
			newMessage.setText("请输入完整确认交易密码");
		} else if (!newOnepwd.equals(newTwopwd))
			newMessage.setText("您输入的二次交易密码不一致");
		else if (!JSONUtils.isNetwork(getActivity()))
			doToast(R.string.no_network);
		else {
			// The loading dialog is shown only once every check has passed, and onSetpaypswdResult
			// hides it on both callbacks.
			loadDialog.show();
			// 传入参数
			JSONObject params = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			try {
				params.put("userid", user.getUserid());
				params.put("token", user.getToken());
				params.put("old_password", oldpwd);
				params.put("new_password", newOnepwd);
				params.put("new_password", newTwopwd);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 网络请求
			HttpRequest.getInstance().executePost(true,
					"http://api.shop.example/api.php?c=My&a=changePaymentPassword", params,
					new HttpRequest.ResultListener() {
						@Override
						public void onRightResult(String result) {
							onSetpaypswdResult(result);
						}

						@Override
						public void onErrorResult(String result) {
							// null marks a network failure, so the handler can choose
							// network_exception.
							onSetpaypswdResult(null);
						}
					});
		}
	}

	/*
	 * 更换交易密码返回处理部分
	 */
	public void onSetpaypswdResult(String result) {
		// 隐藏加载框
		loadDialog.hide();
		// -1 remains when parsing fails, which takes the plain toast branch.
		int error_code = -1;
		String message = null;
		try {
			String safejson = (String) new JSONObject(result).get("safejson");
			JSONObject json = new JSONObject(
					GatewayUtils.jsonDecrypt(safejson));
			// Values are read through the JSONUtils helpers rather than json.getInt or getString.
			error_code = JSONUtils.getJSONInt(json, "error_code");
			message = JSONUtils.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			// null result gives network_exception, and an unparsable or undecryptable reply gives
			// json_exception.
			message = getResources().getString(
					result == null ? R.string.network_exception
							: R.string.json_exception);
		}
		// On success the server message is toasted before the page closes.
		if (error_code == 0) {
			// 弹窗提示
			doToast(message);
			// 刷新缓存信息
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			app.setUserToken(user);
			// 传值
			Bundle data = new Bundle();
			// The caller can read the "success" flag from the returned Bundle along with
			// RESULT_OK.
			data.putBoolean("success", true);
			setResult(Activity.RESULT_OK, data);
			// 关闭页面
			close();
		} else {
			// With code 2 the token is cleared and LoginPage opened before the toast; any other
			// non-zero code only toasts and leaves the page open.
			if (error_code == 2) {
				((App) getApplication()).setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
}
