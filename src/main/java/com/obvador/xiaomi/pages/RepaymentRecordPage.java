/*
 * Shows the signed-in user's repayment records as a paged list with pull-to-refresh and load-more.
 * Every load goes through getRecordData, which cancels any pending request and posts the user id,
 * token, page number and page size. It hands the reply to onRecordResult under the same lock
 * object. onRecordResult decrypts the gateway payload, then appends rows to datalist or replaces
 * them. It tells FreshLayout whether refresh, load-more and the whole list are done, and advances
 * curr_page only on success. An error code of 2 clears the stored token and opens the login page,
 * whose result triggers a reload from page one.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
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
import com.obvador.xiaomi.object.HttpSubtask;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.widget.FreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 还款记录
public class RepaymentRecordPage extends PageSingle {
	/**
	 * Request code for the login page; onPagementResult matches it to reload after sign-in.
	 */
	private static final int REQUEST_LOGIN = 1;
	
	FreshLayout freshLayout = null;
	ListView listview = null;
	PaymentAdapter mAdapter = null;
	List<PaymentObject> datalist = null;
	ImageView loadImage = null;
	/**
	 * True until the first reply is handled; only before then is the full-screen loading animation
	 * shown, and later loads rely on FreshLayout's own indicators.
	 */
	boolean isFirst = true;
	
	/**
	 * Paging is one-based: load_page is the page being requested and curr_page the last page
	 * applied, both starting at 0 so the first load-more would ask for page 1.
	 */
	int PAGE_FROM = 1;
	int load_page = PAGE_FROM - 1;
	int curr_page = PAGE_FROM - 1;
	int PAGE_SIZE = 10;
	
	HttpSubtask mRequest;
	/**
	 * Lock shared by getRecordData and the result callbacks, so replacing mRequest and applying a
	 * reply do not interleave.
	 */
	Object syncObject;
	
	TextView returnText = null;
	FrameLayout networkFrame = null;
	FrameLayout nullLoan = null;
	TextView nullText = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		this.setContentView(R.layout.repayment_record_page);
		
		syncObject = new Object();
		datalist = new ArrayList<PaymentObject>();
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				close();
			}
		});
		
		nullLoan = (FrameLayout) findViewById(R.id.nullLoan);
		nullText = (TextView) findViewById(R.id.nullText);
		
		freshLayout = (FreshLayout) findViewById(R.id.freshLayout);
		listview = (ListView) findViewById(R.id.listview);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		
		freshLayout.setRefreshOrLoadListener(new FreshLayout.RefreshOrLoadListener() {
			@Override
			public void onRefresh() {
				getRecordData(true);
			}
			
			@Override
			public void onGetmore() {
				getRecordData(false);
			}
		});

		returnText = (TextView) findViewById(R.id.returnText);
		networkFrame = (FrameLayout) findViewById(R.id.networkFrame);
		returnText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getRecordData(true);
			}
		});
		
		// Initial load of page one once all views and listeners are bound.
		getRecordData(true);
	}
	
	/**
	 * Requests page one when refresh is true, otherwise the page after curr_page. With no network
	 * it only shows networkFrame and returns, leaving the list and FreshLayout state untouched.
	 */
	private void getRecordData(final boolean refresh) {
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if(!JSONUtils.isNetwork(getActivity())) {return;}
		
		if(isFirst) {
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
		}
		
		// Cancelling the pending request keeps one load in flight, so a refresh issued during a
		// load-more supersedes it.
		synchronized (syncObject) {
			if(mRequest != null) {
				mRequest.cancle();
			}
			
			// Example: after pages 1 and 2 are applied curr_page is 2, so load-more asks for page
			// 3, while refresh always asks for page 1.
			load_page = refresh ? PAGE_FROM : curr_page + 1;
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("p", load_page);
				json.put("list_row", PAGE_SIZE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The error callback passes null, so onRecordResult takes its failure branch and
			// reports a network problem.
			mRequest = HttpRequest.getInstance().executePost(true,
					"https://api.campus-shop.example/api.php?c=Ious&a=repaymentRecord", json,
					new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String result) {
					synchronized (syncObject) {
						onRecordResult(result, refresh);
					}
				}
				@Override
				public void onErrorResult(String error) {
					synchronized (syncObject) {
						onRecordResult(null, refresh);
					}
				}
			});
		}
	}
	
	/**
	 * Applies one page of results; result is the raw reply or null on a transport error, and
	 * refresh decides whether existing rows are dropped before new ones are appended.
	 */
	private void onRecordResult(final String result, boolean refresh) {
		isFirst = false;
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		int error_code = -1;
		String message = null;
		int data_size = 0;
		
		// Applies the reply only when it is for page one or for the page right after curr_page;
		// any other reply is ignored, leaving the list and FreshLayout unchanged.
		if(load_page == PAGE_FROM || load_page == curr_page + 1) {
			try {
				JSONObject json = new JSONObject(result);
				// The real body is carried encrypted in safejson and must be decrypted and parsed
				// again before error_code can be read.
				String safejson = json.getString("safejson");
				safejson = GatewayUtils.jsonDecrypt(safejson);
				json = new JSONObject(safejson);

				error_code = json.getInt("error_code");
				message = JSONUtils.getJSONString(json, "message");

				if (error_code == 0 && JSONUtils.getJSONObjectText(json, "data")) {
					// Old rows are cleared only once a successful reply with data arrives, so a
					// failed refresh keeps the previous list visible.
					if(refresh) {
						datalist.clear();
					}
					JSONArray array = json.getJSONArray("data");
					int length = array.length();
					data_size = length;
					for (int i = 0; i < length; i++) {
						json = array.getJSONObject(i);
						datalist.add(new PaymentObject(
								JSONUtils.getJSONString(json, "id"), "还款",
								JSONUtils.getJSONString(json, "addtime"),
								JSONUtils.getJSONFloat(json, "amount"),
								JSONUtils.getJSONString(json, "payname")));
					}
				}
			} catch (Exception e) {
				// Any parse or key error lands here; a null result marks the transport-error path
				// and picks network_exception, otherwise json_exception.
				e.printStackTrace();
				error_code = -1;
				message = getResources().getString(result == null ?
						R.string.network_exception : R.string.json_exception);
			}
			
			freshLayout.noticeGetmoreDone(error_code == 0);
			freshLayout.noticeRefreshDone(error_code == 0);
			// Fewer rows than PAGE_SIZE marks the end: 7 rows with PAGE_SIZE 10 stops load-more,
			// exactly 10 leaves it on. A success without a data array counts as 0 rows and also
			// ends the list.
			freshLayout.noticeDataAllLoad((error_code == 0) && (data_size < PAGE_SIZE));
			
			if(error_code == 0) {
				// 有无数据时布局切换
				nullLoan.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
				nullText.setText("暂无还款记录");
				
				// The adapter is created once and shares datalist, so later loads only need a
				// change notification.
				if(mAdapter == null) {
					mAdapter = new PaymentAdapter(getLayoutInflater(), datalist);
					listview.setAdapter(mAdapter);
				} else {
					mAdapter.updateDataList(datalist);
				}
				// curr_page moves only on success, so a failed load-more asks for the same page
				// next time.
				curr_page = load_page;
			} else {
				// Error code 2 is handled as an expired session: the token is dropped and the
				// login page is opened for a result.
				if(error_code == 2) {
					App app = (App) getApplication();
					app.setUserToken(null);
					
					PageIntent intent = new PageIntent(this, LoginPage.class);
					startPagementForResult(intent, REQUEST_LOGIN);
				}
				doToast(message);
			}
		}
	}
	
	/**
	 * Reloads from page one only when the login page returns RESULT_OK with a true "login" extra;
	 * any other outcome leaves the page as it is.
	 */
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle extras) {
		switch (requestCode) {
		case REQUEST_LOGIN:
			if(resultCode == Activity.RESULT_OK && extras != null) {
				if(extras.getBoolean("login")) {
					getRecordData(true);
				}
			}
			break;
		}
	}
	
	// ------------------------------------------------------------------------
	class PaymentObject {
		String id;
		String title; // 标题
		String addtime; // 日期
		float amount; // 金额
		String payname;
		
		/**
		 * Built once per data item in onRecordResult; title is always the fixed repayment label,
		 * the rest come from the id, addtime, amount and payname keys.
		 */
		public PaymentObject(String id, String title, String addtime,
				float amount, String payname) {
			this.id = id;
			this.title = title;
			this.addtime = addtime;
			this.amount = amount;
			this.payname = payname;
		}
	}
	
	/**
	 * ListView adapter over the page's row list, using the position as the item id.
	 */
	class PaymentAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<PaymentObject> datalist;
		public PaymentAdapter(LayoutInflater inflater, List<PaymentObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		/**
		 * Replaces the backing list and asks the ListView to redraw; the page passes the same list
		 * object it already holds.
		 */
		public void updateDataList(List<PaymentObject> datalist) {
			this.datalist = datalist;
			notifyDataSetChanged();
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
			// A recycled row is reused and only a missing one is inflated, so every text field is
			// set again below for each position.
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.item_repayment_record, null);
			}

			TextView titleText = (TextView) convertView.findViewById(R.id.titleText);
			TextView timeText = (TextView) convertView.findViewById(R.id.timeText);
			TextView moneyText = (TextView) convertView.findViewById(R.id.moneyText);
			TextView statuText = (TextView) convertView.findViewById(R.id.statuText);
			
			PaymentObject payment = datalist.get(position);
			
			titleText.setText(payment.title);
			timeText.setText(payment.addtime);
			// The float is concatenated directly, so 12.5 shows as "¥12.5" and 30 as "¥30.0".
			moneyText.setText("¥" + payment.amount);
			statuText.setText(payment.payname);
			
			return convertView;
		}
	}
}
