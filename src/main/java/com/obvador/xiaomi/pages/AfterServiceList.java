/*
 * Lists the after-sales requests of one order, picked by the order_id extra, with pull-to-refresh,
 * and lets the user cancel a request, view its progress or apply again. getAfterService posts the
 * token and order id and cancels any request still in flight. afterReturn then decrypts the reply,
 * builds AfterServiceObject rows and binds AfterAdapter. Row buttons start AfterServicePage,
 * AfterProgress or setCancel, and their results, a login or a successful cancel all lead back to
 * getAfterService(true). syncObject guards mRequest and the page counters shared between starting
 * a request and its callbacks.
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
import android.widget.ListView;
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
import com.obvador.xiaomi.object.HttpSubtask;
import com.obvador.xiaomi.tools.ImagePool;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.widget.CircleImage;
import com.obvador.xiaomi.widget.FreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AfterServiceList extends PageSingle {
	
	/**
	 * Request code for LoginPage; a true login flag in its result reloads the list.
	 */
	private static final int REQUEST_LOGIN = 1;
	
	/**
	 * Request code for AfterServicePage; a true afterService flag marks the list as updated and
	 * reloads it.
	 */
	private static final int REQUEST_SERVICE = 2;
	
	/**
	 * Request code for AfterProgress; a true returnLogistics flag in its result reloads the list.
	 */
	private static final int AFERT_LIST = 3;
	
	/**
	 * The latest request, cancelled before a new one is started.
	 */
	HttpSubtask mRequest;
	
	Object syncObject;

	private List<AfterServiceObject> datalist = null;

	private ListView listView = null;

	private AfterAdapter mAdapter = null;
	
	LoadingDialog loadDialog = null;
	
	ImageView loadImage = null;

	TextView returnText = null;
	
	FrameLayout networkFrame = null;
	
	FreshLayout freshLayout = null;
	
	/**
	 * True until the first reply; only that first load shows the full-page spinner, and later
	 * loads rely on freshLayout's own indicators.
	 */
	boolean isFirst = true;
	
	/**
	 * PAGE_FROM is the first page, load_page the page being requested and curr_page the last page
	 * loaded; both counters start at 0, one below PAGE_FROM.
	 */
	int order_id,PAGE_FROM = 1,load_page = PAGE_FROM-1,curr_page = PAGE_FROM-1,PAGE_SIZE = 10,status = 0;
	
	/**
	 * Set when AfterServicePage reports a change; onClose then returns isBack so the caller can
	 * refresh.
	 */
	boolean isupdate = false;
	

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.after_service_list);
		loadDialog = new LoadingDialog(this);
		order_id = getExtras().getInt("order_id");
		syncObject = new Object();
		ImageView appBack = (ImageView) this.findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button always reports afterList as RESULT_OK, whether or not anything
				// changed.
				Bundle data = new Bundle();
				data.putBoolean("afterList", true);
				setResult(Activity.RESULT_OK, data);
				close();
			}
		});

		listView = (ListView) this.findViewById(R.id.listView);
		loadImage = (ImageView) this.findViewById(R.id.loadImage);
		freshLayout = (FreshLayout) this.findViewById(R.id.freshLayout);
		// Pull-down reloads from the first page; pull-up asks for the page after curr_page.
		freshLayout.setRefreshOrLoadListener(new FreshLayout.RefreshOrLoadListener() {
			@Override
			public void onRefresh() {
				getAfterService(true);
			}
			
			@Override
			public void onGetmore() {
				getAfterService(false);
			}
		});
		returnText = (TextView) this.findViewById(R.id.returnText);
		networkFrame = (FrameLayout) this.findViewById(R.id.networkFrame);

		returnText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getAfterService(true);
			}
		});

		getAfterService(true);
	}
	
	@Override
	public void onClose() {
		// Only a change reported by AfterServicePage produces a result here; otherwise no result
		// is set in this method.
		if(isupdate){
			Bundle data = new Bundle();
			data.putBoolean("isBack", true);
			setResult(Activity.RESULT_OK, data);
		}
		super.onClose();
	}
	
	/**
	 * 获取售后服务
	 * */
	private void getAfterService(final boolean refresh) {
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity())?View.GONE:View.VISIBLE);
		if (JSONUtils.isNetwork(getActivity())) {
			if(isFirst){
				loadImage.setImageDrawable(App.drawable);
				loadImage.setVisibility(View.VISIBLE);
				App.drawable.start();
			}
			// Cancelling the old request, choosing load_page and storing the new request happen
			// under syncObject, so a callback never sees them half-updated.
			synchronized (syncObject) {
				if(mRequest!=null){
					mRequest.cancle();
				}
				// Example: once the first page has loaded, curr_page is 1, so a refresh sets
				// load_page to 1 and a get-more sets it to 2.
				load_page = refresh?PAGE_FROM:curr_page+1;
				JSONObject json = new JSONObject();
				App app = (App) this.getApplication();
				UserToken user = app.getUserToken();
				try {
					json.put("userid", user.getUserid());
					json.put("token", user.getToken());
					json.put("order_id", order_id);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mRequest = HttpRequest.getInstance().executePost(true,"http://api.shop.example/api.php?c=Refund&a=seeRefund",json,new HttpRequest.ResultListener() {

							@Override
							public void onRightResult(final String response) {
								// The callbacks take the same lock, so afterReturn reads load_page
								// and curr_page only while no new request is being set up.
								synchronized (syncObject) {
									afterReturn(response,refresh);							
								}
							}

							@Override
							public void onErrorResult(final String errorMsg) {
								synchronized (syncObject) {
									afterReturn(null,refresh);
								}
							}
						});
			}
		}
	}

	private void afterReturn(String response,boolean refresh) {
		isFirst = false;
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		// A reply is used only when load_page is the first page or the one right after curr_page.
		// With curr_page 1, a load_page of 1 or 2 passes; any other value skips the body and
		// freshLayout is not notified.
		if (load_page ==PAGE_FROM||load_page == curr_page+1) {
			int length = 0;
			// Each accepted reply gets a fresh list, and the adapter bound below shows only these
			// rows.
			datalist = new ArrayList<AfterServiceObject>();
			int error_code;
			String message;
			try {
				// The outer object's safejson string is decrypted by GatewayUtils and parsed again
				// to read error_code, message and data.
				JSONObject json = new JSONObject(response);
				String safejson = json.getString("safejson");
				safejson = GatewayUtils.jsonDecrypt(safejson);
				json = new JSONObject(safejson);
				error_code = json.getInt("error_code");
				message = JSONUtils.getJSONString(json, "message");
				if (error_code == 0) {
					if (JSONUtils.getJSONObjectText(json, "data")) {
						if(refresh){
							datalist.clear();
						}
						JSONArray array = json.getJSONArray("data");
						for (int i = 0; i < array.length(); i++) {
							JSONObject child = array.getJSONObject(i);
							datalist.add(new AfterServiceObject(JSONUtils.getJSONInt(child,"refundid"),JSONUtils.getJSONInt(child,"order_id"),JSONUtils.getJSONInt(child,"order_goods_id"),JSONUtils.getJSONString(child,"goods_name"),JSONUtils.getJSONInt(child,"refundnum"),JSONUtils.getJSONInt(child,"status"),JSONUtils.getJSONInt(child,"shouhou_status"),JSONUtils.getJSONString(child,"type_name"),JSONUtils.getJSONString(child,"attr_value"),JSONUtils.getJSONString(child,"picture_url")));
						}
					}
				}
			} catch (Exception e) {
				// A parse or decrypt failure sets error_code to -1; a null response from the error
				// callback shows network_exception, and any other response shows json_exception.
				e.printStackTrace();
				error_code = -1;
				message = this.getResources().getString(response==null?R.string.network_exception:R.string.json_exception);
			}
			
			// Both the refresh and the get-more indicator are ended on every accepted reply,
			// whichever one started the load, with success passed as the flag.
			freshLayout.noticeGetmoreDone(error_code==0);
			freshLayout.noticeRefreshDone(error_code==0);		
			freshLayout.noticeDataAllLoad(error_code==0&&(length < PAGE_SIZE));
			
			if (error_code == 0) {
				mAdapter = new AfterAdapter(this.getLayoutInflater(), datalist);
				listView.setAdapter(mAdapter);
				// curr_page advances only on success, so after a failed get-more the next get-more
				// asks for the same page again.
				curr_page = load_page;
			} else {
				// Code 2 drops the stored token and opens LoginPage for a result; the server
				// message is shown for every failure.
				if(error_code == 2){
					App app = (App) this.getApplication();
					app.setUserToken(null);
					PageIntent intent = new PageIntent(this,LoginPage.class);
					this.startPagementForResult(intent, REQUEST_LOGIN);
				}
				doToast(message);
			}
		} 
	}
	
	/**
	 * 撤销售后服务
	 * */
	private void setCancel(AfterServiceObject after) {
		// Sends the row's order, refund and order-goods ids; the loading dialog stays up until
		// cancleReturn hides it.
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
				json.put("order_id", after.order_id);
				json.put("refundid", after.refundid);
				json.put("order_goods_id", after.order_goods_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true,"http://api.shop.example/api.php?c=Refund&a=cancelRefund",json,new HttpRequest.ResultListener() {

						@Override
						public void onRightResult(final String response) {
							cancleReturn(response);
						}

						@Override
						public void onErrorResult(final String errorMsg) {
							cancleReturn(null);
						}
					});
		}
	}
	
	private void cancleReturn(String response) {
		loadDialog.hide();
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
			doToast(message);
			// A successful cancel reloads from the first page so the row's new status is shown.
			getAfterService(true);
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
			getAfterService(true);
		}
		if (request == REQUEST_SERVICE && result == -1 && data != null&& data.getBoolean("afterService")) {
			isupdate = true;
			getAfterService(true);
		}
		if (request == AFERT_LIST && result == -1 && data != null&& data.getBoolean("returnLogistics")) {
			getAfterService(true);
		}
	}

	/**
	 * Builds one row per AfterServiceObject, choosing which buttons show from status and
	 * shouhou_status.
	 */
	class AfterAdapter extends BaseAdapter {

		LayoutInflater inflater;

		List<AfterServiceObject> datalist;

		public AfterAdapter(LayoutInflater inflater,List<AfterServiceObject> datalist) {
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
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			if (view == null) {
				view = inflater.inflate(R.layout.item_after_service_list, null);
			}
			CircleImage goodsImg = (CircleImage) view.findViewById(R.id.goodsImg);
			TextView goodsName = (TextView) view.findViewById(R.id.goodsName);
			TextView goodsPrice = (TextView) view.findViewById(R.id.goodsPrice);
			TextView goodsStatus = (TextView) view.findViewById(R.id.goodsStatus);
			Button bttnCenter = (Button) view.findViewById(R.id.bttnCenter);
			Button bttnRight = (Button) view.findViewById(R.id.bttnRight);
			
			final AfterServiceObject after = datalist.get(index);
			ImagePool.getInstance().displayCloudImage(goodsImg,after.picture_url, R.drawable.account_bitmap);
			goodsName.setText(after.goods_name);
			// Shows attr_value and refundnum after fixed labels.
			goodsPrice.setText("规格："+after.attr_value+"　　数量："+after.refundnum);
			goodsStatus.setText(after.typename);
			// The right button is hidden only when re-applying is not allowed (that needs status
			// -1, 2 or 3 with shouhou_status 2) and status is negative, 2 or 3. Examples: status 2
			// with shouhou_status 1 hides it; status 2 with shouhou_status 2 shows it for
			// re-applying; status 1 shows it for progress; status -2 hides it.
			bttnRight.setVisibility(!((after.status==-1||after.status==2||after.status==3)&&after.shouhou_status==2)&&(after.status<0||after.status==2||after.status==3)?View.GONE:View.VISIBLE);
			// The centre button is visible only for status 0, 1 or 2.
			bttnCenter.setVisibility(after.status==0||after.status==1||after.status==2?View.VISIBLE:View.GONE);
			// Every visible right button gets a label from this check or the one below, so a
			// reused row never keeps an old label. Status -1, 2 or 3 with shouhou_status 2 takes
			// the re-apply label; status 0, 1 or 4 and above takes the progress label.
			if((after.status==-1||after.status==2||after.status==3)&&after.shouhou_status==2){
				bttnRight.setText("申请售后");
			}
			if(after.status==0||after.status==1||after.status==2){
				bttnCenter.setText("撤销");
			}
			if(after.status>=0&&after.status!=2&&after.status!=3){
				bttnRight.setText("查看进度");
			}
			bttnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the same conditions as the labels: re-applying opens AfterServicePage
					// with the row's ids and count, and progress records a statistics event before
					// opening AfterProgress.
					if(((after.status==-1||after.status==2||after.status==3)&&after.shouhou_status==2)){
						PageIntent intent = new PageIntent(AfterServiceList.this,AfterServicePage.class);
						Bundle extras = new Bundle();
						extras.putInt("order_id", after.order_id);
						extras.putInt("order_goods_id", after.order_goods_id);
						extras.putInt("refundnum", after.refundnum);
						extras.putInt("refundid", after.refundid);
						intent.setExtras(extras);
						startPagementForResult(intent, REQUEST_SERVICE);
					}else if(after.status>=0&&after.status!=2&&after.status!=3){
						StatService.onEvent(getApplicationContext(), "my_bill_shouhou_jindu", "pass", 1);
						PageIntent intent = new PageIntent(AfterServiceList.this,AfterProgress.class);
						Bundle extras = new Bundle();
						extras.putInt("refundid", after.refundid);
						extras.putInt("order_id", after.order_id);
						intent.setExtras(extras);
						startPagementForResult(intent, AFERT_LIST);
					}
				}
			});
			bttnCenter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancelling is allowed only for status 0, 1 or 2, matching the button's
					// visibility; a statistics event is logged before setCancel.
					if(after.status==0||after.status==1||after.status==2){
						StatService.onEvent(getApplicationContext(), "my_bii_shouhou_chexiao", "pass", 1);
						setCancel(after);
					}
				}
			});
			return view;
		}

	}

	/**
	 * One after-sales request parsed from an entry of the reply's data array; typename is filled
	 * from the type_name key.
	 */
	class AfterServiceObject {
		int refundid,order_id,order_goods_id,refundnum,status,shouhou_status;
		String goods_name,typename,attr_value,picture_url;
		public AfterServiceObject(int refundid,int order_id,int order_goods_id,String goods_name,int refundnum,int status,int shouhou_status,String typename,String attr_value,String picture_url){
			this.refundid = refundid;
			this.order_id = order_id;
			this.order_goods_id = order_goods_id;
			this.goods_name = goods_name;
			this.refundnum = refundnum;
			this.status = status;
			this.shouhou_status = shouhou_status;
			this.typename = typename;
			this.attr_value = attr_value;
			this.picture_url = picture_url;
		}
	}

}
