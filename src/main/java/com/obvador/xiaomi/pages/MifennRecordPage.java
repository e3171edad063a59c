/*
 * Shows the user's points balance and a history of point entries fetched from the server. onBuild
 * wires up the views and calls miFenInterface, which checks connectivity, starts a loading
 * animation and posts the stored userid and token. Both the success and the error callback funnel
 * into schoolReturn. schoolReturn decrypts the safejson payload, flattens the day groups into
 * datalist, and then either binds MiAdapter or reports the error, sending the user to LoginPage
 * when error_code is 2. A successful login result reruns the request through onPagementResult.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.obvador.xiaomi.object.HttpRequest.ResultListener;
import com.obvador.xiaomi.tools.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MifennRecordPage extends PageSingle {
	TextView mifeeText = null;
	ListView listView = null;
	ImageView loadImage = null;
	MiAdapter mAdapter = null;
	List<MiFenCon> datalist = null;
	TextView returnText = null;
	FrameLayout networkFrame = null;
	/**
	 * Request code that links the LoginPage launch in schoolReturn to its result in
	 * onPagementResult.
	 */
	private static final int REQUEST_LOGIN = 1;
    @Override
    public void onBuild() {
        super.onBuild();
        setContentView(R.layout.mifenn_record_page);
        loadImage = (ImageView)findViewById(R.id.loadImage);
        ImageView appBack = (ImageView)findViewById(R.id.appBack);
        appBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        
        mifeeText = (TextView) findViewById(R.id.mifeeText);
        listView = (ListView)findViewById(R.id.listView);
        returnText = (TextView)findViewById(R.id.returnText);
        networkFrame = (FrameLayout)findViewById(R.id.networkFrame);
        // Lets the user retry the fetch from the offline panel.
        returnText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				miFenInterface();
			}
		});
        miFenInterface();
    }
	 
    private void miFenInterface(){
    	// The offline panel is shown only when there is no network. In that case the block below
    	// is skipped and no request is sent.
    	networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
    	if (JSONUtils.isNetwork(getActivity())) {
        	loadImage.setImageDrawable(App.drawable);
    	loadImage.setVisibility(View.VISIBLE);
    	// App.drawable is a shared animation. It is started here, and schoolReturn detaches it
    	// before doing anything else.
    	App.drawable.start(); 
    	JSONObject json = new JSONObject();
    	App app = (App) this.getApplication();
    	UserToken user = app.getUserToken();
    	// If building the body fails, the error is only logged and the request is still sent.
    	try {
    		json.put("userid", user.getUserid());
    		json.put("token", user.getToken());
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	HttpRequest.getInstance().executePost(false, "https://api.shop.example/api.php?c=IntegralShop&a=integralInfo", json, new ResultListener() {			
    		@Override
    		public void onRightResult(String response) {
    			schoolReturn(response);
    		}
    		@Override
    		public void onErrorResult(String errorMsg) {
    			// A null response tells schoolReturn that the request itself failed, which selects
    			// the network error message.
    			schoolReturn(null);
    		}
    	});
    	 }
    }
    
    public void schoolReturn(String response){
		// Hides the loading image first, so it goes away on every outcome.
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		int ceintegralshi = 0;
		// A fresh list on each call means a retry or a rerun after login replaces the earlier rows
		// instead of adding duplicates to them.
		datalist = new ArrayList<MiFenCon>();
		String message = "";
		// Starts at -1 so that any path that never reads a real error_code counts as a failure.
		int error_code = -1;
		try {
			JSONObject json = new JSONObject(response);
			// the actual payload arrives encrypted in the "safejson" field
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if (error_code == 0) {
				// If "data" is missing, the call still counts as success and shows a balance of 0
				// with an empty list.
				if (JSONUtils.getJSONObjectText(json, ("data"))) {
					json = json.getJSONObject("data");
					ceintegralshi = JSONUtils.getJSONInt(json, "integral");
					JSONArray array = json.getJSONArray("info");
					// Flattens the day groups. Each entry copies its group's time, so entries from
					// the same day stay next to each other. For example, two days holding 2 and 1
					// entries become 3 rows.
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						String time = JSONUtils.getJSONString(obj, "time");
						JSONArray arrayCon = obj.getJSONArray("list");
						for (int j = 0; j < arrayCon.length(); j++) {
							JSONObject obj1 = arrayCon.getJSONObject(j);
							MiFenCon miFen = new MiFenCon(JSONUtils.getJSONInt(obj1, "id"), JSONUtils.getJSONInt(obj1, "uid"), JSONUtils.getJSONString(obj1, "source"), JSONUtils.getJSONInt(obj1, "number"), JSONUtils.getJSONString(obj1, "behavior"), JSONUtils.getJSONString(obj1, "addtime"), time);
							datalist.add(miFen);
						}
					}
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			// Picks network_exception when response is null (the error callback) and
			// json_exception for any other parsing failure.
			message = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
		}
		if (error_code == 0) {
			mifeeText.setText(ceintegralshi + "");
			// Each success builds a new adapter over the new datalist.
			mAdapter = new MiAdapter(getLayoutInflater(), datalist);
			listView.setAdapter(mAdapter);
		} else {
			// Code 2 clears the stored token and opens LoginPage for a result. The toast below is
			// still shown in this case.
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
    	// Reloads only when login reports RESULT_OK and the bundle's "login" flag is true. Any
    	// other result leaves the page as it is.
    	if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
			if (data != null && data.getBoolean("login")) {
				miFenInterface();
			}
    	}
    }
  	 
 	 
 	 /**
 	  * Binds history rows. getItem returns null and every item id is 0, so only the position
 	  * identifies a row.
 	  */
 	 class MiAdapter extends BaseAdapter{
 		LayoutInflater inflater;
 		List<MiFenCon> dataList;
 		public MiAdapter(LayoutInflater inflater, List<MiFenCon> dataList) {
 			this.inflater = inflater;
 			this.dataList = dataList;
 		}
 		@Override
 		public int getCount() {
 			return dataList.size();
 		}
 		@Override
 		public Object getItem(int position) {
 			return null;
 		}
 		@Override
 		public long getItemId(int position) {
 			return 0;
 		}
 		@Override
 		public View getView(int position, View convertView, ViewGroup parent) {
 			if (convertView == null) {
 				convertView = inflater.inflate(R.layout.item_mifenn_record, null);
 			}
 			TextView dayText = (TextView)convertView.findViewById(R.id.dayText);
 			TextView login_title = (TextView)convertView.findViewById(R.id.login_title);
 			TextView loginText = (TextView)convertView.findViewById(R.id.loginText);
 			final MiFenCon dataCon = dataList.get(position);
 			// show the day header only on the first entry of each day
 			if (position == 0) {
 				dayText.setVisibility(View.VISIBLE);
 			} else {
 				// Relies on datalist keeping each day's entries together. With times A, A, B, the
 				// header shows at positions 0 and 2 and is hidden at 1.
 				dayText.setVisibility(dataCon.time.equals(dataList.get(position-1).time) ? View.GONE : View.VISIBLE);
 			}
 			dayText.setText(dataCon.time);
 			login_title.setText(dataCon.source);
 			// Joins the two values as strings, so behavior "x" with number 5 shows "x5".
 			loginText.setText(dataCon.behavior + dataCon.number);
 			
 			return convertView;
 		}
 		 
 	 }
 	 
 	 
 	 /**
 	  * One history entry. id, uid and addtime are stored but not displayed by MiAdapter.
 	  */
 	 class MiFenCon{
 			int id;
 		 	int uid;
 		 	String source;
 		 	int number;
 		 	String behavior;
 		 	String addtime;
 		 	String time;
 		 	public MiFenCon(int id, int uid, String source, int number, String behavior, String addtime, String time) {
 				this.id = id;
				this.uid = uid;
				this.source = source;
				this.number = number;
				this.behavior = behavior;
				this.addtime = addtime;
				this.time = time;
			}
 	 }
}
