/*
 * Shows the signed-in user's current repayment bill. onBuild binds the views and click handlers,
 * then calls onAlreadyResult, which checks the network and posts the user id and token. onAlready
 * decrypts and parses the reply and fills the screen according to its error_code. The loanid from
 * the reply is kept in a field so the stage panel can open stage details for that loan. Login and
 * payment pages are started for a result, and onPagementResult reloads through onAlreadyResult
 * when they report success.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.BubbleDialog;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.widget.WrapListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  账单详情页
 */
public class BillDetailsPage extends PageSingle {

	/**
	 * Request codes that onPagementResult uses to tell a login result from a payment result.
	 */
	private static final int REQUEST_LOGIN = 1; 
	private static final int REQUEST_PAYMNET = 3;
	
	TextView billHistory = null;
	FrameLayout dataFrame = null;
	TextView amountText = null;
	TextView overdueText = null;
	TextView dataText = null;
	TextView huanText = null;
	
	FrameLayout stageFrame = null;
	TextView timeText = null;
	TextView stageText = null;
	TextView stageMoney = null;
	TextView stageMessage = null;
	ImageView stageImage = null;
	
	TextView recordTitle = null;
	Button advanceBttn = null;
	Button repayBttn = null;
	
	WrapListView listView = null;
	TextView messageText = null;
	
	BillAdapter mAdapter = null;
	List<BillObject> datalist = null;
	
	FrameLayout nullLoan = null;
	TextView nullText = null;
	
	ImageView loadImage = null;
	LoadingDialog loadDialog = null;
	BubbleDialog bubbleDialog = null;
	/**
	 * Stays 0 until a status-0 reply sets it; the stage panel click passes it on as "loanid".
	 */
	int loanid = 0;
	
	TextView returnText = null;
	FrameLayout networkFrame = null;
	
	/**
	 * Stays -1 if there are no extras; Bundle.getInt gives 0 when the key is missing. Only 1 makes
	 * onClose return RESULT_OK and lets a status-5 reply close every page.
	 */
	int topage = -1;
	
