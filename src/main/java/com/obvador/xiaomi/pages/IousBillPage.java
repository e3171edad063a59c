/*
 * Lists the user's bills in three tabs, selected by ious_status 0, 1 or 2 (the repayment, payoff
 * and cancle frames). Choosing a tab marks its frame and calls getBillData, which posts the user
 * id, token and status to the server. onBillResult decrypts the "safejson" payload, rebuilds
 * datalist and gives it to a new BillAdapter. Tapping a row opens the detail page for that order.
 * A successful login, or a payment reported back from the detail page, triggers a reload. The
 * payment bundle is passed back to the caller when this page closes, and an error code of 2 clears
 * the stored token and opens the login page.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IousBillPage extends PageSingle {

	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_IOUS_BILL = 2;
	FrameLayout repaymentFrame = null;
	FrameLayout payoffFrame = null;
	FrameLayout cancleFrame = null;
	ListView listView = null;
	ImageView loadImage = null;
	BillAdapter mAdapter = null;
	List<BillObject> datalist = null;
	/**
	 * Current tab is 0 for repaymentFrame, 1 for payoffFrame and 2 for cancleFrame. It is sent
	 * with each request and read by the adapter when it draws rows.
	 */
	int ious_status = 0;
	TextView returnText = null;
	FrameLayout networkFrame = null;
	/**
	 * Holds the detail page's result bundle once it reports payStatus true. While it is non-null,
	 * onClose returns it with RESULT_OK.
	 */
	Bundle extrasUp = null;
	FrameLayout nullLoan = null;
	TextView nullText = null;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.ious_bill_page);
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		repaymentFrame = (FrameLayout) findViewById(R.id.repaymentFrame);
		payoffFrame = (FrameLayout) findViewById(R.id.payoffFrame);
		cancleFrame = (FrameLayout) findViewById(R.id.cancleFrame);

		listView = (ListView) findViewById(R.id.listView);
		// ColorDrawable(0) is fully transparent, so tapped rows show no highlight.
		listView.setSelector(new ColorDrawable(0));
		loadImage = (ImageView) findViewById(R.id.loadImage);
		returnText = (TextView) findViewById(R.id.returnText);
		networkFrame = (FrameLayout) findViewById(R.id.networkFrame);
		nullLoan = (FrameLayout) findViewById(R.id.nullLoan);
		nullText = (TextView) findViewById(R.id.nullText);
		repaymentFrame.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ious_status = 0;
				setSelectMenu(v);
			}
		});

		payoffFrame.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ious_status = 1;
				setSelectMenu(v);
			}
		});
		cancleFrame.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ious_status = 2;
				setSelectMenu(v);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes datalist, the same list the current adapter was built from, so
				// the order id matches the tapped row.
				BillObject object = datalist.get(position);
				PageIntent intent = new PageIntent(IousBillPage.this,
						IousBillsDetailPage.class);
				Bundle extras = new Bundle();
				extras.putInt("order_id", object.order_id);
				// The current tab is passed along so the detail page knows which status group the
				// bill came from.
				extras.putInt("ious_status", ious_status);
				
				intent.setExtras(extras);
				startPagementForResult(intent, REQUEST_IOUS_BILL);
			}
		});
		returnText.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				setSelectMenu(repaymentFrame);
			}
		});
		// Selecting the first tab here loads its data as soon as the page is built.
		setSelectMenu(repaymentFrame);
	}

	/**
	 * Frames are compared by reference, so at most the one equal to v stays selected. Every call
	 * refetches the list.
	 */
	private void setSelectMenu(View v) {
		repaymentFrame.setSelected(repaymentFrame == v);
		payoffFrame.setSelected(payoffFrame == v);
		cancleFrame.setSelected(cancleFrame == v);
		getBillData();
	}

	@Override
	public void onClose() {
		// Only a payment reported by the detail page sets extrasUp, so the caller gets RESULT_OK
		// in that case alone.
		if (extrasUp != null) {
			setResult(Activity.RESULT_OK, extrasUp);
		}
		super.onClose();
	}

	private void getBillData() {
		// Without a network the offline notice is shown and no request is made, so the list keeps
		// its old contents.
		networkFrame
				.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE
						: View.VISIBLE);
		if (JSONUtils.isNetwork(getActivity())) {
			// The loading animation keeps running until onBillResult clears it.
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
			final String url = "https://api.loanshop.example/api.php?c=Ious&a=iousList";
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("ious_status", ious_status);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true, url, json,
					new HttpRequest.ResultListener() {
						public void onRightResult(String response) {
							onBillResult(response);
						}

						public void onErrorResult(String errorMsg) {
							// Passing null means that, when parsing then fails, the catch in
							// onBillResult picks the network message rather than the JSON one.
							onBillResult(null);
						}
					});
		}
	}

	private void onBillResult(String response) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		// Keeps the list the adapter currently shows, so a failed request can restore datalist and
		// row taps still match the visible rows.
		List<BillObject> shownList = datalist;
		datalist = new ArrayList<BillObject>();
		int error_code;
		String message;
		try {
			// the payload comes encrypted in the "safejson" field
			JSONObject jsonObj = new JSONObject(response);
			String safejson = jsonObj.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json = new JSONObject(safejson);
			// error_code is read before any data; a missing key throws and ends up in the catch as
			// -1.
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if (error_code == 0) {
				// Rows are parsed only when this check on "data" passes. Otherwise a success
				// response leaves an empty list and shows the empty-state view.
				if (JSONUtils.getJSONObjectText(json, "data")) {
					JSONArray array = json.getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject child = array.getJSONObject(i);
						datalist.add(new BillObject(JSONUtils.getJSONInt(child,
								"order_id"), JSONUtils.getJSONString(child,
								"money"), JSONUtils.getJSONString(child,
								"add_time"), JSONUtils.getJSONString(child,
								"goods_name")));
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// -1 is a local code, so the else branch runs: the old list is restored and the
			// message is toasted.
			error_code = -1;
			message = getResources().getString(
					response == null ? R.string.network_exception
							: R.string.json_exception);
		}
		if (error_code == 0) {
			nullLoan.setVisibility(datalist.size() > 0 ? View.GONE
					: View.VISIBLE);
			nullLoan.setVisibility(datalist.size() > 0 ? View.GONE
					: View.VISIBLE);
			nullLoan.setVisibility(datalist.size() > 0 ? View.GONE
					: View.VISIBLE);
			// The empty-state text is chosen per tab and stays empty for any other status value.
			String nullString = "";
			if(ious_status == 0){
				nullString = "暂无还款中的商品哦";
			}
			if(ious_status == 1){
				nullString = "暂无已还清的商品哦";
			}
			if(ious_status == 2){
				nullString = "暂无已取消的商品哦";
			}
			nullText.setText(nullString);
			
			// A new adapter is built on each success, so it holds the freshly created list rather
			// than the old one.
			mAdapter = new BillAdapter(getLayoutInflater(), datalist);
			listView.setAdapter(mAdapter);

		} else {
			datalist = shownList;
			// Code 2 drops the saved token and opens login, and the server message is still
			// toasted afterwards. The login result comes back through onPagementResult as
			// REQUEST_LOGIN.
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
				
			}
			doToast(message);
		}
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK
				&& data != null) {
			// The list reloads only when the login page returns a bundle whose "login" flag is
			// true.
			if (data.getBoolean("login"))
				getBillData();
		}
		if (requestCode == REQUEST_IOUS_BILL && resultCode == Activity.RESULT_OK
				&& data != null) {
			// extrasUp is set before the reload so it can be forwarded on close; a later payment
			// overwrites it.
			if (data.getBoolean("payStatus")) {
				extrasUp = data;
				getBillData();
			}
		}
	}

	/**
	 * Keeps its own reference to the list it was given, which shadows the page's datalist field.
	 */
	class BillAdapter extends BaseAdapter {
		LayoutInflater inflater = null;
		List<BillObject> datalist = null;

		public BillAdapter(LayoutInflater inflater, List<BillObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}

		public int getCount() {
			return datalist.size();
		}

		public Object getItem(int position) {
			return datalist.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused, and a new row is inflated only when none is passed
			// in.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_ious_bill_page,
						null);
			}
			TextView titleText = (TextView) convertView
					.findViewById(R.id.titleText);
			TextView messageText = (TextView) convertView
					.findViewById(R.id.messageText);
			TextView statuText = (TextView) convertView
					.findViewById(R.id.statuText);
			BillObject object = datalist.get(position);
			titleText.setText(object.goods_name);
			messageText.setText(object.add_time);
			// Tab 0 shows the money, while tabs 1 and 2 show fixed labels. The choice follows the
			// page's ious_status at draw time.
			if (ious_status == 0) {
				statuText.setText(object.money);
			}
			if (ious_status == 1) {
				statuText.setText("已还清");
			}
			if (ious_status == 2) {
				statuText.setText("已取消");
			}
			return convertView;
		}
	}

	/**
	 * Holds one entry of the "data" array: order_id is read with getJSONInt and the other fields
	 * as strings.
	 */
	class BillObject {
		int order_id;
		String money;
		String add_time;
		String goods_name;

		public BillObject(int order_id, String money, String add_time,
				String goods_name) {
			super();
			this.order_id = order_id;
			this.money = money;
			this.add_time = add_time;
			this.goods_name = goods_name;

		}
	}

}
