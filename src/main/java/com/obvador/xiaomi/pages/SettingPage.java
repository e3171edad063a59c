/*
 * Shows and saves the user's settings screen: a push-message switch, two foldable groups of
 * checkboxes (four hour options, eight date options), contact rows and a cache-clearing row.
 * onBuild binds views and listeners, then getSettingPage posts the user id and token, and
 * onSettingResponse decrypts the reply and fills the switch, checkboxes and contact fields. The
 * save row packs the checked boxes into comma-separated strings, getSetting posts them, and
 * onSetting closes the page on success. An error code of 2 from either request opens the login
 * page, and a login that reports success reloads the settings. Fold animations move the top margin
 * of the view below each group, and the cache row deletes app storage, counts the shown size down
 * to zero and ends other background processes.
 */
package com.obvador.xiaomi.pages;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.AlertDialog;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.object.HttpRequest.ResultListener;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.tools.OnFoldListener;
import com.obvador.xiaomi.widget.FoldingLayout;
import com.obvador.xiaomi.widget.SwitchButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 设置主页面
 * 
 */
public class SettingPage extends PageSingle {
	/**
	 * Request code for the login page; onPagementResult only reacts to results carrying this code.
	 */
	private static final int REQUEST_LOGIN = 1;
	SwitchButton jpushSwitch = null;
	
	/**
	 * Hour options: checkOne to checkFour stand for the values 1 to 4, both when the server list
	 * is applied and when the save string is built.
	 */
	Checkable checkOne;
	Checkable checkTwo;
	Checkable checkThree;
	Checkable checkFour;
	
	/**
	 * Date options: dateCheckOne to dateCheckEight stand for the values 1 to 8 in the same way.
	 */
	Checkable dateCheckOne;
	Checkable dateCheckTwo;
	Checkable dateCheckThree;
	Checkable dateCheckFour;
	Checkable dateCheckFive;
	Checkable dateCheckSix;
	Checkable dateCheckSeven;
	Checkable dateCheckEight;
	
	FrameLayout cacheFrame  = null;
	TextView cacheText = null;
	TextView saveText = null;
	
	FrameLayout customFrame  = null;
	TextView customText = null;
	
	FrameLayout sinaFrame  = null;
	TextView sinaText = null;
	
	FrameLayout serverFrame  = null;
	TextView serverText = null;
	
	FrameLayout phoneFrame;
	
	LinearLayout durationLayout = null;
	FrameLayout durationFrame = null;
	ImageView durationSwitch = null;
	
	LinearLayout dateLayout = null;
	FrameLayout dateFrame = null;
	ImageView dateSwitch = null;
	
	FoldingLayout durationFolding = null;
	FoldingLayout dateFolding = null;
	
	View mBottomView = null;
	ImageView loadImage = null;
	
	Button exitOut;
	
    /**
     * Tags looked up with findViewWithTag inside each group layout, to find its arrow image and
     * its folding body.
     */
    private String TAG_ARROW = "service_arrow";
    private String TAG_ITEM = "service_item";
    /**
     * Duration in ms of a user-triggered fold; the initial folds in onBuild use 100 ms instead.
     */
    private final int FOLD_ANIMATION_DURATION = 1000;
    private int mNumberOfFolds = 2;
	
    LoadingDialog loadDialog = null;
    
    /**
     * Countdown that animates the cache size text after clearing; onClose cancels it.
     */
    CountDownTimer verifyTimer;
	String parttime_hours_s = "";
	String parttime_date_s = "";
	int receive_message;
	int parttime_hours;
	int parttime_date;
	List<Integer> hourslist = null;
	List<Integer> datalist = null;
	String qq = "";
	String phone = "";
	String weibo = "";
	/**
	 * These three stay -1 until the server reply or a fold callback sets them, and they are sent
	 * unchanged by the save row; receiveMessage is 1 or 0 once the switch or the reply sets it.
	 */
	int receiveMessage = -1;
	int parttimeHours = -1;
	int parttimeDate = -1;
	
