/*
 * Shows one organization's profile and lets the user join or leave it, choosing the action from
 * the is_join extra. onBuild reads the "id" and "is_join" extras, binds the views and calls
 * getGroupIndex, which posts the user's id, token and organization id and hands the reply to
 * onGroupResponse. The button runs getAddDetail or getDetelGroup, whose replies go to
 * onAddDetailResult and onDetelResult. Every reply is a JSON object whose "safejson" field is
 * passed through GatewayUtils.jsonDecrypt before error_code is read. Error code 2 opens LoginPage,
 * and onPagementResult repeats the interrupted request when login returns with "login" true.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.ImagePool;
import com.obvador.xiaomi.tools.JSONUtils;

import org.json.JSONObject;

public class GroupDetailsPage extends PageSingle {
	ImageView userImage = null;
	TextView userName = null;
	TextView agentName = null;
	TextView agentSchool = null;
	TextView groupIntroduce = null;
	TextView addIn = null;
	ImageView loadImage = null;
	TextView returnText = null;
	FrameLayout networkFrame = null;
	/**
	 * Organization id from the "id" extra; onGroupResponse overwrites it with the server's "id",
	 * and the join and leave requests send this value as organization_id.
	 */
	int organization_id;
	/**
	 * 0 means not joined and 1 means joined; any other value leaves the button text from the
	 * layout and makes its clicks do nothing.
	 */
	int is_join ;
	LoadingDialog loadDialog = null;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.group_details_page);

		// Created once here so the join and leave requests can show it and their result handlers
		// can hide it.
		loadDialog = new LoadingDialog(this);
		// getInt yields 0 when the extra is absent, so a caller that omits is_join gets the join
		// action.
		is_join = getExtras().getInt("is_join");
		organization_id = getExtras().getInt("id");

		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		loadImage = (ImageView) findViewById(R.id.loadImage);
		userImage = (ImageView) findViewById(R.id.userImage);
		userName = (TextView) findViewById(R.id.userName);
		agentName = (TextView) findViewById(R.id.agentName);
		agentSchool = (TextView) findViewById(R.id.agentSchool);
		groupIntroduce = (TextView) findViewById(R.id.groupIntroduce);
		addIn = (TextView) findViewById(R.id.addIn);
		returnText = (TextView) findViewById(R.id.returnText);
		networkFrame = (FrameLayout) findViewById(R.id.networkFrame);
		
		//根据是否已加入该组织设置按钮文字
		if(is_join ==0 ){
			addIn.setText("加入");
		} 
		if(is_join == 1){
			addIn.setText("脱离");
		}
		
		// is_join is read at click time, but nothing in this class changes it after onBuild, so
		// the button keeps the same action for the page's lifetime.
		addIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(is_join == 0){
					getAddDetail();
				}
				if(is_join == 1){
					getDetelGroup();
				}
			}
		});
		
		//重试按钮
		returnText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getGroupIndex();
			}
		});
		getGroupIndex();
	}



	/**
	 *  该方法获取的是一个组织的基本信息
	 */
	
	private void getGroupIndex() {
		// The network frame is shown only when offline, and in that case no request is sent and
		// the loading animation is not started.
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if (JSONUtils.isNetwork(getActivity())) {
			// App.drawable is shared application-wide; onGroupResponse removes it from this view
			// again.
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();

//			获取json参数
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				// This endpoint takes the organization as "o_id", while the join and leave
				// endpoints take "organization_id".
				json.put("o_id", organization_id);
				
			} catch (Exception e) {
				e.printStackTrace();
			}

// 执行自动异步请求->传递json参数   此处应注意下面的内部接口权限方法为 public 
			HttpRequest.getInstance().executePost(true, 
					"http://api.jobs.example/api.php?c=Organization&a=organizationInfo", json,
					new HttpRequest.ResultListener() {
						@Override
						public void onRightResult(String response) {
							onGroupResponse(response);
						}
						@Override
						public void onErrorResult(String errorMsg) {
							onGroupResponse(null);
						}
					});
		}
	}

	private void onGroupResponse(String response) {
//			关闭加载动画
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);

		// Starts at -1 so any path that fails before error_code is read is treated as an error.
		int error_code = -1;
		String message;
		
		// These empty defaults are what the views show when error_code is 0 but the reply carries
		// no "data" object.
		String agent_name = "";
		String organization_name = "";
		String organization_img = "";
		String organization_introduce = "";
		String school_name ="";
		
		try {
//			截取请求响应的数据
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
//			解密
			String decode_json = GatewayUtils.jsonDecrypt(safejson);
//			解析返回的结果数据
			JSONObject res_json = new JSONObject(decode_json);
//			返回结果码
			error_code = res_json.getInt("error_code");
			message = JSONUtils.getJSONString(res_json, "message");
			if (error_code == 0 && JSONUtils.getJSONObjectText(res_json, "data")) {
				JSONObject data_json = res_json.getJSONObject("data");
				organization_id = JSONUtils.getJSONInt(data_json, "id");
				agent_name = JSONUtils.getJSONString(data_json, "agent_name");
				organization_name = JSONUtils.getJSONString(data_json, "organization_name");
				organization_img = JSONUtils.getJSONString(data_json, "organization_img");
				organization_introduce = JSONUtils.getJSONString(data_json, "organization_introduce");
				school_name = JSONUtils.getJSONString(data_json, "school_name");
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			// Example: a failed request calls onGroupResponse(null) and shows network_exception; a
			// reply that is not JSON or lacks "safejson" shows json_exception.
			message = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
		}

		if (error_code == 0) {
//			显示组织头像及信息
			ImagePool.getInstance().displayCloudImage(userImage, organization_img, R.drawable.account_bitmap);
			userName.setText(organization_name);
			agentName.setText(agent_name);
			agentSchool.setText(school_name);
			groupIntroduce.setText(organization_introduce);
		} else {
			// Code 2 drops the stored token and opens LoginPage with REQUEST_LOGIN_INFO, so a
			// successful login reloads this organization's info rather than retrying join or
			// leave.
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(GroupDetailsPage.this,
						LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN_INFO);
			}
			doToast(message);
		}
	}
	
	/**
	 ** 该方法是脱离组织接口
	 * 
	 */
	private void getDetelGroup(){
		
		// Leaving needs a network; offline it only toasts no_network and sends nothing.
		if (!JSONUtils.isNetwork(getActivity())) {
			doToast(R.string.no_network);
		} else {
			
			// The dialog stays up until onDetelResult hides it, on success and on failure alike.
			loadDialog.show();
//			获取json参数
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("organization_id", organization_id);
				
			} catch (Exception e) {
				e.printStackTrace();
			}

// 执行请求					此处应注意下面的内部接口权限方法为 public 
			HttpRequest.getInstance().executePost(true, 
					"http://api.jobs.example/api.php?c=Organization&a=divorcedOrganization", json,
					new HttpRequest.ResultListener() {
						@Override
						public void onRightResult(String response) {
							onDetelResult(response);
						}

						@Override
						public void onErrorResult(String errorMsg) {
							onDetelResult(null);
						}
					});
		}
	}
	
	
	/**
	 * On success this only toasts the server message; the page stays open and is_join is
	 * unchanged, so the button still offers leaving.
	 */
	private void onDetelResult(String response) {
		loadDialog.hide();
		int error_code = -1;
		String message;

		try {
//			截取请求响应的数据
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
//			解密
			String decode_json = GatewayUtils.jsonDecrypt(safejson);
//			解析返回的结果数据
			JSONObject res_json = new JSONObject(decode_json);
//			返回结果码
			error_code = res_json.getInt("error_code");
			message = JSONUtils.getJSONString(res_json, "message");
			
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
		}

		if (error_code == 0) {
//			提示成功
			doToast(message);
		} else {
			// This branch keeps the stored token and uses REQUEST_LOGIN, so after login
			// onPagementResult retries join or leave according to is_join.
			if (error_code == 2) {
				PageIntent intent = new PageIntent(GroupDetailsPage.this,
						LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	
	
	
	/**
	 * 加入组织
	 * 
	 * 
	 */
	private void getAddDetail(){
		
		// Same offline check as leaving: no request and no dialog without a network.
		if (!JSONUtils.isNetwork(getActivity())) {
			doToast(R.string.no_network);
		} else {
			loadDialog.show();
//			获取json参数
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("organization_id", organization_id);
				
			} catch (Exception e) {
				e.printStackTrace();
			}

// 执行请求					此处应注意下面的内部接口权限方法为 public 
			HttpRequest.getInstance().executePost(true, 
					"http://api.jobs.example/api.php?c=Organization&a=joinOrganization", json,
					new HttpRequest.ResultListener() {
						@Override
						public void onRightResult(String response) {
							onAddDetailResult(response);
							
						}

						@Override
						public void onErrorResult(String errorMsg) {
							
							onAddDetailResult(null);
						}
					});
		}
		
	}
	
	private void onAddDetailResult(String response) {
		loadDialog.hide();
		int error_code = -1;
		String message;
		try {
//			截取请求响应的数据
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
//			解密
			String decode_json = GatewayUtils.jsonDecrypt(safejson);
//			解析返回的结果数据
			JSONObject res_json = new JSONObject(decode_json);
//			返回结果码
			error_code = res_json.getInt("error_code");
			message = JSONUtils.getJSONString(res_json, "message");

		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
		}

		// On success the page returns RESULT_OK with "group" set to true and then calls closeAll,
		// so the caller can tell that a join happened.
		if (error_code == 0) {
			doToast(message);
			Bundle data = new Bundle();
			data.putBoolean("group", true);
			setResult(Activity.RESULT_OK, data);
			closeAll();
		} else {
			if (error_code == 2) {
				PageIntent intent = new PageIntent(GroupDetailsPage.this,
						LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	/**
	 * Request codes that tell onPagementResult which step a login was started for.
	 */
	private final static int REQUEST_LOGIN = 1;
	private final static int REQUEST_LOGIN_INFO = 2;
	/**
	 * Only RESULT_OK with a Bundle whose "login" flag is true triggers a retry. Example: after
	 * onAddDetailResult got code 2, requestCode is 1 and is_join is 0, so getAddDetail runs again.
	 */
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		if (requestCode == REQUEST_LOGIN_INFO && Activity.RESULT_OK == resultCode) {
			if (data != null && data.getBoolean("login")) {
				getGroupIndex();
			}
			return;
		}
		if (requestCode == REQUEST_LOGIN && Activity.RESULT_OK == resultCode) {
			if (data != null && data.getBoolean("login")) {
				if(is_join == 0){
					getAddDetail();
				}
				else if(is_join == 1){
					getDetelGroup();
				} else{
					// Reached only when is_join is neither 0 nor 1, in which case the organization
					// info is reloaded instead.
					getGroupIndex();
				}
			}
		}
	}

}
