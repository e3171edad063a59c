/*
 * Builds the account tab. onBuild binds the views, registers menu clicks through setMenuList,
 * draws the login state with updateStatusLogin and loads account data with getFourthData.
 * getFourthData posts userid and token, or empty strings when logged out, and onFourthResult
 * decrypts the reply into fields such as lous_status, is_seeedu and organization_start, which
 * later steer openChild and updateStatusLogin. openChild sends logged-out users to the login page
 * for entries marked mustLogin, gates the quota entry on is_seeedu and routes the ious entry by
 * lous_status. Pages opened for a result, and messages delivered to onMessage, trigger either a
 * server reload or a redraw from the stored token.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.AlertDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.ImagePool;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.widget.CircleImage;
import com.obvador.xiaomi.widget.PullScrollView;

import java.util.ArrayList;

import org.json.JSONObject;

public class MainFourthPage extends PageSingle {
	
	/**
	 * Request codes for pages opened from the ious entry; each is matched in onPagementResult to
	 * decide on a reload.
	 */
	private final static int REQUEST_INFORMATION = 2;
	private final static int AUDIT_STATE = 3;
	private final static int AUDIT_PASSWORD = 4;
	private final static int AUDIT_STATE_PAGE = 5;

	PullScrollView mScrollView = null;
	ImageView mHeadImg = null;
	
	CircleImage userImage = null;
	LinearLayout hasLogin = null;
	TextView userhone = null;
	TextView nameStatus = null;
	Button noLogin = null;
	
	TextView quotaText = null;
	TextView billText = null;
	TextView iousText = null;
	TextView partTimeText = null;
	TextView couponText = null;
	TextView marketText = null;
	
	ImageView loadImage = null;
	AlertDialog alertDialog = null;
	
	/**
	 * The fields below keep their initial values, with -1 for the ints, until a successful reply
	 * fills them; openChild and updateStatusLogin read several of them.
	 */
	String payment_password = "";
	int loan_status = -1;
	String loan_message = "";
	int lous_status = -1;
	String lous_message = "";
	String ious_credit = "";
	int organization_start = -1;
	int history_bill_start = -1;
	int is_seeedu = -1;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.main_fourth_page);
		
		alertDialog = new AlertDialog(getActivity());
		
		// Logs one StatService event every time the page is built.
		StatService.onEvent(getApplicationContext(), "locan_mine", "pass", 1);
		
		loadImage = (ImageView) findViewById(R.id.loadImage);
		
		userImage = (CircleImage) findViewById(R.id.userImage);
		hasLogin = (LinearLayout) findViewById(R.id.hasLogin);
		userhone = (TextView) findViewById(R.id.userhone);
		nameStatus = (TextView) findViewById(R.id.nameStatus);
		noLogin = (Button) findViewById(R.id.noLogin);
		
		quotaText = (TextView) findViewById(R.id.quotaText);
		billText = (TextView) findViewById(R.id.billText);
		iousText = (TextView) findViewById(R.id.iousText);
		partTimeText = (TextView) findViewById(R.id.partTimeText);
		couponText = (TextView) findViewById(R.id.couponText);
		marketText = (TextView) findViewById(R.id.marketText);
		mScrollView = (PullScrollView) findViewById(R.id.scroll_view);
		mHeadImg = (ImageView) findViewById(R.id.background_img);
		mScrollView.setHeader(mHeadImg);
		// A pull-to-refresh ends at once without reloading; the pull and release callbacks do
		// nothing.
		mScrollView.setOnTurnListener(new PullScrollView.OnTurnListener() {
			@Override
			public void onRefresh() {
				mScrollView.stopRefresh();
			}
			
			@Override
			public void onPull(float progress) {
				
			}
			
			@Override
			public void onUp(float progress) {
				
			}
		});
		
		// The menus are wired first, then the stored token data is drawn right away, and the
		// server data follows when the reply arrives.
		setMenuList();
		updateStatusLogin();
		getFourthData();
	}
	
	@Override
	public void onMessage(int message) {
		if (1 == message) {
			getFourthData();
		}
		if (2 == message) {
			updateStatusLogin();
		}
		if (3 == message) {
			updateStatusLogin();
		}
		if (5 == message) {
			getFourthData();
		}
		if (7 == message) {
			updateStatusLogin();
		}
		if (6 == message) {
			updateStatusLogin();
		}
	}
	
	/**
	 * Pairs each clickable view with the page it opens and whether it needs a login. The avatar
	 * and ownFrame both open MyInfoPage; only noLogin and aboutFrame work while logged out.
	 */
	private void setMenuList() {
		ArrayList<MenuInfo> menulist = new ArrayList<MenuInfo>();
		
		View menu_user = findViewById(R.id.userImage);
		menulist.add(new MenuInfo(menu_user, true, MyInfoPage.class));
		
		View menu_own = findViewById(R.id.ownFrame);
		menulist.add(new MenuInfo(menu_own, true, MyInfoPage.class));
		
		View menu_quota = findViewById(R.id.quotaFrame);
		menulist.add(new MenuInfo(menu_quota, true, QuotaDetailPage.class));
		
		View menu_login = findViewById(R.id.noLogin);
		menulist.add(new MenuInfo(menu_login, false, LoginPage.class));
		
		View menu_bill = findViewById(R.id.billFrame);
		menulist.add(new MenuInfo(menu_bill, true, BillDetailsPage.class));
		
		View menu_ious = findViewById(R.id.iousFrame);
		menulist.add(new MenuInfo(menu_ious, true, SchoolIousPage.class));
		
		View menu_order = findViewById(R.id.orderFrame);
		menulist.add(new MenuInfo(menu_order, true, MyOrdersPage.class));

		View menu_partTime = (FrameLayout) findViewById(R.id.partTimeFrame);
		menulist.add(new MenuInfo(menu_partTime, true, MyPartTimePage.class));
		
		View menu_coupon = (FrameLayout) findViewById(R.id.couponFrame);
		menulist.add(new MenuInfo(menu_coupon, true, CouponListPage.class));
		
		View menu_market = (FrameLayout) findViewById(R.id.marketFrame);
		menulist.add(new MenuInfo(menu_market, true, MifennMarketPage.class));
		
		View menu_setting = (FrameLayout) findViewById(R.id.settingFrame);
		menulist.add(new MenuInfo(menu_setting, true, SettingPage.class));

		View menu_about = (FrameLayout) findViewById(R.id.aboutFrame);
		menulist.add(new MenuInfo(menu_about, false, AboutUsPage.class));
		
		for (MenuInfo menu : menulist) {
			// The enhanced-for variable is effectively final, so each listener captures its own
			// MenuInfo.
			menu.menuChild.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openChild(menu);
				}
			});
		}
	}
	
	private void openChild(MenuInfo menu) {
		App app = (App) getApplication();
		// The login page is started without a request code, so no onPagementResult follows for it
		// here.
		if (app.getUserToken() == null && menu.mustLogin) {
			PageIntent intent = new PageIntent(
					this, LoginPage.class);
			startPagement(intent);
		} else {
			// Views are matched by identity; findViewById returns the same instances that were
			// stored in setMenuList.
			View menu_quota = findViewById(R.id.quotaFrame);
			View menu_ious = findViewById(R.id.iousFrame);
			if (menu.menuChild == menu_quota) {
				// Before any successful reply is_seeedu is still -1, so tapping the quota entry
				// shows the toast instead of opening the page.
				if (is_seeedu == 1) {
					PageIntent intent = new PageIntent(
							this, menu.openClass);
					startPagement(intent);
				} else {
					doToast("您还未提交基本资料");
				}
			} else if (menu.menuChild == menu_ious) {
				// Values outside 1 to 5, including -1 before the data has loaded, do nothing on a
				// tap. Cases 1, 2, 4 and 5 open pages for a result so that onPagementResult can
				// reload.
				switch (lous_status) {
				case 1:
					StatService.onEvent(getApplicationContext(), "my_bai_acticed", "pass", 1);
					PageIntent infor = new PageIntent(
							this, PerfectInformationOne.class);
					Bundle extras = new Bundle();
					// The receiving page reads the extra under the key "styeId", spelled exactly
					// as here.
					extras.putInt("styeId", 2);
					infor.setExtras(extras);
					startPagementForResult(infor, REQUEST_INFORMATION);
					break;
				case 2:
					StatService.onEvent(getApplicationContext(), "adit_state", "pass", 1);
					PageIntent stage = new PageIntent(
							this, AuditStatePage.class);
					startPagementForResult(stage, AUDIT_STATE);
					break;
				case 3:
					PageIntent intent = new PageIntent(
							this, SchoolIousPage.class);
					startPagement(intent);
					break;
				case 4:
					PageIntent password = new PageIntent(
							this, PasswordSetPage.class);
					startPagementForResult(password, AUDIT_PASSWORD);
					break;
				case 5:
					PageIntent state = new PageIntent(
							this, AuditStatePage.class);
					startPagementForResult(state, AUDIT_STATE_PAGE);
					break;
				}
			} else {
				PageIntent intent = new PageIntent(
						this, menu.openClass);
				startPagement(intent);
			}
		}
	}
	
	/**
	 * Redraws the header only from the token stored in App and the last loaded organization_start,
	 * with no network call. Login-only views are hidden when the token is null.
	 */
	private void updateStatusLogin() {
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		
		hasLogin.setVisibility(user == null ? View.GONE : View.VISIBLE);
		noLogin.setVisibility(user == null ? View.VISIBLE : View.GONE);
		
		billText.setVisibility(user == null ? View.GONE : View.VISIBLE);
		iousText.setVisibility(user == null ? View.GONE : View.VISIBLE);
		partTimeText.setVisibility(user == null ? View.GONE : View.VISIBLE);
		couponText.setVisibility(user == null ? View.GONE : View.VISIBLE);
		marketText.setVisibility(user == null ? View.GONE : View.VISIBLE);
		
		if (user != null) {
			ImagePool.getInstance().displayCloudImage(mHeadImg, user.getUserbackg());
			// Example: an empty nickname shows the username instead, so a user with no nickname
			// sees the account name.
			userhone.setText(user.getNickname().equals("") ? user.getUsername() : user.getNickname());
			// The default text is set first and changed only when organization_start is 1 or 0; at
			// -1 the text stays but the background is left unchanged.
			nameStatus.setText("未连接组织");
			
			ImagePool.getInstance().displayCloudImage(userImage,
					user.getUserphoto(), R.drawable.ic_photo_default);
			if (organization_start == 1) {
				nameStatus.setText("已连接组织");
				nameStatus.setBackgroundResource(R.drawable.ic_ishas_group);
			} else if(organization_start == 0) {
				nameStatus.setText("未连接组织");
				nameStatus.setBackgroundResource(R.drawable.ic_nohas_group);
			}
		} else {
			// Logged out, an empty URL makes the avatar fall back to the default photo.
			ImagePool.getInstance().displayCloudImage(userImage,
					"", R.drawable.ic_photo_default);
		}
	}
	
	private void getFourthData() {
		loadImage.setImageDrawable(App.drawable);
		loadImage.setVisibility(View.VISIBLE);
		App.drawable.start();
		JSONObject json = new JSONObject();
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		try {
			// Logged-out users still post the request, with empty userid and token.
			json.put("userid", user != null ? user.getUserid(): "");
			json.put("token", user != null ? user.getToken(): "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(true, 
				"http://api.store.example/api.php?c=My&a=index", json, new HttpRequest.ResultListener() {
			
			@Override
			public void onRightResult(String result) {
				onFourthResult(result);
			}
			
			@Override
			public void onErrorResult(String error) {
				onFourthResult(null);
			}
		});
	}
	
	/**
	 * Uses the same two-layer decoding as the other pages: outer JSON, then decrypted "safejson"
	 * with error_code and data. The status fields are class fields, so on any failure they keep
	 * their previous values.
	 */
	private void onFourthResult(String result) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		int code=-1;
		String message="";
		String username="";
		String picurl="";
		String background="";
		String nickname="";
		try {
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			code = json.getInt("error_code");
            message = JSONUtils.getJSONString(json, "message");
            if (code == 0) {
            	if (JSONUtils.getJSONObjectText(json, "data")) {
            		json = json.getJSONObject("data");
            		username = JSONUtils.getJSONString(json, "username");
            		picurl = JSONUtils.getJSONString(json, "picurl");
            		// These fields are overwritten only for code 0 with a data object present.
            		ious_credit = JSONUtils.getJSONString(json, "ious_credit");
            		payment_password = JSONUtils.getJSONString(json, "payment_password");
            		loan_message = JSONUtils.getJSONString(json, "loan_message");
            		loan_status = JSONUtils.getJSONInt(json, "loan_status");
            		lous_status = JSONUtils.getJSONInt(json, "lous_status");
            		lous_message = JSONUtils.getJSONString(json, "lous_message");
            		organization_start = JSONUtils.getJSONInt(json, "organization_start");
            		history_bill_start = JSONUtils.getJSONInt(json, "history_bill_start");
            		is_seeedu = JSONUtils.getJSONInt(json, "is_seeedu");
            		background = JSONUtils.getJSONString(json, "background");
            		nickname = JSONUtils.getJSONString(json, "nickname");
            	}
            }
		} catch (Exception e) {
			e.printStackTrace();
			code = -1;
			message = getResources().getString((result == null ) ? 
        			R.string.network_exception: R.string.json_exception);
		}
		
		if (code == 0) {
			billText.setText(loan_message);
			iousText.setText(lous_message);
			App app = (App) getApplication();
			// App's stored profile is updated before the redraw, because updateStatusLogin reads
			// the name, photo and background from the token.
			app.updateUserName(username);
			app.updateUserPhoto(picurl);
			app.updateNickname(nickname);
			app.updateUserBackground(background);
			updateStatusLogin();
		} else if (code == 2) {
			App app = (App) getApplication();
			app.setUserToken(null);
			updateStatusLogin();
		} else {
			doToast(message);
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		if (requestCode == REQUEST_INFORMATION) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				if (data.getBoolean("information")) {
					getFourthData();
				}
			}
		}
		if (requestCode == AUDIT_STATE) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				if (data.getBoolean("audit")) {
					getFourthData();
				}
			}
		}
		// Unlike the other codes, this one reloads on RESULT_OK even when no bundle is returned.
		if (requestCode == AUDIT_STATE_PAGE) {
			if (resultCode == Activity.RESULT_OK) {
				getFourthData();
			}
		}
		if (requestCode == AUDIT_PASSWORD) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				if (data.getBoolean("password")) {
					getFourthData();
				}
			}
		}
	}
	
	/**
	 * One menu entry. The three-argument constructor sets requestCode to -1.
	 */
	class MenuInfo {
		View menuChild;
		boolean mustLogin;
		Class<? extends PageSingle> openClass;
		int requestCode;
		
		MenuInfo(View menuChild, 
				boolean mustLogin, 
				Class<? extends PageSingle> openClass) {
			this(menuChild, mustLogin, openClass, -1); 
		}
		
		public MenuInfo(View menuChild, 
				boolean mustLogin, 
				Class<? extends PageSingle> openClass,
				int requestCode) {
			this.menuChild = menuChild;
			this.mustLogin = mustLogin;
			this.openClass = openClass;
			this.requestCode = requestCode;
		}
	}
	
}
