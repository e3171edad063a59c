/*
 * Drives one payment or repayment screen, whose mode comes from the typeId extra: it loads the
 * list of payment methods and a mode-specific amount, lets the user pick a method, then submits
 * the order and hands the server's reply to AlipayUtils or WXPayUtils. Every server call follows
 * the same path: post userid and token, decrypt the response's "safejson" with GatewayUtils, and
 * branch on error_code. Error code 2 clears the token and opens LoginPage. State shared across
 * callbacks lives partly in fields (payType, amount, first_money, out_trade_no, isNet) and partly
 * in App (order id, pay money, pay type id), because the payment callbacks read App after the flow
 * has left this page. The page closes itself when PayStatusPage reports success or
 * ElectronSignPage reports a signature.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.object.HttpRequest.ResultListener;
import com.obvador.xiaomi.tools.AlipayUtils;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.tools.WXPayUtils;
import com.obvador.xiaomi.widget.WrapListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 支付
 *
 */
public class PaymentPage extends PageSingle {

	/**
	 * Request codes matched in onPagementResult. REQUEST_LOGIN reloads the payment list after a
	 * login, REQUEST_PAY closes this page passing the status bundle on, and REQUEST_PAY_ELECTRON
	 * closes it once the electron flag comes back true.
	 */
	private final static int REQUEST_LOGIN = 1;
	private final static int REQUEST_PAY = 2;
	private final static int REQUEST_PAY_ELECTRON = 3;

	/**
	 * Views for the typed-amount modes; repaymentLayout is made visible only for typeId 1, 2 and
	 * 3, where the user enters the amount in repayEdit.
	 */
	LinearLayout 	repaymentLayout = null;
	EditText 		repayEdit = null;
	ImageView 		repayImage = null;
	/**
	 * paymentLayout and paymentValues show a server-supplied fixed amount; they are made visible
	 * for typeId 4 through 8, where nothing is typed.
	 */
	LinearLayout 	paymentLayout = null;
	TextView 		paymentValues = null;
	TextView 		moneyText = null;
	TextView 		messageText = null;
	WrapListView 	listView = null;
	Button 			confirmBttn = null;

	/**
	 * datalist is rebuilt on every onChooseResult and mAdapter renders it; isSelect walks datalist
	 * to keep exactly the clicked row marked.
	 */
	List<PayObject> datalist = null;
	RepayAdapter 	mAdapter = null;

	ImageView 		loadImage = null;
	LoadingDialog 	loadDialog = null;
	
	/**
	 * Guard that allows one submit at a time: each confirm branch sets it false before calling a
	 * submit method. It is set back to true only when the network check fails or when the submit's
	 * response handler runs, so taps made while a request is pending do nothing.
	 */
	boolean isNet = true;
	/**
	 * Filled by onResultEnter for typeId 1; maxmoney is the cap enforced in afterTextChanged, and
	 * a value of 0 means no cap is applied.
	 */
	float minmoney = 0;	// 最小还款额
	float maxmoney = 0; // 最大还款额
	/**
	 * Starts at -1, meaning no method chosen; onChooseResult preselects 1 when the list has it and
	 * isSelect replaces it on click. Every submit sends it as "paytype", and every response
	 * handler branches on it.
	 */
	int payType = -1;	// 支付方式(1支付宝, 2微信, 3银联)
	/**
	 * Read once from extras in onBuild. It picks the title, the visible layout, the default-data
	 * request and the submit request; the code also handles 5 through 8.
	 */
	int typeId = -1;	// 1为商户还款 2为 预付还款 3为大额还款 4 为白条支付
	
	/**
	 * Registered in onBuild and unregistered in onClose, so it only reacts to pay broadcasts while
	 * this page is alive.
	 */
	WXBroadcastReceiver mReceiver = null;

	/**
	 * Holds pay_no from the most recent submit response in the payType 2 branch; setWeiXinListener
	 * sends it as the order to query once the client reports back.
	 */
	String out_trade_no = "";
	
	TextView 		returnText = null;
	FrameLayout 	networkFrame = null;
	
	TextView 		appTitle = null;
	TextView 		payOrment = null;
	
	String weixin = "";
	
	/**
	 * One payment-method row parsed from the method list; paytype is the numeric method code that
	 * becomes payType when the row is clicked. isSelect starts false and is flipped only by
	 * onChooseResult and isSelect.
	 */
	class PayObject {
		int paytype;
		int is_show;
		String title;
		boolean isSelect;
		public PayObject(int paytype, int is_show, String title) {
			this.paytype = paytype;
			this.is_show = is_show;
			this.title = title;
			this.isSelect = false;
			
		}
	}

	/**
	 * Amount returned by onIousResult for typeId 4 and 5 and sent as the amount by setIousPay; it
	 * stays null until that response succeeds.
	 */
	String first_money;


