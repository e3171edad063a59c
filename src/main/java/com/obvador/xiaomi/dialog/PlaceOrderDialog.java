/*
 * Shows a bottom dialog for placing an instalment order, split into an optional down payment and a
 * part financed from available credit. setPlaceData must run first: it loads the goods and credit
 * fields from JSON, computes totalPay and fills in the starting figures. The two payment choices
 * and the down-payment text watcher then recompute the financed amount, service fee and monthly
 * payment from those shared fields. The order button checks the input and posts the order.
 * onUpOrderResult then decodes the reply and passes the new order id to OnPlaceOrderCallback.
 */
package com.obvador.xiaomi.dialog;

import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.json.JSONObject;

public class PlaceOrderDialog extends PageDialog{

	TextView orderMoney=null;
	TextView orderMessage=null;
	TextView hasFirst=null;
	TextView noFirst=null;
	FrameLayout firstFrame=null;
	EditText firstPay=null;
	TextView errorText=null;
	TextView btMoney=null;
	TextView monthPay=null;
	TextView firstTime=null;
	Button placeBttn=null;
	ImageView loadImage=null;
	
	OnPlaceOrderCallback mListener=null;
	UserToken user=null;
	
	/**
	 * These fields are filled by setPlaceData. fenqi_times is the number of instalments and is the
	 * divisor in every monthly figure.
	 */
	int goods_id=0;
	int config_stock_id=0;
	int goods_num=0;	
	int fenqi_times=0;
	float available_credit=0;
	float totalPay=0;
	float server_feilv=0;
	/**
	 * Stays -1 until data is loaded; a value of 1 forces the down-payment option.
	 */
	int isshoufu=-1;

