/*
 * Shows one installment order. On build it reads the order id from the page extras and posts it,
 * with the stored user id and token, to the detail endpoint. onWhiteReson then decrypts the reply
 * and fills the header fields and two lists: BTAdapter shows the pending installments, capped at
 * three rows until btMore expands it, and JLAdapter shows the repayment log. Both payment buttons
 * open PaymentPage for a result, and a successful payment is passed back to this page's caller
 * before it closes. An error_code of 2 clears the session and opens LoginPage, and a successful
 * login there triggers a reload.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.ImagePool;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.widget.CircleImage;
import com.obvador.xiaomi.widget.WrapListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IousBillsDetailPage extends PageSingle {
	
	private static final int REQUEST_LOGIN=1;
	private static final int REQUEST_PAYMENT=2;
	
	/**
	 * Filled from orderinfo on each successful load, and sent to PaymentPage by confirmBttn as
	 * daihuanMoney; it stays 0 until a load succeeds.
	 */
	float periodsmoney;
	CircleImage productImage=null;
	TextView productName=null;
	TextView saleNumber=null;
	TextView productPrice=null;
	TextView orderId=null;
	TextView btPay=null;
	TextView hadPay=null;
	TextView hasPay=null;
	WrapListView btlistView=null;
	TextView btMore=null;
	WrapListView jllistView=null;
	View bottomView=null;
	FrameLayout bottomFrame = null;
	Button advanceBttn=null;
	Button confirmBttn=null;
	ImageView loadImage=null;
	
	BubbleDialog bubbleDialog=null;
	
	/**
	 * Replaced by a new list on every response, even a failed one, but BTAdapter is rebuilt around
	 * it only when error_code is 0.
	 */
	List<BTObject> btlist=null;
	BTAdapter btAdapter=null;
	
	List<JLObject> jllist=null;
	JLAdapter jlAdapter=null;
	
	/**
	 * Set from the extras in onBuild and overwritten by the order_id in each parsed response, so
	 * later reloads and payments use the server's value.
	 */
	int order_id=-1;
	int ious_status=-1;
	
	TextView returnText=null;
	FrameLayout networkFrame=null;
	
	Handler handler=new Handler();
	Runnable runnable=new Runnable() {
		@Override
		public void run() {
			getDetail(order_id);
		}
	};
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.ious_bills_details_page);
		bubbleDialog=new BubbleDialog(this);
		// Bundle.getInt returns 0 when the key is absent, so a caller that omits order_id requests
		// order 0.
		order_id=getExtras().getInt("order_id");
		loadImage=(ImageView)findViewById(R.id.loadImage);
		ImageView appBack=(ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				close();
			}
			
		});
		productImage=(CircleImage)findViewById(R.id.productImage);
		productName=(TextView)findViewById(R.id.productName);
		saleNumber=(TextView)findViewById(R.id.saleNumber);
		productPrice=(TextView)findViewById(R.id.productPrice);
		orderId=(TextView)findViewById(R.id.orderId);
		btPay=(TextView)findViewById(R.id.btPay);
		hadPay=(TextView)findViewById(R.id.hadPay);
		hasPay=(TextView)findViewById(R.id.hasPay);
		btlistView=(WrapListView)findViewById(R.id.btlistView);
		btMore=(TextView)findViewById(R.id.btMore);
		jllistView=(WrapListView)findViewById(R.id.jllistView);
		bottomView=findViewById(R.id.bottomView);
		bottomFrame = (FrameLayout) findViewById(R.id.bottomFrame);
		btMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hiding the control before flipping BTAdapter to open makes getCount return every
				// installment instead of the first three, and leaves no control here to collapse
				// the list again.
				btMore.setVisibility(View.GONE);
				btAdapter.setOpenStatus(!btAdapter.getOpenStatus());
			}
			
		});
		advanceBttn=(Button)findViewById(R.id.advanceBttn);
		confirmBttn=(Button)findViewById(R.id.confirmBttn);
		advanceBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				StatService.onEvent(getApplicationContext(), "my_bai_bill_detail_weihuan", "pass", 1);
				
				PageIntent intent=new PageIntent(IousBillsDetailPage.this, PaymentPage.class);
				Bundle extras=new Bundle();
				// typeId 7 opens PaymentPage without an amount, while confirmBttn sends typeId 3
				// with periodsmoney; both use REQUEST_PAYMENT, so onPagementResult handles them
				// alike.
				extras.putInt("typeId", 7);
				extras.putInt("order_id", order_id);
				intent.setExtras(extras);
				startPagementForResult(intent, REQUEST_PAYMENT);
			}
			
		});
		confirmBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				StatService.onEvent(getApplicationContext(), "my_bai_bill_detail_weihuan", "pass", 1);
				PageIntent intent=new PageIntent(IousBillsDetailPage.this, PaymentPage.class);
				Bundle extras=new Bundle();
				extras.putInt("typeId", 3);
				extras.putInt("order_id", order_id);
				// periodsmoney holds whatever the last successful load stored.
				extras.putFloat("daihuanMoney", periodsmoney);
				intent.setExtras(extras);
				startPagementForResult(intent, REQUEST_PAYMENT);
			}
			
		});
		
		returnText=(TextView)findViewById(R.id.returnText);
		networkFrame=(FrameLayout)findViewById(R.id.networkFrame);
		returnText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retries the same load that onBuild starts; getDetail checks the network again
				// before sending anything.
				getDetail(order_id);
			}
		});
		
		getDetail(order_id);
	}
	
	/**
	 * With no network it shows networkFrame and sends nothing. Otherwise it hides networkFrame,
	 * starts the loading animation and posts userid, token and order_id, and both success and
	 * failure go to onWhiteReson, which stops the animation. The parameter shadows the field, and
	 * every caller passes the field.
	 */
	private void getDetail(int order_id){
		
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity())?View.GONE:View.VISIBLE);
		if(JSONUtils.isNetwork(getActivity())){
			
		loadImage.setImageDrawable(App.drawable);
		loadImage.setVisibility(View.VISIBLE);
		App.drawable.start();
		
		
		JSONObject json=new JSONObject();
		App app=(App)getApplication();
		UserToken user=app.getUserToken();
		// A failed put is only logged, so the request still goes out with whichever keys were
		// added.
		try {
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
			json.put("order_id", order_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(true, "https://api.lender.example/api.php?c=Ious&a=iousDetail", json, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String result) {
				onWhiteReson(result);
			}
			@Override
			public void onErrorResult(String errorInfo) {
				// Passing null makes the first JSON parse in onWhiteReson throw, and that path
				// selects the network_exception message.
				onWhiteReson(null);
			}
		});
		}
	}
	
	/**
	 * Parses the reply in two layers: the outer object carries a safejson string that GatewayUtils
	 * decrypts into the real payload holding error_code, message and data. Most values collect in
	 * locals and reach the views only after parsing has finished, and the views are updated only
	 * when error_code is 0.
	 */
	private void onWhiteReson(String result){
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		String message="";
		String hadTotal="";
		String ious_money="";
		String order_sn="";
		String thenMoney="";
		String picture_url="";
		String goods_name="";
		String oneMoney="";
		String attr_value="";
		int order_status=-1;
		String money="";
		String repaydate="";
		boolean minusmoney=false;
		
		btlist=new ArrayList<BTObject>();
		jllist=new ArrayList<JLObject>();
		
		int error_code=-1;
		try {
			// result is null after a transport failure; the constructor then throws and the catch
			// picks network_exception, whereas a malformed reply picks json_exception.
			JSONObject json=new JSONObject(result);
			String safejson=json.getString("safejson");
			safejson=GatewayUtils.jsonDecrypt(safejson);
			json=new JSONObject(safejson);
			error_code=json.getInt("error_code");
			message=JSONUtils.getJSONString(json, "message");

			Log.e("JSONBILL", "error_code  :"+error_code);
			
			if(error_code==0){
				// Each section is read only when JSONUtils.getJSONObjectText reports it for that
				// key, so absent sections leave the empty lists and default strings.
				if(JSONUtils.getJSONObjectText(json, "data")){
					json=json.getJSONObject("data");
					JSONObject jo = json.getJSONObject("orderinfo");
					hadTotal=JSONUtils.getJSONString(jo, "hadTotal");
					// Written straight to the field, so the new id is kept even if a later step of
					// this parse throws.
					order_id=JSONUtils.getJSONInt(jo, "order_id");
					ious_money=JSONUtils.getJSONString(jo, "ious_money");
					order_sn=JSONUtils.getJSONString(jo, "order_sn");
					thenMoney=JSONUtils.getJSONString(jo, "thenMoney");
					JSONUtils.getJSONString(jo, "add_time");
					JSONUtils.getJSONString(jo, "signature_time");
					picture_url=JSONUtils.getJSONString(jo, "picture_url");
					goods_name=JSONUtils.getJSONString(jo, "goods_name");
					oneMoney=JSONUtils.getJSONString(jo, "oneMoney");
					attr_value=JSONUtils.getJSONString(jo, "attr_value");
					order_status=JSONUtils.getJSONInt(jo, "order_status");
					periodsmoney = JSONUtils.getJSONFloat(jo, "periodsmoney");
					
					BTObject object=null;
					if(JSONUtils.getJSONObjectText(json, "renturnIous")){
						JSONArray array=json.getJSONArray("renturnIous");
						for(int i=0;i<array.length();i++){
							jo=array.getJSONObject(i);
							// BTAdapter uses status to choose the row colours and to decide
							// whether yuqiMoney is added to everyMoney; qishu and lastgivemoney
							// are shown as text.
							object=new BTObject(JSONUtils.getJSONFloat(jo, "yuqiMoney"),
									JSONUtils.getJSONInt(jo, "status"),
									JSONUtils.getJSONString(jo, "status_message"),
									JSONUtils.getJSONString(jo, "lastgivemoney"),
									JSONUtils.getJSONFloat(jo, "everyMoney"),
									JSONUtils.getJSONString(jo, "qishu"));
							btlist.add(object);
						}
						
					}
					
					JLObject jlObject=null;
					if(JSONUtils.getJSONObjectText(json, "renturnmoneylog")){
						JSONArray array=json.getJSONArray("renturnmoneylog");
						for(int i=0;i<array.length();i++){
							jo=array.getJSONObject(i);
							jlObject=new JLObject(JSONUtils.getJSONFloat(jo, "amount"),
									JSONUtils.getJSONString(jo, "addtime"),
									JSONUtils.getJSONString(jo, "payname"));
							jllist.add(jlObject);
							
						}
						
					}
					// When present, minusmoney supplies a repaydate and money that bubbleDialog
					// shows once the load counts as successful.
					minusmoney=JSONUtils.getJSONObjectText(json, "minusmoney");
					if(minusmoney){
						jo=json.getJSONObject("minusmoney");
						repaydate=JSONUtils.getJSONString(jo, "repaydate");
						money=JSONUtils.getJSONString(jo, "money");
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			// Resetting error_code makes an exception thrown after a 0 code was read still take
			// the error path below.
			error_code=-1;
			message=getResources().getString(result==null?R.string.network_exception:R.string.json_exception);
		}
		if(error_code==0){
			if(minusmoney){
				bubbleDialog.setMessage(repaydate, money);
				bubbleDialog.show();
			}
			
			// The log adapter is created once and then handed each new list. BTAdapter below is
			// rebuilt every time, which also returns it to the collapsed three-row view.
			if(jlAdapter==null){
				jlAdapter=new JLAdapter(getLayoutInflater(), jllist);
				jllistView.setAdapter(jlAdapter);
			}else{
				jlAdapter.updateDataList(jllist);
			}
			// Order status 9 or 13 hides both bottomView and bottomFrame; any other value,
			// including -1 when orderinfo lacks the key, keeps them visible.
			bottomView.setVisibility(order_status==9||order_status==13?View.GONE:View.VISIBLE);
			bottomFrame.setVisibility(order_status==9||order_status==13?View.GONE:View.VISIBLE);
			ImagePool.getInstance().displayCloudImage(productImage, picture_url, R.drawable.account_bitmap);
			productName.setText(goods_name);
			saleNumber.setText("规格："+attr_value);
			productPrice.setText(oneMoney+"期");
			orderId.setText(order_sn);
			btPay.setText(ious_money);
			hadPay.setText(hadTotal);
			hasPay.setText(thenMoney);
			
			// Matches BTAdapter's three-row cap: with exactly three installments nothing is cut,
			// so btMore stays hidden; with four or more it appears.
			btMore.setVisibility(btlist.size()>3?View.VISIBLE:View.GONE);
			btAdapter=new BTAdapter(getLayoutInflater(), btlist);
			btlistView.setAdapter(btAdapter);
		}else{
			// error_code 2 drops the stored token and opens LoginPage; onPagementResult reloads
			// when that login succeeds. The message is toasted for every error code, including 2.
			if(error_code==2){
				App app=(App)getApplication();
				app.setUserToken(null);
				
				PageIntent intent=new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
		
	}
	
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		
		// Only an OK result that carries login true reloads; a cancelled login leaves the error
		// state on screen.
		if(requestCode==REQUEST_LOGIN && resultCode==Activity.RESULT_OK){
			if(data!=null && data.getBoolean("login")){
				getDetail(order_id);
			}
		}
		if(requestCode==REQUEST_PAYMENT && resultCode==Activity.RESULT_OK){
			// The payment page's bundle is forwarded unchanged to this page's caller before
			// closing, so the caller sees the same payStatus flag.
			if(data!=null && data.getBoolean("payStatus")){
				setResult(Activity.RESULT_OK, data);
				close();
			}
		}
	}
	
	
	/*
	 * 待还：
	 */
	
	class BTObject{
		float yuqiMoney;
		int status;
		String status_message;
		String lastgivemoney;
		float everyMoney;
		String qishu;
		
		public BTObject(float yuqiMoney, int status, String status_message,
				String lastgivemoney, float everyMoney, String qishu) {
			super();
			this.yuqiMoney = yuqiMoney;
			this.status = status;
			this.status_message = status_message;
			this.lastgivemoney = lastgivemoney;
			this.everyMoney = everyMoney;
			this.qishu = qishu;
		}
		
		
	}
	
	/**
	 * Shows at most the first three installments until setOpenStatus(true); isOpen only changes
	 * getCount, and rows always come from the list passed in.
	 */
	class BTAdapter extends BaseAdapter{
		boolean isOpen=false;
		LayoutInflater inflater;
		List<BTObject> datalist;
		public BTAdapter(LayoutInflater inflater, List<BTObject> datalist){
			this.inflater=inflater;
			this.datalist=datalist;
		}
		
		public void setOpenStatus(boolean isOpen){
			this.isOpen=isOpen;
			notifyDataSetChanged();
		}
		
		public boolean getOpenStatus(){
			return isOpen;
		}
		
		@Override
		public int getCount() {
			// For example, with 5 items a closed adapter gives min(5,3)=3 rows and an open one
			// gives 5; with 2 items both give 2.
			int count=datalist.size()<3?datalist.size():3;
			return isOpen?datalist.size():count;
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
			// Rows are recycled, so text is set again each time; a status outside 0 to 3 sets no
			// colour and keeps those of the reused row or the layout.
			if(convertView==null){
				convertView=inflater.inflate(R.layout.item_iousbill_detail, null);
			}
			TextView periodesText=(TextView)convertView.findViewById(R.id.periodesText);
			TextView accountText=(TextView)convertView.findViewById(R.id.accountText);
			TextView messageText=(TextView)convertView.findViewById(R.id.messageText);
			TextView periodesTime=(TextView)convertView.findViewById(R.id.periodesTime);
			
			BTObject object=datalist.get(position);
			periodesText.setText(object.qishu);
			periodesTime.setText("还款日："+object.lastgivemoney);
			// Two-decimal format, with yuqiMoney appended after a plus sign for status 2; e.g.
			// everyMoney 100.5 and yuqiMoney 3 give ¥100.50+3.00.
			accountText.setText("¥"+new DecimalFormat("##########0.00").format(object.everyMoney)
					+(object.status==2?("+"+new DecimalFormat("##########0.00").format(object.yuqiMoney)):""));
			messageText.setText(object.status_message);
			// Status 3 uses one colour for all three texts; 0 and 1 share a message colour and 2
			// has its own, and both keep the amount and date in color383838.
			if(object.status==3){
				messageText.setTextColor(getResources().getColor(R.color.coloraab7c2));
				accountText.setTextColor(getResources().getColor(R.color.coloraab7c2));
				periodesTime.setTextColor(getResources().getColor(R.color.coloraab7c2));
			}else if(object.status==1 ||object.status==0){
				messageText.setTextColor(getResources().getColor(R.color.color199de8));
				accountText.setTextColor(getResources().getColor(R.color.color383838));
				periodesTime.setTextColor(getResources().getColor(R.color.color383838));
			}else if(object.status==2){
				messageText.setTextColor(getResources().getColor(R.color.colordd2e44));
				accountText.setTextColor(getResources().getColor(R.color.color383838));
				periodesTime.setTextColor(getResources().getColor(R.color.color383838));
			}
			
			return convertView;
		}
		
	}
	
	
	
	
	/*
	 * 已还流水
	 */
	class JLObject{
		float amount;
		String addtime;
		String payname;
		public JLObject(float amount, String addtime, String payname) {
			super();
			this.amount = amount;
			this.addtime = addtime;
			this.payname = payname;
		}
		
	}
	
	
	/**
	 * Unlike BTAdapter it has no row cap, and updateDataList swaps its list in place so the page
	 * can reuse it on reloads.
	 */
	class JLAdapter extends BaseAdapter{
		LayoutInflater inflater;
		List<JLObject> datalist;
		public JLAdapter(LayoutInflater inflater, List<JLObject> datalist){
			this.inflater=inflater;
			this.datalist=datalist;
		}
		
		public void updateDataList(List<JLObject> datalist){
			this.datalist=datalist;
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
			if(convertView==null){
				convertView=inflater.inflate(R.layout.item_ious_detail, null);
			}
			TextView periodesText=(TextView)convertView.findViewById(R.id.periodesText);
			TextView accountText=(TextView)convertView.findViewById(R.id.accountText);
			TextView messageText=(TextView)convertView.findViewById(R.id.messageText);
			JLObject object=datalist.get(position);
			// The log row reuses the periodesText and messageText ids for addtime and payname, and
			// amount gets the same two-decimal format as the installment rows.
			periodesText.setText(object.addtime);
			accountText.setText("¥"+new DecimalFormat("##########0.00").format(object.amount));

			messageText.setText(object.payname);
			
			return convertView;
		}
		
	}
	
	
}
