/*
 * Lists the user's past loan bills fetched from the server, and opens HistoryDetalPage for a
 * tapped entry with its loanid and periods. getHistoryData checks connectivity, shows the shared
 * App.drawable loading animation and posts the stored userid and token. Both result callbacks lead
 * into onHistoryResult, which hides the loader, passes the "safejson" string through
 * GatewayUtils.jsonDecrypt and builds the list. Without a network only the retry frame is shown,
 * and its returnText reruns the request. An error_code of 2 clears the stored token and opens
 * LoginPage for a result; onPagementResult reloads when login reports success.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.graphics.Color;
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

public class HistoryBillPage extends PageSingle
{

	ListView listView = null;
	HistoryAdapter mAdapter = null;
	/**
	 * Replaced by a fresh list on each result, and the adapter is rebuilt around it.
	 */
	List<HistoryObject> datalist = null;
	/**
	 * Request code that onPagementResult matches to recognise the return from LoginPage.
	 */
	private static final int REQUEST_LOGIN = 1;
	ImageView loadImage = null;
	TextView returnText = null;
	FrameLayout networkFrame = null;
	FrameLayout nullLoan = null;
	TextView nullText = null;
	
	@Override
	public void onBuild() 
	{
		super.onBuild();
		setContentView(R.layout.history_bill_page);
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				close();
			}
		});
		
		listView =  (ListView) findViewById(R.id.listView);
		// A transparent selector removes the default pressed highlight on rows.
		listView.setSelector( new ColorDrawable(Color.TRANSPARENT) );
		loadImage = (ImageView) findViewById(R.id.loadImage);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Rows exist only after a successful load has set mAdapter, so it is non-null
				// here.
				HistoryObject data = (HistoryObject) mAdapter.getItem(position);
				PageIntent intent = new PageIntent(HistoryBillPage.this, HistoryDetalPage.class);
				Bundle extras = new Bundle();
				extras.putInt("loanid", data.loanid);
				extras.putInt("periods",data.periods);
				intent.setExtras(extras);
				startPagement( intent );
			}
		});
		
		nullLoan = (FrameLayout) findViewById(R.id.nullLoan);
		nullText = (TextView) findViewById(R.id.nullText);
		returnText = (TextView) findViewById(R.id.returnText);
		networkFrame = (FrameLayout) findViewById(R.id.networkFrame);
		returnText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getHistoryData();
			}
		});
		
		getHistoryData();
	}

	private void getHistoryData()
	{
		// When no network is reported the retry frame is shown, no request is sent, and the list
		// keeps its current contents.
		networkFrame.setVisibility( JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE );
		if( JSONUtils.isNetwork(getActivity()) )
		{
			// The loader uses the App-wide animation drawable, started here and detached again in
			// onHistoryResult.
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
			
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			// A failing put is only printed, and the request is still sent with whatever fields
			// were set.
			try
			{
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			
			HttpRequest.getInstance().executePost( 
				true, "https://api.lender.example/api.php?c=Repayment&a=historyList",
				json,
				new HttpRequest.ResultListener() 
				{
					
					@Override
					public void onRightResult(String response)
					{
						onHistoryResult( response );
					}
					
					@Override
					public void onErrorResult(String errorMsg)
					{
						// The error path passes null, which onHistoryResult uses to choose the
						// network message.
						onHistoryResult( null );
					}
				});
		}
	}
	
	private void onHistoryResult( String response )
	{
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		// The message is set only in the catch below.
		String message = "";
		int error_code = -1;
		
		datalist = new ArrayList<HistoryBillPage.HistoryObject>();
		try
		{
			// The outer reply carries the payload as the string "safejson"; after jsonDecrypt it
			// is parsed again and read for error_code and the data array.
			JSONObject json = new JSONObject( response );
			String safejson = json.getString("safejson");
			
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			
			error_code  = json.getInt("error_code");
			// Entries are read only when error_code is 0 and JSONUtils reports a "data" value;
			// otherwise the list stays empty.
			if( error_code == 0 && JSONUtils.getJSONObjectText(json, "data") )
			{
				JSONArray array = json.getJSONArray("data");
				for( int t=0;t<array.length();t++ )
				{
					JSONObject child = array.getJSONObject(t);
					datalist.add(new HistoryObject(
						JSONUtils.getJSONInt(child,"loanid"),
						JSONUtils.getJSONString(child,"title"), 
						JSONUtils.getJSONInt(child, "is_fenqi"),
						JSONUtils.getJSONInt(child,"periods"),
						JSONUtils.getJSONString(child,"periodstxt"), 
						JSONUtils.getJSONString(child,"desc")
					));
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			// Any failure forces error_code to -1 so no list is shown. The toast then reads
			// network_exception when response is null (the error callback) and json_exception
			// otherwise.
			error_code = -1;
			message = getResources().getString( response == null ? R.string.network_exception : R.string.json_exception );
		}
		
		if( error_code == 0 )
		{
			// An empty list on success shows the nullLoan placeholder instead of rows.
			nullLoan.setVisibility( datalist.size() > 0 ? View.GONE : View.VISIBLE );
			mAdapter = new HistoryAdapter(getLayoutInflater(), datalist);
			listView.setAdapter( mAdapter );
		}
		else
		{
			// An error_code of 2 also clears the stored token and opens LoginPage; other non-zero
			// codes only show the toast.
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
				getHistoryData();
			}
		}
	}
	
	/**
	 * One row of the history list: loanid and periods are passed on to the detail page, and title,
	 * periodstxt and desc are displayed.
	 */
	class HistoryObject
	{
		int loanid;
		String title;
		int is_fenqi;
		int periods;
		String periodstxt;
		String desc;
		public HistoryObject( int loanid,String title, int is_fenqi,int periods,String periodstxt, String desc )
		{
			this.loanid = loanid;
			this.title = title;
			this.is_fenqi = is_fenqi;
			this.periods = periods;
			this.periodstxt = periodstxt;
			this.desc = desc;
		}
	}
	
	class HistoryAdapter extends BaseAdapter
	{
		LayoutInflater inflater;
		List<HistoryObject> datalist;
		
		public HistoryAdapter( LayoutInflater inflater,List<HistoryObject> datalist )
		{
			this.datalist = datalist;
			this.inflater = inflater;
		}
		
		@Override
		public int getCount() 
		{
			return datalist.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return datalist.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
				
			if( convertView==null )
			{
				convertView = inflater.inflate(R.layout.item_history_bill, null);
			}
				
			TextView titleText = (TextView) convertView.findViewById(R.id.titleText);
			TextView stageText = (TextView) convertView.findViewById(R.id.stageText);
			TextView statusText = (TextView) convertView.findViewById(R.id.statusText);
			
			// Each row shows the title, the period text and the status description.
			HistoryObject history = datalist.get(position);
			titleText.setText(history.title);
			stageText.setText(history.periodstxt);
			statusText.setText(history.desc);
				
			return convertView;
		}
		
	}
}
