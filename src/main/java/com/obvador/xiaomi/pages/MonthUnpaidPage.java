/*
 * Shows the current month's unpaid bills, loaded from a server call, and lets the user open a
 * bill, repay the amount due or pay in advance. onBuild wires the views and starts getUnpaidData,
 * whose HTTP callback hands the response (or null on error) to onUnpaidResult, which decodes it,
 * fills the list through UnpaidAdapter and shows or hides the repayment controls. Pages started
 * from here report back through onPagementResult. It reloads the data after a login or a
 * successful payment, and keeps the payment bundle in extrasUp so that onClose can pass it on as
 * this page's result.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.BubbleDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.object.HttpRequest.ResultListener;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.widget.WrapListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonthUnpaidPage extends PageSingle {
	
	/**
	 * Request codes passed to startPagementForResult and matched in onPagementResult to tell which
	 * child page returned.
	 */
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_BILL_DETAILS = 2;
	private static final int REQUEST_PAYMENT = 3;

	TextView avaliableCredit = null;
	WrapListView listView = null;
	View bottomView = null;
	FrameLayout repaymentFrame = null;
	Button advanceBttn = null;
	Button repaymentBttn = null;
	ImageView loadImage = null;
	
	UnpaidAdapter mAdapter = null;
	List<UnpaidObject> datalist = null;
	BubbleDialog bubbleDialog = null;
	
	TextView returnText = null;
	FrameLayout networkFrame = null;
	
	/**
	 * Bundle from the last child page that reported payStatus true; it stays null until then, and
	 * onClose sets a result only when it is non-null.
	 */
	Bundle extrasUp = null;
	/**
	 * Total due as read from the last successful response; an error keeps the previous value, and
	 * the repayment button sends whatever is held here.
	 */
	float daihuanMoney = 0;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.month_unpaid_page);
		
		bubbleDialog = new BubbleDialog(this);
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		avaliableCredit = (TextView) findViewById(R.id.avaliableCredit);
		listView = (WrapListView) findViewById(R.id.listView);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		repaymentFrame = (FrameLayout) findViewById(R.id.repaymentFrame);
		advanceBttn = (Button) findViewById(R.id.advanceBttn);
		repaymentBttn = (Button) findViewById(R.id.repaymentBttn);
		bottomView = findViewById(R.id.bottomView);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		
		returnText = (TextView) findViewById(R.id.returnText);
		networkFrame = (FrameLayout) findViewById(R.id.networkFrame);
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the adapter's own list rather than datalist, so the position matches the
				// rows on screen even after a failed refresh has replaced datalist.
				UnpaidObject month = mAdapter.datalist.get(position);
				
				PageIntent intent = new PageIntent(MonthUnpaidPage.this, IousBillsDetailPage.class);
				Bundle extras = new Bundle();
				extras.putInt("order_id", month.order_id);
				intent.setExtras(extras);
				startPagementForResult(intent, REQUEST_BILL_DETAILS);
			}
		});

		advanceBttn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(MonthUnpaidPage.this, PaymentPage.class);
				Bundle extras = new Bundle();
				// The advance payment sends typeId 8 and no amount, while the repayment button
				// below sends typeId 2 together with daihuanMoney; both return under
				// REQUEST_PAYMENT.
				extras.putInt("typeId", 8);
				intent.setExtras(extras);
				startPagementForResult(intent, REQUEST_PAYMENT);
			}
		});
		
		repaymentBttn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(MonthUnpaidPage.this, PaymentPage.class);
				Bundle extras = new Bundle();
				extras.putInt("typeId", 2);
				extras.putFloat("daihuanMoney", daihuanMoney);
				intent.setExtras(extras);
				startPagementForResult(intent, REQUEST_PAYMENT);
			}
		});
		// Retry link inside networkFrame, which is shown only when no network was found.
		returnText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getUnpaidData();
			}
		});
		
		getUnpaidData();
	}
	
	@Override
	public void onClose() {
		if (extrasUp != null) {
			setResult(Activity.RESULT_OK, extrasUp);
		}
		super.onClose();
	}
	
	private void getUnpaidData() {
		// The frame is visible exactly when there is no network, and in that case no request is
		// sent.
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if (JSONUtils.isNetwork(getActivity())) {
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
			JSONObject json = new JSONObject();
			App app = (App)getApplication();
			UserToken user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
			} catch (Exception e) {e.printStackTrace();}
			// Both outcomes go to onUnpaidResult; the error path passes null, so the catch there
			// can report a network problem instead of a parse problem.
			HttpRequest.getInstance().executePost(true, "https://api.loanapp.example/api.php?c=Ious&a=thisMonthMoney", json, new ResultListener() {
				@Override
				public void onRightResult(String response) {
					onUnpaidResult(response);
				}
				@Override
				public void onErrorResult(String errorMsg) {
					onUnpaidResult(null);
				}
			});
		}
	}
	
	private void onUnpaidResult(String response) {
		// Hides the loading animation first, whatever the outcome.
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		int error_code = -1;
		String message = "", savemoney = "";
		// The list is replaced on every result, so a failed refresh leaves datalist empty while
		// the adapter still shows the previous list; item clicks read the adapter's list.
		datalist = new ArrayList<UnpaidObject>();
		try {
			JSONObject json = new JSONObject(response);
			// The reply wraps its real payload as an encoded string under safejson, which is
			// decoded and parsed again before error_code is read.
			json = new JSONObject(GatewayUtils.jsonDecrypt(json.getString("safejson")));
			error_code = json.getInt("error_code");
			// Only error_code 0 together with a data object fills the list; data without goodsList
			// still updates daihuanMoney and savemoney.
			if (error_code == 0 && JSONUtils.getJSONObjectText(json, "data")) {
				json = json.getJSONObject("data");
				if (JSONUtils.getJSONObjectText(json, "goodsList")) {
					JSONArray array = json.getJSONArray("goodsList");
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						datalist.add(new UnpaidObject(
							JSONUtils.getJSONInt(object, "order_id"),
							JSONUtils.getJSONFloat(object, "faxiAmount"),
							JSONUtils.getJSONString(object, "days"),
							JSONUtils.getJSONFloat(object, "yinghuanMoney"),
							JSONUtils.getJSONString(object, "goods_name")));
					}
				}
				daihuanMoney = JSONUtils.getJSONFloat(json, "daihuanMoney");
				savemoney = JSONUtils.getJSONString(json, "savemoney");
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			// Any failure in parsing or decoding ends here; response is null only when
			// onErrorResult called in, which picks the network message, otherwise the JSON message
			// is used.
			message = getResources().getString((response==null) ? R.string.network_exception : R.string.json_exception);
		}
		if (error_code == 0) {
			// savemoney is shown in the bubble only when the server sent a non-empty value.
			if (!savemoney.equals("")) {
				bubbleDialog.setMessage("", savemoney);
				bubbleDialog.show();
			}
			avaliableCredit.setText(""+daihuanMoney);
			// The bottom bar and the repayment button appear only when something is due; for
			// example, 0.0 hides both while 120.5 shows both.
			bottomView.setVisibility(daihuanMoney > 0 ? View.VISIBLE : View.GONE);
			repaymentFrame.setVisibility(daihuanMoney > 0 ? View.VISIBLE : View.GONE);
			// A new adapter is built on each successful load, so the rows always match the list
			// just parsed.
			mAdapter = new UnpaidAdapter(getLayoutInflater(), datalist);
			listView.setAdapter(mAdapter);
		} else {
			// Error code 2 clears the stored token and opens the login page, and its result
			// reloads this page in onPagementResult.
			if (error_code == 2) {
				//登录超时、操作过期、验证失败
				App app = (App)getApplication();
				app.setUserToken(null);
				//跳转登录窗口
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			// message is filled only in the catch, so for a server error code it is empty.
			doToast(message);
		}
	}
	
	/**
	 * One row of the unpaid list as parsed from goodsList; order_id is what the item click passes
	 * on to the bill details page.
	 */
	class UnpaidObject {
		int order_id;
		float faxiAmount;
		String days;
		float yinghuanMoney;
		String goods_name;
		public UnpaidObject(int order_id, float faxiAmount, String days, float yinghuanMoney, String goods_name) {
			this.order_id = order_id;
			this.faxiAmount = faxiAmount;
			this.days = days;
			this.yinghuanMoney = yinghuanMoney;
			this.goods_name = goods_name;
		}
	}
	
	/**
	 * Adapter over the list it was built with; getItemId is simply the position.
	 */
	class UnpaidAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<UnpaidObject> datalist;
		public UnpaidAdapter(LayoutInflater inflater, List<UnpaidObject> datalist) {
			this.datalist = datalist;
			this.inflater = inflater;
		}
		@Override
		public int getCount() {
			return datalist.size();
		}
		@Override
		public Object getItem(int position) {
			return datalist.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are, and the text views are looked up again on
			// every call.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_month_unpaid, null);
			}
			TextView titleText = (TextView) convertView.findViewById(R.id.titleText);
			TextView messageText = (TextView) convertView.findViewById(R.id.messageText);
			TextView statuText = (TextView) convertView.findViewById(R.id.statuText);
			
			UnpaidObject object = datalist.get(position);
			// Shows the due amount with two decimals and adds the second amount only when it is
			// non-zero; for example, 120.5 and 3 give ¥120.50+3.00, while 120.5 and 0 give
			// ¥120.50.
			titleText.setText("\u00A5"+new DecimalFormat("##########0.00").format(object.yinghuanMoney) + (object.faxiAmount == 0 ? "" : "+" + new DecimalFormat("##########0.00").format(object.faxiAmount)));
			messageText.setText(object.goods_name);
			statuText.setText(object.days);
			return convertView;
		}
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// A successful login reloads the list only when the returned bundle carries login true.
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
			if (data != null && data.getBoolean("login")) {
				getUnpaidData();
			}
		}
		// Payment and bill detail results are handled alike: a bundle with payStatus true is kept
		// for onClose and the list is reloaded.
		if (requestCode == REQUEST_PAYMENT && resultCode == Activity.RESULT_OK) {
			if (data != null && data.getBoolean("payStatus")) {
				//刷新月未还数据
				extrasUp = data;
				getUnpaidData();
			}
		}
		if (requestCode == REQUEST_BILL_DETAILS && resultCode == Activity.RESULT_OK) {
			if (data != null && data.getBoolean("payStatus")) {
				//刷新月未还数据
				extrasUp = data;
				getUnpaidData();
			}
		}
	}

}
