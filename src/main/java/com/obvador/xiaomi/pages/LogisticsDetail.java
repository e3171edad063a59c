/*
 * Shows the shipping record of one order. onBuild reads the order id from the page extras, wires
 * the views and calls getLogistics, which posts userid, token and order_id and hands the reply to
 * onLogistics, or null when the request fails. onLogistics decrypts the wrapped payload, fills the
 * header texts and builds a fresh list of LogisticsObject rows for LogisticsAdapter. An error_code
 * of 2 drops the stored token and opens the login page; a successful login result comes back
 * through onPagementResult and repeats the request.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class LogisticsDetail extends PageSingle {

	/**
	 * Request code for the login page; onPagementResult matches it to decide whether to fetch
	 * again.
	 */
	private final static int REQUEST_LOGIN = 1;
	
	TextView orderId = null;
	TextView orderState = null;
	TextView logistCompany = null;
	TextView logistId = null;
	
	List<LogisticsObject> datalist = null;
	LogisticsAdapter mAdapter = null;
	ListView listView = null;
	ImageView loadImage = null;
	int order_id = 0;
	
	TextView returnText = null;
	FrameLayout networkFrame = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.logistics_detail_page);
		
		// Read before the first getLogistics call so the request carries this order; later retries
		// reuse the same value.
		order_id = getExtras().getInt("order_id");
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		orderId = (TextView) findViewById(R.id.orderId);
		orderState = (TextView) findViewById(R.id.orderState);
		logistCompany = (TextView) findViewById(R.id.logistCompany);
		logistId = (TextView) findViewById(R.id.logistId);
		listView = (ListView) findViewById(R.id.listView);
		// A transparent selector, so tapped rows show no highlight.
		listView.setSelector(new ColorDrawable(0x00));
		
		loadImage = (ImageView) findViewById(R.id.loadImage);
		
		returnText = (TextView) findViewById(R.id.returnText);
		networkFrame = (FrameLayout) findViewById(R.id.networkFrame);
		// The retry text repeats the whole request, including the network check, so it also hides
		// the network frame once a connection is back.
		returnText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getLogistics();
			}
		});
		
		getLogistics();
	}
	
	private void getLogistics() {
		// The frame is shown only without a network. The same check guards the request, so offline
		// nothing is posted and the spinner is never started.
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if (JSONUtils.isNetwork(getActivity())) {
			// The shared App.drawable animation serves as the spinner; onLogistics clears and
			// hides it whatever the outcome.
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
			
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			// The token is read without a null check, so this page expects a logged-in user.
			UserToken user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("order_id", order_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both callbacks end in onLogistics; the error path passes null so the catch block can
			// choose the network message instead of the parse message.
			HttpRequest.getInstance().executePost(true, 
					"http://api.store.example/api.php?c=Myorder&a=selectLogistics", json, new HttpRequest.ResultListener() {
						
						@Override
						public void onRightResult(String result) {
							onLogistics(result);
						}
						
						@Override
						public void onErrorResult(String error) {
							onLogistics(null);
						}
					});
		}
	}
	
	/**
	 * Parses the reply in two layers: an outer JSON holding an encrypted "safejson" string, then
	 * the decrypted JSON with error_code, message and data. Any exception sets code to -1, so the
	 * UI is updated only for code 0.
	 */
	private void onLogistics(String result) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		int code=-1;
		String message="";
		String invoice_no="";
		String shipping_name="";
		String status_name="";
		String order_sn="";
		// A new list on every call, so a retry never appends to rows from an earlier reply.
		datalist = new ArrayList<LogisticsObject>();
		
		try {
			// A null result throws here and lands in the catch block.
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			code = json.getInt("error_code");
            message = JSONUtils.getJSONString(json, "message");
            if (code == 0) {
            	if (JSONUtils.getJSONObjectText(json, "data")) {
            		json = json.getJSONObject("data");
            		JSONUtils.getJSONInt(json, "order_id");
            		order_sn = JSONUtils.getJSONString(json, "order_sn");
            		JSONUtils.getJSONInt(json, "shipping_status");
            		invoice_no = JSONUtils.getJSONString(json, "invoice_no");
            		shipping_name = JSONUtils.getJSONString(json, "shipping_name");
            		status_name = JSONUtils.getJSONString(json, "status_name");
            		// Entries keep the server's order; the adapter highlights position 0.
            		if (JSONUtils.getJSONObjectText(json, "Logisticinfo")) {
            			JSONArray array = json.getJSONArray("Logisticinfo");
            			for (int i=0; i<array.length(); i++) {
            				// json is reused for each array entry; the data object is no longer
            				// needed at this point.
            				json = array.getJSONObject(i);
            				String remark = JSONUtils.getJSONString(json, "remark");
            				String accept_time = JSONUtils.getJSONString(json, "accept_time");
            				datalist.add(new LogisticsObject(remark,
            						accept_time));
            			}
            		}
            	}
            }
		} catch (Exception e) {
			e.printStackTrace();
			code = -1;
			// Example: a failed request gives result == null and shows network_exception; a reply
			// that cannot be parsed or decrypted shows json_exception.
			message = getResources().getString((result == null ) ? 
        			R.string.network_exception: R.string.json_exception);
		}
		
		if (code == 0) {
			orderId.setText(order_sn);
			orderState.setText(""+status_name);
			logistCompany.setText(shipping_name);
			logistId.setText(invoice_no);
			
			mAdapter = new LogisticsAdapter(getLayoutInflater(), datalist);
			listView.setAdapter(mAdapter);
		} else {
			// Code 2 also shows the message below, after the login page has been started.
			if (code == 2) {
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
		// The request is repeated only when login returns RESULT_OK with a bundle whose "login"
		// flag is true; a cancelled login leaves the page as it is.
		if (requestCode == REQUEST_LOGIN) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				if (data.getBoolean("login")) {
					getLogistics();
				}
			}
		}
	}
	
	/**
	 * One row of the tracking list: address holds the entry's remark text and time its
	 * accept_time.
	 */
	class LogisticsObject {
		private String address="";
		private String time="";
		
		public LogisticsObject(String address, String time) {
			this.address = address;
			this.time = time;
		}
	}
	
	/**
	 * The adapter keeps the list it is given, without copying it; the item id is simply the
	 * position.
	 */
	class LogisticsAdapter extends BaseAdapter {
		
		LayoutInflater inflater;
		List<LogisticsObject> datalist;
        
        public LogisticsAdapter(LayoutInflater inflater, List<LogisticsObject> datalist) {
        	this.inflater = inflater;
        	this.datalist = datalist;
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
        public long getItemId(int id) {
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
				// A recycled row is reused as is. A new row is inflated without a parent, so the
				// row layout's own layout params are not applied.
				convertView = inflater.inflate(R.layout.item_after_progress, null);
			}

            ImageView statuImage = (ImageView) convertView.findViewById(R.id.statuImage);
            TextView titleText = (TextView) convertView.findViewById(R.id.titleText);
            TextView messageText = (TextView) convertView.findViewById(R.id.messageText);
            // the newest entry is highlighted
            statuImage.setSelected(position == 0 ? true : false);
            
            LogisticsObject logist = datalist.get(position);
            
            titleText.setText(logist.address);
            messageText.setText(logist.time);

            return convertView;
        }

    }

}
