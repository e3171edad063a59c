/*
 * Shows a list of organizations loaded from one of three server actions, chosen by the "typeId"
 * extra: 0, 1 and 2 select getGroupData, getCityGroup and getAllData. Each loader posts the user's
 * id and token and passes the response to its own result handler. Each handler unwraps "safejson"
 * through GatewayUtils.jsonDecrypt, builds SchoolObject rows and, on error_code 0, installs a new
 * SchoolAdapter. error_code 2 clears the stored token and opens LoginPage, and a reported login
 * reloads with the same typeId. Tapping a row opens GroupDetailsPage, and when that page reports
 * "group" this page hands its bundle back and closes.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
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
import com.obvador.xiaomi.tools.ImagePool;
import com.obvador.xiaomi.tools.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OurSchoolGroupPage extends PageSingle {

	/**
	 * Request codes that tell onPagementResult which child page is answering: the login page or
	 * the group details page.
	 */
	private static final int REQUEST_LOGIN = 1;

	private static final int REQUEST_OUR_GROUP = 2;

	ListView listView = null;

	SchoolAdapter mAdapter = null;

	ImageView loadImage = null;

	/**
	 * Replaced with a fresh list at the start of every result handler, even one that fails, so it
	 * can differ from the list the current adapter shows.
	 */
	List<SchoolObject> datalist = null;

	TextView returnText = null;

	FrameLayout networkFrame = null;

	/**
	 * Stays -1 until onBuild reads the extra. Any value other than 0, 1 or 2 sets no title, loads
	 * nothing and makes the retry text do nothing.
	 */
	int typeId = -1;

	@Override
	public void onBuild() {
		super.onBuild();
		// The layout must be set before the findViewById calls below, or they would find no views.
		setContentView(R.layout.ourschool_group_page);

		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		TextView titleText = (TextView) findViewById(R.id.titleText);

		appBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				close();
			}
		});

		// Read before the retry listener and the initial load below, both of which branch on it.
		typeId = getExtras().getInt("typeId");

		listView = (ListView)findViewById(R.id.listView);
		loadImage = (ImageView)findViewById(R.id.loadImage);
		returnText = (TextView) findViewById(R.id.returnText);
		networkFrame = (FrameLayout)findViewById(R.id.networkFrame);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the current adapter's own list, which is what the rows on
				// screen were built from. A failed reload may replace datalist without replacing
				// the adapter.
				SchoolObject data = (SchoolObject) mAdapter.getItem(position);
				PageIntent intent = new PageIntent(OurSchoolGroupPage.this, GroupDetailsPage.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", data.id);
				bundle.putInt("is_join", data.is_join);
				intent.setExtras(bundle);
				// The outcome comes back through onPagementResult under REQUEST_OUR_GROUP.
				startPagementForResult(intent, REQUEST_OUR_GROUP);
			}
		});

		// Acts as a retry. It re-runs the loader for the current typeId, which checks the network
		// again and hides networkFrame once a connection exists.
		returnText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (typeId == 0) {
					getGroupData();
				} else if (typeId == 1) {
					getCityGroup();
				} else if (typeId == 2) {
					getAllData();
				}
			}
		});
		// Initial load: sets the title for the chosen type and starts its request.
		if (typeId == 0) {
			titleText.setText("本校组织");
			getGroupData();
		} else if (typeId == 1) {
			titleText.setText("本市组织");
			getCityGroup();
		} else if (typeId == 2) {
			titleText.setText("所有组织");
			getAllData();
		}
	}

	private void getCityGroup(){
		// networkFrame is shown only when there is no network. In that case the method returns
		// before any request, so the list keeps whatever it showed before.
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if (!JSONUtils.isNetwork(getActivity())) {
			return;
		}
		// Starts the shared App.drawable animation as a loading indicator. The result handler
		// detaches it and hides the view.
		loadImage.setImageDrawable(App.drawable);
		loadImage.setVisibility(View.VISIBLE);
		App.drawable.start();
		String ourGroupURL = "https://api.app.example/api.php?c=Organization&a=CurrentCityOrganization";
		JSONObject json = new JSONObject();
		// The token is read at call time, so a reload triggered after login sends the new
		// credentials.
		App app = (App)getApplication();
		UserToken user = app.getUserToken();
		try {
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both callbacks go to the same handler. An error passes null, which makes the parse below
		// throw and selects the network_exception message.
		HttpRequest.getInstance().executePost(true, ourGroupURL, json, new HttpRequest.ResultListener() {

			@Override
			public void onRightResult(String result) {
				onCityResult(result);

			}

			@Override
			public void onErrorResult(String err) {
				onCityResult(null);
			}

		});
	}

	/**
	 * Parses a response from the current-city action. Example: a decrypted body of
	 * {"error_code":0,"data":[{...},{...}]} yields two rows and a new adapter. A null result gives
	 * network_exception, and text that is not valid JSON gives json_exception. In both cases the
	 * old rows stay on screen.
	 */
	private void onCityResult(String result){
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		// Cleared before parsing, so a failure leaves datalist empty while the adapter keeps its
		// own earlier list.
		datalist = new ArrayList<SchoolObject>();
		int error_code = -1;
		String message = null;
		try {
			JSONObject myjson = new JSONObject(result);
			// the actual payload is carried encrypted in "safejson"
			String spcrystal = myjson.getString("safejson");
			spcrystal = GatewayUtils.jsonDecrypt(spcrystal);

			JSONObject json = new JSONObject(spcrystal);
			// getInt throws when "error_code" is missing or not numeric, which sends control to
			// the catch block.
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			// Rows are read only when the code is 0 and JSONUtils.getJSONObjectText accepts
			// "data". Otherwise the list stays empty, and a code of 0 still installs an empty
			// adapter.
			if (error_code == 0 && JSONUtils.getJSONObjectText(json, "data")) {
				JSONArray array = json.getJSONArray("data");
				// Each element is mapped field by field through JSONUtils getters. An element that
				// is not an object throws partway through the loop.
				for (int i=0; i<array.length(); i++) {
					JSONObject data = array.getJSONObject(i);
					SchoolObject object = new SchoolObject(
							JSONUtils.getJSONInt(data, "id"),
							JSONUtils.getJSONString(data, "agent_name"),
							JSONUtils.getJSONInt(data, "agent_id"),
							JSONUtils.getJSONString(data, "school_id"),
							JSONUtils.getJSONString(data, "organization_name"),
							JSONUtils.getJSONString(data, "organization_img"),
							JSONUtils.getJSONString(data, "organization_introduce"),
							JSONUtils.getJSONInt(data, "is_join"),
							JSONUtils.getJSONString(data, "school_name"));
					datalist.add(object);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Reset because error_code may already be 0 when a later step throws, such as a bad
			// array element. Without the reset, a partial list would be installed as a success.
			error_code = -1;
			message = this.getResources().getString(
					result==null? R.string.network_exception:R.string.json_exception);
		}
		// Only a code of 0 replaces the adapter. Every other code leaves the previous rows and
		// adapter in place.
		if (error_code == 0) {
			mAdapter = new SchoolAdapter(getLayoutInflater(), datalist);
			listView.setAdapter(mAdapter);
		}else {
			// Code 2 drops the stored token and opens LoginPage. The toast below still shows the
			// server's message.
			if (error_code == 2) {
				App app = (App)getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}

	/**
	 * Same flow as getCityGroup, but it calls the CurrentAllOrganization action and hands the
	 * response to onAResult.
	 */
	private void getAllData(){
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if (!JSONUtils.isNetwork(getActivity())) {
			return;
		}
		loadImage.setImageDrawable(App.drawable);
		loadImage.setVisibility(View.VISIBLE);
		App.drawable.start();
		String ourGroupURL = "https://api.app.example/api.php?c=Organization&a=CurrentAllOrganization";
		JSONObject json = new JSONObject();
		App app = (App)getApplication();
		UserToken user = app.getUserToken();
		try {
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(true, ourGroupURL, json, new HttpRequest.ResultListener() {

			@Override
			public void onRightResult(String result) {
				onAResult(result);

			}

			@Override
			public void onErrorResult(String err) {
				onAResult(null);
			}
		});
	}

	/**
	 * Parses the all-organizations response exactly as onCityResult does. A change to the response
	 * format has to be made in all three handlers.
	 */
	public void onAResult(String result){
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		datalist = new ArrayList<SchoolObject>();
		int error_code = -1;
		String message = null;
		try {
			JSONObject myjson = new JSONObject(result);
			String spcrystal = myjson.getString("safejson");
			spcrystal = GatewayUtils.jsonDecrypt(spcrystal);

			JSONObject json = new JSONObject(spcrystal);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if (error_code == 0 && JSONUtils.getJSONObjectText(json, "data")) {
				JSONArray array = json.getJSONArray("data");
				for (int i=0; i<array.length(); i++) {
					JSONObject data = array.getJSONObject(i);
					SchoolObject object = new SchoolObject(
							JSONUtils.getJSONInt(data, "id"),
							JSONUtils.getJSONString(data, "agent_name"),
							JSONUtils.getJSONInt(data, "agent_id"),
							JSONUtils.getJSONString(data, "school_id"),
							JSONUtils.getJSONString(data, "organization_name"),
							JSONUtils.getJSONString(data, "organization_img"),
							JSONUtils.getJSONString(data, "organization_introduce"),
							JSONUtils.getJSONInt(data, "is_join"),
							JSONUtils.getJSONString(data, "school_name"));
					datalist.add(object);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = this.getResources().getString(
					result==null? R.string.network_exception:R.string.json_exception);
		}
		if (error_code == 0) {
			mAdapter = new SchoolAdapter(getLayoutInflater(), datalist);
			listView.setAdapter(mAdapter);
		}else {
			if (error_code == 2) {
				App app = (App)getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}

	/**
	 * Same flow as getCityGroup, but it calls the CurrentSchoolOrganization action and hands the
	 * response to onGroupResult.
	 */
	private void getGroupData(){
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if (!JSONUtils.isNetwork(getActivity())) {
			return;
		}
		loadImage.setImageDrawable(App.drawable);
		loadImage.setVisibility(View.VISIBLE);
		App.drawable.start();
		String ourGroupURL = "https://api.app.example/api.php?c=Organization&a=CurrentSchoolOrganization";
		JSONObject json = new JSONObject();
		App app = (App)getApplication();
		UserToken user = app.getUserToken();
		try {
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(true, ourGroupURL, json, new HttpRequest.ResultListener() {

			@Override
			public void onRightResult(String result) {
				onGroupResult(result);

			}

			@Override
			public void onErrorResult(String err) {
				onGroupResult(null);
			}

		});
	}

	/**
	 * Parses the current-school response with the same steps and error handling as the other two
	 * handlers.
	 */
	public void onGroupResult(String result){
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		datalist = new ArrayList<SchoolObject>();
		int error_code = -1;
		String message = null;
		try {
			JSONObject myjson = new JSONObject(result);
			String spcrystal = myjson.getString("safejson");
			spcrystal = GatewayUtils.jsonDecrypt(spcrystal);

			JSONObject json = new JSONObject(spcrystal);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if (error_code == 0 && JSONUtils.getJSONObjectText(json, "data")) {
				JSONArray array = json.getJSONArray("data");
				for (int i=0; i<array.length(); i++) {
					JSONObject data = array.getJSONObject(i);
					SchoolObject object = new SchoolObject(
							JSONUtils.getJSONInt(data, "id"),
							JSONUtils.getJSONString(data, "agent_name"),
							JSONUtils.getJSONInt(data, "agent_id"),
							JSONUtils.getJSONString(data, "school_id"),
							JSONUtils.getJSONString(data, "organization_name"),
							JSONUtils.getJSONString(data, "organization_img"),
							JSONUtils.getJSONString(data, "organization_introduce"),
							JSONUtils.getJSONInt(data, "is_join"),
							JSONUtils.getJSONString(data, "school_name"));
					datalist.add(object);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = this.getResources().getString(
					result==null? R.string.network_exception:R.string.json_exception);
		}
		if (error_code == 0) {
			mAdapter = new SchoolAdapter(getLayoutInflater(), datalist);
			listView.setAdapter(mAdapter);
		}else {
			if (error_code == 2) {
				App app = (App)getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}

	/**
	 * A login result reloads only when it is RESULT_OK and the bundle has "login" set to true. A
	 * details result with "group" set to true is forwarded unchanged to this page's caller, and
	 * this page closes.
	 */
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle bundle) {
		if (requestCode == REQUEST_LOGIN) {
			if (resultCode == Activity.RESULT_OK) {
				if (bundle != null && bundle.getBoolean("login")) {
					if (typeId == 0) {
						getGroupData();
					} else if (typeId == 1) {
						getCityGroup();
					} else if (typeId == 2) {
						getAllData();
					}
				}
			}
		}else if (requestCode == REQUEST_OUR_GROUP) {
			if (resultCode == Activity.RESULT_OK) {
				if (bundle != null && bundle.getBoolean("group")) {
					setResult(Activity.RESULT_OK, bundle);
					close();
				}
			}
		}
	}

	/**
	 * Binds SchoolObject rows to list items. It keeps the list reference it was built with, so a
	 * later reassignment of the page's datalist does not change what it shows.
	 */
	class SchoolAdapter extends BaseAdapter {

		LayoutInflater inflater;

		List<SchoolObject> datalist;

		public SchoolAdapter(LayoutInflater inflater, List<SchoolObject> datalist) {
			super();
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
			// Row ids are just positions, so an id identifies a row only within the current list.
			return position;
		}

		/**
		 * Reuses a recycled view when one is passed in and inflates the item layout otherwise. The
		 * three child views are looked up again on every bind.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = inflater.inflate(R.layout.item_ourschool_group, null);
			}
			ImageView groupImage = (ImageView)view.findViewById(R.id.groupImage);
			TextView groupName = (TextView)view.findViewById(R.id.groupName);
			TextView valueText = (TextView)view.findViewById(R.id.valueText);

			SchoolObject data = datalist.get(position);
			// The image is requested from ImagePool on each bind, including for recycled views.
			ImagePool.getInstance().displayCloudImage(groupImage, data.organization_img);
			groupName.setText(data.organization_name);
			// Four ideographic spaces (U+3000) separate the agent name from the school name on one
			// line.
			valueText.setText(data.agent_name+"\u3000\u3000\u3000\u3000"+data.school_name);
			return view;
		}
	}

	/**
	 * Holds one organization row as parsed from the response. In the shown code, id and is_join go
	 * to the details page, and the name, image, agent and school fields fill the list item.
	 */
	class SchoolObject {
		int id;
		String agent_name;
		int agent_id;
		String school_id;
		String organization_name;
		String organization_img;
		String organization_introduce;
		int is_join;
		String school_name;

		public SchoolObject(int id, String agent_name, int agent_id,
				String school_id, String organization_name,
				String organization_img, String organization_introduce,
				int is_join, String school_name) {
			super();
			this.id = id;
			this.agent_name = agent_name;
			this.agent_id = agent_id;
			this.school_id = school_id;
			this.organization_name = organization_name;
			this.organization_img = organization_img;
			this.organization_introduce = organization_introduce;
			this.is_join = is_join;
			this.school_name = school_name;
		}
	}
}
