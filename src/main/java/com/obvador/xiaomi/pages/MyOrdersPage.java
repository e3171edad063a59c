/*
 * Shows the signed-in user's orders as a paged, pull-to-refresh list, filtered by one of four
 * status tabs, and runs order actions from each row. Tab clicks, refresh, get-more and the retry
 * link all end in getOrderData, which posts the user id, token, page and tab status and passes the
 * decrypted reply to onOrderResult, which fills datalist and the OrderAdapter. Each row picks its
 * buttons from order_status, shouhou_status and chakan_status. The buttons open other pages or
 * post cancel, delete, confirm or remind requests, and each successful action or returning page
 * reloads from page 1. syncObject guards mRequest and the page counters between a request and its
 * callbacks.
 */
package com.obvador.xiaomi.pages;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.dialog.MyOrderDialog;
import com.obvador.xiaomi.dialog.OrderCancleDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.object.HttpSubtask;
import com.obvador.xiaomi.tools.ImagePool;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.widget.CircleImage;
import com.obvador.xiaomi.widget.FreshLayout;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的账单
 * */
public class MyOrdersPage extends PageSingle {
	/**
	 * Holds only the newest list request; getOrderData replaces it each time, after calling
	 * cancle() on the one before.
	 */
	HttpSubtask mRequest;
	/**
	 * Lock shared by getOrderData and the list callbacks, so a reply is never parsed while a new
	 * request is being set up.
	 */
	Object syncObject;
	/**
	 * The four tab frames; setOnClick marks exactly one of them selected, matching status.
	 */
	FrameLayout no_plish=null,shipped=null,
			receipt=null,received=null;
	FreshLayout freshLayout=null;
	ListView listView=null;
	ImageView loadImage=null;
	OrderAdapter mAdapter=null;
	List<OrderObject> datalist=null;
	LoadingDialog loadDialog=null;
	OrderCancleDialog cancleDialog=null;
	MyOrderDialog orderDialog=null;
	/**
	 * Cleared by the first onOrderResult, success or failure, so the loading animation is shown
	 * only until the first reply.
	 */
	boolean isFirst=true;																					//是否第一次打开
	/**
	 * First page number the server expects; a refresh always asks for this page.
	 */
	int PAGE_FROM=1;																						//页码
	/**
	 * load_page is the page last requested and curr_page the last page accepted. Both start at 0,
	 * one below PAGE_FROM, so no page counts as loaded before the first success.
	 */
	int load_page=PAGE_FROM-1,
		curr_page=PAGE_FROM-1,
		PAGE_SIZE=10;																						//记录数		
	/**
	 * Sent as the "status" parameter and used to pick the empty-list text: 0, 1, 2 or 3 for the
	 * four tabs in layout order.
	 */
	int status=0;																							//选中状态
	FrameLayout nullLoan=null;
	TextView nullText=null;
	/**
	 * Request codes for startPagementForResult; onPagementResult matches on them to decide when a
	 * returning page should trigger a reload.
	 */
	private static final int REQIEST_LOGIN=1;
	private static final int REQUEST_ELECTRON=2;
	private static final int REQUEST_AFTER_SALES=3;
	private static final int REQUEST_PAYMENT=4;
	private static final int REQUEST_DETAILS=5;
	TextView returnText=null;																				//重新加载
	FrameLayout networkFrame=null;																			//无网
	
