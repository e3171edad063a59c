/*
 * Shows one part-time job and lets the user sign up for it. onBuild copies the header values
 * (title, image, counts, hours, wages) from the page extras and then calls DetailsInterface.
 * DetailsInterface fetches the rest of the job from the jobDetailed endpoint, and onDetailResponse
 * fills every view only when error_code is 0. Sign-up goes from the agreement checkbox and the
 * commit button to getDetailSubmit, and then to onSubmitResponse, which picks the next page from
 * the returned start value. In both flows, error_code 2 clears the stored token and opens
 * LoginPage.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PartTimeDetailsPage extends PageSingle{
	/**
	 * Request id for the login page opened from onDetailResponse; onPagementResult checks it to
	 * know when to reload the details.
	 */
	private static final int REQUEST_LOGIN= 1;
	TextView shareText = null;
	ImageView partImage = null;
	TextView partName = null;
	TextView addressText = null;
	TextView peopleText = null;
	TextView timeText = null;
	TextView payText = null;
	TextView numberText = null;
	TextView sexText = null;
	TextView payMode = null;
	
	TextView workDay = null;
	TextView workTime = null;
	TextView workContent = null;
	TextView areaText = null;
	LinearLayout locationFrame = null;
	ImageView agreeImage = null;
	TextView agreeText = null;
	Button commitBttn = null;
	
	ImageView loadImage = null;
	TextView returnText = null;
	FrameLayout networkFrame = null;

	LoadingDialog loadDialog = null;
	
	/**
	 * These values come only from the page extras in onBuild, and onDetailResponse displays them
	 * unchanged; Bundle.getInt gives 0 and getString gives null for a missing key.
	 */
	int  j_id;
	String job_img;
	String job_title;
	String address;
	int sign_up_number;
	int need_people_number;
	String start_time;
	String end_time;
	int work_date_start;
	String wages_reckon_type;
	int wages;
	
	/**
	 * Set only when a successful sign-up response carries data, so otherwise it keeps its earlier
	 * value, which starts at 0.
	 */
	int start;
	/**
	 * Rebuilt as a new list on every detail response, so slots from an earlier load never pile up.
	 */
	ArrayList<TimeObject> timelist = null;

	/**
	 * Empty until a successful detail response sets them; the map page gets whatever values are
	 * current when locationFrame is clicked.
	 */
	String longitude = "";
	String latitude = "";

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.parttime_details_page);
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		loadDialog = new LoadingDialog(this);
		j_id = getExtras().getInt("id");
		job_img = getExtras().getString("job_img");
		job_title = getExtras().getString("job_title");
		address = getExtras().getString("address");
		sign_up_number = getExtras().getInt("sign_up_number");
		need_people_number = getExtras().getInt("need_people_number");
		start_time = getExtras().getString("start_time");
		end_time = getExtras().getString("end_time");
		work_date_start = getExtras().getInt("work_date_start");
		wages_reckon_type = getExtras().getString("wages_reckon_type");
		wages = getExtras().getInt("wages");
		
		shareText = (TextView)findViewById(R.id.shareText);
		partImage = (ImageView)findViewById(R.id.partImage);
		partName = (TextView)findViewById(R.id.partName);
		addressText = (TextView)findViewById(R.id.addressText);
		peopleText = (TextView)findViewById(R.id.peopleText);
		timeText = (TextView)findViewById(R.id.timeText);
		payText = (TextView)findViewById(R.id.payText);
		numberText = (TextView)findViewById(R.id.numberText);
		sexText = (TextView)findViewById(R.id.sexText);
		payMode = (TextView)findViewById(R.id.payMode);
		
		workDay = (TextView)findViewById(R.id.workDay);
		workTime = (TextView)findViewById(R.id.workTime);
		workContent = (TextView)findViewById(R.id.workContent);
		areaText = (TextView)findViewById(R.id.areaText);
		locationFrame = (LinearLayout)findViewById(R.id.locationFrame);
		agreeImage = (ImageView)findViewById(R.id.agreeImage);
		agreeText = (TextView)findViewById(R.id.agreeText);
		commitBttn = (Button)findViewById(R.id.commitBttn);
		
		loadImage = (ImageView)findViewById(R.id.loadImage);
		returnText = (TextView)findViewById(R.id.returnText);
		networkFrame = (FrameLayout)findViewById(R.id.networkFrame);
		locationFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PageIntent intent_map = new PageIntent(PartTimeDetailsPage.this, BaiDuLocationPage.class);
				Bundle extras_map = new Bundle();
				extras_map.putString("longitude", longitude);
				extras_map.putString("latitude", latitude);
				intent_map.setExtras(extras_map);
				PartTimeDetailsPage.this.startPagement(intent_map);
			}
		});
		
		agreeImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's enabled state always mirrors the checkbox after a tap; before the
				// first tap it is whatever the layout sets.
				agreeImage.setSelected(!agreeImage.isSelected());
				commitBttn.setEnabled(agreeImage.isSelected());
			}
		});
		
		// The span covers the whole bracketed title, so a tap on any part of it opens the
		// agreement in WebViewPage.
		SpannableString spStr = new SpannableString("《兼职合同协议书》");
		spStr.setSpan(new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(0xFF199DE8);
				ds.setUnderlineText(false);
			}
			
			@Override
			public void onClick(View widget) {
				final PageIntent intent = new PageIntent(PartTimeDetailsPage.this, WebViewPage.class);
				Bundle extras = new Bundle();
				extras.putString("title", "《兼职合同协议书》");
				extras.putString("url", "");
				extras.putBoolean("isShare",false);
				intent.setExtras(extras);
		    	PartTimeDetailsPage.this.startPagement(intent);
			}
		},0, "《兼职合同协议书》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// A highlight colour of 0 hides the tap highlight; the LinkMovementMethod is needed, or
		// the ClickableSpan never gets the click.
		agreeText.setHighlightColor(0);
		agreeText.append("本人已阅读并同意");
		agreeText.append(spStr);
		agreeText.setMovementMethod(LinkMovementMethod.getInstance());
		
		commitBttn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This check keeps sign-up from running unless the agreement box is selected,
				// whatever the button's enabled state.
				if(!agreeImage.isSelected()){
					doToast("请阅读并同意《兼职合同协议书》");
				}else{
					getDetailSubmit();
				}
			}
		});
		// Tapping the retry text runs the whole load again, which is the only way back from the
		// offline frame.
		returnText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DetailsInterface();
			}
		});
		DetailsInterface();
	}
	/**详情接口*/
	private void DetailsInterface(){
		// Offline shows networkFrame and sends no request, so the views keep their layout defaults
		// until a retry succeeds.
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity())?View.GONE:View.VISIBLE);
		if(JSONUtils.isNetwork(getActivity())){
			//检测网络加载效果
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
			//获取网络
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken userToken = app.getUserToken();
			try {
				// With no token, empty strings are sent, so details can be fetched without logging
				// in.
				json.put("userid", userToken==null?"":userToken.getUserid());
				json.put("token", userToken==null?"":userToken.getToken());
				json.put("j_id", j_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both callbacks go to onDetailResponse; a null response fails to parse, and the catch
			// then picks the network_exception message.
			HttpRequest.getInstance().executePost(true,"http://api.jobapp.example/api.php?c=PartTimeJob&a=jobDetailed", json,new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String result) {
					onDetailResponse(result);
				}
				@Override
				public void onErrorResult(String result) {
					onDetailResponse(null);
				}
			});
		}
	}
	/**
	 * The reply wraps an encrypted "safejson" string, which is decrypted and parsed again to get
	 * error_code, message and data. The locals address and job_img hide the fields of the same
	 * name, so the server's address and image are shown, while job_title still comes from the
	 * extras.
	 */
	private void onDetailResponse(String response){
		//停止加载网络效果
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);

		int error_code = -1;
		String message = "";
		String sex = "";
		String wages_settlement_type = "";
		String job_content = "";
		String address = "";
		String detailed_start_time = "";
		String detailed_end_time = "";
		String job_img = "";
		timelist = new ArrayList<TimeObject>();
		try {
			JSONObject jsonObject = new JSONObject(response);
			String safejson = jsonObject.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			jsonObject = new JSONObject(safejson);
			error_code = jsonObject.getInt("error_code");
			message = JSONUtils.getJSONString(jsonObject,"message");
			// Without a data object, every detail stays an empty string, but error_code 0 still
			// renders the page.
			if(error_code==0&&JSONUtils.getJSONObjectText(jsonObject,"data")){
				jsonObject = jsonObject.getJSONObject("data");
				sex = JSONUtils.getJSONString(jsonObject,"sex");
				wages_settlement_type = JSONUtils.getJSONString(jsonObject,"wages_settlement_type");
				// Each job_time element becomes one TimeObject, taken from its start and end
				// strings.
				if(JSONUtils.getJSONObjectText(jsonObject,"job_time")){
					JSONArray array = jsonObject.getJSONArray("job_time");
					for(int i=0;i<array.length();i++){
						JSONObject jsonChild = array.getJSONObject(i);
						timelist.add(new TimeObject(JSONUtils.getJSONString(jsonChild,"start"), JSONUtils.getJSONString(jsonChild,"end")));
					}
				}
				job_content = JSONUtils.getJSONString(jsonObject,"job_content");
				address = JSONUtils.getJSONString(jsonObject,"address");
				detailed_start_time = JSONUtils.getJSONString(jsonObject,"detailed_start_time");
				detailed_end_time = JSONUtils.getJSONString(jsonObject,"detailed_end_time");
				job_img = JSONUtils.getJSONString(jsonObject,"job_img");
				longitude = JSONUtils.getJSONString(jsonObject,"longitude");
				latitude = JSONUtils.getJSONString(jsonObject,"latitude");
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			// Any failure resets error_code to -1, so a half-parsed reply is never rendered.
			message = getResources().getString(response==null?R.string.network_exception:R.string.json_exception);
		}
		if(error_code==0){
			ImagePool.getInstance().displayCloudImage(partImage, job_img);
			partName.setText(job_title);
			addressText.setText(address);
			// With 3 signed up and 10 needed, this shows "3 /10人", with the 3 in blue.
			peopleText.setText(Html.fromHtml("<font color='#199de8'>"+sign_up_number+"</font> /"+need_people_number+"人"));
			timeText.setText((start_time+"-"+end_time));
			payText.setText(Html.fromHtml("<font color='#199de8'><big><big>¥"+wages+"</big></big></font> 天"));
			numberText.setText(need_people_number+"");
			sexText.setText(sex);
			payMode.setText(wages_settlement_type);
			workDay.setText((detailed_start_time+"-"+detailed_end_time));
			String data = "";
			// Two slots go on each line: for three slots, i=0 adds "s0-e0    ", i=1 adds
			// "s1-e1\n", and i=2 adds "s2-e2    ".
			for(int i=0;i<timelist.size();i++){
				data += (timelist.get(i).start+"-"+timelist.get(i).end);
				if(i%2==1){ data+="\n"; }else{ data+="    ";}
			}
			workTime.setText(data);
			workContent.setText(job_content);
			areaText.setText(address);
		}else{
			// The token is cleared and login is opened for a result, so a successful login reloads
			// these details; the error message is still toasted.
			if(error_code==2){
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(PartTimeDetailsPage.this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	/**详情报名提交*/
	private void getDetailSubmit(){
		// Offline gives a toast and sends no request, so the dialog is never shown.
		if(!JSONUtils.isNetwork(getActivity())){
			doToast(R.string.no_network);
		}else{
			//加载动画
			loadDialog.show();
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken userToken = app.getUserToken();
			try {
				json.put("userid", userToken.getUserid());
				json.put("token", userToken.getToken());
				json.put("j_id", j_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost(true,"http://api.jobapp.example/api.php?c=PartTimeJob&a=signUpJob", json,new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String result) {
					onSubmitResponse(result);
				}
				@Override
				public void onErrorResult(String result) {
					onSubmitResponse(null);
				}
			});
		}
	}
	/**
	 * Parses the same encrypted envelope as onDetailResponse, and a null response again maps to
	 * network_exception.
	 */
	private void onSubmitResponse(String response){
		loadDialog.hide();
		int error_code = -1;
		String message = "";
		try {
			JSONObject jsonObject = new JSONObject(response);
			String safejson = jsonObject.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			jsonObject = new JSONObject(safejson);
			error_code = jsonObject.getInt("error_code");
			message = JSONUtils.getJSONString(jsonObject,"message");
			if(error_code==0&&JSONUtils.getJSONObjectText(jsonObject,"data")){
				JSONObject jsonChild = jsonObject.getJSONObject("data");
				start = JSONUtils.getJSONInt(jsonChild,"start");
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(response==null?R.string.network_exception:R.string.json_exception);
		}
		if(error_code==0){
			//2:完善信息; 1:我的兼职; 其他:报名失败
			if(start==2){
				// styeId 5 is passed to PerfectInformationOne as given.
				PageIntent intent = new PageIntent(PartTimeDetailsPage.this, PerfectInformationOne.class);
				Bundle extras = new Bundle();
				extras.putInt("styeId", 5);
				intent.setExtras(extras);
				startPagement(intent);
			}else if(start==1){
				PageIntent intent = new PageIntent(PartTimeDetailsPage.this, MyPartTimePage.class);
				startPagement(intent);
			}else{
				doToast("加入失败");
			}
		}else{
			// Here login is opened without a request id, so returning from it does not resend the
			// sign-up or reload the page.
			if(error_code==2){
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(PartTimeDetailsPage.this, LoginPage.class);
				this.startPagement(intent);
			}
			doToast(message);
		}
	}
	
	
	/**
	 * Holds one work slot as raw start and end strings, with no parsing or ordering.
	 */
	class TimeObject{
		String start;
		String end;
		public TimeObject(String start, String end) {
			this.start = start;
			this.end = end;
		}
	}
	@Override
	public void onPagementResult(int id, int resultCode, Bundle extras) {
		// Reloads only when the login page returns RESULT_OK with extras whose "login" flag is
		// true; any other result leaves the page as it is.
		if(id==REQUEST_LOGIN&&resultCode==Activity.RESULT_OK&&extras!=null){
			if(extras.getBoolean("login")){
				DetailsInterface();
			}
		}
	}
}
