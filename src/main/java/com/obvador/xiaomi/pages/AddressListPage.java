/*
 * Shows the signed-in user's saved addresses, loaded from the server, and lets the user add, edit,
 * pick or set the default address. getAddressData posts the user id and token. onAddressResult
 * unwraps the reply into datalist, which the page and AddressAdapter share. Tapping a row either
 * returns that address to the caller through setResult and closes, sets it as default through
 * setDefaultAddress and onReviseResult, or opens ModifyAddressPage, whose reply onPagementResult
 * merges back into datalist. Add and login replies trigger a full reload, while edits and default
 * changes update the list in place.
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
import android.widget.LinearLayout;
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
import com.obvador.xiaomi.tools.JSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressListPage extends PageSingle {

	/**
	 * Request codes that onPagementResult uses to tell which child page is replying.
	 */
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_ADD_ADDRESS = 2;
	private static final int REQUEST_MODIFY_ADDRESS = 3;

	/**
	 * Shared with mAdapter and replaced by a new list on every load, so it stays null until the
	 * first reply arrives.
	 */
	List<AddressObject> datalist = null;
	ListView listview = null;
	AddressAdapter mAdapter = null;
	ImageView loadImage = null;
	FrameLayout networkFrame = null;
	LoadingDialog loadDialog = null;
	TextView returnText = null;
	FrameLayout nullLoan = null;
	TextView nullText = null;

	/**
	 * District to match when the back button is pressed; it stays -1 when the page was opened
	 * without extras.
	 */
	int districtid = -1;
	String consignee = "";
	String mobile = "";
	String area = "";
	
	/**
	 * Non-null only when a caller passed extras; row taps return an address only in that case, so
	 * plain browsing never sets a result.
	 */
	Bundle extras = null;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.address_list_page);

		loadDialog = new LoadingDialog(this);

		extras = getExtras();
		if (extras != null) {
			// getInt returns 0 when the key is absent, so extras without districtid match
			// addresses whose districtId is 0.
			districtid = extras.getInt("districtid");
		}

		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// hand back the address whose district matches the one passed in
				if (datalist != null && datalist.size() > 0) {
					
					AddressObject obj = null;
					// Every address with a matching districtId overwrites the result, so with
					// duplicates the last one in list order is returned; with no match no result
					// is set.
					for (AddressObject addressObject : datalist) {
						if (addressObject.districtId == districtid) {
							obj=addressObject;
							
							Bundle newbundle =new Bundle();
							newbundle.putString("consignee", obj.consignee);
							newbundle.putString("mobile", obj.mobile);
							newbundle.putString("area", obj.province+obj.city+obj.district);
							newbundle.putString("address", obj.address);
							newbundle.putInt("districtid", obj.districtId);
							newbundle.putBoolean("ischange", true);
							setResult(Activity.RESULT_OK,newbundle);
						}
					}
				}

				// Closes whether or not a result was set.
				close();

			}
		});

		listview = (ListView) findViewById(R.id.listview);
		LinearLayout addBttn = (LinearLayout) findViewById(R.id.addBttn);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		addBttn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Records a stats event for the add action before opening AddAddressPage, whose
				// reply comes back under REQUEST_ADD_ADDRESS.
				StatService.onEvent(
						getApplicationContext(), "my_add_new_address",
						"pass", 1);
				PageIntent intent = new PageIntent(AddressListPage.this,
						AddAddressPage.class);
				startPagementForResult(intent, REQUEST_ADD_ADDRESS);
			}
		});

		nullLoan = (FrameLayout) findViewById(R.id.nullLoan);
		nullText = (TextView) findViewById(R.id.nullText);

		returnText = (TextView) findViewById(R.id.returnText);
		networkFrame = (FrameLayout) findViewById(R.id.networkFrame);

		// The retry text inside networkFrame reruns the load once connectivity returns.
		returnText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getAddressData();
			}
		});
		// The first load runs only after the views are bound, because getAddressData touches
		// networkFrame and loadImage.
		getAddressData();
	}

	/**
	 * Shows the offline frame and stops when there is no network; otherwise it starts the shared
	 * App.drawable spinner and posts userid and token. Both callbacks go to onAddressResult, with
	 * null standing for a failed request.
	 */
	private void getAddressData() {
		networkFrame
				.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE
						: View.VISIBLE);
		if (!JSONUtils.isNetwork(getActivity())) {
			return;
		}
		loadImage.setImageDrawable(App.drawable);
		loadImage.setVisibility(View.VISIBLE);
		App.drawable.start();

		// Despite its name, this holds a plain JSON object used as the request body.
		JSONObject jsonArray = new JSONObject();
		App app = (App) getApplication();
		UserToken tok = app.getUserToken();
		// A put failure is only logged, so the request still goes out with whatever fields were
		// set.
		try {

			jsonArray.put("userid", tok.getUserid());
			jsonArray.put("token", tok.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost(

				true, "http://api.loanshop.example/api.php?c=My&a=addressInfo", jsonArray, new HttpRequest.ResultListener() {

					@Override
					public void onRightResult(String content) {
						onAddressResult(content);
					}

					@Override
					public void onErrorResult(String error) {
						onAddressResult(null);
					}
				});

	}

	/**
	 * The reply carries a safejson string that GatewayUtils.jsonDecrypt turns into JSON, which is
	 * parsed again; only error_code 0 fills datalist from data. Any exception, including new
	 * JSONObject(null) after a failed request, forces error_code -1, with network_exception when
	 * content is null and json_exception otherwise.
	 */
	private void onAddressResult(String content) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		// A new list is made on every call, so after a failed reload datalist is empty while the
		// adapter still holds the previous list.
		datalist = new ArrayList<AddressListPage.AddressObject>();
		int error_code = -1;
		String message = "";
		try {
			JSONObject json = new JSONObject(content);
			String jsonString = json.getString("safejson");
			jsonString = GatewayUtils.jsonDecrypt(jsonString);
			json = new JSONObject(jsonString);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if (error_code == 0) {
				// The data array is read only when JSONUtils.getJSONObjectText approves it;
				// otherwise the list stays empty and the empty view shows.
				if (JSONUtils.getJSONObjectText(json, "data")) {
					JSONArray array = json.getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonobj = array.getJSONObject(i);
						AddressObject obj = new AddressObject(
								JSONUtils.getJSONInt(jsonobj, "id"),
								JSONUtils.getJSONInt(jsonobj, "uid"),
								JSONUtils.getJSONString(jsonobj, "consignee"),
								JSONUtils.getJSONString(jsonobj, "mobile"),
								JSONUtils.getJSONString(jsonobj, "province"),
								JSONUtils.getJSONString(jsonobj, "city"),
								JSONUtils.getJSONString(jsonobj, "district"),
								JSONUtils.getJSONString(jsonobj, "address"),
								JSONUtils.getJSONInt(jsonobj, "is_default"),JSONUtils.getJSONInt(jsonobj, "districtId"));
						datalist.add(obj);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					content == null ? R.string.network_exception
							: R.string.json_exception);
		}
		if (error_code == 0) {
			// An empty list shows the nullLoan placeholder. The adapter is created once and
			// afterwards only given the new list.
			nullLoan.setVisibility(datalist.size() > 0 ? View.GONE
					: View.VISIBLE);
			if (mAdapter == null) {
				mAdapter = new AddressAdapter(getLayoutInflater(), datalist);
				listview.setAdapter(mAdapter);
			} else {
				mAdapter.updateDataList(datalist);
			}
		} else {
			// error_code 2 opens LoginPage for a result, and a successful login there triggers a
			// reload in onPagementResult; the message is toasted in every error case.
			if (error_code == 2) {
				PageIntent intent = new PageIntent(AddressListPage.this,
						LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}

	}

	/**
	 * Posts address_id with the user's credentials, or refuses with a toast when offline. obj is
	 * passed on to onReviseResult so the list can be updated locally without a reload.
	 */
	private void setDefaultAddress(final AddressObject obj) {
		if (!JSONUtils.isNetwork(getActivity())) {
			doToast(R.string.no_network);
			return;
		}

		loadDialog.show();
		JSONObject jsonObj = new JSONObject();
		App app = (App) getApplication();
		UserToken tok = app.getUserToken();
		try {

			jsonObj.put("userid", tok.getUserid());
			jsonObj.put("token", tok.getToken());
			jsonObj.put("address_id", obj.id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost(

				true, "http://api.loanshop.example/api.php?c=My&a=updateDefaultAddress",
				jsonObj, new HttpRequest.ResultListener() {

					@Override
					public void onRightResult(String content) {
						onReviseResult(content, obj);
					}

					@Override
					public void onErrorResult(String error) {
						onReviseResult(null, obj);
					}
				});

	}

	/**
	 * Unwraps the reply the same way as onAddressResult but reads only error_code and message.
	 */
	private void onReviseResult(String content, AddressObject obj) {
		loadDialog.hide();
		int error_code = -1;
		String message = "";
		try {
			JSONObject json = new JSONObject(content);
			String jsonString = json.getString("safejson");
			jsonString = GatewayUtils.jsonDecrypt(jsonString);
			json = new JSONObject(jsonString);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					content == null ? R.string.network_exception
							: R.string.json_exception);
		}
		if (error_code == 0) {
			doToast(message);

			
			// Only the chosen id is marked as default; every other flag is cleared.
			for(AddressObject addressObject:datalist){
				addressObject.is_default=addressObject.id==obj.id?1:0;
			}
			// move the new default address to the top of the list
			for(int i=0;i<datalist.size();i++){
				if(datalist.get(i).id==obj.id){
					Collections.swap(datalist, 0, i);
				}
			}
			
			mAdapter.updateDataList(datalist);

		} else {
			// On this path error_code 2 also clears the stored UserToken and opens LoginPage
			// without a request code, so no reload follows a login from here.
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(AddressListPage.this,
						LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}

	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Login and add replies both reload from the server. They count only when the child sets
		// its boolean flag (login or address) to true in the result bundle.
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK
				&& data != null && data.getBoolean("login")) {
			getAddressData();
		}
		if (requestCode == REQUEST_ADD_ADDRESS && resultCode == Activity.RESULT_OK
				&& data != null && data.getBoolean("address")) {
			getAddressData();
		}
		// Edits are merged in place by matching id instead of reloading; assigning id again leaves
		// it unchanged. Fields missing from the bundle become null or 0.
		if (requestCode == REQUEST_MODIFY_ADDRESS && resultCode == Activity.RESULT_OK
				&& data != null && data.getBoolean("ismodify")) {

			for (AddressObject object : datalist) {
				if (object.id == data.getInt("id")) {
					object.id=data.getInt("id");
					object.consignee=data.getString("consignee");
					object.mobile=data.getString("mobile");
					object.province=data.getString("province");
					object.city=data.getString("city");
					object.district=data.getString("district");
					object.address=data.getString("address");
					object.districtId=data.getInt("districtId");
				}
			}

			mAdapter.updateDataList(datalist);
		}
	}

	/**
	 * Holds its own reference to the list; updateDataList replaces that reference and notifies the
	 * ListView.
	 */
	class AddressAdapter extends BaseAdapter {

		LayoutInflater inflater;

		List<AddressObject> datalist;

		public AddressAdapter(LayoutInflater inflater,
				List<AddressObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}

		public void updateDataList(List<AddressObject> datalist) {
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
			// The row position is used as the id, so ids shift when the list is reordered.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their old listeners until they are replaced below, so every
			// listener is set again on each bind.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_address_list, null);
			}
			LinearLayout selectLayout = (LinearLayout) convertView
					.findViewById(R.id.selectLayout);
			TextView consigneeText = (TextView) convertView
					.findViewById(R.id.consigneeText);
			TextView mobileText = (TextView) convertView
					.findViewById(R.id.mobileText);
			TextView areaText = (TextView) convertView
					.findViewById(R.id.areaText);
			TextView distictText = (TextView) convertView
					.findViewById(R.id.distictText);
			ImageView modifyImage = (ImageView) convertView
					.findViewById(R.id.modifyImage);

			final AddressObject object = datalist.get(position);

			consigneeText.setText(object.consignee);
			mobileText.setText(object.mobile);
			// The area line joins province, city and district with no separator, the same string
			// returned to callers as area.
			areaText.setText(object.province + object.city + object.district);
			distictText.setText(object.address);
			
			// Passes every field to ModifyAddressPage; its reply under REQUEST_MODIFY_ADDRESS is
			// merged by id in onPagementResult.
			modifyImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					StatService.onEvent(
							getApplicationContext(), "my_change_address",
							"pass", 1);
					PageIntent intent = new PageIntent(AddressListPage.this,
							ModifyAddressPage.class);
					Bundle bundle = new Bundle();
					bundle.putInt("id", object.id);
					bundle.putString("consignee", object.consignee);
					bundle.putString("mobile", object.mobile);
					bundle.putString("province", object.province);
					bundle.putString("city", object.city);
					bundle.putString("district", object.district);
					bundle.putString("address", object.address);
					bundle.putInt("districtId", object.districtId);
					intent.setExtras(bundle);
					startPagementForResult(intent, REQUEST_MODIFY_ADDRESS);
				}
			});

			selectLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Picking a row returns it only when the page was opened with extras;
					// otherwise the tap does nothing.
					if (extras != null) {
						setOnclick(object);
					}

				}
			});

			LinearLayout defaultLayout = (LinearLayout) convertView
					.findViewById(R.id.defaultLayout);
			// The selected state follows is_default == 1, and tapping the layout asks the server
			// to make this row the default.
			defaultLayout.setSelected(object.is_default == 1 ? true : false);
			defaultLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setDefaultAddress(object);
				}
			});

			return convertView;
		}

	}
    /**
     * Builds the same result bundle as the back button, with ischange set to true, then closes the
     * page.
     */
    private void setOnclick(AddressObject object){
        Bundle newbundle =new Bundle();
        newbundle.putString("consignee", object.consignee);
        newbundle.putString("mobile", object.mobile);
        newbundle.putString("area", object.province+object.city+object.district);
        newbundle.putString("address", object.address);
        newbundle.putInt("districtid", object.districtId);
        newbundle.putBoolean("ischange", true);
        setResult(Activity.RESULT_OK,newbundle);
        close();
    }
	/**
	 * One address row as returned by the server. Its fields are mutable so that edits and default
	 * changes are applied in place.
	 */
	class AddressObject {

		int id;
		int uid;
		String consignee;
		String mobile;
		String province;
		String city;
		String district;
		String address;
		/**
		 * 1 marks the default address; any other value counts as not default.
		 */
		int is_default;
		int districtId;

		public AddressObject(int id, int uid, String consignee, String mobile,
							 String province, String city, String district, String address,
							 int is_default,int districtId) {
			this.id = id;
			this.uid = uid;
			this.consignee = consignee;
			this.mobile = mobile;
			this.province = province;
			this.city = city;
			this.district = district;
			this.address = address;
			this.is_default = is_default;
			this.districtId = districtId;
		}
	}
}