	/**
	 * Dialogs and datalist are created before any view work, because the final
	 * setOnClick(no_plish) already sends the first request.
	 */
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.my_orders_page);
		syncObject=new Object();
		datalist=new ArrayList<OrderObject>();
		cancleDialog=new OrderCancleDialog(this);
		loadDialog=new LoadingDialog(this);
		orderDialog=new MyOrderDialog(this);
		/* 正在加载  */
		loadImage=(ImageView)findViewById(R.id.loadImage);																									//正在加载
		/* 返回  */
		ImageView appBack=(ImageView)findViewById(R.id.appBack);
		// The back arrow goes through the overridden close, which also updates the App main group.
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		/* 显示内容  */
		nullLoan=(FrameLayout)findViewById(R.id.nullLoan);
		nullText=(TextView)findViewById(R.id.nullText);
		freshLayout=(FreshLayout)findViewById(R.id.freshLayout);																							//刷新
		listView=(ListView)findViewById(R.id.listView);
		no_plish=(FrameLayout)findViewById(R.id.no_plish);
		shipped=(FrameLayout)findViewById(R.id.shipped);
		receipt=(FrameLayout)findViewById(R.id.receipt);
		received=(FrameLayout)findViewById(R.id.received);
		// Each tab stores its status before calling setOnClick, so the request that follows
		// already carries the new filter.
		no_plish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				status=0;
				setOnClick(v);
			}
		});
		shipped.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				status=1;
				setOnClick(v);
			}
		});
		receipt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				status=2;
				setOnClick(v);
			}
		});
		received.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				status=3;
				setOnClick(v);
			}
		});
		// Pull-down asks for page 1 and replaces the list; pull-up asks for curr_page+1 and
		// appends to it.
		freshLayout.setRefreshOrLoadListener(new FreshLayout.RefreshOrLoadListener() {
			@Override
			public void onRefresh() {
				getOrderData(true);
			}@Override
			public void onGetmore() {
				getOrderData(false);
			}
		});
		/* 断网和无网  */
		returnText=(TextView)findViewById(R.id.returnText);
		networkFrame=(FrameLayout)findViewById(R.id.networkFrame);
		// The retry link on the no-network frame reloads from page 1; getOrderData hides that
		// frame again once a network is present.
		returnText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getOrderData(true);
			}
		});
		/*  数据展示  */
		setOnClick(no_plish);
	}	
	
	//设置点击事件
	private void setOnClick(View v){
		// Comparing each frame with the clicked view leaves only that tab selected, then page 1 of
		// the new filter is loaded.
		no_plish.setSelected(no_plish==v);
		shipped.setSelected(shipped==v);
		receipt.setSelected(receipt==v);
		received.setSelected(received==v);
		getOrderData(true);
	}
	
	@Override
	public void close(){
		// Sets the App main group to App.INDEX_MAIN_GROUP_FOURTH before the page closes.
		App app=(App)getApplication();
		app.setMainGroupChanged(App.INDEX_MAIN_GROUP_FOURTH);
		super.close();
	}
	/**
	 * 请求数据:isRefresh true 刷新 false 加载更多
	 * */
	private void getOrderData(final boolean isRefresh){
		/* 若无网 */
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity())?View.GONE:View.VISIBLE);
		// The no-network frame is shown and the request skipped while offline, so the list keeps
		// its current rows.
		if(!JSONUtils.isNetwork(getActivity())) return;
		/* 正在加载 */
		if(isFirst){
			// The shared App.drawable animation is shown only while isFirst holds; later loads
			// rely on the FreshLayout indicators.
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
		}
		// mRequest and load_page are changed under the lock that the callbacks also hold, so a
		// reply cannot read a half-updated page number.
		synchronized (syncObject) {
			if(mRequest!=null){
				mRequest.cancle();
			}																			
			// With curr_page 2, get-more asks for page 3, while refresh asks for 1 whatever has
			// been loaded.
			load_page=(isRefresh ? PAGE_FROM : curr_page+1);									//设置页码加载
			/* 封装参数 */
			JSONObject json=new JSONObject();
			App app=(App)getApplication();
			UserToken user=app.getUserToken();
			// The JSONException from put is only printed, so the request still goes out with
			// whatever fields were added.
			try {
				json.put("userid",user.getUserid());
				json.put("token", user.getToken());
				json.put("p", load_page);
				json.put("list_row", PAGE_SIZE);
				json.put("status", status);
			} catch (Exception e) {
				e.printStackTrace();
			}
			/* 发送请求 */
			mRequest=HttpRequest.getInstance().executePost(true, "http://api.shop.example/api.php?c=Myorder&a=index", json, 
					new HttpRequest.ResultListener() {
				// Both callbacks take the same lock before parsing; an error reply is passed on as
				// null so the parser can report a network error.
				@Override
				public void onRightResult(String result) {
					synchronized (syncObject) {
						onOrderResult(result,isRefresh);
					}
				}@Override
				public void onErrorResult(String errmsg) {
					synchronized (syncObject) {
						onOrderResult(null,isRefresh);
					}
				}
			});
		}
	}
	/**
	 * 解析数据
	 * */
	private void onOrderResult(String result,boolean isRefresh){
		// Runs for every reply, including stale or failed ones, so the spinner never stays on.
		isFirst=false;
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		// Drops replies for a page that is neither page 1 nor the next page. For example, with
		// curr_page 3, a late reply for page 3 is ignored, while replies for page 1 or page 4 are
		// parsed.
		if(load_page!=PAGE_FROM && load_page!=curr_page+1){
			return;
		}
		// dataCount stays 0 unless the data array is read; that makes a failed reply never count
		// as the last page.
		int error_code=-1,dataCount=0;
		String mesg="";
		try {
			// The reply is an envelope whose "safejson" string is decrypted by GatewayUtils into
			// the real JSON. A null result makes this constructor throw, which leads to the
			// network-error text below.
			JSONObject json=new JSONObject(result);																				//解析外层数据JSONObject
			String safejson=json.getString("safejson");																			//取出外层数据中的安全数据safejson
			safejson=GatewayUtils.jsonDecrypt(safejson);																		//解析安全数据safejson
			json=new JSONObject(safejson);																						//解析解密之后的数据
			error_code=json.getInt("error_code");																				//状态
			mesg=JSONUtils.getJSONString(json, "message");																		//提示信息
			// The list is cleared only on a successful refresh, so a failed refresh keeps the old
			// rows on screen.
			if(error_code==0 && isRefresh){
				datalist.clear();
			}
			// A successful reply without a data array leaves dataCount at 0, so the list is
			// treated as fully loaded.
			if(error_code==0 && JSONUtils.getJSONObjectText(json, "data")){
				JSONArray array=json.getJSONArray("data");																		//展示信息
				// dataCount is assigned inside the loop header so the array length is available to
				// the last-page check after the loop.
				for (int i = 0,len=(dataCount=array.length()); i < len; i++) {
					JSONObject obj=array.getJSONObject(i);
					// zhifu_status is read with JSONObject.getInt, which throws when the key is
					// missing, so one such order sends the whole reply to the catch block and no
					// page update happens.
					datalist.add(new OrderObject(JSONUtils.getJSONString(obj, "status_message"),		      				//处理时间内容
							JSONUtils.getJSONInt(obj, "order_id"),		     									//订单id
							JSONUtils.getJSONString(obj, "order_sn"),										//订单编号
							JSONUtils.getJSONInt(obj, "order_status"),										//订单状态
							JSONUtils.getJSONInt(obj, "chakan_status"),										//物流状态 0为物流无数据 3为数据正常
							JSONUtils.getJSONString(obj, "attr_value"),										//产品型号
							JSONUtils.getJSONFloat(obj, "first_money"),										//首付款
							JSONUtils.getJSONInt(obj, "shouhou_status"),									//售后状态
							JSONUtils.getJSONString(obj, "everyMoneyOne"),									//每月供
							JSONUtils.getJSONString(obj, "fenqi_times"),									//分期
							JSONUtils.getJSONString(obj, "everyMoneyTwo"),
							JSONUtils.getJSONString(obj, "goodsoneMoney"),									//总共分期金额
							JSONUtils.getJSONString(obj, "num"),											//购买数量
							JSONUtils.getJSONString(obj, "name"),											//产品名字
							JSONUtils.getJSONString(obj, "picture_url"),									//产品图片
							JSONUtils.getJSONString(obj, "add_time"),										//生成时间
							JSONUtils.getJSONString(obj, "ious_money"),										//白条密额
							JSONUtils.getJSONInt(obj, "refund_id"),											//ID
							obj.getInt("zhifu_status")));													//支付状态
				}
			}
		} catch (Exception e) {
			// A null result, meaning the request failed, gives the network-exception text;
			// anything else that fails to parse or decrypt gives the JSON-exception text.
			e.printStackTrace();
			error_code=-1;
			mesg=getResources().getString(result==null ? R.string.network_exception: R.string.json_exception);
		}
		/* 操作 */
		freshLayout.noticeGetmoreDone(error_code==0);																									
		freshLayout.noticeRefreshDone(error_code==0);
		// A short page means no more data: for example, 7 rows with PAGE_SIZE 10 ends loading
		// more, and exactly 10 rows allows another get-more.
		freshLayout.noticeDataAllLoad(error_code==0 && dataCount < PAGE_SIZE);
		if(error_code==0){
			// The empty view depends on the whole accumulated list, not on this page, so an empty
			// later page keeps the rows already shown.
			nullLoan.setVisibility(datalist.size() > 0 ?View.GONE : View.VISIBLE);
			String str="";
			if(status==0){
				str="暂无未完成的商品哦";
			}else if(status==1){
				str="暂无待发货的商品哦";
			}else if(status==2){
				str="暂无待收货的商品哦";
			}else if(status==3){
				str="暂无已完成的商品哦";
			}
			nullText.setText(str);
			// The adapter is created once and keeps a reference to datalist; later replies only
			// notify it after datalist has been changed in place.
			if(mAdapter==null){
				mAdapter=new OrderAdapter(getLayoutInflater(), datalist);
				listView.setAdapter(mAdapter);
			}else{
				mAdapter.updateDataList(datalist);
			}
			// curr_page moves only on success, so after a failed get-more the next pull asks for
			// the same page again.
			curr_page=load_page;																										//更新页码
		}else{
			// Error code 2 opens the login page for a result; a successful login comes back
			// through onPagementResult and reloads.
			if(error_code==2){																											//状态失效，重新登录
				PageIntent intent=new PageIntent(MyOrdersPage.this,LoginPage.class);
				startPagementForResult(intent, REQIEST_LOGIN);
			}
			doToast(mesg);
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Every child page returns OK with a boolean in its bundle. Only a true flag triggers a
		// reload from page 1; cancels or missing data leave the list as it is.
		if(requestCode == REQIEST_LOGIN && resultCode==RESULT_OK && data!=null){
			if(data.getBoolean("login")){																								//成功登录，刷新
				getOrderData(true);
			}
		}
		if(requestCode == REQUEST_ELECTRON && resultCode==RESULT_OK && data!=null){
			if(data.getBoolean("electron")){																							//电子签名成功 下单成功 刷新
				getOrderData(true);
			}
		}
		if(requestCode==REQUEST_AFTER_SALES && resultCode == RESULT_OK && data != null){
			if(data.getBoolean("isBack")){																								//售后成功 刷新
				getOrderData(true);
			}
		}
		if(requestCode==REQUEST_PAYMENT && resultCode == RESULT_OK && data != null){
			if(data.getBoolean("payStatus")){																							//支付成功 刷新
				getOrderData(true);
			}
		}
		if(requestCode==REQUEST_DETAILS && resultCode==RESULT_OK && data != null){
			if(data.getBoolean("isDetails")){																							//详情 刷新
				getOrderData(true);
			}
		}
	}
	/**
	 * 取消订单
	 * */
	private void setCancleOrders(int order_id,int reasontype,String reason,int flag){
		// Offline, it only shows a toast and sends no request; otherwise the loading dialog stays
		// up until onCloseResult hides it.
		if(!JSONUtils.isNetwork(getActivity())){
			doToast(R.string.no_network);
		}else{
			loadDialog.show();
			/* 封装参数 */
			JSONObject json=new JSONObject();
			App app=(App)getApplication();
			UserToken user=app.getUserToken();
			try {
				json.put("userid",user.getUserid());
				json.put("token", user.getToken());
				json.put("order_id", order_id);
				json.put("reasontype", reasontype);
				json.put("reason", reason);
				// The row buttons pass flag 1, with the reason chosen in the cancel dialog, to
				// cancel an order, and flag 2, with reason type 0 and an empty reason, to delete
				// one.
				json.put("flag",flag);
			} catch (Exception e) {
				e.printStackTrace();
			}
			/* 发送请求 */
			HttpRequest.getInstance().executePost(true, "http://api.shop.example/api.php?c=Myorder&a=cancelorder", json, 
					new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String result) {
					onCloseResult(result);
				}@Override
				public void onErrorResult(String errmsg) {
					onCloseResult(null);
				}
			});
		}
	}
	/**
	 * 解析关闭数据
	 * */
	private void onCloseResult(String result){
		// The dialog is hidden first, so it closes on every outcome.
		loadDialog.hide();
		int error_code=-1;
		String mesg="";
		try {
			JSONObject json=new JSONObject(result);																				//解析外层数据JSONObject
			String safejson=json.getString("safejson");																			//取出外层数据中的安全数据safejson
			safejson=GatewayUtils.jsonDecrypt(safejson);																		//解析安全数据safejson
			json=new JSONObject(safejson);																						//解析解密之后的数据
			error_code=json.getInt("error_code");																				//状态
			mesg=JSONUtils.getJSONString(json, "message");																		//提示信息
		} catch (Exception e) {
			e.printStackTrace();
			error_code=-1;
			mesg=getResources().getString(result==null ? R.string.network_exception: R.string.json_exception);
		}
		// On success the server message is shown and the list reloads from page 1 to pick up the
		// changed order.
		if(error_code==0){
			doToast(mesg);
			getOrderData(true);
		}else{
			// Unlike the list reply, this clears the stored user token and opens login without
			// waiting for a result, so no automatic reload follows.
			if(error_code==2){																											//状态失效，重新登录
				((App)getApplication()).setUserToken(null);
				PageIntent intent=new PageIntent(MyOrdersPage.this,LoginPage.class);
				startPagement(intent);
			}
			doToast(mesg);
		}
	}
	/**
	 * 确认收货
	 * */
	private void getConfirmation(int order_id){
		// Same pattern as setCancleOrders; only order_id is sent beyond the credentials.
		if(!JSONUtils.isNetwork(getActivity())){
			doToast(R.string.no_network);
		}else{
			loadDialog.show();
			/* 封装参数 */
			JSONObject json=new JSONObject();
			App app=(App)getApplication();
			UserToken user=app.getUserToken();
			try {
				json.put("userid",user.getUserid());
				json.put("token", user.getToken());
				json.put("order_id", order_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			/* 发送请求 */
			HttpRequest.getInstance().executePost(true, "http://api.shop.example/api.php?c=Myorder&a=confirmReceipt", json, 
					new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String result) {
					onFirmResult(result);
				}@Override
				public void onErrorResult(String errmsg) {
					onFirmResult(null);
				}
			});
		}
	}
	/**
	 * 解析确认收货数据
	 * */
	private void onFirmResult(String result){
		// Parses the same envelope as onCloseResult and handles the outcome the same way,
		// including clearing the token on code 2.
		loadDialog.hide();
		int error_code=-1;
		String mesg="";
		try {
			JSONObject json=new JSONObject(result);																				//解析外层数据JSONObject
			String safejson=json.getString("safejson");																			//取出外层数据中的安全数据safejson
			safejson=GatewayUtils.jsonDecrypt(safejson);																		//解析安全数据safejson
			json=new JSONObject(safejson);																						//解析解密之后的数据
			error_code=json.getInt("error_code");																				//状态
			mesg=JSONUtils.getJSONString(json, "message");																		//提示信息
		} catch (Exception e) {
			e.printStackTrace();
			error_code=-1;
			mesg=getResources().getString(result==null ? R.string.network_exception: R.string.json_exception);
		}
		
		if(error_code==0){
			doToast(mesg);
			getOrderData(true);
		}else{
			if(error_code==2){																											//状态失效，重新登录
				((App)getApplication()).setUserToken(null);
				PageIntent intent=new PageIntent(MyOrdersPage.this,LoginPage.class);
				startPagement(intent);
			}
			doToast(mesg);
		}
	}
	/** an amount of an order as the server sends it; an empty one counts as 0 */
	static float parseMoney(String value){
		// Float.parseFloat throws on null, empty or non-numeric text; all of these give 0. For
		// example, "12.5" gives 12.5 and "" gives 0.
		try {
			return Float.parseFloat(value);
		} catch (Exception e) {
			return 0f;
		}
	}
	/*************************************************************************************************************************/
	/*******************************************************订单适配***********************************************************/
	/*************************************************************************************************************************/
	class OrderAdapter extends BaseAdapter{
		/**
		 * Holds the same list instance as the page; rows are read straight from it at draw time.
		 */
		LayoutInflater inflater;
		List<OrderObject> datalist;
		private Button bttnRight;

		/**
		 * The inflater comes from the page, and datalist is the page's own list, not a copy.
		 */
		public OrderAdapter(LayoutInflater inflater,List<OrderObject> datalist){
			this.inflater=inflater;
			this.datalist=datalist;
		}
		/*
		 * 更新订单数据
		 * */
		public void updateDataList(List<OrderObject> orderList){
			// Replaces the reference, then redraws; with the page's own list this only triggers
			// the redraw.
			this.datalist=orderList;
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
			// Row ids are just positions; nothing else in this class uses them.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled; all views are looked up again and rebound on every call, so
			// nothing from the previous order may be left unset.
			if(convertView==null){
				convertView=inflater.inflate(R.layout.item_my_orders, null);
			}
			
			/* 获取控件 */
			LinearLayout ordresItem = (LinearLayout) convertView.findViewById(R.id.ordresItem);							//ITEM内容
			TextView orderId = (TextView)convertView.findViewById(R.id.orderId);										//订单号
			TextView orderStatu = (TextView)convertView.findViewById(R.id.orderStatu);									//订单状态
			CircleImage goodsImg = (CircleImage)convertView.findViewById(R.id.goodsImg);								//产品图片
			TextView goodsName = (TextView)convertView.findViewById(R.id.goodsName);									//产品信息
			TextView saleNumber = (TextView)convertView.findViewById(R.id.saleNumber);									//数量
			TextView goodsPrice = (TextView)convertView.findViewById(R.id.goodsPrice);									//产品价格
			TextView payDetail = (TextView)convertView.findViewById(R.id.payDetail);									//支付详情价格
			TextView billDetail = (TextView)convertView.findViewById(R.id.billDetail);									//支付详情
			Button bttnLeft = (Button)convertView.findViewById(R.id.bttnLeft);											//左侧按钮
			Button bttnCenter = (Button)convertView.findViewById(R.id.bttnCenter);										//中间按钮
			// Stored in a field rather than a local, so after each call it points at the button of
			// the row bound last.
			bttnRight = (Button)convertView.findViewById(R.id.bttnRight);												//右侧按钮
			
			/* 获取数据 */
			final OrderObject orders=datalist.get(position);
			/* 设置数据 */
			orderId.setText(MessageFormat.format("订单编号    {0}", orders.order_sn));										//设置订单号
			ImagePool.getInstance().displayCloudImage(goodsImg, orders.picture_url, R.drawable.account_bitmap);			//设置产品图片
			goodsName.setText(orders.name);																				//设置产品信息
			saleNumber.setText("规格："+orders.attr_value+"　数量 :"+orders.num);											//设置数量（数量）
			// Status 4 gets a different text colour from every other status.
			orderStatu.setTextColor(getResources().getColor(orders.order_status==4?R.color.colordd2e44:R.color.color199de8));		
			orderStatu.setText(orders.status_message);																	//设置订单状态
			// The monthly-payment line is shown only when everyMoneyOne parses above 0; the same
			// test chooses the price format below.
			billDetail.setVisibility(parseMoney(orders.everyMoneyOne)>0 ? View.VISIBLE : View.GONE);					//显示隐藏白条列表
			// With instalments the price shows goodsoneMoney followed by "期". Otherwise it shows
			// ious_money with two decimals: for example, "1234.5" becomes ¥1234.50 and an empty
			// value becomes ¥0.00.
			goodsPrice.setText(parseMoney(orders.everyMoneyOne)>0 ? Html.fromHtml("<font color='#383838'>¥"+orders.goodsoneMoney+"期</font>") : "¥" + new DecimalFormat("##########0.00").format(parseMoney(orders.ious_money)));						//设置产品价格
			// The "#...0.00" pattern always keeps at least one integer digit and two decimals, so
			// 0.5 shows as 0.50.
			payDetail.setText(Html.fromHtml("　订单总额    ¥"+new DecimalFormat("##########0.00").format(parseMoney(orders.ious_money)) ));
			// The monthly amount is formatted, while everyMoneyTwo and fenqi_times are inserted as
			// sent.
			billDetail.setText(Html.fromHtml("<big>月供¥"+new DecimalFormat("##########0.00").format(parseMoney(orders.everyMoneyOne))+"</big>"+orders.everyMoneyTwo+"<big>x"+orders.fenqi_times+"期</big>"));
			/* 设置显示或隐藏底部按钮 */
			bttnLeft.setVisibility(orders.order_status == 0 || orders.order_status == 1|| orders.order_status == 3 || orders.order_status == 4 || (orders.order_status == 7 && orders.shouhou_status == 2) || orders.order_status == 9 || (orders.order_status == 10 && orders.chakan_status != 3) || (orders.order_status == 10 && orders.shouhou_status == 2 && orders.chakan_status == 3) || orders.order_status == 12 ? View.VISIBLE : View.GONE);	
			bttnCenter.setVisibility(orders.order_status == 6 || (orders.order_status == 7 && orders.shouhou_status == 2) || (orders.order_status == 10 && orders.shouhou_status == 2 && orders.chakan_status == 3) ? View.VISIBLE : View.GONE);
			bttnRight.setVisibility(orders.order_status==0 || orders.order_status == 1|| orders.order_status == 4 || orders.order_status == 5 || orders.order_status == 6 || (orders.order_status == 7 && orders.shouhou_status == 2) || orders.order_status == 9 || (orders.order_status == 10 && orders.chakan_status != 3) || (orders.order_status == 10 && orders.shouhou_status == 2 && orders.chakan_status == 3) || orders.order_status == 11 || orders.order_status == 13 ? View.VISIBLE : View.GONE);
			//设置底部按钮内容
			if(orders.order_status == 0){
				bttnLeft.setText("取消订单");
				bttnRight.setText(orders.first_money>0?"支付":"签名");
			}else if(orders.order_status == 1){
				bttnLeft.setText("取消订单");
				bttnRight.setText("签名");
			}else if(orders.order_status == 3 || orders.order_status == 12){
				bttnLeft.setText("取消订单");
			}else if(orders.order_status == 4){
				bttnLeft.setText("取消订单");
				bttnRight.setText("重新签名");
			}else if(orders.order_status == 5){
				bttnRight.setText("提醒发货");
			}else if(orders.order_status == 6){
				bttnCenter.setText("查看物流");
				bttnRight.setText("确认收货");
			}else if(orders.order_status == 7 && orders.shouhou_status == 2){
				// Overrides the earlier visibility: for status 7 with shouhou_status 2, the center
				// button is hidden again when ious_money parses to 0, for example when it is
				// empty.
				bttnCenter.setVisibility(parseMoney(orders.ious_money) == 0 ? View.GONE : View.VISIBLE);
				bttnLeft.setText("查看物流");
				bttnCenter.setText("查看白条");
				bttnRight.setText("申请售后");
			}else if(orders.order_status == 9){
				bttnLeft.setText("查看白条");
				bttnRight.setText("删除订单");
			}else if(orders.order_status == 10 && orders.chakan_status != 3){
				bttnLeft.setText("查看白条");
				bttnRight.setText("查看售后");
			}else if(orders.order_status == 10 && orders.shouhou_status == 2 && orders.chakan_status == 3){
				bttnLeft.setText("查看物流");
				bttnCenter.setText("查看白条");
				bttnRight.setText("申请售后");
			}else if(orders.order_status == 11){
				bttnRight.setText("删除订单");
			}else if(orders.order_status == 13){
				bttnRight.setText("查看售后");
			}
			/* 底部按钮点击事件 */
			bttnLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the cancel dialog and sets its callback each time, so the callback
					// always holds the order_id of the row clicked last.
					if((orders.order_status == 0 || orders.order_status == 1 || orders.order_status == 3 || orders.order_status == 4 || orders.order_status == 12)){		//取消订单
						StatService.onEvent(getApplicationContext(), "my_bil_detail_cancel", "pass", 1);
						cancleDialog.show();
						cancleDialog.setOnOrderCncleCallback(new OrderCancleDialog.OnOrderCncleCallback() {
							@Override
							public void onOrderCallback(int reasontype, String reason) {
								setCancleOrders(orders.order_id,reasontype,reason,1);
							}
						});
					} else if((orders.order_status == 7 && orders.shouhou_status == 2) || (orders.order_status == 10 && orders.shouhou_status == 2 && orders.chakan_status == 3)){			//物流查看
						StatService.onEvent(getApplicationContext(), "my_bill_wuliu_detail", "pass", 1);
						PageIntent intent=new PageIntent(MyOrdersPage.this,LogisticsDetail.class);
						Bundle extras=new Bundle();
						extras.putInt("order_id", orders.order_id);
						intent.setExtras(extras);
						startPagement(intent);
					}else if(orders.order_status == 9 || (orders.order_status == 10 && orders.chakan_status != 3)){
						//查看白色详情
						PageIntent intent=new PageIntent(MyOrdersPage.this,IousBillsDetailPage.class);
						Bundle extras=new Bundle();
						extras.putInt("order_id", orders.order_id);
						intent.setExtras(extras);
						startPagement(intent);
					}
				}
			});
			// Branch order matters for status 0: a first payment above 0 goes to payment,
			// otherwise to electronic signing.
			bttnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(orders.order_status == 0 && orders.first_money>0){																											//支付
						// zhifu_status 0 opens the payment page with typeId 5; any other value
						// shows the insufficient-credit toast and opens nothing.
						if(orders.zhifu_status==0){
							PageIntent intent=new PageIntent(MyOrdersPage.this,PaymentPage.class);
							Bundle extras=new Bundle();
							extras.putInt("order_id", orders.order_id);
							extras.putInt("typeId", 5);
							intent.setExtras(extras);
							startPagementForResult(intent, REQUEST_PAYMENT);
						}else{
							doToast("您的白条额度不足，无法支付");
						}
					}else if(orders.order_status == 1 || (orders.order_status == 0 && orders.first_money<=0)){																			//电子签名
						StatService.onEvent(getApplicationContext(), "my_bill_sign_confirm", "pass", 1);
						PageIntent intent=new PageIntent(MyOrdersPage.this,ElectronSignPage.class);
						Bundle extras=new Bundle();
						extras.putInt("order_id", orders.order_id);
						extras.putInt("commitId", 2);
						intent.setExtras(extras);
						startPagementForResult(intent, REQUEST_ELECTRON);
					}else if(orders.order_status == 4){																				//再次签署
						StatService.onEvent(getApplicationContext(), "my_bill_detail_resign", "pass", 1);
						PageIntent intent=new PageIntent(MyOrdersPage.this,ElectronSignPage.class);
						Bundle extras=new Bundle();
						extras.putInt("commitId", 2);
						extras.putInt("order_id", orders.order_id);
						intent.setExtras(extras);
						startPagementForResult(intent, REQUEST_ELECTRON);
					}else if(orders.order_status == 5){																				//提醒发货
						StatService.onEvent(getApplicationContext(), "my_bill_fahuotixing", "pass", 1);
						// The shipping reminder is sent from the adapter; its reply handler
						// reloads the page list.
						getTimeData(orders.order_id);
					}else if(orders.order_status == 6){																				//确认收获
						StatService.onEvent(getApplicationContext(), "my_bill_shouhuo_confirm", "pass", 1);
						// The shared order dialog gets a new message and button listener on each
						// tap, so confirming always targets this row's order.
						orderDialog.setMessage("你确认已经收到货了吗？");
						orderDialog.setPositiveButton("确认", new PageDialog.OnClickListener() {
							@Override
							public void onClick(PageDialog dialog) {
								dialog.hide();
								getConfirmation(orders.order_id);
							}
						});
						orderDialog.show();
					}else if((orders.order_status == 7 && orders.shouhou_status == 2) || (orders.order_status == 10 && orders.chakan_status != 3) || (orders.order_status == 10 && orders.shouhou_status == 2 && orders.chakan_status == 3) || orders.order_status == 13){			//售后申请
						StatService.onEvent(getApplicationContext(), "my_bill_shou_apply", "pass", 1);
						PageIntent intent=new PageIntent(MyOrdersPage.this,AfterServiceList.class);
						Bundle extras=new Bundle();
						extras.putInt("order_id", orders.order_id);
						intent.setExtras(extras);
						startPagementForResult(intent, REQUEST_AFTER_SALES);
					}else if(orders.order_status ==9 || orders.order_status == 11){						//删除订单
						StatService.onEvent(getApplicationContext(), "my_bill_delete", "pass", 1);
						setCancleOrders(orders.order_id,0,"",2);
					}
				}
			});
			// Status 6 opens logistics from the center button; in the two after-sales cases it
			// opens the credit-bill detail.
			bttnCenter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(orders.order_status == 6){											
						//查看物流
						StatService.onEvent(getApplicationContext(), "my_bill_wuliu_detail", "pass", 1);
						PageIntent intent=new PageIntent(MyOrdersPage.this,LogisticsDetail.class);
						Bundle extras=new Bundle();
						extras.putInt("order_id", orders.order_id);
						intent.setExtras(extras);
						startPagement(intent);
					}else if((orders.order_status == 7 && orders.shouhou_status == 2) || (orders.order_status == 10 && orders.shouhou_status == 2 && orders.chakan_status == 3)){			//查看白色详情
						PageIntent intent=new PageIntent(MyOrdersPage.this,IousBillsDetailPage.class);
						Bundle extras=new Bundle();
						extras.putInt("order_id", orders.order_id);
						intent.setExtras(extras);
						startPagement(intent);
					}
				}
			});
			/* 跳转详情 */
			ordresItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The detail page gets the row's own states plus the current tab filter.
					// order_status travels under the key "sd", and the page reports back through
					// REQUEST_DETAILS.
					PageIntent intent=new PageIntent(MyOrdersPage.this,OrdersStatusDetails.class);
					Bundle extras=new Bundle();
					extras.putInt("order_id", orders.order_id);																	//order_id（订单id）
					extras.putInt("sd", orders.order_status);																	//order_status（订单状态）
					extras.putInt("styleId", 1);																				//styleId（样式）
					extras.putInt("status", status);																			//状态筛选
					extras.putInt("shouhou_status", orders.shouhou_status);														//售后状态
					extras.putInt("chakan_status", orders.chakan_status);														
					extras.putString("everyMoneyOne", orders.everyMoneyOne);													//每月
					extras.putString("num", orders.num);																		//num（产品个数）
					intent.setExtras(extras);
					startPagementForResult(intent, REQUEST_DETAILS);
				}
			});
			return convertView;
		}
		/**
		 * 发货时间提醒
		 * */
		private void getTimeData(int order_id){
			// Same request pattern as the page's other actions, posting credentials and order_id
			// to the remind endpoint.
			if(!JSONUtils.isNetwork(getActivity())){
				doToast(R.string.no_network);
			}else{
				loadDialog.show();
				/* 封装参数 */
				JSONObject json=new JSONObject();
				App app=(App)getApplication();
				UserToken user=app.getUserToken();
				try {
					json.put("userid",user.getUserid());
					json.put("token", user.getToken());
					json.put("order_id", order_id);
				} catch (Exception e) {
					e.printStackTrace();
				}
				/* 发送请求 */
				HttpRequest.getInstance().executePost(true, "http://api.shop.example/api.php?c=Myorder&a=remindReceipt", json, 
						new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(String result) {
						onRemindResult(result);
					}@Override
					public void onErrorResult(String errmsg) {
						onRemindResult(null);
					}
				});
			}
		}
		/**
		 * 解析时间提醒数据
		 * */
		private void onRemindResult(String result){
			// The local status shadows the page's tab filter and holds only the "status" value
			// inside the reply's data object.
			loadDialog.hide();
			int error_code=-1,status=-1;
			String mesg="";
			try {
				JSONObject json=new JSONObject(result);																				//解析外层数据JSONObject
				String safejson=json.getString("safejson");																			//取出外层数据中的安全数据safejson
				safejson=GatewayUtils.jsonDecrypt(safejson);																		//解析安全数据safejson
				json=new JSONObject(safejson);																						//解析解密之后的数据
				error_code=json.getInt("error_code");																				//状态
				mesg=JSONUtils.getJSONString(json, "message");																		//提示信息
				if(error_code==0 && JSONUtils.getJSONObjectText(json, "data")){
					status=JSONUtils.getJSONInt(json.getJSONObject("data"), "status");
				}
			} catch (Exception e) {
				e.printStackTrace();
				error_code=-1;
				mesg=getResources().getString(result==null ? R.string.network_exception: R.string.json_exception);
			}
			
			if(error_code==0){
				// 0 shows the server message and 1 shows the fixed remind-tomorrow text; any other
				// value shows nothing, but every success reloads the list.
				if(status==0){
					doToast(mesg);
				}else if(status==1){
					doToast("如未发货，请明日再提醒");
				}
				getOrderData(true);
			}else{
				// Code 2 clears the token and opens login; other errors show no toast here.
				if(error_code==2){																											//状态失效，重新登录
					((App)getApplication()).setUserToken(null);
					PageIntent intent=new PageIntent(MyOrdersPage.this,LoginPage.class);
					startPagement(intent);
				}
			}
		}
	}
	/*************************************************************************************************************************/
	/*******************************************************订单区块***********************************************************/
	/**********************************************************************************************************************************/
	class OrderObject {
		/**
		 * Holds one parsed order as read in onOrderResult; nothing here changes it after
		 * construction.
		 */
		String status_message;//处理时间内容
		int order_id;		//订单id
		String order_sn;	//订单编号
		int order_status;	//订单状态
		int chakan_status;	//物流状态 0为物流无数据 3为数据正常
		String attr_value;	//产品型号
		/**
		 * Kept as a float, unlike the other amounts, which stay strings and go through parseMoney
		 * when a row is drawn.
		 */
		float first_money;	//首付款
		int shouhou_status;	//售后状态
		String everyMoneyOne;	//每月供
		String fenqi_times;	//分期
		String everyMoneyTwo;
		String goodsoneMoney;	//总共分期金额
		String num;	//购买数量
		String name;//产品名字
		String picture_url;	//产品图片
		String add_time;	//生成时间
		String ious_money;	//白条密额
		int refund_id;	//ID
		int zhifu_status; //支付状态
		/**
		 * Arguments follow the order of the reads in onOrderResult; adding a field means changing
		 * both places.
		 */
		public OrderObject(String status_message, int order_id,
				String order_sn, int order_status, int chakan_status,
				String attr_value, float first_money, int shouhou_status,
				String everyMoneyOne, String fenqi_times, String everyMoneyTwo,
				String goodsoneMoney, String num, String name,
				String picture_url, String add_time, String ious_money,
				int refund_id, int zhifu_status) {
			super();
			this.status_message = status_message;
			this.order_id = order_id;
			this.order_sn = order_sn;
			this.order_status = order_status;
			this.chakan_status = chakan_status;
			this.attr_value = attr_value;
			this.first_money = first_money;
			this.shouhou_status = shouhou_status;
			this.everyMoneyOne = everyMoneyOne;
			this.fenqi_times = fenqi_times;
			this.everyMoneyTwo = everyMoneyTwo;
			this.goodsoneMoney = goodsoneMoney;
			this.num = num;
			this.name = name;
			this.picture_url = picture_url;
			this.add_time = add_time;
			this.ious_money = ious_money;
			this.refund_id = refund_id;
			this.zhifu_status = zhifu_status;
		}
		
	}
}
