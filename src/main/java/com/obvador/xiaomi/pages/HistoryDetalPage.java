/*
 * Shows the detail of one past loan, chosen by the loanid and periods extras: totals, a bill-info
 * summary and a list of repayment-log rows. billAlso checks connectivity, starts the shared
 * loading animation and posts loanid, periods, userid and token. Both callbacks end in onAlso,
 * which hides the loader, passes "safejson" through GatewayUtils.jsonDecrypt and fills the views
 * only when error_code is 0. The stage frame opens StageDetailsPage for the same loanid; onAlso
 * makes it clickable only when is_fenqi is 1. An error_code of 2 clears the stored token and opens
 * LoginPage, and a successful login return reruns billAlso.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.widget.WrapListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryDetalPage extends PageSingle 
{
	/**
	 * Read once in onBuild and sent with every request, including retries after login or after the
	 * network returns.
	 */
	int loanid;
	int periods;
	TextView moneyText = null;
	TextView huanText = null;
	TextView timeText = null;
	TextView stageText = null;
	TextView stageMoney = null;
	TextView stageMessage = null;
	ImageView stageImage = null;
	WrapListView listView = null;
	TextView messageText = null;
	private FrameLayout stageFrame;
	/**
	 * Request code that onPagementResult matches to recognise the return from LoginPage.
	 */
	private static final int REQUEST_LOGIN = 1;
	DetalAdapter mAdapter = null;
	List<DetalObject> datalist = null;
	ImageView loadImage = null;
	TextView returnText = null;
	FrameLayout networkFrame =  null;
	
	
	@Override
	public void onBuild() 
	{
		super.onBuild();
		setContentView(R.layout.history_detail_page);
		
		// A key missing from the extras reads as 0 through Bundle.getInt.
		loanid = getExtras().getInt("loanid");
		periods = getExtras().getInt("periods");
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				close();
			}
		});
		
		moneyText = (TextView) findViewById(R.id.moneyText);
		huanText = (TextView) findViewById(R.id.huanText);
		stageFrame = (FrameLayout) findViewById(R.id.stageFrame);
		timeText = (TextView) findViewById(R.id.timeText);
		stageText = (TextView) findViewById(R.id.stageText);
		stageMoney = (TextView) findViewById(R.id.stageMoney);
		stageMessage = (TextView) findViewById(R.id.stageMessage);
		stageImage = (ImageView) findViewById(R.id.stageImage);
		listView = (WrapListView) findViewById(R.id.listView);
		listView.setSelector( new ColorDrawable(Color.TRANSPARENT) );
		messageText = (TextView) findViewById(R.id.messageText);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		
		// The listener is attached here, and onAlso later sets the frame clickable only when
		// is_fenqi is 1.
		stageFrame.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				PageIntent intent = new PageIntent(HistoryDetalPage.this, StageDetailsPage.class);
				Bundle extras = new Bundle();
				extras.putInt("loanid", loanid);
				intent.setExtras(extras);
				startPagement( intent );
			}
		});
		
		returnText = (TextView) findViewById(R.id.returnText);
		networkFrame = (FrameLayout) findViewById(R.id.networkFrame);
		// returnText sits in the no-network frame and retries the same request.
		returnText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				billAlso();
			}
		});
		
		
		billAlso();
	}

	private void billAlso()
	{
		// When no network is reported the retry frame is shown, no request is sent, and the page
		// keeps what it shows.
		networkFrame.setVisibility( JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE );
		if( JSONUtils.isNetwork(getActivity()) )
		{
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
			
			JSONObject json = new JSONObject();
			UserToken user = ((App) getApplication()).getUserToken();
			try
			{
				json.put("loanid", loanid);
				json.put("periods", periods);
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			
			HttpRequest.getInstance().executePost(
				true, "https://api.lender.example/api.php?c=Repayment&a=historyView",
				json, 
				new HttpRequest.ResultListener() {
					
					@Override
					public void onRightResult(String response) 
					{
						onAlso( response );
					}
					
					@Override
					public void onErrorResult(String errorMsg)
					{
						onAlso( null );
					}
				});
		}
	}	
	
	private void onAlso( String response )
	{
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		// These defaults stand in for fields the reply lacks, and they reach the views only when
		// error_code is 0.
		datalist = new ArrayList<DetalObject>();
		String message = "";
		int error_code = -1;
		float amounts = 0.0f;
		float hadpay_amount=0.0f;
		int is_fenqi = -1;
		JSONObject dataObject = null;
		String title = "";
		String fenqi = "";
		float amount = 0.0f;
		String servicefee = "";
		String faxi_text = "";
		
		try
		{
			JSONObject json = new JSONObject( response );
			String safejson = json.getString("safejson");
			
			// The outer reply carries the payload as the string "safejson", which is passed
			// through jsonDecrypt and parsed again.
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			
			error_code  = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if( error_code == 0 && JSONUtils.getJSONObjectText(json, "data") )
			{
				dataObject = json.getJSONObject("data");
				
				JSONUtils.getJSONInt(dataObject,"loanid");
				// "amount" is read at two levels: data.amount fills the total (amounts), and
				// bill_info.amount fills the stage amount.
				amounts = JSONUtils.getJSONFloat(dataObject,"amount");
				hadpay_amount = JSONUtils.getJSONFloat(dataObject,"hadpay_amount");
				is_fenqi = JSONUtils.getJSONInt(dataObject,"is_fenqi");
				faxi_text = JSONUtils.getJSONString(dataObject, "faxi_text");
			
				
				// bill_info and repaylog are fetched with getJSONObject and getJSONArray, which
				// throw when the key is missing, so the whole parse then falls into the catch and
				// nothing is filled.
				JSONObject bill_infoObject = dataObject.getJSONObject("bill_info");
				title = JSONUtils.getJSONString(bill_infoObject,"title");
				fenqi = JSONUtils.getJSONString(bill_infoObject,"fenqi");
				amount = JSONUtils.getJSONFloat(bill_infoObject,"amount");
				servicefee = JSONUtils.getJSONString(bill_infoObject,"servicefee");
				
				
				JSONArray array = dataObject.getJSONArray("repaylog");
				for( int t=0;t<array.length();t++ )
				{
					JSONObject child = array.getJSONObject(t);
					// The loop index becomes the row id, and date, amount and desc stay as
					// strings, as the server sent them.
					datalist.add(new DetalObject(t, 
						JSONUtils.getJSONString(child,"date"),
						JSONUtils.getJSONString(child,"amount"),
						JSONUtils.getJSONString(child,"desc")));
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			// Any failure forces error_code to -1. The toast reads network_exception when response
			// is null (the error callback) and json_exception otherwise.
			message = getResources().getString( response == null ? R.string.network_exception : R.string.json_exception );
			error_code = -1;
		}
		
		if( error_code == 0 )
		{
			// The pattern always prints two decimals and at least one integer digit. For example,
			// 1234.5 gives "1234.50" and 0.5 gives "0.50", with DecimalFormat's default HALF_EVEN
			// rounding.
			moneyText.setText( ""+new DecimalFormat("##########0.00").format(amounts) );
			huanText.setText(""+new DecimalFormat("##########0.00").format(hadpay_amount));
			
			// Only an is_fenqi of 1 makes the frame clickable and shows stageText and stageImage;
			// the default -1 hides them.
			stageFrame.setClickable( is_fenqi == 1 );
			stageText.setVisibility( is_fenqi == 1 ? View.VISIBLE : View.GONE );
			stageImage.setVisibility( is_fenqi == 1 ? View.VISIBLE : View.GONE );
			timeText.setText(title);
			stageText.setText( fenqi );
			stageMoney.setText(""+new DecimalFormat("##########0.00").format(amount));
			stageMessage.setText(servicefee);
			
			mAdapter = new DetalAdapter(getLayoutInflater(), datalist);
			listView.setAdapter( mAdapter );
			messageText.setText(faxi_text);
			
		}
		else
		{
			// An error_code of 2 also clears the stored token and opens LoginPage; the toast text
			// comes from the server's "message" field or from the catch.
			if( error_code==2 )
			{
				App app = (App) getApplication();
				app.setUserToken(null);
				
				PageIntent intent = new PageIntent(this,LoginPage.class);
				startPagementForResult( intent,REQUEST_LOGIN );
			}
			
			doToast( message );
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) 
	{
		// Reloads only when the login page returned RESULT_OK with a "login" extra set to true.
		if( requestCode==REQUEST_LOGIN && resultCode==Activity.RESULT_OK
			&& data!=null )
		{
			if( data.getBoolean("login") )
			{
				billAlso();
			}
		}
	}

	/**
	 * One repayment-log row: time comes from "date", money from "amount" and state from "desc".
	 */
	class DetalObject
	{
		int id;
		String time;
		String money;
		String state;
		public DetalObject( int id, String time, String money, String state )
		{
			this.id = id;
			this.time = time;
			this.money = money;
			this.state = state;
		}
	}
	class DetalAdapter extends BaseAdapter
	{

		LayoutInflater inflater;
		List<DetalObject> detalList;
		
		public DetalAdapter(LayoutInflater inflater, List<DetalObject> detalList )
		{
			this.inflater = inflater;
			this.detalList = detalList;
		}
		
		@Override
		public int getCount() 
		{
			return detalList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return detalList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) 
		{
			if( convertView==null )
			{
				convertView = inflater.inflate(R.layout.item_historybill_details, null);
			}
			
			TextView dataText = (TextView) convertView.findViewById(R.id.dataText);
			TextView moneyText = (TextView) convertView.findViewById(R.id.moneyText);
			TextView statusText = (TextView) convertView.findViewById(R.id.statusText);
			DetalObject detal = detalList.get(position);
			dataText.setText(detal.time);
			moneyText.setText(detal.money);
			statusText.setText(detal.state);
			
			return convertView;
		}
		
	}
}