	/**
	 * One-shot guard: the cache row clears only on its first tap during this page's life.
	 */
	boolean isCache = true;
	AlertDialog alertDialog = null;
	
	/**
	 * Working copy of the stored cache size that the countdown's ticks reduce step by step.
	 */
	long cacheSize = 0;
	
	
	@Override
	public void onBuild() {
		super.onBuild();
		// The views below must all be found before getSettingPage runs, because its response
		// handler writes into them.
		setContentView(R.layout.setting_page);
		
		loadDialog = new LoadingDialog(this);
		alertDialog = new AlertDialog(getActivity());
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		checkOne = (Checkable) findViewById(R.id.checkOne);
		checkTwo = (Checkable) findViewById(R.id.checkTwo);
		checkThree = (Checkable) findViewById(R.id.checkThree);
		checkFour = (Checkable) findViewById(R.id.checkFour);
		
		dateCheckOne = (Checkable) findViewById(R.id.dateCheckOne);
		dateCheckTwo = (Checkable) findViewById(R.id.dateCheckTwo);
		dateCheckThree = (Checkable) findViewById(R.id.dateCheckThree);
		dateCheckFour = (Checkable) findViewById(R.id.dateCheckFour);
		dateCheckFive = (Checkable) findViewById(R.id.dateCheckFive);
		dateCheckSix = (Checkable) findViewById(R.id.dateCheckSix);
		dateCheckSeven = (Checkable) findViewById(R.id.dateCheckSeven);
		dateCheckEight = (Checkable) findViewById(R.id.dateCheckEight);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		
		jpushSwitch = (SwitchButton) findViewById(R.id.jpushSwitch);
		cacheFrame = (FrameLayout) findViewById(R.id.cacheFrame);
		cacheText = (TextView) findViewById(R.id.cacheText);
		saveText = (TextView) findViewById(R.id.saveText);
		
		customFrame = (FrameLayout) findViewById(R.id.customFrame);
		customText = (TextView) findViewById(R.id.customText);
		
		sinaFrame = (FrameLayout) findViewById(R.id.sinaFrame);
		sinaText = (TextView) findViewById(R.id.sinaText);
		
		serverFrame = (FrameLayout) findViewById(R.id.serverFrame);
		serverText = (TextView) findViewById(R.id.serverText);
		
		
		durationLayout = (LinearLayout) findViewById(R.id.durationLayout);
		durationFrame = (FrameLayout)findViewById(R.id.durationFrame);
		durationSwitch = (ImageView)findViewById(R.id.durationSwitch);
		
		dateLayout = (LinearLayout) findViewById(R.id.dateLayout);
		dateFrame = (FrameLayout)findViewById(R.id.dateFrame);
		dateSwitch = (ImageView)findViewById(R.id.dateSwitch);
		
		
		durationFolding = (FoldingLayout) durationLayout
				.findViewWithTag(TAG_ITEM);
		dateFolding = (FoldingLayout) dateLayout
				.findViewWithTag(TAG_ITEM);
		mBottomView = findViewById(R.id.bottom_view);
		
		phoneFrame = (FrameLayout) findViewById(R.id.phoneFrame);
		exitOut = (Button) findViewById(R.id.exitOut);
		
		App app = (App) this.getApplication();
		// The total is stored on the App so that setClearCache can later read the size it counts
		// down from; getFileSize walks the directories again on the next line for the display
		// text.
		app.setCacheSize(getFileSize());
		
		cacheText.setText(convertStorage(getFileSize()));
		jpushSwitch
				.onStateChangeListener(new SwitchButton.onStateChangeListener() {
					@Override
					public void onStateChanged(boolean state) {
						// Only the local field changes here; the new state reaches the server when
						// the save row is tapped.
						receiveMessage = state ? 1 : 0;
					}
				});
		cacheFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isCache) {
					setClearCache();
					isCache = false;
				}
			}
		});
		
		customFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// phone, weibo and qq stay empty until the settings reply provides them, so these
				// rows do nothing before a successful load.
				if(!phone.equals("")) {
					// ACTION_DIAL opens the dialer with the number filled in but does not place
					// the call.
					Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:"+ phone));  
		            phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		            startActivity(phoneIntent);  
				}
			}
		});
		
		sinaFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!weibo.equals("")) {
					// The stored weibo value is opened as a URI only when the app named in
					// isSinaClientAvailable is installed; otherwise a dialog is shown.
					if(isSinaClientAvailable(getActivity())) {
						Intent intent = new Intent(Intent.ACTION_VIEW);  
				        intent.setData(Uri.parse(weibo));  
				        startActivity(intent);
					} else {
						alertDialog.setMessage("您的手机暂未安装新浪客户端");
						alertDialog.show();
					}
				}
			}
		});
		
		serverFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!qq.equals("")) {
					if(isQQClientAvailable(getActivity())) {
						Intent intent = new Intent(Intent.ACTION_VIEW);  
				        intent.setData(Uri.parse(qq));  
				        startActivity(intent); 
					} else {
						alertDialog.setMessage("您的手机暂未安装QQ客户端");
						alertDialog.show();
					}
					
				}
			}
		});
		
		exitOut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				App app = (App) SettingPage.this.getApplication();
				// Clearing the token logs the user out before the page closes.
				app.setUserToken(null);
				close();
			}
		});
		
		durationSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each group passes the view below it, so that view's top margin follows the fold:
				// the hours group shifts the date group, and the date group shifts the bottom
				// view.
				handleAnimation(durationFrame, durationFolding, durationLayout, dateLayout);
			}
		});
		dateSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				handleAnimation(dateFrame, dateFolding, dateLayout, mBottomView);
			}
		});
		// Sets the fold count, then runs a 100 ms fold on each group and moves the view below up
		// by a fixed 135 dp, so both groups start in their collapsed layout; no fold listener is
		// set yet, so these first folds leave the parttime flags unchanged.
		durationFolding.setNumberOfFolds(mNumberOfFolds);
		dateFolding.setNumberOfFolds(mNumberOfFolds);
		animateFold(durationFolding,100);
		setMarginToTop(1.0f, dateLayout);
		
		animateFold(dateFolding,100);
		setMarginToTop(1.0f, mBottomView);
		
		saveText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a comma-separated list with a trailing comma from the checked boxes, e.g.
				// boxes one and three give "1,3,"; nothing checked gives an empty string.
				String parttime_hours_s = "";
				if(checkOne.isChecked()) {
					parttime_hours_s += "1,";
				}
				if(checkTwo.isChecked()) {
					parttime_hours_s += "2,";
				}
				if(checkThree.isChecked()) {
					parttime_hours_s += "3,";
				}
				if(checkFour.isChecked()) {
					parttime_hours_s += "4,";
				}
				
				String parttime_date_s = "";
				if(dateCheckOne.isChecked()) {
					parttime_date_s += "1,";
				}
				if(dateCheckTwo.isChecked()) {
					parttime_date_s += "2,";
				}
				if(dateCheckThree.isChecked()) {
					parttime_date_s += "3,";
				}
				if(dateCheckFour.isChecked()) {
					parttime_date_s += "4,";
				}
				if(dateCheckFive.isChecked()) {
					parttime_date_s += "5,";
				}
				if(dateCheckSix.isChecked()) {
					parttime_date_s += "6,";
				}
				if(dateCheckSeven.isChecked()) {
					parttime_date_s += "7,";
				}
				if(dateCheckEight.isChecked()) {
					parttime_date_s += "8,";
				}
				getSetting(
						receiveMessage, 
						parttimeHours,
						parttime_hours_s,
						parttimeDate,
						parttime_date_s
				);
			}
		});
		
		// Loads the saved settings from the server as the last step of building the page.
		getSettingPage();
	}
	
	private void getSettingPage() {
		// Shows the shared animated drawable as a loading indicator until onSettingResponse hides
		// it.
		loadImage.setImageDrawable(App.drawable);
		loadImage.setVisibility(View.VISIBLE);
        App.drawable.start();
        
		JSONObject json = new JSONObject();
		App app = (App) this.getApplication();
		UserToken user = app.getUserToken();
		// A missing token throws inside this try; the exception is only printed, and the request
		// is still sent.
		try {
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost(true,
				"https://api.jobs-app.example/api.php?c=Index&a=settingPage", json, new ResultListener() {

					@Override
					public void onRightResult(String dataString) {
						// Both outcomes go to one handler; null marks a transport failure so the
						// handler can pick the network error message.
						onSettingResponse(dataString);
					}

					@Override
					public void onErrorResult(String errer) {
						onSettingResponse(null);
					}
				});
	}
	/**
	 * Parses the settings reply: the outer object carries an encrypted safejson string, which is
	 * decrypted and parsed again to get error_code, message and the data object. On success the
	 * switch and checkboxes are filled; boxes are only ever checked here, never cleared, so a
	 * value missing from the lists leaves its box as it was.
	 */
	private void onSettingResponse(String response) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		int error_code = -1;
		String message = "";
		int receive_message = -1;
		
		// The lists are recreated on every reply, so values from an earlier load are not reused.
		hourslist = new ArrayList<Integer>();
		datalist = new ArrayList<Integer>();
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			// 解密数据
			safejson = GatewayUtils.jsonDecrypt(safejson);
			// json解析
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if (error_code == 0) {
				if (JSONUtils.getJSONObjectText(json, "data")) {
					json = json.getJSONObject("data");
					// This local receive_message is copied into receiveMessage only when
					// error_code is 0.
					receive_message = JSONUtils.getJSONInt(json, "receive_message");
					parttimeHours = JSONUtils.getJSONInt(json, "parttime_hours");
					parttimeDate = JSONUtils.getJSONInt(json, "parttime_date");
					JSONArray array;
					if(JSONUtils.getJSONObjectText(json, "parttime_hours_s")) {
						array = json.getJSONArray("parttime_hours_s");
						for(int i=0;i<array.length();i++) {
							// Each array element is read with getInt; an element that is not
							// numeric throws and lands in the catch below, so the whole reply is
							// treated as failed.
							hourslist.add(array.getInt(i));
						}
					}
					if(JSONUtils.getJSONObjectText(json, "parttime_date_s")) {
						array = json.getJSONArray("parttime_date_s");
						for(int i=0;i<array.length();i++) {
							datalist.add(array.getInt(i));
						}
					}
					qq = JSONUtils.getJSONString(json, "qq");
					phone = JSONUtils.getJSONString(json, "phone");
					weibo = JSONUtils.getJSONString(json, "weibo");
				}
			}
		} catch (Exception e) {
			// Any failure lands here; response being null tells a transport failure apart from a
			// decryption or JSON failure, which decides the message shown.
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					response == null ? R.string.network_exception : R.string.json_exception);
		}
		if (error_code == 0) {
			receiveMessage = receive_message;
			// The switch is on only for the value 1; 0, -1 or any other value leaves it off.
			jpushSwitch.setChecked(receive_message == 1);
			for(int i=0;i<hourslist.size();i++) {
				// The list holds Integer objects; comparing with an int literal unboxes them, so
				// the values compare numerically.
				if(hourslist.get(i) == 1) {
					checkOne.setChecked(true);
				}
				if(hourslist.get(i) == 2) {
					checkTwo.setChecked(true);
				}
				if(hourslist.get(i) == 3) {
					checkThree.setChecked(true);
				}
				if(hourslist.get(i) == 4) {
					checkFour.setChecked(true);
				}
			}
			
			for(int i=0;i<datalist.size();i++) {
				if(datalist.get(i) == 1) {
					dateCheckOne.setChecked(true);
				}
				if(datalist.get(i) == 2) {
					dateCheckTwo.setChecked(true);
				}
				if(datalist.get(i) == 3) {
					dateCheckThree.setChecked(true);
				}
				if(datalist.get(i) == 4) {
					dateCheckFour.setChecked(true);
				}
				if(datalist.get(i) == 5) {
					dateCheckFive.setChecked(true);
				}
				if(datalist.get(i) == 6) {
					dateCheckSix.setChecked(true);
				}
				if(datalist.get(i) == 7) {
					dateCheckSeven.setChecked(true);
				}
				if(datalist.get(i) == 8) {
					dateCheckEight.setChecked(true);
				}
			}	
		} else if (error_code == 2) {
			// Error code 2 clears the stored token and opens the login page; onPagementResult
			// reloads the settings if login succeeds.
			App app = (App) this.getApplication();
			app.setUserToken(null);
			PageIntent intent = new PageIntent(this, LoginPage.class);
			startPagementForResult(intent, REQUEST_LOGIN);
		}  else {
			doToast(message);
		}
	}
	
	/**
	 * Posts the current settings; when there is no network only a toast is shown and nothing is
	 * sent.
	 */
	private void getSetting(int isOpen, int parttimeHour, String parttimeHour_s, int parttimeDate, String parttimeData_s) {
		if (!JSONUtils.isNetwork(getActivity())) {
			doToast(R.string.no_network);
		} else {
			loadDialog.show();
			JSONObject json = new JSONObject();
			App app = (App) this.getApplication();
			UserToken user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				// Example body: receive_message 1, parttime_hours 0, parttime_hours_s "1,3,",
				// parttime_date 1, parttime_date_s "2,".
				json.put("receive_message", isOpen);
				json.put("parttime_hours", parttimeHour);
				json.put("parttime_hours_s", parttimeHour_s);
				json.put("parttime_date", parttimeDate);
				json.put("parttime_date_s", parttimeData_s);
			} catch (Exception e) {
				e.printStackTrace();
			}

			HttpRequest.getInstance().executePost(true,
					"https://api.jobs-app.example/api.php?c=Index&a=setting", json, new ResultListener() {

						@Override
						public void onRightResult(String dataString) {
							onSetting(dataString);
						}

						@Override
						public void onErrorResult(String errer) {
							onSetting(null);
						}
					});
		}
	}
	
	/**
	 * Handles the save reply with the same decrypt-then-parse steps as onSettingResponse; success
	 * shows the server message and closes the page, and any failure shows the message and keeps
	 * the page open.
	 */
	private void onSetting(String response) {
		loadDialog.hide();
		int error_code = -1;
		String message = "";
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			// 解密数据
			safejson = GatewayUtils.jsonDecrypt(safejson);
			// json解析
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(
					response == null ? R.string.network_exception
							: R.string.json_exception);
		}
		if (error_code == 0) {
			doToast(message);
			close();
		} else {
			if (error_code == 2) {
				// Unlike onSettingResponse, this branch opens the login page without clearing the
				// stored token.
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			} 
			doToast(message);
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Reloads only when the login page returns RESULT_OK with a bundle whose login flag is
		// true.
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK
				&& data != null) {
			if (data.getBoolean("login")) {
				getSettingPage();
			}
		}
	}
	

	/**
	 * Toggles one foldable group: finds the arrow by tag in the group's layout, installs a
	 * listener that keeps the arrow image, the group's parttime flag and the next view's margin in
	 * step with the fold, and then animates the fold.
	 */
	private void handleAnimation(View barLayout, FoldingLayout foldingLayout, View mParentLayout, View mNextLayout) {
		final View bar = barLayout;
		final FoldingLayout foldLayout = foldingLayout;
		final ImageView arrow = (ImageView) mParentLayout
				.findViewWithTag(TAG_ARROW);
		final View nextParent = mNextLayout;

		    foldLayout.setFoldListener(new OnFoldListener() {

			@Override
			public void onStartFold(float foldFactor) {
				// The arrow's id tells which group this is: the start callback sets that group's
				// flag to 1 and shows the switch-on image.
				if(arrow.getId() == R.id.durationSwitch) {
					parttimeHours = 1;
				} 
				if(arrow.getId() == R.id.dateSwitch) {
					parttimeDate = 1;
				}
				bar.setClickable(true);
				arrow.setBackgroundResource(R.drawable.setting_switch_true);
				resetMarginToTop(foldLayout, foldFactor, nextParent);	
			}

			@Override
			public void onFoldingState(float foldFactor, float foldDrawHeight) {
				// The bar is not clickable while a fold runs, so a tap cannot start a second
				// animation mid-fold; both end callbacks make it clickable again.
				bar.setClickable(false);
				resetMarginToTop(foldLayout, foldFactor, nextParent);
			}
			

			@Override
			public void onEndFold(float foldFactor) {
				// The end callback sets the group's flag to 0 and shows the switch-off image.
				if(arrow.getId() == R.id.durationSwitch) {
					parttimeHours = 0;
				} 
				if(arrow.getId() == R.id.dateSwitch) {
					parttimeDate = 0;
				}
				
				bar.setClickable(true);
				arrow.setBackgroundResource(R.drawable.setting_switch_false);
				resetMarginToTop(foldLayout, foldFactor, nextParent);
			}
		});
		foldLayout.setNumberOfFolds(mNumberOfFolds);
		animateFold(foldLayout, FOLD_ANIMATION_DURATION);
	}
	

	/**
	 * Pulls the next view up by the folded share of this view's measured height, plus a 10 dp gap.
	 * Example at density 2 with a 270 px body: factor 0 gives a 20 px margin, factor 0.5 gives
	 * -115 px, factor 1 gives -250 px.
	 */
	private void resetMarginToTop(View view, float foldFactor,
			View nextParent) {
		LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) nextParent
				.getLayoutParams();
		lp.topMargin = -(int) (view.getMeasuredHeight() * foldFactor)
				+ dp2px(getApplicationContext(), 10);
		nextParent.setLayoutParams(lp);
	}

	
	/**
	 * Like resetMarginToTop but with a fixed 135 dp height, for use before the body has been
	 * measured; at density 2 and factor 1 the margin is -270 + 20 = -250 px.
	 */
	private void setMarginToTop(float foldFactor, View nextLayout) {
		LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) nextLayout
				.getLayoutParams();
		lp.topMargin = -(int) (dp2px(getApplicationContext(), 135)
				* foldFactor) + dp2px(getApplicationContext(), 10);
		nextLayout.setLayoutParams(lp);
	}
	
	@SuppressLint("NewApi")
	public void animateFold(FoldingLayout foldLayout, int animDuration) {
		float foldFactor = foldLayout.getFoldFactor();

		ObjectAnimator animator = ObjectAnimator.ofFloat(foldLayout, // the view to animate
				"foldFactor", // the animated property
				foldFactor, (foldFactor > 0) ? 0 : 1);

		// With a repeat count of 0 the animation runs once, so the REVERSE mode has no effect.
		animator.setRepeatMode(ValueAnimator.REVERSE); /* the repeat mode */
		animator.setRepeatCount(0); /* the repeat count */
		animator.setDuration(animDuration); /* the duration in ms */
		animator.setInterpolator(new AccelerateInterpolator());
		animator.start();
	}
	public static final int dp2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 135 dp at density 1.5 is
		// 202.5 + 0.5, which gives 203.
		return (int) (dpValue * scale + 0.5f);
	}
	
	@Override
	public void onClose() {
    	// Cancelling the timer stops its ticks from writing to cacheText after the page has
    	// closed.
    	if(verifyTimer != null) {
    		verifyTimer.cancel();
    	}
		super.onClose();
	}


	
	/**
	 * 获取缓存总大小
	 */
	private long getFileSize() {
		// Sums five places: the cache dir, the databases dir, the files dir, the external cache
		// dir when storage is mounted, and a folder under the storage root. The try covers all of
		// them, so an exception, such as a null external cache dir, keeps the sums taken so far
		// and counts the rest as 0.
		long cacheDir = 0;
		long dataBases = 0;
		long filesDir = 0;
		long sdcache = 0;
		long app_xiaomi = 0;

		try {
			cacheDir = getFileSize(getActivity().getCacheDir());
			dataBases = getFileSize(new File("/data/data/"
					+ getActivity().getPackageName() + "/databases"));
			filesDir = getFileSize(getActivity().getFilesDir());
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				sdcache = getFileSize(getActivity().getExternalCacheDir());
			}

			app_xiaomi = getFileSize(new File(getRootPath() + "/xiaomi/xiaomi/"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cacheDir + dataBases + filesDir + sdcache + app_xiaomi;

	}

	private String getRootPath() {
		// Falls back to a fixed path when external storage is not mounted.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory().getAbsolutePath()
						: "/mnt/sdcard";
	}
		
	/**
	 * 清除Cache目录内缓存文件
	 */
	private void setClearCache() {
		// Deletes the same five places that getFileSize measures, including the directories
		// themselves.
		clearCache(getActivity().getCacheDir());
		// 用户数据库
		clearCache(new File("/data/data/" + getActivity().getPackageName()
				+ "/databases"));
		// 用户文件目录缓存
		clearCache(getActivity().getFilesDir());
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 公共SD卡下缓存
			clearCache(getActivity().getExternalCacheDir());
		}

		clearCache(new File(getRootPath() + "/xiaomi/xiaomi/"));
		
		App app = (App) this.getApplication();
		cacheSize  = app.getCacheSize();
		// The countdown runs for 2000 ms with a tick every 100 ms and subtracts a twentieth of the
		// stored size on each tick; for 2,000,000 bytes each tick removes 100,000, and onFinish
		// always shows 0 B, whatever the last tick left.
		verifyTimer = new CountDownTimer(1000 * 2,100){
			long radious = cacheSize /20;
			@Override
			public void onFinish() {
				cacheText.setText(convertStorage(0));
			}

			@Override
			public void onTick(long millisUntilFinished) {
				cacheSize -= radious;
				cacheText.setText(convertStorage(cacheSize));
			}
		};
		verifyTimer.start();
		
		// 清理手机内存
		killBackgroundThread();
	}
	
	/**
	 * 使用递归方法删除文件
	 */
	private void clearCache(File dir) {
		// Deletes depth first: children first, then the directory itself, since a non-empty
		// directory cannot be deleted; a directory whose listing is null or empty is deleted
		// directly.
		if (dir.exists()) {
			if (dir.isFile()) {
				dir.delete();
			} else if (dir.isDirectory()) {
				File[] childFile = dir.listFiles();
				if (childFile == null || childFile.length == 0) {
					dir.delete();
					return;
				}
				for (File f : childFile) {
					clearCache(f);
				}
				dir.delete();
			}
		}
	}
	
	/**
	 * Asks the ActivityManager to end the background processes of each running process name,
	 * except empty names, the exact names listed below and any name starting with the given
	 * prefix; the process name is passed as the package name. This needs the
	 * KILL_BACKGROUND_PROCESSES permission.
	 */
	private void killBackgroundThread() {
		ActivityManager am = (ActivityManager) this
				.getApplicationContext()
				.getApplicationContext()
				.getSystemService(
						this.getApplicationContext()
								.getApplicationContext().ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> procList = am.getRunningAppProcesses();
		for (RunningAppProcessInfo appProcInfo : procList) {
			if (appProcInfo != null) {
				if (appProcInfo.processName != null) {
					String pkgName = appProcInfo.processName;
					if (pkgName.length() <= 0) {
						continue;
					}
					if ("system".equals(pkgName))
						continue;
					if ("launcher".equals(pkgName))
						continue;
					if ("android.process.media".equals(pkgName))
						continue;
					if ("android.process.acore".equals(pkgName))
						continue;
					if ("com.android.phone".equals(pkgName))
						continue;
					if ("com.fb.FileBrower".equals(pkgName))
						continue;
					if ("com.ott_pro.launcher".equals(pkgName))
						continue;
					if ("com.ott_pro.upgrade".equals(pkgName))
						continue;
					if ("com.example.airplay".equals(pkgName))
						continue; // 不杀掉airplay
					if ("com.amlogic.mediacenter".equals(pkgName))
						continue; // 不杀掉投影
					if ("com.android.dreams.phototable".equals(pkgName))
						continue;
					if ("com.amlogic.inputmethod.remote".equals(pkgName))
						continue;
					if (pkgName.startsWith("com.lefter")) {
						continue;
					}

					am.killBackgroundProcesses(pkgName);
				}
			}
		}
	}
	/**
	 * 获取文件夹大小
	 */
	private long getFileSize(File f) {
		// Adds up file lengths recursively; a plain file or an unlistable directory gives 0, since
		// listFiles returns null for both.
		long size = 0;
		if (f.listFiles() != null) {
			File[] flist = f.listFiles();
			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isDirectory()) {
					size = size + getFileSize(flist[i]);
				} else {
					size = size + flist[i].length();
				}
			}
			return size;
		}
		return size;
	}

	/**
	 * 转换文件大小
	 */
	public static String convertStorage(long size) {
		// Binary units: 1536 gives "1.5 KB", 150 MiB gives "150 MB" because values over 100 drop
		// the decimal, 2 GiB gives "2.0 GB", and anything under 1024 is shown in bytes.
		long kb = 1024;
		long mb = kb * 1024;
		long gb = mb * 1024;

		if (size >= gb) {
			return String.format("%.1f GB", (float) size / gb);
		} else if (size >= mb) {
			float f = (float) size / mb;
			return String.format(f > 100 ? "%.0f MB" : "%.1f MB", f);
		} else if (size >= kb) {
			float f = (float) size / kb;
			return String.format(f > 100 ? "%.0f KB" : "%.1f KB", f);
		} else
			return String.format("%d B", size);
	}
	
	/**
	 * 检测手机是否安装QQ客户端
	 * @return 已安装返回 true
	 */
	public static boolean isQQClientAvailable(Context context) {
	    // Scans every installed package for one fixed package name; an empty or null list gives
	    // false.
	    final PackageManager packageManager = context.getPackageManager();
	    List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
	    if(pinfo != null){
	        for(int i = 0; i < pinfo.size(); i++){
                String pn = pinfo.get(i).packageName;
                String name = "com.tencent.mobileqq";
                if(pn.equals(name)){
                    return true;
                }
	        }
	    }
	    return false;    
	}
	
	/**
	 * 检测手机是否安装新浪微博客户端
	 * @return 已安装返回 true
	 */
	public static boolean isSinaClientAvailable(Context context) {
	    // Same scan as isQQClientAvailable, with a different package name.
	    final PackageManager packageManager = context.getPackageManager();
	    List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
	    if(pinfo != null){
	        for(int i = 0; i < pinfo.size(); i++){
                String pn = pinfo.get(i).packageName;
                String name = "com.sina.weibo";
                if(pn.equals(name)){
                    return true;
                }
	        }
	    }
	    return false;    
	}


}