	public PlaceOrderDialog(PageSingle pageToken) {
		super(pageToken);  
		setContentView(R.layout.dialog_place_order);
		setCloseTouchOutSide(true);
		
		// 拦截内容区域点击，避免触发外部关闭
		LinearLayout viewLayout=(LinearLayout)findViewById(R.id.viewLayout);
		viewLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		orderMoney=(TextView)findViewById(R.id.orderMoney);
		orderMessage=(TextView)findViewById(R.id.orderMessage);
		hasFirst=(TextView)findViewById(R.id.hasFirst);
		noFirst=(TextView)findViewById(R.id.noFirst);
		firstFrame=(FrameLayout)findViewById(R.id.firstFrame);
		firstPay=(EditText)findViewById(R.id.firstPay);
		errorText=(TextView)findViewById(R.id.errorText);
		btMoney=(TextView)findViewById(R.id.btMoney);
		monthPay=(TextView)findViewById(R.id.monthPay);
		firstTime=(TextView)findViewById(R.id.firstTime);
		placeBttn=(Button)findViewById(R.id.placeBttn);
		loadImage=(ImageView)findViewById(R.id.loadImage);
		
		//切换选中状态-有首付
		hasFirst.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				firstPay.setText("");
				hasFirst.setSelected(true);
				noFirst.setSelected(false);
				firstFrame.setVisibility(View.VISIBLE);
				
				// The hint is the smallest allowed down payment: the part of totalPay above
				// available_credit, or 1 when credit covers everything. For example, totalPay 3000
				// with credit 2000 gives 1000.00.
				float hint=1;
				if (totalPay>available_credit) {
					hint=totalPay-available_credit;
				}
				
				//设置金额提示语
				firstPay.setHint(Html.fromHtml("<font color='#aab7c2'>不得低于<font color='#aab7c2'>"+new DecimalFormat("##########0.00").format(hint)+"<font color='#aab7c2'>元</font>"));
				//设置租帮总额
				float btmoney=totalPay>available_credit?available_credit:totalPay;
				btMoney.setText("¥"+new DecimalFormat("##########0.00").format(btmoney));
				//设置月供
				float fenotn=Float.valueOf(fenqi_times+1)/Float.valueOf(fenqi_times*2);
				String serverFeelv=new DecimalFormat("##########0.00").format(server_feilv*fenotn*btmoney/100);
				// The fee is parsed back from its two-decimal string, so the monthly sum uses the
				// same rounded fee that is displayed.
				String monthpay=new DecimalFormat("##########0.00").format(btmoney/fenqi_times+Float.parseFloat(serverFeelv));				
				
				monthPay.setText(Html.fromHtml("<font color='#383838'><big><big>¥"+monthpay+"</big></big></font>(含服务费"+serverFeelv+"元) <font color='#383838'><big><big>x"+fenqi_times+"期"+"</big></big></font>"));

			} 
		});
		//切换选中状态-无首付
		noFirst.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a down payment the whole totalPay is financed, with no credit cap.
				// setPlaceData only shows this option when totalPay does not exceed credit.
				hideInputMethod();
				firstPay.setText("");
				noFirst.setSelected(true);
				hasFirst.setSelected(false);
				firstFrame.setVisibility(View.GONE);
				//设置租帮总额
				btMoney.setText("¥"+new DecimalFormat("##########0.00").format(totalPay));
				//设置月供
				float fenotn=Float.valueOf(fenqi_times+1)/Float.valueOf(fenqi_times*2);
				String serverFeelv=new DecimalFormat("##########0.00").format(server_feilv*fenotn*totalPay/100);
				String monthpay=new DecimalFormat("##########0.00").format(totalPay/fenqi_times+Float.parseFloat(serverFeelv));
				
				monthPay.setText(Html.fromHtml("<font color='#383838'><big><big>¥"+monthpay+"</big></big></font>(含服务费"+serverFeelv+"元) <font color='#383838'><big><big>x"+fenqi_times+"期"+"</big></big></font>"));
			}
		});
		//输入首付监听
		firstPay.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// Each setText here fires this watcher again. The rewritten text already passes
				// the checks, so the loop ends after one more round. Digits beyond two decimals
				// are cut off, e.g. 12.345 becomes 12.34.
				errorText.setText("");
				if (s.toString().contains(".")){
				      if (s.length() - 1 - s.toString().indexOf(".") > 2) {
				       s = s.toString().subSequence(0, s.toString().indexOf(".") + 3);
				       firstPay.setText(s);
				       firstPay.setSelection(s.length());
				      } 
				}
				// A lone dot becomes 0. and the cursor is placed after it.
				if (s.toString().trim().substring(0).equals(".")) {
					s = "0" + s;
					firstPay.setText(s);
					firstPay.setSelection(2);
				}
				
				// A leading zero not followed by a dot is kept on its own, e.g. 05 becomes 0.
				if (s.toString().startsWith("0")&& s.toString().trim().length() > 1) {
					if (!s.toString().substring(1, 2).equals(".")) {
						firstPay.setText(s.subSequence(0, 1));
						firstPay.setSelection(1);
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after){}
			@Override
			public void afterTextChanged(Editable s) {
				String spayString=s.toString().trim();
				// A trailing dot is dropped so 12. parses as 12, and an empty field counts as 0.
				if (s.toString().contains(".")){
					spayString=(s.length()-1-s.toString().indexOf("."))>0?spayString:spayString.replace(".", "");
				}
				if(spayString.equals("")){
					spayString="0";
				}
				float payMoney=Float.valueOf(spayString);
				// The financed part is what remains after the down payment, capped at credit. With
				// totalPay 3000 and credit 2000, entering 500 leaves 2500, which is shown as 2000.
				float pay=totalPay-payMoney;
				pay=pay>available_credit?available_credit:pay;
				// A down payment above totalPay clears the field. Clearing runs this method again
				// with 0, so the figure falls back to the capped financed amount.
				if (pay<0) {
					firstPay.setText("");
					Toast.makeText(getContext(), "所输入金额不得超过订单总额", Toast.LENGTH_SHORT).show();
					pay=totalPay>available_credit?available_credit:totalPay;
				}
				//设置租帮总额
				btMoney.setText("¥"+new DecimalFormat("##########0.00").format(pay));
				//设置月供
				float fenotn=Float.valueOf(fenqi_times+1)/Float.valueOf(fenqi_times*2);
				String serverFeelv=new DecimalFormat("##########0.00").format(server_feilv*fenotn*pay/100);
				String monthpay=new DecimalFormat("##########0.00").format(pay/fenqi_times+Float.parseFloat(serverFeelv));

				monthPay.setText(Html.fromHtml("<font color='#383838'><big><big>¥"+monthpay+"</big></big></font>(含服务费"+serverFeelv+"元) <font color='#383838'><big><big>x"+fenqi_times+"期"+"</big></big></font>"));
			} 
		});
		//下单提交
		placeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String firsPay=firstPay.getText().toString().trim();
				float first_money=Float.valueOf(firsPay.equals("")?"0":firsPay);
				float ious_money=0;
				// The minimum down payment, rounded to cents. It is negative when credit exceeds
				// totalPay, and then only the later checks can fail.
				float payMoney=new BigDecimal(totalPay-available_credit).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
				// Checks run in order and the first failure is shown in errorText. first_money
				// must be at least the uncovered part, at most totalPay, and at least 1.
				if (hasFirst.isSelected()) {
					if (TextUtils.isEmpty(firsPay)) {
						errorText.setText("请输入首付金额");
						return;
					}
					if(first_money<payMoney){
						errorText.setText("首付金额不能少于"+new DecimalFormat("##########0.00").format(totalPay-available_credit));
						return;
					}
					if(first_money>totalPay){
						errorText.setText("首付金额不能大于"+new DecimalFormat("##########0.00").format(totalPay));
						return;
					}
					if(first_money<1){
						errorText.setText("您输入数字不符合要求");
						return;
					}
					// Whatever remains of totalPay after the down payment is sent as ious_money.
					ious_money=totalPay>first_money?totalPay-first_money:0;
				}
				if(noFirst.isSelected()){
					ious_money=totalPay;
					first_money=0;
				}
				
				// The button stays unclickable until onUpOrderResult re-enables it, so each tap
				// sends one order.
				placeBttn.setClickable(false);
				setUpOrderData(goods_id,totalPay, first_money, ious_money, fenqi_times, goods_num, config_stock_id,server_feilv);
			}
		});
	}
	
	@Override
	public int getDefaultLayoutGravity() {
		return Gravity.BOTTOM;
	}
	
	public void setOnPlaceOrderCallback(OnPlaceOrderCallback listener){
		mListener=listener;
	}
	
	public void setPlaceData(UserToken user,JSONObject json){
		this.user=user;
		float price=0;
		// A failure on any key skips the keys after it, and those keep their earlier values.
		try {
			goods_id=JSONUtils.getJSONInt(json, "goods_id");
			config_stock_id=JSONUtils.getJSONInt(json, "config_stock_id");
			goods_num=JSONUtils.getJSONInt(json, "goods_num");
			fenqi_times=JSONUtils.getJSONInt(json, "fenqi_times");
			available_credit=JSONUtils.getJSONFloat(json, "available_credit");
			price=JSONUtils.getJSONFloat(json, "price");
			server_feilv=JSONUtils.getJSONFloat(json, "server_feilv");
			isshoufu=JSONUtils.getJSONInt(json, "isshoufu");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Negative credit is treated as zero.
		available_credit=available_credit>0?available_credit:0;

		totalPay=goods_num*price;
		//设置商品单价
		orderMoney.setText("¥"+new DecimalFormat("##########0.00").format(price));
		//设置可用额度
		orderMessage.setText("当前可用额度¥"+new DecimalFormat("##########0.00").format(available_credit));
		//设置首付选择界面
		hasFirst.setSelected(isshoufu==1||totalPay >= available_credit);
		noFirst.setSelected(isshoufu!=1&&totalPay < available_credit);
		noFirst.setVisibility(isshoufu==1||totalPay >  available_credit?View.GONE:View.VISIBLE);
		firstFrame.setVisibility(isshoufu==1||totalPay >=  available_credit?View.VISIBLE:View.GONE);
		//首付输入提示语
		float hit=1;
		if (totalPay>available_credit) {
			hit=totalPay-available_credit;
		}
		// The starting figures use min(totalPay, credit), the same capped amount the down-payment
		// option computes.
		float bt=totalPay>available_credit?available_credit:totalPay;
		firstPay.setHint(Html.fromHtml("<font color='#aab7c2'>不得低于<font color='#aab7c2'>"+new DecimalFormat("##########0.00").format(hit)+"<font color='#aab7c2'>元</font>"));
		//设置租帮总额
		btMoney.setText("¥"+new DecimalFormat("##########0.00").format(bt));
		//设置月供
		float fenotn=Float.valueOf(fenqi_times+1)/Float.valueOf(fenqi_times*2);
		String serverFeelv=new DecimalFormat("##########0.00").format(server_feilv*fenotn*bt/100);
		String monthpay=new DecimalFormat("##########0.00").format(bt/fenqi_times+Float.parseFloat(serverFeelv));

		monthPay.setText(Html.fromHtml("<font color='#383838'><big><big>¥"+monthpay+"</big></big></font>(含服务费"+serverFeelv+"元) <font color='#383838'><big><big>x"+fenqi_times+"期"+"</big></big></font>"));
	}
	
	private void setUpOrderData(int goods_id,float price,float first_money,float ious_money,int fenqi_times,int goods_num,int config_stock_id,float server_feilv){
		JSONObject json=new JSONObject();	
		try {
			// user must already have been set by setPlaceData before the order button is pressed.
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
			json.put("goods_id", goods_id);		
			json.put("price", price);
			json.put("first_money", first_money);		
			json.put("ious_money", ious_money);
			json.put("fenqi_times", fenqi_times);
			json.put("goods_num", goods_num);
			json.put("config_stock_id", config_stock_id);
			json.put("server_feilv", server_feilv);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Both outcomes go to onUpOrderResult. An error passes null, so parsing fails there and
		// the network message is chosen.
		HttpRequest.getInstance().executePost(true,"https://api.orderhub.example/api.php?c=Shopping&a=addordersubmit", json, new HttpRequest.ResultListener() {	
			@Override
			public void onRightResult(String response) {
				onUpOrderResult(response);
			}	
			@Override
			public void onErrorResult(String errorMsg) {
				onUpOrderResult(null);
			}
		});
	}
	
	private void onUpOrderResult(String response){
		// The button is re-enabled first, so every reply, success or failure, frees it.
		placeBttn.setClickable(true);
		int error_code=-1;
		String message=null;
		int order_id=0,order_goods_id=0;
		
		try {
			JSONObject json=new JSONObject(response);
			// The useful payload is the decrypted safejson field, parsed again as JSON to read
			// error_code, message and data.
			String safejson=json.getString("safejson");
			safejson=GatewayUtils.jsonDecrypt(safejson);
			json=new JSONObject(safejson);
			error_code=json.getInt("error_code");
			message=JSONUtils.getJSONString(json, "message");
			
			if (error_code==0) {
				if(JSONUtils.getJSONObjectText(json, "data")){
					JSONObject date=json.getJSONObject("data");
					order_id=JSONUtils.getJSONInt(date, "order_id");
					order_goods_id=JSONUtils.getJSONInt(date, "order_goods_id");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A null response means the request failed, so the network string is used; any other
			// exception is reported as a parse error.
			message=getResources().getString(response==null?R.string.network_exception:R.string.json_exception);
		}
		
		// On success, and only when a callback is set, the field is cleared, order_id goes to the
		// callback and the dialog hides. Any nonzero error_code, including -1 left after an
		// exception, shows the message as a toast.
		if (error_code==0) {
			if (mListener!=null) {
				firstPay.setText("");
				mListener.onPlaceCallback(order_id);
				hide();
			}
		}else{
			Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
		}
	}
	
	
	public interface OnPlaceOrderCallback{
		public void onPlaceCallback(int order_id);
	}
	
}
