/*
 * Loan-amount application screen: on build it wires the input field, rule dialog and buttons, then
 * asks the server for the allowed amount range. The typed amount is checked against those bounds
 * and a multiple-of-100 rule, once before fetching the selectable repayment periods and again
 * before submitting the application. Each server reply has a "safejson" field that is decrypted
 * and parsed the same way in the three result handlers, where error_code 0 means success and 2
 * clears the stored token and opens the login page. The submit step needs a period chosen through
 * the dialog filled by the periods request, since it sends the fenqitimes field.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.ExplainDialog;
import com.obvador.xiaomi.dialog.ListSelectDialog;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.dialog.SelectObject;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyAmountPage extends PageSingle {

	/**
	 * Request codes told apart in onPagementResult: REQUEST_LOGIN reloads the range after a login,
	 * APPLY_AMOUNT passes the audit page's result back up.
	 */
	private final static int REQUEST_LOGIN = 1;
	private final static int APPLY_AMOUNT = 2;

	TextView loanAgree = null;
	EditText applyMoney = null;
	TextView messageText = null;
	ImageView repayImage = null;
	Button submitBttn = null;
	ImageView loadImage = null;
	/**
	 * Amount bounds from the range request; both stay 0 until a successful reply, so before that
	 * any positive entry exceeds maxmoney and the watcher clears it.
	 */
	int minmoney = 0;
	String describe;
	int maxmoney = 0;
	/**
	 * Period count picked in the list dialog and sent on submit; it stays at the default 0 until
	 * the user picks an item.
	 */
	int fenqitimes;
	List<String> datalist = null;
	LoadingDialog loadDialog = null;
	ExplainDialog explainDialog = null;
	List<SelectObject> stagelist = null;
	ListSelectDialog applyDialog = null;

	FrameLayout ruleFrame = null;
	TextView ruleText = null;
	FrameLayout selectFrame = null;
	TextView returnText = null;
	FrameLayout networkFrame = null;
	LinearLayout linear = null;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.apply_amount_page);
		loadDialog = new LoadingDialog(this);
		applyDialog = new ListSelectDialog(this);
		explainDialog = new ExplainDialog(this);

		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		/**收起软键盘**/
		
		linear=(LinearLayout)findViewById(R.id.linear);
		// Gives every non-EditText view under the root layout a touch listener that hides the
		// keyboard, so tapping outside the input dismisses it.
		setupUI(findViewById(R.id.linear));

		loanAgree = (TextView) findViewById(R.id.loanAgree);
		final List<String> agreelist = new ArrayList<String>();
		agreelist.add("1.首次最高申请额度2千元人民币（含），以实际到账为准；");
		agreelist.add("2.借款服务费按月（30天）收取；");
		agreelist.add("3.借款期限：1~12个月");
		agreelist.add("4.借款申请按系统提示完善个人信息、身份 证实名认证、银行卡认证、学籍认证、并提交真实的相关联系人信息");
		loanAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputMethod();
				StatService.onEvent(getApplicationContext(), "locan_loaneule",
						"pass", 1);

				explainDialog.setExplainTitel("借款说明");
				explainDialog.setExplainMessage("注：为规范借款行为，维护合法权益，保证资金安全，请仔细阅读以下相关条例：");
				explainDialog.setExplainDatalist(agreelist);
				explainDialog.show();
			}
		});

		applyMoney = (EditText) findViewById(R.id.applyMoney);
		messageText = (TextView) findViewById(R.id.messageText);
		repayImage = (ImageView) findViewById(R.id.repayImage);
		submitBttn = (Button) findViewById(R.id.submitBttn);
		loadImage = (ImageView) findViewById(R.id.loadImage);

		ruleFrame = (FrameLayout) findViewById(R.id.ruleFrame);
		ruleText = (TextView) findViewById(R.id.ruleText);

		selectFrame = (FrameLayout) findViewById(R.id.selectFrame);

		// The clear icon empties the field; the text watcher then hides this icon again.
		repayImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyMoney.setText("");
			}
		});

		// Typing clears the old validation message; a value starting with 0, such as "0" or "05",
		// is wiped at once.
		applyMoney.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				messageText.setText("");
				repayImage.setVisibility(View.GONE);
				String values = applyMoney.getText().toString().trim();

				if (!values.equals("") && values.startsWith("0")) {
					applyMoney.setText("");
					doToast("输入数字不符合要求");
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty field is read as 0 so the parse does not fail; for example with
				// maxmoney 2000, typing "2500" shows a toast and clears the field, while "2000"
				// stays.
				String moneys = s.toString().trim();

				if (moneys.equals("")) {
					moneys = "0";
				}

				double money = Double.valueOf(moneys);
				if (money > maxmoney) {
					doToast("金额最大不超过" + maxmoney + "元");
					applyMoney.setText("");
				}
			}
		});

		ruleFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputMethod();
				String money = applyMoney.getText().toString().trim();

				if (TextUtils.isEmpty(money)) {
					doToast("请输入申请金额");
				} else if (Float.valueOf(money) % 100 != 0) {
					doToast("申请金额为100的整数倍");

				} else if (Double.valueOf(money) < minmoney) {
					messageText.setText("金额最小不小于" + minmoney + "元");
				} else if (Double.valueOf(money) > maxmoney) {
					messageText.setText("金额最大不超过" + maxmoney + "元");
				} else {
					getPeriodsData(money);
				}
			}
		});

		applyDialog.setOnItemSelectListener(new ListSelectDialog.OnItemSelectListener() {
			@Override
			public void onItemSelect(SelectObject object) {
				// Filling ruleText is what lets submit pass its empty-period check; the item id is
				// the period count.
				ruleText.setText(object.id + "期");
				fenqitimes = object.id;
			}
		});

		selectFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(ApplyAmountPage.this, QuotaDetailPage.class);
				startPagement(intent);
			}
		});

		submitBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the same amount checks as the period button and also needs ruleText to hold
				// a chosen period before posting.
				hideInputMethod();
				String money = applyMoney.getText().toString().trim();
				String rule = ruleText.getText().toString().trim();

				if (TextUtils.isEmpty(money)) {
					doToast("请输入申请金额");
				} else if (Float.valueOf(money) % 100 != 0) {
					doToast("申请金额为100的整数倍");

				} else if (Double.valueOf(money) < minmoney) {
					messageText.setText("金额最小不小于" + minmoney + "元");
				} else if (Double.valueOf(money) > maxmoney) {
					messageText.setText("金额最大不超过" + maxmoney + "元");
				} else if (TextUtils.isEmpty(rule)) {
					doToast("请选择借款期数");
				} else {
					
					StatService.onEvent(getApplicationContext(),
							"locan_applyaccount", "pass", 1);
					setApplyMoney(money);
				}
			}
		});

		returnText = (TextView) findViewById(R.id.returnText);
		networkFrame = (FrameLayout) findViewById(R.id.networkFrame);
		returnText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getApplyData();
			}
		});
		getApplyData();
	}

	private void getApplyData() {
		// When offline the retry frame is shown and no request is made; the returnText tap calls
		// this again.
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if (!JSONUtils.isNetwork(getActivity())) {
			return;
		}

		// The shared loading animation runs until onGetResult clears and hides it.
		loadImage.setImageDrawable(App.drawable);
		loadImage.setVisibility(View.VISIBLE);
		App.drawable.start();

		JSONObject json = new JSONObject();
		App app = (App) getApplication();
		UserToken user = app.getUserToken();

		try {
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both callbacks go to onGetResult; the error path passes null.
		HttpRequest.getInstance().executePost(true,
				"https://api.lendpage.example/api.php?c=Applyforloan&a=money", json,
				new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(String result) {
						onGetResult(result);
					}

					@Override
					public void onErrorResult(String errorMsg) {
						onGetResult(null);
					}
				});
	}

	public void onGetResult(String jsonString) {
		// A null string from the error path fails parsing and falls into the catch, where the null
		// check picks the network message instead of the JSON-format message.
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		int error_code = -1;
		String message = "";

		datalist = new ArrayList<String>();
		try {
			JSONObject json = new JSONObject(jsonString);
			String safejson = json.getString("safejson");
			// The outer reply holds only the encrypted "safejson" string; the real error_code,
			// message and data are in its decrypted text.
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if (error_code == 0) {
				if (JSONUtils.getJSONObjectText(json, "data")) {
					json = json.getJSONObject("data");
					describe = JSONUtils.getJSONString(json, "describe");
					minmoney = JSONUtils.getJSONInt(json, "minmoney");
					maxmoney = JSONUtils.getJSONInt(json, "maxmoney");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					(jsonString == null) ? R.string.network_exception
							: R.string.json_exception);
		}

		if (error_code == 0) {
			// On success the field is prefilled with the maximum, and the cursor goes to its end;
			// for example maxmoney 2000 puts it after 4 characters. The watchers see a value equal
			// to maxmoney, so it is kept.
			applyMoney.setText(maxmoney + "");
			applyMoney.setSelection(String.valueOf(maxmoney).trim().length());
		} else {
			// Unlike the other handlers, login here is opened for a result, so a successful login
			// reloads the range through onPagementResult.
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(ApplyAmountPage.this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}

	private void setApplyMoney(String money) {
		if (!JSONUtils.isNetwork(getActivity())) {
			doToast(R.string.no_network);
			return;
		}

		// The loading dialog shown here is hidden first thing in onSetResult, on both the success
		// and the error path.
		loadDialog.show();

		JSONObject json = new JSONObject();
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		try {
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
			json.put("money", money);
			// 绑定借款的银行卡id
			json.put("bankid", app.getBankId());
			json.put("fenqitimes", fenqitimes);

		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost(true,
				"https://api.lendpage.example/api.php?c=Applyforloan&a=moneysubmit", json,
				new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(String result) {
						onSetResult(result);
					}

					@Override
					public void onErrorResult(String errorMsg) {
						onSetResult(null);
					}
				});
	}

	public void onSetResult(String jsonString) {
		// Parses the reply the same way as onGetResult; on success it opens the audit status page
		// for a result, so its outcome can be passed back up.
		loadDialog.hide();

		int error_code = -1;
		String message = "";
		try {
			JSONObject json = new JSONObject(jsonString);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if (error_code == 0) {
				if (JSONUtils.getJSONObjectText(json, "data")) {
					JSONObject data = json.getJSONObject("data");
					JSONUtils.getJSONInt(data, "loanid");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					(jsonString == null) ? R.string.network_exception
							: R.string.json_exception);
		}

		if (error_code == 0) {
			PageIntent intent = new PageIntent(ApplyAmountPage.this, AuditStatusPage.class);
			startPagementForResult(intent, APPLY_AMOUNT);
		} else {
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(ApplyAmountPage.this, LoginPage.class);
				// Here login is started without a result code, so this page does not reload after
				// the login finishes.
				startPagement(intent);
			}
			doToast(message);
		}
	}

	private void getPeriodsData(String money) {
		if (!JSONUtils.isNetwork(getActivity())) {
			doToast(R.string.no_network);
			return;
		}
		// The loading dialog stays up until onPeriodsResult hides it.
		loadDialog.show();
		JSONObject json = new JSONObject();
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		try {
			// Only the amount and user id are sent; this request carries no token.
			json.put("money", money);
			json.put("userid", user.getUserid());
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(true,
				"https://api.lendpage.example/api.php?c=Applyforloan&a=newfenqitimes", json,
				new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(String result) {
						onPeriodsResult(result);
					}

					@Override
					public void onErrorResult(String errorMsg) {
						onPeriodsResult(null);
					}
				});
	}

	private void onPeriodsResult(String jsonString) {
		loadDialog.hide();

		int error_code = -1;
		String message = "";

		// 可选的借款期数
		stagelist = new ArrayList<SelectObject>();
		
		try {
			JSONObject json = new JSONObject(jsonString);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if (error_code == 0) {
				if (JSONUtils.getJSONObjectText(json, "data")) {
					JSONArray array = json.getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject child = array.getJSONObject(i);
						// Each array entry becomes a selectable item whose id is the period count
						// and whose label joins that count with the server's fenqitimes_txt text.
						int fenqitimes = JSONUtils.getJSONInt(child,
								"fenqitimes");
						String fenqitimes_txt = JSONUtils.getJSONString(child,
								"fenqitimes_txt");
						stagelist.add(new SelectObject(fenqitimes, fenqitimes
								+ "期　　" + fenqitimes_txt));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					(jsonString == null) ? R.string.network_exception
							: R.string.json_exception);
		}

		if (error_code == 0) {
			StatService.onEvent(getApplicationContext(), "locan_auditselect",
					"pass", 1);
			applyDialog.setTitle("借款期数");
			// The dialog's selection listener set in onBuild stores the chosen period.
			applyDialog.setDataList(stagelist);
			applyDialog.show();
		} else {
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(ApplyAmountPage.this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// The range is reloaded only when the login page reports success and sets the "login" flag
		// in its returned bundle.
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
			if (data != null && data.getBoolean("login")) {
				getApplyData();
			}
		}
		// A completed application is passed to this page's caller with the audit page's data.
		if (requestCode == APPLY_AMOUNT && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK, data);
		}
	}

	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Hiding the keyboard needs the focused view's window token, so nothing is done when no
		// view has focus.
		View focus = activity.getCurrentFocus();
		if (focus == null) {
			return;
		}
		inputMethodManager.hideSoftInputFromWindow(
				focus.getWindowToken(), 0);
	}

	/**
	 * Walks the view tree depth-first and adds a keyboard-hiding touch listener to each view that
	 * is not an EditText.
	 */
	public void setupUI(View view) {
		// 点击空白键收起软键盘
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(getActivity());
					// Returning false leaves the touch unconsumed, so buttons and other views
					// still get their normal click handling.
					return false;
				}
			});
		}

		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}

}
