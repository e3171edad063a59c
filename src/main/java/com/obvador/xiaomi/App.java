/*
 * Acts as the process-wide hub for the app. At startup it installs a crash handler that stores
 * deduplicated stack traces, reads the version, starts crash reporting, restores the saved login
 * token and initialises the push and map SDKs. The profile update methods change the in-memory
 * UserToken, persist it to one private SharedPreferences file, and send a message code to the
 * current PageAgent if one is set. Between PageAgent instances it holds the page container and
 * page stack: onRestore stores them, canResume checks them, and onResumed hands them to the new
 * agent. Other settings persist in the same preferences file, while payment and cache values live
 * only in memory.
 */
package com.obvador.xiaomi;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.obvador.xiaomi.dialog.AreaObject;
import com.obvador.xiaomi.object.Constants;
import com.obvador.xiaomi.tools.CrashReporter;
import com.obvador.xiaomi.tools.Encryptor;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.tools.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 窗口通讯基地
 */
public class App extends Application {

	/**
	 * Every preference key starts with the class name so that keys from this class are unlikely to
	 * clash with others; some keys are joined to the name without a dot.
	 */
	static final String APP_SHARENAME = App.class.getName() + ".APP_SHARENAME";
	static final String KEY_USER_TOKEN = App.class.getName() + ".KEY_USER_TOKEN";
	static final String IS_FIRSTSTART = App.class.getName() + ".IS_FIRSTSTART";
	static final String KEY_JPUSH_TOKENID = App.class.getName() + "KEY_JPUSH_TOKENID";
	static final String KEY_LOGIN_ID = App.class.getName() + "KEY_LOGIN_ID";
	static final String KEY_LOGIN_PSW = App.class.getName() + "KEY_LOGIN_PSW";
	static final String KEY_AREA_PCD = App.class.getName() + "KEY_AREA_PCD";

	public static final String INDEX_MAIN_GROUP_FIRST = App.class.getName() + ".INDEX_MAIN_GROUP_FIRST";
	public static final String INDEX_MAIN_GROUP_SECOND = App.class.getName() + ".INDEX_MAIN_GROUP_SECOND";
	public static final String INDEX_MAIN_GROUP_THIRD = App.class.getName() + ".INDEX_MAIN_GROUP_THIRD";
	public static final String INDEX_MAIN_GROUP_FOURTH = App.class.getName() + ".INDEX_MAIN_GROUP_FOURTH";

	public static final String INDEX_GROUP_FOURTH = App.class.getName() + ".INDEX_GROUP_FOURTH";
	public static final String INDEX_WEIXIN_PAY = App.class.getName() + ".INDEX_WEIXIN_PAY";

	/**
	 * Message codes passed to PageAgent.sendMessage; the user name and nickname updates both send
	 * MESSAGE_NAME_CHANGE, so a receiver cannot tell them apart.
	 */
	public static final int MESSAGE_TOKEN_CHANGE = 1;
	public static final int MESSAGE_IMAGE_CHANGE = 2;
	public static final int MESSAGE_NAME_CHANGE = 3;
	public static final int MESSAGE_TO_MAIN = 4;
	public static final int MESSAGE_TO_FOURTH = 5;
	public static final int MESSAGE_BACKGROUND_CHANGE = 6;
	public static final int MESSAGE_NICKNAME_CHANGE = 7;

	/**
	 * Static so that getVersionName works without an App instance; it stays empty until onCreate
	 * reads the package info.
	 */
	static String versionName = "";
	int versionCode;
	public static AnimationDrawable drawable = null;
	FrameLayout container;
	/**
	 * Receives the update messages; while it is null, the update methods still persist their
	 * changes but notify no one.
	 */
	PageAgent currAgent;
	/**
	 * Set only between onRestore and onResumed; onResumed sets both this and container back to
	 * null.
	 */
	Vector<PageSingle> pagestack;

	UserToken userToken;

	/**
	 * Saves each uncaught exception's stack trace as a file named by its hash, then passes the
	 * exception on to the handler that was installed before it.
	 */
	class ErrorHandler implements Thread.UncaughtExceptionHandler {

		Thread.UncaughtExceptionHandler oldHandler;

