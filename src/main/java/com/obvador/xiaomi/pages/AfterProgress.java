/*
 * Shows the step-by-step progress of one refund, picked by the refundid and order_id extras, as a
 * list, and lets the user act on steps that are still pending. onBuild wires the views and calls
 * getProgress. getProgress posts the user's token and the ids, and hands the reply to onProgRest,
 * which decrypts the safejson payload, builds ProgressObject rows and binds a ProgressAdapter.
 * Tapping a row either opens ReturnLogistics or calls setRefundReceipt. Those paths, like a
 * returning login, end in another getProgress that reloads the whole list.
 */
package com.obvador.xiaomi.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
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
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AfterProgress extends PageSingle {

	/**
	 * Request code for LoginPage; onPagementResult reloads the progress when that page returns
	 * with a true login flag.
	 */
	private static final int REQUEST_LOGIN = 1;
	
	/**
	 * Request code for ReturnLogistics opened from a row; a true returnLogistics flag in its
	 * result reloads the list.
	 */
	private static final int AFERT_PROGRESS = 2;

	ImageView loadImage = null;
	
	ListView listview = null;

	/**
	 * Rows of the latest reply; each response replaces this list rather than appending to it.
	 */
	List<ProgressObject> datalist = null;
	
	ProgressAdapter mAdapter = null;
	
	LoadingDialog loadDialog = null;
	
	TextView returnText = null;
	
	FrameLayout networkFrame = null;
	
	/**
	 * Read from the page extras in onBuild, sent with every request from this page and forwarded
	 * to ReturnLogistics.
	 */
	int refundid,order_id;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.after_progress_page);
		loadDialog = new LoadingDialog(this);
		refundid = getExtras().getInt("refundid");
		order_id = getExtras().getInt("order_id");
		ImageView appBack = (ImageView) this.findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		listview = (ListView) this.findViewById(R.id.listview);
		loadImage = (ImageView) this.findViewById(R.id.loadImage);
		returnText = (TextView) this.findViewById(R.id.returnText);
		networkFrame = (FrameLayout) this.findViewById(R.id.networkFrame);

		// Retry text inside the offline frame; tapping it repeats the whole load.
		returnText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getProgress();
			}
		});

		getProgress();
	}
	
	/**
	 * Stores the trimmed content through the older text ClipboardManager, which is why deprecation
	 * warnings are suppressed.
	 */
	@SuppressWarnings("deprecation")
	public static void copy(String content,Context context){
		ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
		cmb.setText(content.trim());
	}
	
	@SuppressWarnings("deprecation")
	public static String paste(Context context){
		ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
		return cmb.getText().toString().trim();
	}
	
	private void getProgress() {
		// The offline frame is shown only when there is no network; in that case nothing is
		// requested and the current list stays as it is.
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity())?View.GONE:View.VISIBLE);
		if (JSONUtils.isNetwork(getActivity())) {
			// The shared App.drawable animation acts as the spinner until onProgRest clears it.
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
			JSONObject json = new JSONObject();
			App app = (App) this.getApplication();
			UserToken user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("refundid", refundid);
				json.put("order_id", order_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both callbacks go to onProgRest; the error path passes null so onProgRest can show
			// the network message instead of the parse one.
			HttpRequest.getInstance().executePost(true,"http://api.shop.example/api.php?c=Refund&a=seeRefundstatus",json,new HttpRequest.ResultListener() {

						@Override
						public void onRightResult(final String response) {
							onProgRest(response);
						}

						@Override
						public void onErrorResult(final String errorMsg) {
							onProgRest(null);
						}
					});
		}
	}

	private void onProgRest(String response) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		datalist = new ArrayList<ProgressObject>();
		int error_code;
		String message;
		try {
			// The reply wraps its real body: the outer object's safejson string is decrypted by
			// GatewayUtils and parsed again to read error_code, message and data.
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if (error_code == 0) {
				// Rows are built only when error_code is 0 and data is present, so a success
				// without data binds an empty list.
				if (JSONUtils.getJSONObjectText(json, "data")) {
					JSONArray array = json.getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject child = array.getJSONObject(i);
						datalist.add(new ProgressObject(JSONUtils.getJSONString(child,"operate"),JSONUtils.getJSONString(child,"message"),JSONUtils.getJSONInt(child,"status"),JSONUtils.getJSONInt(child,"click_status")));
					}
				}
			}
		} catch (Exception e) {
			// Any parse or decrypt failure sets error_code to -1; a null response from the error
			// callback shows network_exception, and any other response shows json_exception.
			e.printStackTrace();
			error_code = -1;
			message = this.getResources().getString(response==null?R.string.network_exception:R.string.json_exception);
		}
		if (error_code == 0) {
			mAdapter = new ProgressAdapter(this.getLayoutInflater(), datalist);
			listview.setAdapter(mAdapter);
		} else if (error_code == 2) {
			App app = (App) this.getApplication();
			app.setUserToken(null);
			PageIntent intent = new PageIntent(this, LoginPage.class);
			this.startPagementForResult(intent, REQUEST_LOGIN);
			doToast(message);
		} else {
			doToast(message);
		}
	}
	
	/**
	 * 确认收货 
	 * */
	private void setRefundReceipt() {
		if (!JSONUtils.isNetwork(getActivity())) {
			doToast(R.string.no_network);
		} else {
			loadDialog.show();
			JSONObject json = new JSONObject();
			App app = (App) this.getApplication();
			UserToken user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("refundid", refundid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true,"http://api.shop.example/api.php?c=Refund&a=RefundReceipt",json,new HttpRequest.ResultListener() {

						@Override
						public void onRightResult(final String response) {
							onReceipt(response);
						}

						@Override
						public void onErrorResult(final String errorMsg) {
							onReceipt(null);
						}
					});
		}
	}
	
	private void onReceipt(String response) {
		// Hides the dialog shown by setRefundReceipt before any outcome is handled.
		loadDialog.hide();
		datalist = new ArrayList<ProgressObject>();
		int error_code;
		String message;
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = this.getResources().getString(response==null?R.string.network_exception:R.string.json_exception);
		}
		if (error_code == 0) {
			// On success the server message is shown and the progress is fetched again, so the
			// steps reflect the receipt.
			doToast(message);
			getProgress();
		} else if (error_code == 2) {
			App app = (App) this.getApplication();
			app.setUserToken(null);
			PageIntent intent = new PageIntent(this, LoginPage.class);
			// Login is opened here without a request code, so onPagementResult does not reload
			// after it.
			this.startPagement(intent);
			doToast(message);
		} else {
			doToast(message);
		}
	}

	@Override
	public void onPagementResult(int request, int result, Bundle data) {
		// -1 is Activity.RESULT_OK; each branch also needs its own true flag in the returned
		// bundle.
		if (request == REQUEST_LOGIN && result == -1 && data != null&& data.getBoolean("login")) {
			getProgress();
		}
		if (request == AFERT_PROGRESS && result == -1 && data != null&& data.getBoolean("returnLogistics")) {
			getProgress();
		}
	}

	/**
	 * Binds one row per ProgressObject; the list's first row is treated as the current step.
	 */
	class ProgressAdapter extends BaseAdapter {

		LayoutInflater inflater;

		List<ProgressObject> datalist;

		public ProgressAdapter(LayoutInflater inflater,List<ProgressObject> datalist) {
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

		@SuppressLint("NewApi")
		@Override
		public View getView(final int index, View view, ViewGroup parent) {
			if (view == null) {
				view = inflater.inflate(R.layout.item_after_progress, null);
			}
			ImageView statuImage = (ImageView) view.findViewById(R.id.statuImage);
			TextView titleText = (TextView) view.findViewById(R.id.titleText);
			TextView messageText = (TextView) view.findViewById(R.id.messageText);
			// Only index 0 is marked selected; every other row, including a reused view, is
			// cleared.
			statuImage.setSelected(index==0?true:false);
			final ProgressObject pro = datalist.get(index);
			messageText.setText(pro.message);
			messageText.setTextIsSelectable(true);
			// Spans in operate mark the actionable part. With click_status 0 they become a
			// coloured font; with 1 the tags are removed. For example, 'Fill
			// <span>logistics</span>' with click_status 0 becomes 'Fill <font
			// color='#199de8'>logistics</font>' before Html.fromHtml renders it.
			String message = pro.operate.replace("<span>", pro.click_status==1?"":"<font color='#199de8'>");
			titleText.setText(Html.fromHtml(message.replace("</span>",pro.click_status==1?"":"</font>")));
			titleText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps act only while click_status is 0. Status 1 opens ReturnLogistics with
					// this page's ids, status 5 confirms the receipt, and every other row ignores
					// the tap.
					if(pro.status==1&&pro.click_status==0){
						PageIntent intent = new PageIntent(AfterProgress.this,ReturnLogistics.class);
						Bundle extras = new Bundle();
						extras.putInt("order_id", order_id);
						extras.putInt("refundid", refundid);
						intent.setExtras(extras);
						startPagementForResult(intent, AFERT_PROGRESS);
					}else if(pro.status==5&&pro.click_status==0){
						setRefundReceipt();
					}
				}
			});
			return view;
		}

	}

	/**
	 * One progress step as parsed from an entry of the reply's data array.
	 */
	class ProgressObject {
		String operate,message;
		int status,click_status;
		public ProgressObject(String operate,String message,int status,int click_status){
			this.operate = operate;
			this.message = message;
			this.status = status;
			this.click_status = click_status;
		}
	}

}