	@Override
	public void onBuild() {
		super.onBuild();

		setContentView(R.layout.bill_details_page);
		
		loadDialog = new LoadingDialog(this);
		bubbleDialog = new BubbleDialog(this);
		
		Bundle bundle = getExtras();
		if(bundle != null) {
			topage = bundle.getInt("topage");
		}
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		
		loadImage = (ImageView)findViewById(R.id.loadImage);
		dataFrame = (FrameLayout)findViewById(R.id.dataFrame);
		billHistory = (TextView)findViewById(R.id.billHistory);
		amountText = (TextView)findViewById(R.id.amountText);
		overdueText = (TextView)findViewById(R.id.overdueText);
		dataText = (TextView)findViewById(R.id.dataText);
		huanText = (TextView)findViewById(R.id.huanText);
		stageFrame = (FrameLayout)findViewById(R.id.stageFrame);
		timeText = (TextView)findViewById(R.id.timeText);
		stageText = (TextView)findViewById(R.id.stageText);
		stageMoney = (TextView)findViewById(R.id.stageMoney);
		stageMessage = (TextView)findViewById(R.id.stageMessage);
		stageImage = (ImageView)findViewById(R.id.stageImage);
		
		recordTitle = (TextView)findViewById(R.id.recordTitle);
		listView = (WrapListView)findViewById(R.id.listView);
		messageText = (TextView)findViewById(R.id.messageText);
		advanceBttn = (Button)findViewById(R.id.advanceBttn);
		repayBttn = (Button)findViewById(R.id.repayBttn);
		
		nullLoan = (FrameLayout)findViewById(R.id.nullLoan);
		nullText = (TextView)findViewById(R.id.nullText);
		
		// Clickable only when the last reply had is_fenqi == 1, because onAlready calls
		// setClickable after this listener is set.
		stageFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PageIntent intent = new PageIntent(BillDetailsPage.this, StageDetailsPage.class);
				Bundle bundle = new Bundle();
				bundle.putInt("loanid", loanid);
				intent.setExtras(bundle);
				startPagement(intent);
			}
		});
		
		// swallow touches so they don't reach the views underneath
		nullLoan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
			}
		});
		
		billHistory.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PageIntent intent = new PageIntent(BillDetailsPage.this, HistoryBillPage.class);
				startPagement(intent);
			}
		});
		
		advanceBttn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PageIntent intent = new PageIntent(BillDetailsPage.this, PaymentPage.class);
				Bundle bundle = new Bundle();
				// Both buttons open PaymentPage with the same request code and differ only in the
				// typeId they pass, 6 here and 1 below.
				bundle.putInt("typeId", 6);
				intent.setExtras(bundle);
				startPagementForResult(intent, REQUEST_PAYMNET);
			}
		});
		
		repayBttn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PageIntent intent = new PageIntent(BillDetailsPage.this, PaymentPage.class);
				Bundle bundle = new Bundle();
				bundle.putInt("typeId", 1);
				intent.setExtras(bundle);
				startPagementForResult(intent, REQUEST_PAYMNET);
			}
		});
		
		returnText = (TextView)findViewById(R.id.returnText);
		networkFrame = (FrameLayout)findViewById(R.id.networkFrame);
		// The retry link under the no-network frame runs the whole load again.
		returnText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onAlreadyResult();
			}
		});
		
		// First load; later loads come from retry, login or payment results.
		onAlreadyResult();
	}
	
	@Override
	public void onClose() {
		super.onClose();
		// Tells the caller that opened this page with topage 1 that it returned normally.
		if(topage == 1) setResult(Activity.RESULT_OK, null);
	}
	
	private void onAlreadyResult() {
		// When offline the no-network frame stays visible and nothing is requested; when online it
		// is hidden before loading.
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if(JSONUtils.isNetwork(getActivity()) == false) return;
		
		// Starts the shared loading animation from App; onAlready clears and hides it when any
		// reply arrives.
		loadImage.setImageDrawable(App.drawable);
		loadImage.setVisibility(View.VISIBLE);
		App.drawable.start();
		
		JSONObject jsonObject = new JSONObject();
		App app = (App) getApplication();
		UserToken ut = app.getUserToken();
		// A failed put is only printed; the request is still sent without that field.
		try {
			jsonObject.put("userid", ut.getUserid());
			jsonObject.put("token", ut.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Success passes the raw body to onAlready, and failure passes null, so both paths end in
		// the same parsing and display code.
		HttpRequest.getInstance().executePost(true, "https://api.loanportal.example/api.php?c=Repayment&a=index", jsonObject, new HttpRequest.ResultListener() {
			public void onRightResult(String response) {
				onAlready(response);
			}
			public void onErrorResult(String message) {
				onAlready(null);
			}
		});
	}
	
	/**
	 * Turns one reply into the screen state. error_code 0 fills the bill. Codes 4 and 5 show the
	 * empty panel, 2 forces a new login, and any other code shows message as a toast.
	 */
	private void onAlready(String response) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		// A fresh list on each reply, so rows from an earlier load are not kept.
		datalist = new ArrayList<BillObject>();
		
		String message = "";
		// The -1 defaults count as "not 1", so a reply without these fields hides the history link
		// and the stage details.
		int is_fenqi = -1;
		int is_history = -1;
		
		float amount = 0.0F;//借款金额
		float faxi_amount = 0.0F;//逾期服务费      faxi_amount>0 则逾期
		float hadpay_amount = 0.0F;//已还金额
		String lastdate = "";
		String faxi_text = "";
		
		String title = "";
		String fenqi = "";
		float amount_bill = 0.0F;
		String servicefee = "";
		
		boolean discountfee = false;
		String txt_1 = "";
		String txt_2 = "";
	
		int status = -1;
		try {
			// The body has two layers: an outer object whose "safejson" string GatewayUtils
			// decrypts into the inner object with error_code, message and data.
			JSONObject jObject = new JSONObject(response);
			String safejson = jObject.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			jObject = new JSONObject(safejson);
			status = jObject.getInt("error_code");
			message = JSONUtils.getJSONString(jObject, "message");
			if(status == 0 && JSONUtils.getJSONObjectText(jObject, "data")) {
				JSONObject child = jObject.getJSONObject("data");
				
				loanid = JSONUtils.getJSONInt(child, "loanid");
				amount = JSONUtils.getJSONFloat(child, "amount");
				hadpay_amount = JSONUtils.getJSONFloat(child, "hadpay_amount");
				faxi_amount = JSONUtils.getJSONFloat(child, "faxi_amount");
				lastdate = JSONUtils.getJSONString(child, "lastdate");
				is_fenqi = JSONUtils.getJSONInt(child, "is_fenqi");
				faxi_text = JSONUtils.getJSONString(child, "faxi_text");
				is_history = JSONUtils.getJSONInt(child, "is_history");
				JSONUtils.getJSONInt(child, "is_seeedu");
				
				// Without bill_info the stage panel shows empty text and 0.00.
				if(JSONUtils.getJSONObjectText(child, "bill_info")) {
					JSONObject object = child.getJSONObject("bill_info");
					title = JSONUtils.getJSONString(object, "title");
					fenqi = JSONUtils.getJSONString(object, "fenqi");
					amount_bill = JSONUtils.getJSONFloat(object, "amount");
					servicefee = JSONUtils.getJSONString(object, "servicefee");
				}
				
				if(JSONUtils.getJSONObjectText(child, "repaylog")) {
					JSONArray jsonArray = child.getJSONArray("repaylog");
					for(int m=0;m<jsonArray.length();m++) {
						JSONObject jobject = jsonArray.getJSONObject(m);
						// Each row's id is its index in repaylog, starting at 0.
						datalist.add(new BillObject(m, 
								JSONUtils.getJSONString(jobject, "date"),
								JSONUtils.getJSONString(jobject, "amount"), 
								JSONUtils.getJSONString(jobject, "desc")));
					}
				}

				// True only when a discountfee object is present; it decides whether the bubble
				// dialog with txt_1 and txt_2 is shown.
				discountfee = JSONUtils.getJSONObjectText(child, "discountfee");
				if(JSONUtils.getJSONObjectText(child, "discountfee")) {
					JSONObject jobject = child.getJSONObject("discountfee");
					txt_1 = JSONUtils.getJSONString(jobject, "txt_1");
					txt_2 = JSONUtils.getJSONString(jobject, "txt_2");
				}		
			}
			// A status-5 reply only supplies the history flag.
			if(status == 5 && JSONUtils.getJSONObjectText(jObject, "data")) {
				JSONObject jobject = jObject.getJSONObject("data");
				is_history = JSONUtils.getJSONInt(jobject, "is_history");
				JSONUtils.getJSONInt(jobject, "is_seeedu");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Status -1 sends the failure to the toast branch. A null response picks the network
			// message and any other failure picks the JSON message.
			status = -1;
			message = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
		}
		
		nullLoan.setVisibility(status == 4 || status == 5 ? View.VISIBLE : View.GONE);
		dataFrame.setVisibility(status == 4 || status == 5 ? View.GONE : View.VISIBLE);
		
		// Status 5 and status 4 show different fixed texts on the same empty panel.
		nullText.setText(status == 5 ? "两不相欠，有需再见" : "姿势优美  继续保持");
		
		if(status == 0) {
			if(discountfee == true) {
				bubbleDialog.setMessage(txt_1, txt_2);
				bubbleDialog.show();
			}
			
			billHistory.setVisibility(is_history == 1 ? View.VISIBLE : View.GONE);
			// Sends one analytics event per loaded bill, named by whether the loan is split into
			// stages.
			StatService.onEvent(getApplicationContext(), 
					is_fenqi == 1 ? "locan_fenqi-weihuan-qingdan" : "locan_weifenqi-huankuan-bill", "pass", 1);
			
			// The pattern always gives two decimals, at least one integer digit and no grouping,
			// so 1234.5 shows as "1234.50".
			amountText.setText(new StringBuilder().append(new DecimalFormat("##########0.00").format(amount)).toString());
			overdueText.setVisibility(faxi_amount > 0 ? View.VISIBLE : View.GONE);
			if(faxi_amount > 0) StatService.onEvent(getApplicationContext(), "locan_weifenqi-yuqi-bill", "pass", 1);
			
			// Text size shrinks with length. A fee of 12.5 gives "+12.50(违约金)", 11 chars, so 13f.
			// A fee of 123.45 gives 12 chars, so 11f.
			String money = "+" + new DecimalFormat("##########0.00").format(faxi_amount) + "(违约金)";
			if(money.length() <= 9) {
				overdueText.setTextSize(15f);
			} else if(money.length() > 9 && money.length() <= 11) {
				overdueText.setTextSize(13f);
			} else {
				overdueText.setTextSize(11f);
			}
			
			overdueText.setText(money);
			
			dataText.setText("最后还款日" + lastdate);
			huanText.setText(new StringBuilder().append(new DecimalFormat("##########0.00").format(hadpay_amount)).append("元").toString());
			
			// Stage label, arrow and click are only active for staged loans.
			stageFrame.setClickable(is_fenqi == 1);
			stageText.setVisibility(is_fenqi == 1 ? View.VISIBLE : View.GONE);
			stageImage.setVisibility(is_fenqi == 1 ? View.VISIBLE : View.GONE);
			timeText.setText(title);
			stageText.setText(fenqi);
			stageMoney.setText(new StringBuilder().append(new DecimalFormat("##########0.00").format(amount_bill)).append("元").toString());
			stageMessage.setText(servicefee);
			
			recordTitle.setText(is_fenqi == 1 ? "本期还款记录" : "还款记录");
			// A new adapter over the fresh list replaces the old one on each successful load.
			mAdapter = new BillAdapter(getLayoutInflater(), datalist);
			listView.setAdapter(mAdapter);
			
			messageText.setText(faxi_text);
		} else if(status == 5) {
			billHistory.setVisibility(is_history == 1 ? View.VISIBLE : View.GONE);
			
			// With topage 1 a settled loan closes all pages and asks App to refresh the home page.
			if(topage == 1) {
				closeAll();
				((App)getApplication()).updateHomePage();
			}
		} else {
			// Status 2 clears the stored token and opens login; a successful login result reloads
			// this page.
			if(status == 2) {
				((App)getApplication()).setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			if(status == 4 || status == 5) return;
			doToast(message);
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Reloads only when the login page returns OK with login true.
		if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && data != null) {
			boolean login = data.getBoolean("login");
			if(login == true) {
				onAlreadyResult();
			}
		}
		// Reloads only when the payment page returns OK with payStatus true, so the amounts and
		// the log show the payment.
		if(requestCode == REQUEST_PAYMNET && resultCode == Activity.RESULT_OK && data != null) {
			boolean paySuccess = data.getBoolean("payStatus");
			if(paySuccess == true) {
				onAlreadyResult();
			}
		}
	}
	
	/**
	 * Shows repayment log rows from the list it was given, one item_bill_details row per
	 * BillObject.
	 */
	class BillAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<BillObject> datalist;
		
		public BillAdapter(LayoutInflater inflater, List<BillObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}

		public int getCount() {
			return datalist.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses convertView when the list offers one and inflates only when it is null; every
		 * field is set again so a reused row shows no old values.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.item_bill_details, null);
			}
			
			TextView dataText = (TextView)convertView.findViewById(R.id.dataText);
			TextView moneyText = (TextView)convertView.findViewById(R.id.moneyText);
			TextView statusText = (TextView)convertView.findViewById(R.id.statusText);
			
			BillObject already = datalist.get(position);
			dataText.setText(already.time);
			moneyText.setText(already.money);
			statusText.setText(already.state);
			
			return convertView;
		}	
	}
	
	/**
	 * One repaylog entry with date, amount and description kept as the server's strings.
	 */
	class BillObject{
		int id;
		String time;
		String money;
		String state;
		
		public BillObject(int id, String time, String money, String state) {
			this.id = id;
			this.time = time;
			this.money = money;
			this.state = state;
		}
	}
}