		public ErrorHandler(Thread.UncaughtExceptionHandler oldHandler) {

			this.oldHandler = oldHandler;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {

			try {
				// The trace is first written to a fixed temporary file, then renamed using the MD5
				// of its text, so repeats of the same crash map to the same file name.
				String rootpath = Environment.getExternalStorageDirectory()+"/xiaomi/xiaomi/crash.txt";
				FileOutputStream fos = new FileOutputStream(rootpath);
				PrintStream ps = new PrintStream(fos);
				ex.printStackTrace(ps);
				fos.close();
				String content = StringUtils.stringFromFile(rootpath);
				String md5 = Encryptor.md5(content);
				String oldpath = Constants.CRASH_DIR+md5+"upload"+".txt";
				String savepath = Constants.CRASH_DIR+md5+".txt";
				// The trace is kept only if CRASH_DIR holds neither a saved copy nor a copy with
				// the "upload" suffix for the same hash; otherwise the temporary file is deleted.
				// For example, a crash whose hash already has an "upload" file is dropped.
				if (!(new File(oldpath).exists()) && !(new File(savepath).exists())) {
					new File(rootpath).renameTo(new File(savepath));
				}else {
					new File(rootpath).delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs even when saving the trace fails, so the previous handler still receives
				// the crash.
				oldHandler.uncaughtException(thread, ex);
			}
		}
	}

	@Override
	public void onCreate() {

		super.onCreate();
		//加载动画
		App.drawable =  (AnimationDrawable) App.this.getResources().getDrawable(R.drawable.ui_loading);
		// Wraps the current default handler instead of discarding it, so that handler still runs
		// after the trace is saved.
		Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		ErrorHandler newHandler = new ErrorHandler(oldHandler);
		Thread.setDefaultUncaughtExceptionHandler(newHandler);

		try {
			PackageManager pm = getPackageManager();
			// The version is read before the CrashReporter is created, because the reporter is
			// given versionName.
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versionName = pi.versionName;
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		CrashReporter reporter = new CrashReporter(Constants.CRASH_DIR, versionName);
		reporter.start();

		SharedPreferences sf = App.this.getSharedPreferences(APP_SHARENAME, MODE_PRIVATE);
		// A token is restored only from JSON that has all six keys; a missing key or malformed
		// JSON is caught and leaves userToken null, as if logged out.
		String saveLocal = sf.getString(KEY_USER_TOKEN, null);
		if (saveLocal != null) {
			try {
				JSONObject json = new JSONObject(saveLocal);
				int usrid = json.getInt("userid");
				String username = json.getString("username");
				String token = json.getString("token");
				String userphoto = json.getString("userphoto");
				String nickname = json.getString("nickname");
				String userbackg = json.getString("userbackg");
				userToken = new UserToken(usrid, username, token, userphoto, nickname, userbackg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//极光推送
		JPushInterface.setDebugMode(true);
		JPushInterface.init(getApplicationContext());
		//百度地图
		SDKInitializer.initialize(getApplicationContext());
	}

	/**
	 * True only after onRestore has stored a container and a non-empty stack that onResumed has
	 * not yet consumed.
	 */
	boolean canResume() {

		return container != null && pagestack != null && pagestack.size() > 0;
	}

	void onRestore(PageAgent pageAgent) {

		container = pageAgent.container;
		pagestack = pageAgent.pagestack;
	}

	/**
	 * Precondition: canResume() is true, because an empty stack makes get(count - 1) throw and a
	 * null container fails at getParent.
	 */
	void onResumed(PageAgent pageAgent) {

		int count = pagestack.size();
		PageSingle page = pagestack.get(count - 1);
		// When a group is on top, the agent's index comes from findMaxIndex; when a single page is
		// on top, it comes from that page's own pageIndex.
		if (page instanceof PageGroup) {
			PageGroup group = (PageGroup) page;
			pageAgent.pageIndex = group.findMaxIndex();
		} else {
			pageAgent.pageIndex = page.pageIndex;
		}

		// Resumes the pages from the bottom of the stack to the top.
		for (PageSingle instance : pagestack) {
			instance.doResume(pageAgent);
		}
		pageAgent.container = container;
		pageAgent.pagestack = pagestack;
		// The container is detached from its old parent first, so that setContentView can attach
		// it to the new agent.
		ViewGroup group = (ViewGroup) container.getParent();
		group.removeView(container);
		pageAgent.setContentView(container);
		// Clearing both fields makes canResume false, so the same stack is not handed to a second
		// agent.
		container = null;
		pagestack = null;
	}

	/**
	 * 获取版本名称
	 * @return 返回当前版本名称
	 */
	public static String getVersionName() {
		return versionName;
	}

	/**
	 * 获取版本号
	 * @return 当前版本号
	 */
	public int getVersionCode() {
		return versionCode;
	}

	void saveToken() {

		SharedPreferences sf = App.this.getSharedPreferences(APP_SHARENAME, MODE_PRIVATE);
		// A null token stores null, which SharedPreferences treats as removing the key, so the
		// next onCreate restores no token.
		String s = (userToken == null) ? null : userToken.toString();
		SharedPreferences.Editor editor = sf.edit();
		editor.putString(KEY_USER_TOKEN, s);
		editor.commit();
	}

	/**
	 * 修改头像
	 * @param userPhoto 头像之
	 */
	public void updateUserPhoto(String userPhoto) {

		// Does nothing while no user is logged in.
		if (userToken != null) {
			userToken.setUserphoto(userPhoto);
			saveToken();
			if (currAgent != null) {
				currAgent.sendMessage(MESSAGE_IMAGE_CHANGE);
			}
		}
	}

	/**
	 * 修改名字
	 * @param userName 修改名字之
	 */
	public void updateUserName(String userName) {

		if (userToken != null) {
			userToken.setUsername(userName);
			saveToken();
			if (currAgent != null) {
				currAgent.sendMessage(MESSAGE_NAME_CHANGE);
			}
		}
	}

	/**
	 * 修改昵称
	 * @param nickname 修改昵称之
	 */
	public void updateNickname(String nickname) {
		if (userToken != null) {
			userToken.setNickname(nickname);
			saveToken();
			if (currAgent != null) {
				currAgent.sendMessage(MESSAGE_NAME_CHANGE);
			}
		}
	}

	/**
	 * 修改用户中心背景图
	 * @param background 修改背景图之
	 */
	public void updateUserBackground(String background) {

		if (userToken !=null) {
			userToken.setUserbackg(background);
			saveToken();
			if (currAgent != null) {
				currAgent.sendMessage(MESSAGE_BACKGROUND_CHANGE);
			}
		}
	}

	/**
	 * 将用户信息保存
	 * @param userToken 登入之后传来的数据
	 */
	public void setUserToken(UserToken userToken) {

		// Skips only when both the old and new tokens are null, so logging out while already
		// logged out neither writes nor notifies.
		if (userToken != null || this.userToken != null) {
			this.userToken = userToken;
			saveToken();
			if (currAgent != null) {
				currAgent.sendMessage(MESSAGE_TOKEN_CHANGE);
			}
		}
	}

	/**
	 * 获取用户信息
	 * @return 将用户信息返回
	 */
	public UserToken getUserToken() {

		return userToken;
	}

	/**
	 * 更新主页
	 */
	public void updateHomePage() {
		if (currAgent != null) {
			currAgent.sendMessage(MESSAGE_TO_MAIN);
		}
	}

	/**
	 * 更新最后一页
	 */
	public void updateFourthPage() {
		if (currAgent != null) {
			currAgent.sendMessage(MESSAGE_TO_FOURTH);
		}
	}

	/**
	 * 更新界面之
	 * @param pageId
	 */
	public void updateToPage(String pageId) {
		// The string becomes the broadcast action, for example INDEX_MAIN_GROUP_FIRST; only
		// receivers registered for that exact action receive it.
		Intent intent = new Intent(pageId);
		sendBroadcast(intent);
	}

    /**
	 * 设置底部按钮状态
     * @param selectId
     */
	public void setMainGroupChanged (String selectId){
		Intent intent = new Intent(selectId);
		sendBroadcast(intent);
	}

	/** 判断是否第一对打开app  true:第一次打开 false:不是第一次打开*/
	public boolean getFirstStart(){
		SharedPreferences sf = App.this.getSharedPreferences(APP_SHARENAME, MODE_PRIVATE);
		// Defaults to true, so a fresh install reports a first start until setFirstStart(false) is
		// called.
		return sf.getBoolean(IS_FIRSTSTART,true);
	}

	/** 保存是否第一次打开app */
	public void setFirstStart(boolean isStart){
		SharedPreferences sf = App.this.getSharedPreferences(APP_SHARENAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = sf.edit();
		editor.putBoolean(IS_FIRSTSTART,isStart);
		editor.commit();
	}

	/** 返回保存的极光推送ID，没有则返回null*/
	public String getJPushToken(){
		SharedPreferences sf = App.this.getSharedPreferences(APP_SHARENAME, MODE_PRIVATE);
		return sf.getString(KEY_JPUSH_TOKENID,null);
	}



	 /**
     * 保存登录账号；密码不留在本机（清除以前保存的）
     * @param userName
     */
    public void saveLoginId(String userName, String loginPSW) {
    	// A null or empty name returns before anything changes, so any previously stored password
    	// stays in place.
    	if (userName == null || userName.equals("") ) {
    		return;
    	}
		SharedPreferences sp = App.this.getSharedPreferences(APP_SHARENAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(KEY_LOGIN_ID, userName);
		// The loginPSW argument is never stored, and each save removes the stored password, so
		// getLoginPSW then returns an empty string.
		editor.remove(KEY_LOGIN_PSW);
    	editor.commit();
    }

	public String getLoginId() {
		SharedPreferences sp = App.this.getSharedPreferences(APP_SHARENAME, MODE_PRIVATE);
		return sp.getString(KEY_LOGIN_ID, "");
	}
	public String getLoginPSW() {
		SharedPreferences sp = App.this.getSharedPreferences(APP_SHARENAME, MODE_PRIVATE);
		return sp.getString(KEY_LOGIN_PSW, "");
	}


	/**
	 * 获取省市区地址列表
	 */
	List<AreaObject> arealist = null;
	/**
	 * Rebuilds the list from the stored JSON on every call. The JSON holds provinces, each with a
	 * "son" array of cities, each with a "son" array of districts; districts are given null
	 * children. An array with one province, whose "son" holds one city, whose "son" holds one
	 * district, yields a one-element list nested three deep. With nothing stored, the default "[]"
	 * gives an empty list.
	 */
	public List<AreaObject> getAreaPCD() {
		SharedPreferences sf = App.this.getSharedPreferences(APP_SHARENAME, MODE_PRIVATE);
		String area = sf.getString(KEY_AREA_PCD, "[]");

		try {
			arealist = new ArrayList<AreaObject>();
			JSONArray arrayProv = new JSONArray(area);
			for (int index = 0; index < arrayProv.length(); index++) {
				JSONObject jsonProv = arrayProv.getJSONObject(index);
				List<AreaObject> citylist = new ArrayList<AreaObject>();
				JSONArray arrayCity = jsonProv.getJSONArray("son");
				for (int indej = 0; indej < arrayCity.length(); indej++) {
					JSONObject jsonCity = arrayCity.getJSONObject(indej);
					List<AreaObject> distlist = new ArrayList<AreaObject>();
					JSONArray arrayDist = jsonCity.getJSONArray("son");
					for (int indek = 0; indek < arrayDist.length(); indek++) {
						JSONObject jsonDist = arrayDist.getJSONObject(indek);
						AreaObject distObject = new AreaObject(JSONUtils.getJSONInt(jsonDist, "id"),
								JSONUtils.getJSONString(jsonDist, "name"), JSONUtils.getJSONInt(jsonDist, "level"), JSONUtils.getJSONInt(jsonDist, "upid"), null);
						distlist.add(distObject);
					}
					AreaObject cityObject = new AreaObject(JSONUtils.getJSONInt(jsonCity, "id"),
							JSONUtils.getJSONString(jsonCity, "name"), JSONUtils.getJSONInt(jsonCity, "level"), JSONUtils.getJSONInt(jsonCity, "upid"), distlist);
					citylist.add(cityObject);
				}
				AreaObject provObject = new AreaObject(JSONUtils.getJSONInt(jsonProv, "id"),
						JSONUtils.getJSONString(jsonProv, "name"), JSONUtils.getJSONInt(jsonProv, "level"), JSONUtils.getJSONInt(jsonProv, "upid"), citylist);
				arealist.add(provObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arealist;
	}

	public void setAreaPCD(String area) {
		SharedPreferences sf = App.this.getSharedPreferences(APP_SHARENAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = sf.edit();
		editor.putString(KEY_AREA_PCD, area);
		editor.commit();
	}
	
	/**
	 * This value and the cache, bank, type and order values below are kept only in memory, not in
	 * preferences, so they are lost when the process ends.
	 */
	String paymoney="0";
	/**传递支付价格*/
	public void setPayMoney(String paymoney){
		this.paymoney=paymoney;
	}
	
	/**
	 * 获取支付价格
	 * @return
	 */
	public String getPayMoney() {
		return paymoney;
	}
	
	/**
	 * Holds whatever size the caller last set; it stays 0 until setCacheSize is called.
	 */
	long cacheSize = 0;
	public void setCacheSize(long size) {
		this.cacheSize = size;
	}
	public long getCacheSize() {
		return cacheSize;
	}
	
	
	
	/**
	 * Stays -1 until setBankId is called; typeId and orderId below use the same default.
	 */
	int bankid = -1;
	/**传递选中的银行ID
	 */
	public void setBankId(int bandid){
		this.bankid = bandid;	
	}
	
	public int getBankId() {
		return bankid;
	}
	
	
	
	int typeId = -1;
	/**传递支付的类型
	 */
	public void setPayStypeId(int typeId) {
		this.typeId = typeId;
	}
	public int getPayStypeId() {
		return typeId;
	}
	
	
	
	int orderId = -1;
	/**传递订单ID*/
	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}
	public int getOrderId() {
		return orderId;
	}
	

}