	@Override
	public void onBuild() {
		// The receiver is registered and the method list requested before any view is looked up.
		// Both only take effect later, when a broadcast or a network response arrives.
		super.onBuild();
		setContentView(R.layout.payment_page);
		loadDialog = new LoadingDialog(this);
		
		// While this page is open, a broadcast with action App.INDEX_WEIXIN_PAY reaches
		// WXBroadcastReceiver, which starts the server order query.
		mReceiver = new WXBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(App.INDEX_WEIXIN_PAY);
		registerReceiver(mReceiver, filter); // 注册广播
		
		// Starts the asynchronous method-list request; onChooseResult later fills listView and may
		// preselect payType 1.
		paymentChoose();
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appTitle = (TextView) findViewById(R.id.appTitle);
		payOrment = (TextView) findViewById(R.id.payOrment);
		appBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		repaymentLayout = (LinearLayout) findViewById(R.id.repaymentLayout);
		repayEdit = (EditText) findViewById(R.id.repayEdit);
		
		paymentLayout = (LinearLayout) findViewById(R.id.paymentLayout);
		paymentValues = (TextView) findViewById(R.id.paymentValues);
		
		moneyText = (TextView) findViewById(R.id.moneyText);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		returnText = (TextView) findViewById(R.id.returnText);
		networkFrame = (FrameLayout) findViewById(R.id.networkFrame);
		// An unknown typeId matches none of the branches below, which leaves both amount layouts
		// hidden and the layout's default titles in place.
		typeId = getExtras().getInt("typeId");
		if (typeId == 1 || typeId == 2 || typeId == 3) {
			appTitle.setText("还款");
			payOrment.setText("选择还款方式");
			repaymentLayout.setVisibility(View.VISIBLE);
			// The hint shows the amount owed, formatted with two decimals, for example 1234.5
			// becomes "1234.50". For typeId 1, onResultEnter later replaces this hint with
			// amounttext from the server.
			daihuanMoney = getExtras().getFloat("daihuanMoney");
			repayEdit.setHint(Html.fromHtml("<font color='#aab7c2'>应还款<font color='#aab7c2'>"
					+ new DecimalFormat("##########0.00").format(daihuanMoney) 
					+ "<font color='#aab7c2'>元</font>"));
		} else if (typeId == 4 || typeId == 5){
			appTitle.setText("支付");
			payOrment.setText("选择支付方式");
			paymentLayout.setVisibility(View.VISIBLE);
		} else if (typeId == 6 || typeId == 7 || typeId == 8) { //账单还款
			appTitle.setText("还款");
			moneyText.setText("还款金额");
			payOrment.setText("选择还款方式");
			paymentLayout.setVisibility(View.VISIBLE);
			// The order id is kept in App rather than a field because the later requests
			// (getIousBills, getRepaymentSubmit, getIousBillsDetail) and the payment callbacks
			// read it back through getOrderId.
			App appOrder = (App) getApplication();
			appOrder.setOrderId(getExtras().getInt("order_id"));
		}
		// Modes 3, 4 and 5 also store the extra's order id; for 4 and 5, onIousResult later
		// overwrites it with the order_id the server returns.
		if (typeId == 3 || typeId == 4 || typeId == 5) {
			App appOrder = (App) getApplication();
			appOrder.setOrderId(getExtras().getInt("order_id"));
		}
		repayImage = (ImageView) findViewById(R.id.repayImage);
		messageText = (TextView) findViewById(R.id.messageText);
		listView = (WrapListView) findViewById(R.id.listview);
		confirmBttn = (Button) findViewById(R.id.confirmBttn);
		
		
		repayImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the field fires the text watcher; afterTextChanged then sees an empty
				// string, treats it as 0, and never trips the maximum check.
				repayEdit.setText("");
			}
		});
		
		// Keeps repayEdit in a money format. Each setText call inside these callbacks runs the
		// watcher again on the corrected text, so every rule must leave text that the same rule
		// accepts.
		repayEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Limits input to two decimals. For "12.345", the dot is at index 2 and 6-1-2 = 3
				// > 2, so the text is cut to subSequence(0, 5) = "12.34" and the cursor moves to
				// the end.
				if (s.toString().contains(".")) {
					if (s.length() - 1 - s.toString().indexOf(".") > 2) {
						s = s.toString().subSequence(0, 
								s.toString().indexOf(".") + 3);
						repayEdit.setText(s);
						repayEdit.setSelection(s.length());
					}
				}
				// A lone "." becomes "0." with the cursor placed after the dot at position 2;
				// substring(0) is the whole trimmed string.
				if(s.toString().trim().substring(0).equals(".")){
					s = "0" + s;
					repayEdit.setText(s);
					repayEdit.setSelection(2);
				}

				// A leading zero may only be followed by a dot. "05" is cut back to "0" with the
				// cursor at 1, "0.5" is kept, and every accepted case clears any earlier
				// maximum-amount message.
				if(s.toString().startsWith("0") && s.toString().trim().length() > 1){
					if(!s.toString().substring(1, 2).equals(".")){
						repayEdit.setText(s.subSequence(0, 1));
						repayEdit.setSelection(1);
					}else{
						messageText.setText("");
					}
				} else {
					messageText.setText("");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Enforces the upper bound after each edit. Text starting with "." is skipped
				// because onTextChanged has already rewritten it, and empty text parses as 0. With
				// maxmoney 500, typing "600" clears the field and shows the cap formatted as
				// "500.00".
				String moneys = s.toString().trim();
				if(!moneys.startsWith(".")) {
					if(moneys.equals("")){
						moneys = "0";
					}
					float money = Float.valueOf(moneys);
					if(money>maxmoney && maxmoney>0) {
						repayEdit.setText("");
						messageText.setText("金额最大不超过"
								+ new DecimalFormat("##########0.00").format(maxmoney) 
								+ "元");
					}
				}
			}
		});
		
		confirmBttn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: a method must be chosen (payType > 0), and method 2 also
				// needs the client app installed. Only then is a request considered.
				hideInputMethod();
				final String money = repayEdit.getText().toString().trim();
				Double.valueOf(money.equals("")?"0":money);
				if(payType <= 0) {
					doToast("请选择支付方式");
				} else if(payType == 2 && !isWeiXinClientAvailable()) {
					doToast("您的手机暂未安装微信客户端");
				} else {
					final App app = (App) getApplication();
					// The mode is stored in App because mListener and onWeiXinResult run after the
					// external payment app returns and use getPayStypeId to choose the next page.
					app.setPayStypeId(typeId);
					// Modes 1 to 3 need a typed amount, 4 and 5 send first_money, and 6 to 8 send
					// the amount field loaded by getPageDefaultData. Every branch clears isNet
					// only when it actually calls a submit method.
					if (typeId == 1) {
						if(TextUtils.isEmpty(money)) {
							doToast("请填写金额");
						} else {
							if (isNet) {
								isNet = false;
								submitPayment(money);
							}
						}
					} else if (typeId == 2) {
						if(TextUtils.isEmpty(money)) {
							doToast("请填写金额");
						} else {
							if (isNet) {
								isNet = false;
								getRepaymentMoney(money);
							}
						}
					} else if (typeId == 3) {
						if(TextUtils.isEmpty(money)) {
							doToast("请填写金额");
						} else {
							if (isNet) {
								isNet = false;
								getRepaymentOne(money);
							}
						}
					} else if (typeId == 4) {
						if (isNet) {
							isNet = false;
							setIousPay(first_money);
						}
					} else if (typeId == 5) {
						if (isNet) {
							isNet = false;
							setIousPay(first_money);
						}
					} else if (typeId == 6) {
						if (isNet) {
							isNet = false;
							// 账单还款提交
							getBillsPayment(amount);
						}
					} else if (typeId == 7) {
						if (isNet) {
							isNet = false;
							// 还白条
							getIousBillsDetail(amount);
						}
					} else if (typeId == 8) {
						if (isNet) {
							isNet = false;
							// 提前还款提交
							getRepaymentSubmit(amount);
						}
					}
				}
			}
		});
		
		returnText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The retry link inside networkFrame repeats the mode's initial load once the
				// device is back online.
				getPageDefaultData();
			}
		});
		
		getPageDefaultData();
	}
	
	/**
	 * Chooses the initial load for the mode. Modes 2 and 3 have no branch, so they make no request
	 * and keep the hint built from the daihuanMoney extra.
	 */
	private void getPageDefaultData() {
		if (typeId == 1) {
			repayEnter();
		} else if (typeId == 4) {
			getIousData();
		} else if (typeId == 5) {
			getIousData();
		} else if (typeId == 6) {
			getBillsDetail();
		} else if (typeId == 7) {
			getIousBills();
		} else if (typeId == 8) {
			getRepaymentList();
		}
	}
	
	
	@Override
	public void onClose() {
		// Removing the runnable stops a close-with-result posted by onPagementResult from running
		// after the page is gone. For modes 4 and 5, closing clears the page stack and opens
		// MyOrdersPage.
		super.onClose();
		unregisterReceiver(mReceiver);
		handler.removeCallbacks(runnable);
		if (typeId == 4 || typeId == 5) {
			closeAll();
			PageIntent intent = new PageIntent(this, MyOrdersPage.class);
			startPagement(intent);
		}
	}

	// 账单还款
	private void getBillsDetail() {
		// Pattern shared by the initial loaders: when offline, only networkFrame is shown and no
		// request is sent. When online, the loading animation starts, and the request's error path
		// passes null so the handler reports a network problem.
		networkFrame.setVisibility((JSONUtils.isNetwork(getActivity()) 
				? View.GONE : View.VISIBLE));
		if (JSONUtils.isNetwork(getActivity())) {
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
			HttpRequest.getInstance().executePost(true, 
					"http://api.lendpay.example/api.php?c=Repayment&a=prepaymentTwo", 
					json, new ResultListener() {
				@Override
				public void onRightResult(String result) {
					// Both outcomes go through one handler; a null result marks a transport error.
					onBillsDetailResult(result);
				}
				@Override
				public void onErrorResult(String errorMsg) {
					onBillsDetailResult(null);
				}
			});
		}
	}
	
	String amount;
	
	/**
	 * Shared response shape: the outer JSON holds "safejson", which decrypts to JSON with
	 * error_code, message and data. Error code 0 shows amount; 2 also clears the token and opens
	 * LoginPage for a result; any other code only toasts the message.
	 */
	private void onBillsDetailResult(String result) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		int error_code = -1;
		String message = "";
		try {
			JSONObject jsonObject = new JSONObject(result);
			String safejson = jsonObject.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if(error_code == 0 && JSONUtils.getJSONObjectText(json, "data")) {
				json = json.getJSONObject("data");
				// Kept as a field because typeId 6 later submits this exact string through
				// getBillsPayment when confirm is pressed.
				amount = JSONUtils.getJSONString(json, "amount");
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			// Parsing a null result throws, so this catch separates the two failures by result ==
			// null: a transport error toasts network_exception, a malformed body toasts
			// json_exception.
			message = getResources().getString((result == null ? 
					R.string.network_exception : R.string.json_exception));
		}
		if(error_code == 0) {
			paymentValues.setText(amount + "元");
		} else {
			if(error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				// Started for a result so that a successful login comes back through
				// onPagementResult under REQUEST_LOGIN.
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	
	/** 提前还款
	 */
	private void getRepaymentList() {
		// Initial load for typeId 8. The amount it stores is what getRepaymentSubmit sends on
		// confirm.
		networkFrame.setVisibility((JSONUtils.isNetwork(getActivity()) 
				? View.GONE : View.VISIBLE));
		if (JSONUtils.isNetwork(getActivity())) {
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
			HttpRequest.getInstance().executePost(true, 
					"http://api.lendpay.example/api.php?c=Ious&a=advanceMoreMoney", 
					json, new ResultListener() {
				@Override
				public void onRightResult(String result) {
					onRepaymentListResult(result);
				}
				@Override
				public void onErrorResult(String errorMsg) {
					onRepaymentListResult(null);
				}
			});
		}
	}
	
	/**
	 * Same parse as onBillsDetailResult: on error_code 0 it stores data.amount and shows it with
	 * the currency suffix.
	 */
	private void onRepaymentListResult(String result) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		int error_code = -1;
		String message = "";
		try {
			JSONObject jsonObject = new JSONObject(result);
			String safejson = jsonObject.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if(error_code == 0 && JSONUtils.getJSONObjectText(json, "data")) {
				json = json.getJSONObject("data");
				amount = JSONUtils.getJSONString(json, "amount");
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString((result == null ? 
					R.string.network_exception : R.string.json_exception));
		}
		if(error_code == 0) {
			paymentValues.setText(amount + "元");
		} else {
			if(error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	
	/** 还白条
	 */
	private void getIousBills() {
		// Initial load for typeId 7. Unlike the other loaders it also sends the order id stored in
		// App by onBuild.
		networkFrame.setVisibility((JSONUtils.isNetwork(getActivity()) 
				? View.GONE : View.VISIBLE));
		if (JSONUtils.isNetwork(getActivity())) {
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("order_id", app.getOrderId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true, 
					"http://api.lendpay.example/api.php?c=Ious&a=advanceMoney", 
					json, new ResultListener() {
				@Override
				public void onRightResult(String result) {
					onIousPaymentResult(result);
				}
				@Override
				public void onErrorResult(String errorMsg) {
					onIousPaymentResult(null);
				}
			});
		}
	}
	
	/**
	 * Stores data.amount for getIousBillsDetail and shows it; error handling matches the other
	 * loaders.
	 */
	private void onIousPaymentResult(String result) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		int error_code = -1;
		String message = "";
		try {
			JSONObject jsonObject = new JSONObject(result);
			String safejson = jsonObject.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if(error_code == 0 && JSONUtils.getJSONObjectText(json, "data")) {
				json = json.getJSONObject("data");
				amount = JSONUtils.getJSONString(json, "amount");
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString((result == null ? 
					R.string.network_exception : R.string.json_exception));
		}
		if(error_code == 0) {
			paymentValues.setText(amount + "元");
		} else {
			if(error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}

	
	// 商户还款
	private void repayEnter() {
		// Initial load for typeId 1. Its result sets the limits the text watcher enforces.
		networkFrame.setVisibility((JSONUtils.isNetwork(getActivity()) 
				? View.GONE : View.VISIBLE));
		if (JSONUtils.isNetwork(getActivity())) {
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
			HttpRequest.getInstance().executePost(true, 
					"http://api.lendpay.example/api.php?c=Repayment&a=repaymentTwo", 
					json, new ResultListener() {
				@Override
				public void onRightResult(String result) {
					onResultEnter(result);
				}
				@Override
				public void onErrorResult(String errorMsg) {
					onResultEnter(null);
				}
			});
		}
	}
		
	/**
	 * daihuanMoney comes from the extras in onBuild; amounttext is the server's hint, shown in
	 * place of the formatted owed amount.
	 */
	float daihuanMoney;
	String amounttext;
	/**
	 * Besides amount it reads amounttext and the min and max limits; maxmoney takes effect on the
	 * next edit of repayEdit. Values from a response without data keep whatever they held before.
	 */
	public void onResultEnter(String result) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		int error_code = -1;
		String message = "";
		try {
			JSONObject jsonObject = new JSONObject(result);
			String safejson = jsonObject.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if(error_code == 0 && JSONUtils.getJSONObjectText(json, "data")) {
				json = json.getJSONObject("data");
				amount 		= JSONUtils.getJSONString(json, "amount");
				amounttext  = JSONUtils.getJSONString(json, "amounttext");
				minmoney 	= JSONUtils.getJSONFloat(json, "minmoney");
				maxmoney 	= JSONUtils.getJSONFloat(json, "maxmoney");
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString((result == null ? 
					R.string.network_exception : R.string.json_exception));
		}
		if(error_code == 0) {
			repayEdit.setHint(amounttext);
		} else {
			if(error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}

	// 白条支付
	private void getIousData() {
		// Initial load for typeId 4 and 5. It sends the order id stored from the extras and gets
		// back the first amount to pay.
		networkFrame.setVisibility((JSONUtils.isNetwork(getActivity()) 
				? View.GONE : View.VISIBLE));
		if (JSONUtils.isNetwork(getActivity())) {
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
			JSONObject json = new JSONObject();
			App appOrder = (App) getApplication();
			UserToken user = appOrder.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token",  user.getToken());
				json.put("order_id",  appOrder.getOrderId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true,  
					"http://api.lendpay.example/api.php?c=Shopping&a=zhifu",
					json, new ResultListener() {
						
						@Override
						public void onRightResult(String result) {
							onIousResult(result);
						}
						
						@Override
						public void onErrorResult(String errorMsg) {
							onIousResult(null);
						}
					});
		}
	}
	
	/**
	 * On success the server's order_id replaces the one in App, so setIousPay and ElectronSignPage
	 * use it. If data is absent, order_id stays -1 and that value is stored.
	 */
	public void onIousResult(String result) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		int error_code = -1;
		String message = "";
		int order_id = -1;
		try {
			JSONObject jsonObject = new JSONObject(result);
			String safejson = jsonObject.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if(error_code == 0 && JSONUtils.getJSONObjectText(json, "data")) {
				json = json.getJSONObject("data");
				first_money = JSONUtils.getJSONString(json, "first_money");
				order_id	= JSONUtils.getJSONInt(json, "order_id");
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString((result == null ? 
					R.string.network_exception : R.string.json_exception));
		}
		if(error_code == 0) {
			App appOrder = (App) getApplication();
			appOrder.setOrderId(order_id);
			paymentValues.setText(first_money + "元");
		} else {
			if(error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	
	/**
	 * Requests the available payment methods with no body. It runs from onBuild and again after a
	 * login.
	 */
	private void paymentChoose() {
		HttpRequest.getInstance().executePost(false, 
				"http://api.lendpay.example/api.php?c=Repayment&a=selectPaytype", 
				null, new ResultListener() {
			@Override
			public void onRightResult(String result) {
				onChooseResult(result);
			}
			@Override
			public void onErrorResult(String errorMsg) {
				onChooseResult(null);
			}
		});
		
	}

	/**
	 * A new list is made on every call, so reloading after a login never duplicates rows. Each
	 * array entry must have integer paytype and is_show, or parsing stops and json_exception is
	 * shown.
	 */
	private void onChooseResult(String result) {
		datalist = new ArrayList<PayObject>();
		int error_code = -1;
		String message 	= "";
		try {
			JSONObject temJson = new JSONObject(result);
			String safejson = temJson.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if(error_code == 0 && JSONUtils.getJSONObjectText(json, "data")) {
				JSONArray jsonArray = json.getJSONArray("data");
				for(int i=0; i<jsonArray.length(); i++) {
					JSONObject jsonChild = jsonArray.getJSONObject(i);
					int paytype 	= jsonChild.getInt("paytype");
					int is_show 	= jsonChild.getInt("is_show");
					String title 	= JSONUtils.getJSONString(jsonChild, "title");
					PayObject pay = new PayObject(paytype, is_show, title);
					datalist.add(pay);
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString((result == null ? 
					R.string.network_exception : R.string.json_exception));
		}
		if(error_code == 0) {
			// Preselects every entry with paytype 1. When none exists, payType keeps its previous
			// value (-1 on first load), and confirm asks the user to choose.
			for(PayObject tem : datalist) {
				if(tem.paytype == 1) {
					payType = tem.paytype;
					tem.isSelect = true;
				}
			}
			// The adapter holds the same list object as datalist, so isSelect's changes to the
			// rows show up after notifyDataSetChanged.
			mAdapter = new RepayAdapter(getLayoutInflater(), datalist);
			listView.setAdapter(mAdapter);
		} else {
			if(error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}

	// 商户提交还款接口
	private void submitPayment(String amountStr) {
		if (!JSONUtils.isNetwork(getActivity())) {
			isNet = true;
			doToast(R.string.no_network);
		} else {
			loadDialog.show();
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			app.setPayMoney(amountStr);
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("amount", Float.valueOf(amountStr));
				json.put("paytype", payType);
				json.put("phonetype", 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true, 
					"http://api.lendpay.example/api.php?c=Repayment&a=repaymentSubmit", 
					json, new ResultListener() {
				@Override
				public void onRightResult(String result) {
					onSmileResult(result);
				}
				
				@Override
				public void onErrorResult(String errorMsg) {
					onSmileResult(null);
				}
				
			});
		}
	}
	
	/**
	 * Shared submit-response handler. For payType 1 it reads the order fields that getZhiFu and
	 * AlipayUtils need; for payType 2 it reads the prepay fields for WXPayUtils and saves pay_no
	 * into out_trade_no for the later order query.
	 */
	private void onSmileResult(String result) {
		float amount 		= 0;
		String pay_no		= "";
		String title 		= "";
		String description 	= "";
		String notify_url	= "";
		
		String appid 		= "";
		String noncestr 	= "";
		String _package 	= "";
		String partnerid 	= "";
		String prepayid 	= "";
		String timestamp 	= "";
		String sign			= "";
		int error_code = -1;
		String message = "";
		try {
			JSONObject temJson = new JSONObject(result);
			String safejson = temJson.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if(error_code == 0 && JSONUtils.getJSONObjectText(json, "data")) {
				json = json.getJSONObject("data");
				if(payType == 1) {
					JSONUtils.getJSONInt(json, "pay_id");
					pay_no = JSONUtils.getJSONString(json, "pay_no");
					amount = JSONUtils.getJSONFloat(json, "amount");
					title = JSONUtils.getJSONString(json, "title");
					notify_url = JSONUtils.getJSONString(json, "notify_url");
					description = JSONUtils.getJSONString(json, "description");
				} else if(payType == 2) {
					appid 		= JSONUtils.getJSONString(json, "appid");
					noncestr 	= JSONUtils.getJSONString(json, "noncestr");
					_package 	= JSONUtils.getJSONString(json, "package");
					partnerid 	= JSONUtils.getJSONString(json, "partnerid");
					prepayid 	= JSONUtils.getJSONString(json, "prepayid");
					timestamp 	= JSONUtils.getJSONString(json, "timestamp");
					sign 		= JSONUtils.getJSONString(json, "sign");
					JSONUtils.getJSONInt(json, "pay_id");
					out_trade_no = JSONUtils.getJSONString(json, "pay_no");
					
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString((result == null ? 
					R.string.network_exception : R.string.json_exception));
		}
		// isNet is restored before branching, so confirm works again whether this submit succeeded
		// or failed.
		isNet = true;
		if(error_code == 0) {
			// For payType 1 the loading dialog stays up through the second request; onPay hides
			// it. For payType 2 it is hidden before the client app takes over.
			if(payType == 1) {
				// The float amount goes back to a string through String.valueOf, so 12.5f becomes
				// "12.5" and 100f becomes "100.0".
				getZhiFu(title, description, String.valueOf(amount), pay_no, notify_url);
			} else if(payType == 2) {
				loadDialog.hide();
				WXPayUtils.newInstance(getActivity()).pay(appid, partnerid, prepayid, _package, noncestr, timestamp, sign);
			}
		} else {
			loadDialog.hide();
			if(error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				// Submit handlers open LoginPage without a request code, so the REQUEST_LOGIN
				// reload in onPagementResult does not follow this path.
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	// 预还款提交接口
	private void getRepaymentMoney(String amountStr) {
		if (!JSONUtils.isNetwork(getActivity())) {
			isNet = true;
			doToast(R.string.no_network);
		} else {
			loadDialog.show();
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			app.setPayMoney(amountStr);
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("paytype", payType);
				json.put("amount", Float.valueOf(amountStr));
				json.put("phonetype", 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true, 
					"http://api.lendpay.example/api.php?c=Ious&a=repaymentMoreSubmit", 
					json, new ResultListener() {
				@Override
				public void onRightResult(String result) {
					onRepaymentResult(result);
				}
				
				@Override
				public void onErrorResult(String errorMsg) {
					onRepaymentResult(null);
				}
				
			});
		}
	}
	
	/**
	 * Same parsing and hand-off as onSmileResult, applied to the typeId 2 submit response.
	 */
	private void onRepaymentResult(String result) {
		float amount 		= 0;
		String pay_no		= "";
		String title 		= "";
		String description 	= "";
		String notify_url	= "";
		
		String appid 		= "";
		String noncestr 	= "";
		String _package 	= "";
		String partnerid 	= "";
		String prepayid 	= "";
		String timestamp 	= "";
		String sign			= "";
		int error_code = -1;
		String message = "";
		try {
			JSONObject temJson = new JSONObject(result);
			String safejson = temJson.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if(error_code == 0 && JSONUtils.getJSONObjectText(json, "data")) {
				json = json.getJSONObject("data");
				if(payType == 1) {
					JSONUtils.getJSONInt(json, "pay_id");
					pay_no = JSONUtils.getJSONString(json, "pay_no");
					amount = JSONUtils.getJSONFloat(json, "amount");
					title = JSONUtils.getJSONString(json, "title");
					notify_url = JSONUtils.getJSONString(json, "notify_url");
					description = JSONUtils.getJSONString(json, "description");
				} else if(payType == 2) {
					appid 		= JSONUtils.getJSONString(json, "appid");
					noncestr 	= JSONUtils.getJSONString(json, "noncestr");
					_package 	= JSONUtils.getJSONString(json, "package");
					partnerid 	= JSONUtils.getJSONString(json, "partnerid");
					prepayid 	= JSONUtils.getJSONString(json, "prepayid");
					timestamp 	= JSONUtils.getJSONString(json, "timestamp");
					sign 		= JSONUtils.getJSONString(json, "sign");
					JSONUtils.getJSONInt(json, "pay_id");
					out_trade_no = JSONUtils.getJSONString(json, "pay_no");
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString((result == null ? 
					R.string.network_exception : R.string.json_exception));
		}
		isNet = true;
		if(error_code == 0) {
			if(payType == 1) {
				getZhiFu(title, description, String.valueOf(amount), pay_no, notify_url);
			} else if(payType == 2) {
				loadDialog.hide();
				WXPayUtils.newInstance(getActivity()).pay(appid, partnerid, prepayid, _package, noncestr, timestamp, sign);
			}
		} else {
			loadDialog.hide();
			if(error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	// 提前还款提交
	private void getRepaymentSubmit(String amountStr) {
		if (!JSONUtils.isNetwork(getActivity())) {
			isNet = true;
			doToast(R.string.no_network);
		} else {
			loadDialog.show();
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			app.setPayMoney(amountStr);
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("amount", Float.valueOf(amountStr));
				json.put("paytype", payType);
				json.put("phonetype", 2);
				json.put("order_id",  app.getOrderId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true, 
					"http://api.lendpay.example/api.php?c=Ious&a=alearyMoreSubmit", 
					json, new ResultListener() {
				@Override
				public void onRightResult(String result) {
					onrRepaymentSubmitResult(result);
				}
				
				@Override
				public void onErrorResult(String errorMsg) {
					onrRepaymentSubmitResult(null);
				}
				
			});
		}
	}
	
	/**
	 * Handles the typeId 8 submit response with the same branches as the other submit handlers.
	 */
	private void onrRepaymentSubmitResult(String result) {
		float amount 		= 0;
		String pay_no		= "";
		String title 		= "";
		String description 	= "";
		String notify_url	= "";
		
		String appid 		= "";
		String noncestr 	= "";
		String _package 	= "";
		String partnerid 	= "";
		String prepayid 	= "";
		String timestamp 	= "";
		String sign			= "";
		int error_code = -1;
		String message = "";
		try {
			JSONObject temJson = new JSONObject(result);
			String safejson = temJson.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if(error_code == 0 && JSONUtils.getJSONObjectText(json, "data")) {
				json = json.getJSONObject("data");
				if(payType == 1) {
					amount = JSONUtils.getJSONFloat(json, "amount");
					JSONUtils.getJSONInt(json, "pay_id");
					pay_no = JSONUtils.getJSONString(json, "pay_no");
					title = JSONUtils.getJSONString(json, "title");
					notify_url = JSONUtils.getJSONString(json, "notify_url");
					description = JSONUtils.getJSONString(json, "description");
				} else if(payType == 2) {
					appid 		= JSONUtils.getJSONString(json, "appid");
					noncestr 	= JSONUtils.getJSONString(json, "noncestr");
					_package 	= JSONUtils.getJSONString(json, "package");
					partnerid 	= JSONUtils.getJSONString(json, "partnerid");
					prepayid 	= JSONUtils.getJSONString(json, "prepayid");
					timestamp 	= JSONUtils.getJSONString(json, "timestamp");
					sign 		= JSONUtils.getJSONString(json, "sign");
					JSONUtils.getJSONInt(json, "pay_id");
					out_trade_no = JSONUtils.getJSONString(json, "pay_no");
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString((result == null ? 
					R.string.network_exception : R.string.json_exception));
		}
		isNet = true;
		if(error_code == 0) {
			if(payType == 1) {
				getZhiFu(title, description, String.valueOf(amount), pay_no, notify_url);
			} else if(payType == 2) {
				loadDialog.hide();
				WXPayUtils.newInstance(getActivity()).pay(appid, partnerid, prepayid, _package, noncestr, timestamp, sign);
			}
		} else {
			loadDialog.hide();
			if(error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}

	// 还白条
	private void getIousBillsDetail(String amountStr) {
		if (!JSONUtils.isNetwork(getActivity())) {
			isNet = true;
			doToast(R.string.no_network);
		} else {
			loadDialog.show();
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			app.setPayMoney(amountStr);
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("amount", Float.valueOf(amountStr));
				json.put("paytype", payType);
				json.put("phonetype", 2);
				json.put("order_id",  app.getOrderId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true, 
					"http://api.lendpay.example/api.php?c=Ious&a=repaymentSubmitMoney", 
					json, new ResultListener() {
				@Override
				public void onRightResult(String result) {
					onIousBillsDetailResult(result);
				}
				
				@Override
				public void onErrorResult(String errorMsg) {
					onIousBillsDetailResult(null);
				}
				
			});
		}
	}
	
	/**
	 * Handles the typeId 7 submit response; pay_no goes to out_trade_no only in the payType 2
	 * branch.
	 */
	private void onIousBillsDetailResult(String result) {
		float amount 		= 0;
		String pay_no		= "";
		String title 		= "";
		String description 	= "";
		String notify_url	= "";
		
		String appid 		= "";
		String noncestr 	= "";
		String _package 	= "";
		String partnerid 	= "";
		String prepayid 	= "";
		String timestamp 	= "";
		String sign			= "";
		int error_code = -1;
		String message = "";
		try {
			JSONObject temJson = new JSONObject(result);
			String safejson = temJson.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if(error_code == 0 && JSONUtils.getJSONObjectText(json, "data")) {
				json = json.getJSONObject("data");
				if(payType == 1) {
					amount = JSONUtils.getJSONFloat(json, "amount");
					JSONUtils.getJSONInt(json, "pay_id");
					pay_no = JSONUtils.getJSONString(json, "pay_no");
					title = JSONUtils.getJSONString(json, "title");
					notify_url = JSONUtils.getJSONString(json, "notify_url");
					description = JSONUtils.getJSONString(json, "description");
				} else if(payType == 2) {
					appid 		= JSONUtils.getJSONString(json, "appid");
					noncestr 	= JSONUtils.getJSONString(json, "noncestr");
					_package 	= JSONUtils.getJSONString(json, "package");
					partnerid 	= JSONUtils.getJSONString(json, "partnerid");
					prepayid 	= JSONUtils.getJSONString(json, "prepayid");
					timestamp 	= JSONUtils.getJSONString(json, "timestamp");
					sign 		= JSONUtils.getJSONString(json, "sign");
					JSONUtils.getJSONInt(json, "pay_id");
					out_trade_no = JSONUtils.getJSONString(json, "pay_no");
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString((result == null ? 
					R.string.network_exception : R.string.json_exception));
		}
		isNet = true;
		if(error_code == 0) {
			if(payType == 1) {
				getZhiFu(title, description, String.valueOf(amount), pay_no, notify_url);
			} else if(payType == 2) {
				loadDialog.hide();
				WXPayUtils.newInstance(getActivity()).pay(appid, partnerid, prepayid, _package, noncestr, timestamp, sign);
			}
		} else {
			loadDialog.hide();
			if(error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	// 大额还款
	private void getRepaymentOne(String amountStr) {
		if (!JSONUtils.isNetwork(getActivity())) {
			isNet = true;
			doToast(R.string.no_network);
		} else {
			loadDialog.show();
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			app.setPayMoney(amountStr);
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("amount", Float.valueOf(amountStr));
				json.put("paytype", payType);
				json.put("phonetype", 2);
				json.put("order_id",  app.getOrderId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true, 
					"http://api.lendpay.example/api.php?c=Ious&a=repaymentOneSubmit", 
					json, new ResultListener() {
				@Override
				public void onRightResult(String result) {
					onRepaymentOneResult(result);
				}
				
				@Override
				public void onErrorResult(String errorMsg) {
					onRepaymentOneResult(null);
				}
				
			});
		}
	}
	
	/**
	 * Handles the typeId 3 submit response with the shared payType branches.
	 */
	private void onRepaymentOneResult(String result) {
		float amount 		= 0;
		String pay_no		= "";
		String title 		= "";
		String description 	= "";
		String notify_url	= "";
		
		String appid 		= "";
		String noncestr 	= "";
		String _package 	= "";
		String partnerid 	= "";
		String prepayid 	= "";
		String timestamp 	= "";
		String sign			= "";
		int error_code = -1;
		String message = "";
		try {
			JSONObject temJson = new JSONObject(result);
			String safejson = temJson.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if(error_code == 0 && JSONUtils.getJSONObjectText(json, "data")) {
				json = json.getJSONObject("data");
				if(payType == 1) {
					amount = JSONUtils.getJSONFloat(json, "amount");
					JSONUtils.getJSONInt(json, "pay_id");
					pay_no = JSONUtils.getJSONString(json, "pay_no");
					title = JSONUtils.getJSONString(json, "title");
					notify_url = JSONUtils.getJSONString(json, "notify_url");
					description = JSONUtils.getJSONString(json, "description");
				} else if(payType == 2) {
					appid 		= JSONUtils.getJSONString(json, "appid");
					noncestr 	= JSONUtils.getJSONString(json, "noncestr");
					_package 	= JSONUtils.getJSONString(json, "package");
					partnerid 	= JSONUtils.getJSONString(json, "partnerid");
					prepayid 	= JSONUtils.getJSONString(json, "prepayid");
					timestamp 	= JSONUtils.getJSONString(json, "timestamp");
					sign 		= JSONUtils.getJSONString(json, "sign");
					JSONUtils.getJSONInt(json, "pay_id");
					out_trade_no = JSONUtils.getJSONString(json, "pay_no");
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString((result == null ? 
					R.string.network_exception : R.string.json_exception));
		}
		isNet = true;
		if(error_code == 0) {
			if(payType == 1) {
				getZhiFu(title, description, String.valueOf(amount), pay_no, notify_url);
			} else if(payType == 2) {
				loadDialog.hide();
				WXPayUtils.newInstance(getActivity()).pay(appid, partnerid, prepayid, _package, noncestr, timestamp, sign);
			}
		} else {
			loadDialog.hide();
			if(error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	// 账单还款提交
	private void getBillsPayment(String amountStr) {
		if (!JSONUtils.isNetwork(getActivity())) {
			isNet = true;
			doToast(R.string.no_network);
		} else {
			loadDialog.show();
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			app.setPayMoney(amountStr);
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("amount", amountStr);
				json.put("paytype", payType);
				json.put("phonetype", 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true, 
					"http://api.lendpay.example/api.php?c=Repayment&a=prepaymentSubmit", 
					json, new ResultListener() {
				@Override
				public void onRightResult(String result) {
					onBillsPaymentResult(result);
				}
				
				@Override
				public void onErrorResult(String errorMsg) {
					onBillsPaymentResult(null);
				}
				
			});
		}
	}
	
	/**
	 * Handles the typeId 6 submit response with the shared payType branches.
	 */
	private void onBillsPaymentResult(String result) {
		float amount 		= 0;
		String pay_no		= "";
		String title 		= "";
		String description 	= "";
		String notify_url	= "";
		
		String appid 		= "";
		String noncestr 	= "";
		String _package 	= "";
		String partnerid 	= "";
		String prepayid 	= "";
		String timestamp 	= "";
		String sign			= "";
		int error_code = -1;
		String message = "";
		try {
			JSONObject temJson = new JSONObject(result);
			String safejson = temJson.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if(error_code == 0 && JSONUtils.getJSONObjectText(json, "data")) {
				json = json.getJSONObject("data");
				if(payType == 1) {
					amount = JSONUtils.getJSONFloat(json, "amount");
					JSONUtils.getJSONInt(json, "pay_id");
					pay_no = JSONUtils.getJSONString(json, "pay_no");
					title = JSONUtils.getJSONString(json, "title");
					notify_url = JSONUtils.getJSONString(json, "notify_url");
					description = JSONUtils.getJSONString(json, "description");
				} else if(payType == 2) {
					appid 		= JSONUtils.getJSONString(json, "appid");
					noncestr 	= JSONUtils.getJSONString(json, "noncestr");
					_package 	= JSONUtils.getJSONString(json, "package");
					partnerid 	= JSONUtils.getJSONString(json, "partnerid");
					prepayid 	= JSONUtils.getJSONString(json, "prepayid");
					timestamp 	= JSONUtils.getJSONString(json, "timestamp");
					sign 		= JSONUtils.getJSONString(json, "sign");
					JSONUtils.getJSONInt(json, "pay_id");
					out_trade_no = JSONUtils.getJSONString(json, "pay_no");
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString((result == null ? 
					R.string.network_exception : R.string.json_exception));
		}
		isNet = true;
		if(error_code == 0) {
			if(payType == 1) {
				getZhiFu(title, description, String.valueOf(amount), pay_no, notify_url);
			} else if(payType == 2) {
				loadDialog.hide();
				WXPayUtils.newInstance(getActivity()).pay(appid, partnerid, prepayid, _package, noncestr, timestamp, sign);
			}
		} else {
			loadDialog.hide();
			if(error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	// 白条支付提交
	private void setIousPay(String amountStr) {
		if (!JSONUtils.isNetwork(getActivity())) {
			isNet = true;
			doToast(R.string.no_network);
		} else {
			loadDialog.show();
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			app.setPayMoney(amountStr);
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("amount", amountStr);
				json.put("paytype", payType);
				json.put("phonetype", 2);
				json.put("order_id",  app.getOrderId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true, 
					"http://api.lendpay.example/api.php?c=Shopping&a=zhifuSubmit", 
					json, new ResultListener() {
				@Override
				public void onRightResult(String result) {
					onIousPayResult(result);
				}
				
				@Override
				public void onErrorResult(String errorMsg) {
					onIousPayResult(null);
				}
				
			});
		}
	}
	
	/**
	 * Also reads order_id from data in both branches and stores it in App on success, before the
	 * hand-off. ElectronSignPage then receives that id; if data is absent, -1 is stored.
	 */
	private void onIousPayResult(String result) {
		float amount 		= 0;
		String pay_no		= "";
		String title 		= "";
		String description 	= "";
		String notify_url	= "";
		int order_id = -1;
		
		String appid 		= "";
		String noncestr 	= "";
		String _package 	= "";
		String partnerid 	= "";
		String prepayid 	= "";
		String timestamp 	= "";
		String sign			= "";
		int error_code = -1;
		String message = "";
		try {
			JSONObject temJson = new JSONObject(result);
			String safejson = temJson.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if(error_code == 0 && JSONUtils.getJSONObjectText(json, "data")) {
				json = json.getJSONObject("data");
				if(payType == 1) {
					amount = JSONUtils.getJSONFloat(json, "amount");
					JSONUtils.getJSONInt(json, "pay_id");
					order_id = JSONUtils.getJSONInt(json, "order_id");
					pay_no = JSONUtils.getJSONString(json, "pay_no");
					title = JSONUtils.getJSONString(json, "title");
					notify_url = JSONUtils.getJSONString(json, "notify_url");
					description = JSONUtils.getJSONString(json, "description");
				} else if(payType == 2) {
					appid 		= JSONUtils.getJSONString(json, "appid");
					noncestr 	= JSONUtils.getJSONString(json, "noncestr");
					_package 	= JSONUtils.getJSONString(json, "package");
					partnerid 	= JSONUtils.getJSONString(json, "partnerid");
					prepayid 	= JSONUtils.getJSONString(json, "prepayid");
					timestamp 	= JSONUtils.getJSONString(json, "timestamp");
					sign 		= JSONUtils.getJSONString(json, "sign");
					JSONUtils.getJSONInt(json, "pay_id");
					out_trade_no = JSONUtils.getJSONString(json, "pay_no");
					order_id = JSONUtils.getJSONInt(json, "order_id");
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString((result == null ? 
					R.string.network_exception : R.string.json_exception));
		}
		isNet = true;
		if(error_code == 0) {
			App appOrder = (App) getApplication();
			appOrder.setOrderId(order_id);
			if(payType == 1) {
				getZhiFu(title, description, String.valueOf(amount), pay_no, notify_url);
			} else if(payType == 2) {
				loadDialog.hide();
				WXPayUtils.newInstance(getActivity()).pay(appid, partnerid, prepayid, _package, noncestr, timestamp, sign);
			}
		} else {
			loadDialog.hide();
			if(error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	//获取支付宝参数
	private void getZhiFu(final String subject, final String body, final String price, 
			final String orderID,final String notify_url) {
		HttpRequest.getInstance().executePost(false, 
				"http://api.lendpay.example/api.php?c=Alipay&a=getPaysetting", 
				null, new ResultListener() {
			@Override
			public void onRightResult(String result) {
				onPay(result, subject, body, price, orderID, notify_url);
			}

			@Override
			public void onErrorResult(String errorMsg) {
				onPay(null, subject, body, price, orderID, notify_url);
			}
		});
		
	}

	private void onPay(String result, final String subject, final String body, final String price, 
			final String orderID, final String notify_url) {
		// Hidden first, so every outcome of the payType 1 flow, success or failure, clears the
		// dialog shown by the submit.
		loadDialog.hide();
		String PARTNER	= "";
		String SELLER 	= "";
		String RSA_PRIVATE = "";
		int error_code = -1;
		String message = "";
		try {
			JSONObject dataJson = new JSONObject(result);
			String safeJson = dataJson.getString("safejson");
			safeJson = GatewayUtils.jsonDecrypt(safeJson);
			JSONObject json = new JSONObject(safeJson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if(error_code == 0 && JSONUtils.getJSONObjectText(json, "data")) {
				json 	= json.getJSONObject("data");
				// The settings sit under data.setting; if "setting" is missing, getJSONObject
				// throws and json_exception is shown.
				json 	= json.getJSONObject("setting");
				
				PARTNER  	= JSONUtils.getJSONString(json, "partner");
				SELLER  	= JSONUtils.getJSONString(json, "seller");
				JSONUtils.getJSONString(json, "seller_id");
				RSA_PRIVATE = JSONUtils.getJSONString(json, "private_key");
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString((result == null ? 
					R.string.network_exception : R.string.json_exception));
		}
		if(error_code == 0) {
			// AlipayUtils gets the order fields and the settings together; its outcome comes back
			// through mListener, which decides the next page.
			AlipayUtils.newInstance(getActivity(), mListener).pay(subject, body, price, PARTNER, 
	    			SELLER, RSA_PRIVATE, orderID, notify_url);
		} else {
			if(error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	//获取微信参数
	private void getWXpay(final String noncestr, final String _package, final String partnerid,
			final String prepayid, final String timestamp, final String sign, final int pay_id) {
		// Fetches settings for the payType 2 path and forwards the prepay values to weixinPay
		// unchanged.
		HttpRequest.getInstance().executePost(false, 
				"http://api.lendpay.example/api.php?c=Weixinpay&a=getPaysetting", 
				null, new ResultListener() {
			@Override
			public void onRightResult(String result) {
				weixinPay(result, noncestr, _package, partnerid, prepayid, timestamp,
						sign, pay_id);
			}
			
			@Override
			public void onErrorResult(String errorMsg) {
				weixinPay(null, noncestr, _package, partnerid, prepayid, timestamp,
						sign, pay_id);
			}
		});
		
	}
	
	private void weixinPay(String result, final String noncestr, final String _package, 
			final String partnerid, final String prepayid,
			final String timestamp, final String sign, final int pay_id) {
		// On error_code 0 the values under data are read but not kept, and the server's message is
		// shown as a toast.
		loadDialog.hide();
		int error_code = -1;
		String message = "";
		try {
			JSONObject dataJson = new JSONObject(result);
			String safejson = dataJson.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if(error_code == 0 && JSONUtils.getJSONObjectText(json, "data")) {
				json 	= json.getJSONObject("data");
				JSONUtils.getJSONString(json, "appid");
				JSONUtils.getJSONString(json, "mch_id");
				JSONUtils.getJSONString(json, "api_key");
				JSONUtils.getJSONString(json, "notify_url");
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString((result == null ? 
					R.string.network_exception : R.string.json_exception));
		}
		if(error_code == 0) {
			doToast(message);
		} else {
			if(error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	// 查询微信支付结果
	private void setWeiXinListener(final int errCode) {
		// Runs after the client broadcast reports a non-cancel code. It asks the server about
		// out_trade_no and sends transaction_id as an empty string; the dialog stays up until
		// onWeiXinResult.
		loadDialog.show();
		JSONObject json = new JSONObject();
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		try {
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
			json.put("transaction_id", "");
			json.put("out_trade_no", out_trade_no);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(true, 
				"http://api.lendpay.example/api.php?c=Weixinpay&a=orderQuery", 
				json,
				new ResultListener() {
					@Override
					public void onRightResult(String result) {
						onWeiXinResult(result, errCode);
					}

					@Override
					public void onErrorResult(String errorMsg) {
						onWeiXinResult(null, errCode);
					}
				});
	}

	/**
	 * Success depends on the server's error_code, not on the client's errCode. Pay type 4 goes to
	 * ElectronSignPage with commitId 2 and the order id; 1-3 and 5-8 go to PayStatusPage with the
	 * saved pay money. Any other value opens nothing.
	 */
	private void onWeiXinResult(String result, int errCode) {
		loadDialog.hide();
		int error_code 	= -1;
		String message 	= "";
		try {
			JSONObject dataJson = new JSONObject(result);
			// get is cast to String, so a non-string "safejson" throws ClassCastException; the
			// catch reports it as json_exception.
			String safejson = (String) dataJson.get("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			error_code 	= json.getInt("error_code");
			message 	= JSONUtils.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString((result == null ? 
					R.string.network_exception : R.string.json_exception));
		}

		if (error_code == 0) {
			message = "支付成功";
			
			final App app = (App) getApplication();
			int payStypeid = app.getPayStypeId();
			if(payStypeid == 1 || payStypeid == 2 || payStypeid == 3
					|| payStypeid == 5 || payStypeid == 6 
					|| payStypeid == 7 || payStypeid == 8) {
				PageIntent intent = new PageIntent(this, PayStatusPage.class);
				Bundle data = new Bundle();
				data.putString("amount", app.getPayMoney());
				data.putString("reason", message);
				intent.setExtras(data);
				startPagementForResult(intent, REQUEST_PAY);
			} else if(payStypeid == 4){
				PageIntent intent = new PageIntent(this, ElectronSignPage.class);
				Bundle data = new Bundle();
				data.putInt("commitId", 2);
				data.putInt("order_id", app.getOrderId());
				intent.setExtras(data);
				startPagementForResult(intent, REQUEST_PAY_ELECTRON);
			}
		} else {
			doToast(message);
		}
	}
	
	/**
	 * Receives the AlipayUtils outcome. Every callback toasts its msg; onVerification and
	 * onSuccess then route by App's pay type id the same way onWeiXinResult does, passing msg as
	 * the reason.
	 */
	AlipayUtils.AlipayListener mListener = new AlipayUtils.AlipayListener() {
		
		@Override
		public void onVerification(String msg) {
			doToast(msg);
			final App app = (App) getApplication();
			int payStypeid = app.getPayStypeId();
			if(payStypeid == 1 || payStypeid == 2 || payStypeid == 3
					|| payStypeid == 5 || payStypeid == 6 
					|| payStypeid == 7 || payStypeid == 8) {
				PageIntent intent = new PageIntent(PaymentPage.this, PayStatusPage.class);
				Bundle data = new Bundle();
				data.putString("amount", app.getPayMoney());
				data.putString("reason", msg);
				intent.setExtras(data);
				startPagementForResult(intent, REQUEST_PAY);
			} else if(payStypeid == 4){
				PageIntent intent = new PageIntent(PaymentPage.this, ElectronSignPage.class);
				Bundle data = new Bundle();
				data.putInt("commitId", 2);
				data.putInt("order_id", app.getOrderId());
				intent.setExtras(data);
				// Unlike onSuccess, this start has no request code, so an electron result from
				// this path never reaches onPagementResult.
				startPagement(intent);
			}
		}
		
		@Override
		public void onSuccess(String msg) {
			doToast(msg);
			final App app = (App) getApplication();
			int payStypeid = app.getPayStypeId();
			if(payStypeid == 1 || payStypeid == 2 || payStypeid == 3
					|| payStypeid == 5 || payStypeid == 6 
					|| payStypeid == 7 || payStypeid == 8) {
				PageIntent intent = new PageIntent(PaymentPage.this, PayStatusPage.class);
				Bundle data = new Bundle();
				data.putString("amount", app.getPayMoney());
				data.putString("reason", msg);
				intent.setExtras(data);
				startPagementForResult(intent, REQUEST_PAY);
			} else if(payStypeid == 4){
				PageIntent intent = new PageIntent(PaymentPage.this, ElectronSignPage.class);
				Bundle data = new Bundle();
				data.putInt("commitId", 2);
				data.putInt("order_id", app.getOrderId());
				intent.setExtras(data);
				startPagementForResult(intent, REQUEST_PAY_ELECTRON);
			}
		}
		
		@Override
		public void onFail(String msg) {
			doToast(msg);
		}
		
		@Override
		public void onCancel(String msg) {
			doToast(msg);
		}
	};

	//判断用户是否安装微信客户端
	private boolean isWeiXinClientAvailable() { 
        // Goes through every installed package and returns true when one's name matches the client
        // package; with no list or no match it returns false.
        PackageManager packageManager = getActivity().getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {  
            for (int i = 0; i < pinfo.size(); i++) {
            	String PackagesString = pinfo.get(i).packageName;
                if (PackagesString.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }
	
	
	/**
	 * Works like a radio group: rows are compared by reference, so only the clicked object stays
	 * selected. The adapter is refreshed, and the clicked row's code becomes payType for the next
	 * confirm.
	 */
	private void isSelect(PayObject pay) {
		hideInputMethod();
		for(PayObject tem : datalist) {
			tem.isSelect = pay == tem;
		}
		mAdapter.notifyDataSetChanged();
		payType = pay.paytype;
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode,  Bundle data) {
		// After a successful login, the method list and the typeId 1 amount load are requested
		// again, whatever typeId is.
		if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && data != null) {
			boolean login = data.getBoolean("login");
			if(login) {
				paymentChoose();
				repayEnter();
			}
		}
		if(requestCode == REQUEST_PAY && resultCode == Activity.RESULT_OK && data != null) {
			boolean status = data.getBoolean("payStatus");
			// The status bundle is stored, and the close is posted to the handler rather than run
			// here, so setResult and close happen after this callback returns.
			if(status) {
				dataPay = data;
				handler.postDelayed(runnable, 1);
			}
		}
		if(requestCode == REQUEST_PAY_ELECTRON && resultCode == Activity.RESULT_OK && data != null) {
			boolean electron = data.getBoolean("electron");
			if(electron) {
				close();
			}
		}
	}
	
	/**
	 * Created when the page is constructed. The runnable returns dataPay as an OK result and
	 * closes the page; onClose removes it if it is still pending.
	 */
	Handler handler = new Handler();
	Bundle dataPay = null;
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			setResult(Activity.RESULT_OK, dataPay);
			close();
		}
	};

	/**
	 * Renders datalist rows; repList is the same list object, so selection changes made by
	 * isSelect appear once notifyDataSetChanged runs.
	 */
	class RepayAdapter extends BaseAdapter {
		
		List<PayObject> repList;
		LayoutInflater inflater;
		
		public RepayAdapter(LayoutInflater inflater, List<PayObject> repList) {
			this.repList 	= repList;
			this.inflater	= inflater;
		}
		
		@Override
		public int getCount() {
			return repList.size();
		}
		
		@Override
		public Object getItem(int position) {
			return repList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused: child views are looked up again on each bind, and the
			// click listener is replaced so it always refers to this position's PayObject.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_repayment_mode, null);
			}
			ImageView 		repImage 	= (ImageView) convertView.findViewById(R.id.repImage);
			TextView 		repText 	= (TextView) convertView.findViewById(R.id.repText);
			FrameLayout 	repayFrame 	= (FrameLayout) convertView.findViewById(R.id.repayFrame);
			final PayObject data = repList.get(position);
			repayFrame.setSelected(data.isSelect);
			repText.setText(data.title);
			// Picks the icon by method code 1, 2 or 3; other codes set no icon on this bind.
			if(data.paytype == 1) {
				repImage.setBackgroundResource(R.drawable.ic_alipay_logo);
			} else if(data.paytype == 2) {
				repImage.setBackgroundResource(R.drawable.ic_weixin_logo);
			} else if(data.paytype == 3) {
				repImage.setBackgroundResource(R.drawable.ic_unionpay_logo);
			}
			repayFrame.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					isSelect(data);
				}
			});
			return convertView;
		}
	}
	
	/**
	 * Receives the client app's pay result. An errCode of -2 is only reported as cancelled; any
	 * other code, failures included, goes to the server query, whose answer decides success.
	 */
	class WXBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(App.INDEX_WEIXIN_PAY)) {
				int errCode = intent.getExtras().getInt("errCode");
				if(errCode == -2) {
					doToast("支付已取消");
				} else {
					setWeiXinListener(errCode); // 向服务器查询支付结果
				}
			}
		}
	}
}
