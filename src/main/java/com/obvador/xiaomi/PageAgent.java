/*
 * Hosts every screen of the app inside one Activity. Each page is a PageSingle created by
 * reflection and kept in pagestack, and its decorView is layered into a single FrameLayout
 * container. startPagementForResult pushes pages and slides them in. destroyInstance pops them
 * with a reverse slide and removes their views once the animation delay has passed. Lifecycle
 * calls, the back key and activity results go to the top page or to the page whose index matches.
 * Push extras are routed by their topage code, detouring through LoginPage when a login is needed
 * and finishing the route in onPagementResult.
 */
package com.obvador.xiaomi;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.obvador.xiaomi.dialog.AlertDialog;
import com.obvador.xiaomi.pages.AfterProgress;
import com.obvador.xiaomi.pages.BillDetailsPage;
import com.obvador.xiaomi.pages.ElectronSignPage;
import com.obvador.xiaomi.pages.GuidePage;
import com.obvador.xiaomi.pages.LoginPage;
import com.obvador.xiaomi.pages.MainGroup;
import com.obvador.xiaomi.pages.MyOrdersPage;
import com.obvador.xiaomi.pages.MyPartTimePage;
import com.obvador.xiaomi.pages.PasswordSetPage;
import com.obvador.xiaomi.pages.PerfectInformationOne;
import com.obvador.xiaomi.pages.SchoolIousPage;
import com.obvador.xiaomi.pages.WebViewPage;
import com.obvador.xiaomi.tools.AreaLoader;
import com.obvador.xiaomi.tools.JPushTagLoader;
import com.obvador.xiaomi.tools.JSONUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import org.json.JSONObject;

public class PageAgent extends Activity implements PageInterface,AreaLoader.OnAreaListener,JPushTagLoader.OnJPushTagListener{	
	//消息Handler
	final int REQUEST_GESTURE=1;
	/**
	 * Request code used when push routing opens LoginPage. onPagementResult matches it to finish
	 * the pending route stored in topage, id, secondid and pageurl.
	 */
	private final static int REQUEST_LOGIN = 3;  
	/**
	 * Created during field initialisation on the main thread, so the delayed Finallize and
	 * FinishTask runnables run on the UI thread.
	 */
	Handler uiHandler=new Handler();
	
	/**
	 * Incremented before each new page is set up, so every page gets a distinct index that
	 * onActivityResult later uses to route results back.
	 */
	int									pageIndex		= 0;
	/**
	 * Slide length passed to doSlide. It is also the delay before a closed page's view is removed,
	 * so the view stays in the container until its exit slide has run.
	 */
	int									animation		= 360;
	/**
	 * True between onResume and onPause. Pages receive doFocus only while this is true.
	 */
	boolean								isResumed		= false;
	/**
	 * Back-key state shared by onKeyDown and onKeyUp. True means neither a dialog nor the top page
	 * consumed the key, so onKeyUp treats the press as an exit attempt.
	 */
	boolean								onBackcode		= false;
	/**
	 * Page that received the back key down. onKeyUp sends the matching key up to this same page.
	 */
	PageSingle							eventPage		= null;
	/**
	 * Top dialog captured on key down. onKeyUp delivers the key up to it and then clears it.
	 */
	PageDialog							keyDialog		= null;
	FrameLayout							container		= null;
	/**
	 * Page stack with the bottom page at index 0 and the top page at the end. It stays null when
	 * the app state is handed to App.onResumed instead of being built here.
	 */
	Vector<PageSingle>					pagestack		= null;
	/**
	 * Cleared when a REQUEST_GESTURE result arrives in onActivityResult.
	 */
	boolean 							startGesture 	= false;//是否已启动手势检查
	
	// 地区坐标
	AreaLoader 							areaLoader 		= new AreaLoader();
	JPushTagLoader						jptagLoader		= new JPushTagLoader();
	
	
	
	private IWXAPI api;
	AlertDialog dialog = null;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		api.registerApp("YOUR_WECHAT_APP_ID");
		
		dialog = new AlertDialog(this);
		App app=(App)getApplication();
		// When the App reports restorable state, this Activity is passed to app.onResumed, and the
		// stack, container and first page are not set up here.
		if (app.canResume()){
			app.onResumed(this);
		} else {
			pagestack=new Vector<PageSingle>();
			container = new FrameLayout(getApplicationContext());
			setContentView(container);
			
			// 启动第一个页面
			Class<? extends PageSingle> openObject=app.getFirstStart()?GuidePage.class:MainGroup.class;
			// The guide page opens on first start, otherwise MainGroup. Because the stack is still
			// empty, this page is slid in without the animation length.
			PageIntent intent = new PageIntent(PageAgent.this, openObject);
			startPagement(intent);
			
			// The loading overlay is added after the first page, so it sits above that page in the
			// container and fades out over it.
			startAnimation();
		}
		// Registered on the App so other code can reach the live agent; onDestroy clears it.
		app.currAgent=this;
		//设置地区监听
		areaLoader.setOnAreaListener(this);
		//设置信息感应器
		jptagLoader.setJPushTagListener(this);
		
		//处理推送消息跳转
		showImDialog(getIntent().getExtras());
	}
	
	/**
	 * Holds the splash image so the fade-out end can release it.
	 */
	Bitmap bitmap=null;
	/**
	 * 启动动画
	 */
	public void startAnimation(){

		FrameLayout.LayoutParams frameLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		final FrameLayout startView=(FrameLayout)getLayoutInflater().inflate(R.layout.loading_page,null);
		// Inserting at the current child count places the overlay above all page views.
		container.addView(startView,container.getChildCount(), frameLayout);
		
		final ImageView loadImage=(ImageView)startView.findViewById(R.id.loadingImage);
		
		try {
			InputStream is=getResources().openRawResource(R.drawable.ic_app_loading);
			bitmap=BitmapFactory.decodeStream(is);
			is.close();
			loadImage.setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Consumes every touch while the overlay is present, so the page beneath can't be tapped
		// during the splash.
		startView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		
		AnimatorSet mAnimatorSetImg=new AnimatorSet();
		// Fades alpha from 1 to 0. With a 100 ms start delay and a 2500 ms duration, the overlay
		// is removed about 2.6 s after start.
		mAnimatorSetImg.playTogether(ObjectAnimator.ofFloat(startView, "alpha", 1f, 0f));
		mAnimatorSetImg.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// Detaches the bitmap from the view before recycling it, so the ImageView never
				// draws a recycled bitmap. The overlay is then dropped from the container.
				loadImage.setImageBitmap(null);
				bitmap.recycle();
				bitmap=null;
                container.removeView(startView);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		
		mAnimatorSetImg.setStartDelay(100);
		mAnimatorSetImg.setDuration(2500);
		mAnimatorSetImg.start();
	}
	
	/**
	 * 接收地区坐标
	 */
	@Override
	public void onAreaListener(String area) {
		App app=(App)getApplication();
		// Stores the area string on the App for other code to read.
		app.setAreaPCD(area);
	}
	
	/**
	 * 接收推送标签
	 */
	@Override
	public void onTagListener(String push_tags) {
		// Wraps the single tag string in an ordered set because JPushInterface.setTags takes a
		// set. The result callback is left empty.
		Set<String> tag_sets = new LinkedHashSet<String>();  
        tag_sets.add(push_tags); 
        JPushInterface.setTags(PageAgent.this, tag_sets, new TagAliasCallback(){
			@Override
			public void gotResult(int arg0, String arg1,Set<String> arg2) {
			}
		});
	}
	
	/**
	 * Static flag set true in onResume and false in onPause, readable without a reference to this
	 * instance.
	 */
	public static boolean isForeground = false;
	@Override
	public void onResume() {
		isForeground = true;
		super.onResume();
		JPushInterface.onResume(this);
		isResumed=true;
		// Only the top page is told to take focus; pages beneath it stay paused.
		PageSingle topInstance=getTopInstance();
		if(null!=topInstance)
			topInstance.doFocus();
		
		//开启信息收集器
		areaLoader.startAreaLoading();
		//开启推送信息收集
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		// Tag loading starts with the current user token, which is null when no one is logged in.
		jptagLoader.startTagLoading(user);
	}
	
    @Override
    public void onPause() {
    	// Mirror of onResume: both loaders stop and the top page pauses before super.onPause runs.
    	JPushInterface.onPause(this);
    	isForeground = false;
    	//停止定位
    	areaLoader.pauseAreaLoading();
    	//停止信息收集
    	jptagLoader.pauseTagLoading();
    	isResumed=false;
    	PageSingle topInstance=getTopInstance();
    	if(null!=topInstance)
    		topInstance.doPause();

    	super.onPause();
    }
    
	@Override
	public void onDestroy() {
		App app=(App)getApplication();
		app.currAgent=null;
		// When the App can't restore state, FinishTask tears down the leftover pages 2000 ms later
		// on uiHandler.
		if(!app.canResume()){
			uiHandler.postDelayed(new FinishTask(), 2000);
		}
		super.onDestroy();
	}
	
    
    /**
     *  接收信息对象
     */
    int id = -1;
    /**
     * Push routing values are kept as fields, not locals, so that after a login detour
     * onPagementResult can finish the same route with the saved values.
     */
    int secondid = -1;
    int isneedlogin = -1;
    int topage = -1;
    String pageurl = "";
    /**
     * Parses the JPush extra JSON from a launch or new intent and opens the page chosen by its
     * topage code. Code 1 opens a WebViewPage with the decoded pageurl, and code 2 does the same
     * with userid and token appended. Codes 10 to 52 open fixed pages. A missing or unknown code
     * opens nothing. Any parse or decode error is caught and printed, leaving the current page
     * unchanged.
     */
    public void showImDialog(Bundle bundle){
	    	if(null!=bundle && bundle.containsKey(JPushInterface.EXTRA_EXTRA)){
	    		String extras=bundle.getString(JPushInterface.EXTRA_EXTRA);
	    		// Skips null extras and an empty JSON object, so pushes without routing data open
	    		// nothing.
	    		if(extras!=null&&!extras.equals("{}")){
	    			try {
						JSONObject json=new JSONObject(extras);
						String title = bundle.getString(JPushInterface.EXTRA_ALERT);
						id = JSONUtils.getJSONInt(json,"id");
						secondid = JSONUtils.getJSONInt(json,"secondid");
						
						isneedlogin = JSONUtils.getJSONInt(json,"isneedlogin");
						topage = JSONUtils.getJSONInt(json,"topage");
						// The page URL arrives URL-encoded and is decoded as UTF-8 before use. The
						// alert text becomes the web page title.
						pageurl = URLDecoder.decode(JSONUtils.getJSONString(json,"pageurl"),"UTF-8");
						App app = (App) getApplication();
						UserToken user = app.getUserToken();
						if (topage == 1) {
							PageIntent intent = new PageIntent(PageAgent.this, WebViewPage.class);
							Bundle extr = new Bundle();
							extr.putString("title",title);
							extr.putString("url",pageurl);
							extr.putBoolean("isShare",false);
							intent.setExtras(extr);
							startPagement(intent);

						}else if(topage == 2){
							// Code 2 always requires a login regardless of isneedlogin. Without a
							// token, LoginPage opens with REQUEST_LOGIN instead.
							if(app.getUserToken()==null){
								PageIntent intent = new PageIntent(PageAgent.this, LoginPage.class);
								startPagementForResult(intent, REQUEST_LOGIN);
							}else{
								PageIntent intent = new PageIntent(PageAgent.this, WebViewPage.class);
								Bundle extr = new Bundle();
								extr.putString("title","title");
								// Credentials are appended with "&". For example, pageurl "x?a=1"
								// with userid 7 and token t becomes "x?a=1&userid=7&token=t", so
								// pageurl is expected to carry a query string already.
								extr.putString("url",(topage == 1)?pageurl:pageurl+"&userid="+user.getUserid()+"&token="+user.getToken());
								extr.putBoolean("isShare",false);
								intent.setExtras(extr);
								startPagement(intent);
							
							}
						}else if(topage == 10){ //自我资料填写完善跳转类型
							// The same two-level check repeats for each code below. isneedlogin 1
							// with no token detours through login; any other isneedlogin value
							// opens the page directly.
							if(isneedlogin == 1){
								if(app.getUserToken()==null){
									PageIntent intent = new PageIntent(PageAgent.this, LoginPage.class);
									startPagementForResult(intent, REQUEST_LOGIN);
								}else{
									
									PageIntent intent = new PageIntent(PageAgent.this, PerfectInformationOne.class);
									Bundle extr = new Bundle();
									// Codes 10 and 30 differ only in the styeId passed to
									// PerfectInformationOne: 1 here, 2 for code 30.
									extr.putInt("styeId",1);
									intent.setExtras(extr);
									startPagement(intent);
								}
							}else{
								PageIntent intent = new PageIntent(PageAgent.this, PerfectInformationOne.class);
								Bundle extr = new Bundle();
								extr.putInt("styeId",1);
								intent.setExtras(extr);
								startPagement(intent);
							}
						}
						else if(topage == 11) //住宿协议页面跳转。
						{
							if(isneedlogin == 1){
								if(app.getUserToken()==null){
									PageIntent intent = new PageIntent(PageAgent.this, LoginPage.class);
									startPagementForResult(intent, REQUEST_LOGIN);
								}else{
									PageIntent intent = new PageIntent(PageAgent.this, ElectronSignPage.class);
									Bundle extr = new Bundle();
									extr.putInt("commitId",1);
									intent.setExtras(extr);
									startPagement(intent);
								}
							}else{
								PageIntent intent = new PageIntent(PageAgent.this, ElectronSignPage.class);
								Bundle extr = new Bundle();
								extr.putInt("commitId",1);
								intent.setExtras(extr);
								startPagement(intent);
							}
							
						}
						else if(topage == 12) //账户明布
						{
							if(isneedlogin == 1){
								if(app.getUserToken()==null){
									PageIntent intent = new PageIntent(PageAgent.this, LoginPage.class);
									startPagementForResult(intent, REQUEST_LOGIN);
								}else{
									PageIntent intent = new PageIntent(PageAgent.this, BillDetailsPage.class);
									startPagement(intent);
								}
							}else{
								PageIntent intent = new PageIntent(PageAgent.this, BillDetailsPage.class);
								startPagement(intent);
							}
							
						}
						else if(topage == 30){
							if(isneedlogin == 1){
								if(app.getUserToken()==null){
									PageIntent intent = new PageIntent(PageAgent.this, LoginPage.class);
									startPagementForResult(intent, REQUEST_LOGIN);
								}else{
									
									PageIntent intent = new PageIntent(PageAgent.this, PerfectInformationOne.class);
									Bundle extr = new Bundle();
									extr.putInt("styeId",2);
									intent.setExtras(extr);
									startPagement(intent);
								}
							}else{
								PageIntent intent = new PageIntent(PageAgent.this, PerfectInformationOne.class);
								Bundle extr = new Bundle();
								extr.putInt("styeId",2);
								intent.setExtras(extr);
								startPagement(intent);
							}
						}
						else if(topage == 31){
							if(isneedlogin == 1){
								if(app.getUserToken()==null){
									PageIntent intent = new PageIntent(PageAgent.this, LoginPage.class);
									startPagementForResult(intent, REQUEST_LOGIN);
								}else{
									
									PageIntent intent = new PageIntent(PageAgent.this, ElectronSignPage.class);
									Bundle extr = new Bundle();
									extr.putInt("commitId",2);
									// The push id is forwarded as order_id. Code 33 also forwards
									// secondid as refundid.
									extr.putInt("order_id", id);
									intent.setExtras(extr);
									startPagement(intent);
								}
							}else{
								PageIntent intent = new PageIntent(PageAgent.this, ElectronSignPage.class);
								Bundle extr = new Bundle();
								extr.putInt("commitId",2);
								extr.putInt("order_id", id);
								intent.setExtras(extr);
								startPagement(intent);
							}
						}
						else if(topage == 32)
						{
							if(isneedlogin == 1){
								if(app.getUserToken()==null){
									PageIntent intent = new PageIntent(PageAgent.this, LoginPage.class);
									startPagementForResult(intent, REQUEST_LOGIN);
								}else{
									
							    	PageIntent intent = new PageIntent(PageAgent.this, MyOrdersPage.class);
									startPagement(intent);
								}
							}else{
								PageIntent intent = new PageIntent(PageAgent.this, MyOrdersPage.class);
								startPagement(intent);
							}
						}
						else if(topage == 33){
							if(isneedlogin == 1){
								if(app.getUserToken()==null){
									PageIntent intent = new PageIntent(PageAgent.this, LoginPage.class);
									startPagementForResult(intent, REQUEST_LOGIN);
								}else{
									
							    	PageIntent intent = new PageIntent(PageAgent.this, AfterProgress.class);
							    	Bundle extr = new Bundle();
							    	extr.putInt("order_id", id);
							    	extr.putInt("refundid", secondid);
							    	intent.setExtras(extr);
									startPagement(intent);
								}
							}else{
								PageIntent intent = new PageIntent(PageAgent.this, AfterProgress.class);
								Bundle extr = new Bundle();
								extr.putInt("order_id", id);
						    	extr.putInt("refundid", secondid);
								intent.setExtras(extr);
								startPagement(intent);
							}
						}
						else if(topage == 34){
						}
						
						else if(topage == 35)
						{
							if(isneedlogin == 1){
								if(app.getUserToken()==null){
									PageIntent intent = new PageIntent(PageAgent.this, LoginPage.class);
									startPagementForResult(intent, REQUEST_LOGIN);
								}else{                     
							    	 
							    	PageIntent intent = new PageIntent(PageAgent.this, SchoolIousPage.class);
									startPagement(intent);
							    
								}
							}else{
								 
								PageIntent intent = new PageIntent(PageAgent.this, SchoolIousPage.class);
								startPagement(intent);
							}
						}
						 
						 
						else if(topage == 36)
						{
							if(isneedlogin == 1){
								if(app.getUserToken()==null){
									PageIntent intent = new PageIntent(PageAgent.this, LoginPage.class);
									startPagementForResult(intent, REQUEST_LOGIN);
								}else{
								   
							    	PageIntent intent = new PageIntent(PageAgent.this, PasswordSetPage.class);
									startPagement(intent);
									
								}
							}else{
								PageIntent intent = new PageIntent(PageAgent.this, PasswordSetPage.class);
								startPagement(intent);
							}
						}
						else if(topage == 50){
							// Code 50 opens no page. It asks the App to switch MainGroup to
							// App.INDEX_MAIN_GROUP_SECOND, after a login detour when one is
							// needed.
							if(isneedlogin == 1){
								if(app.getUserToken() == null){
									PageIntent intent = new PageIntent(PageAgent.this, LoginPage.class);
									startPagementForResult(intent, REQUEST_LOGIN);
								}else{
									//发布兼职
									app.setMainGroupChanged(App.INDEX_MAIN_GROUP_SECOND);
								}
							}else{
								//发布兼职
								app.setMainGroupChanged(App.INDEX_MAIN_GROUP_SECOND);
							}
						}else if(topage == 51){
							if(isneedlogin ==1){
								if(app.getUserToken() == null){
									PageIntent intent = new PageIntent(PageAgent.this, LoginPage.class);
									startPagementForResult(intent, REQUEST_LOGIN);
								}else{
									//我的兼职
									PageIntent intent = new PageIntent(PageAgent.this, MyPartTimePage.class);
									startPagement(intent);
								}
							}else{
								//我的兼职
								PageIntent intent = new PageIntent(PageAgent.this, MyPartTimePage.class);
								startPagement(intent);
							}
						}else if(topage == 52){
							if(isneedlogin ==1){
								if(app.getUserToken() == null){
									PageIntent intent = new PageIntent(PageAgent.this, LoginPage.class);
									startPagementForResult(intent, REQUEST_LOGIN);
								}else{
									//我的兼职
									PageIntent intent = new PageIntent(PageAgent.this, MyPartTimePage.class);
									startPagement(intent);
								}
							}else{
								//我的兼职
								PageIntent intent = new PageIntent(PageAgent.this, MyPartTimePage.class);
								startPagement(intent);
							}
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
	    		}
	    	}
    }
    
    
    
	
    @Override
    public void onNewIntent(Intent intent) {
    	// Routes pushes that arrive while the Activity already exists, then stores the new intent
    	// so getIntent returns the latest one.
    	showImDialog(intent.getExtras());
    	setIntent(intent);
    }
    
    /**
     * Finishes a push route that stopped at LoginPage. When LoginPage returns RESULT_OK with a
     * true "login" extra, the saved topage opens the same target a logged-in user would have
     * reached, using the token that is now present. Cancelled or failed logins drop the route.
     */
    @Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
    	//接收登录操作返回
    		if(requestCode == REQUEST_LOGIN && resultCode == RESULT_OK){
    			if(data != null && data.getBoolean("login")){
    				App app = (App) getApplication();
    				UserToken user = app.getUserToken();
    				
    				if(topage == 2){
    					PageIntent intent = new PageIntent(PageAgent.this, WebViewPage.class);
    					Bundle extr = new Bundle();
    					extr.putString("title","title");
    					extr.putString("url",(topage == 1)?pageurl:pageurl+"&userid="+user.getUserid()+"&token="+user.getToken());
    					extr.putBoolean("isShare",false);
    					intent.setExtras(extr);	
    					startPagement(intent);
    				}
    				else if(topage == 10)
    				{
    					PageIntent intent = new PageIntent(PageAgent.this, PerfectInformationOne.class);
						Bundle extr = new Bundle();
						extr.putInt("styeId",1);
						intent.setExtras(extr);	
						startPagement(intent);
    				}
    				else if(topage == 11) //住宿协议页面跳转。
    				{
	    				PageIntent intent = new PageIntent(PageAgent.this, ElectronSignPage.class);
						Bundle extr = new Bundle();
						extr.putInt("commitId",1);
						intent.setExtras(extr);	
						startPagement(intent);
    				}  
    				else if(topage == 12) //账户明布
					{
						PageIntent intent = new PageIntent(PageAgent.this, BillDetailsPage.class);
						Bundle extr = new Bundle();
						// On this path BillDetailsPage also receives topage 1 in its extras, which
						// the direct route does not pass.
						extr.putInt("topage",1);
						intent.setExtras(extr);	
						startPagement(intent);
					}
					else if(topage == 30){
						PageIntent intent = new PageIntent(PageAgent.this, PerfectInformationOne.class);
						Bundle extr = new Bundle();
						extr.putInt("styeId",2);
						intent.setExtras(extr);	
						startPagement(intent);
					}
					else if(topage == 31){
						
						PageIntent intent = new PageIntent(PageAgent.this, ElectronSignPage.class);
						Bundle extr = new Bundle();
						extr.putInt("commitId",2);
						extr.putInt("order_id", id);
						intent.setExtras(extr);	
						startPagement(intent);
					}
					else if(topage == 32)
					{
						
				    	PageIntent intent = new PageIntent(PageAgent.this, MyOrdersPage.class);
						startPagement(intent);
					}
					else if(topage == 33){
				    	PageIntent intent = new PageIntent(PageAgent.this, AfterProgress.class);
				    	Bundle extr = new Bundle();
				    	extr.putInt("order_id", id);
				    	extr.putInt("refundid", secondid);
				    	intent.setExtras(extr);
						startPagement(intent);
					}
					else if(topage == 34){
					}
					
					else if(topage == 35)
					{
                         
						PageIntent intent = new PageIntent(PageAgent.this, SchoolIousPage.class);
						startPagement(intent);
					}
					 
					 
					else if(topage == 36)
					{
					   
						PageIntent intent = new PageIntent(PageAgent.this, PasswordSetPage.class);
						startPagement(intent);
					}
					else if(topage == 50){
						//发布兼职
						app.setMainGroupChanged(App.INDEX_MAIN_GROUP_SECOND);
					}else if(topage == 51){
						//我的兼职
						PageIntent intent = new PageIntent(PageAgent.this, MyPartTimePage.class);
						startPagement(intent);
					}else if(topage ==52){
						//我的兼职
						PageIntent intent = new PageIntent(PageAgent.this, MyPartTimePage.class);
						startPagement(intent);
					}
    			}
    		}
			

    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	App app=(App)getApplication();
    	// Hands this Activity to App.onRestore whenever state is saved. On the next onCreate,
    	// app.canResume decides between restoring and building afresh.
    	app.onRestore(this);
    }
	
	/**
	 * Broadcasts to every stacked page from bottom to top, not only the visible one.
	 */
	void sendMessage(int msg) {
		for (PageSingle single : pagestack) {
			single.onMessage(msg);
		}
	}
	
	void showDialog(PageDialog pageDialog) {
		// -1 is MATCH_PARENT for both sides, so the dialog covers the whole container above the
		// pages present when it is shown.
		android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
		container.addView(pageDialog.container, params);
	}
	
	void hideDialog(PageDialog pageDialog) {
		container.removeView(pageDialog.container);
	}
	
	/**
	 * Stops at one page, so the bottom page always survives. The top is re-read on each pass
	 * because closing a page may also close pages beneath it.
	 */
	void destoryAll(){
		// 关闭一页时可能连带关闭下层页面(转交结果后close),故每次取当前栈顶
		while(pagestack.size()>1){
			destroyInstance(getTopInstance());
		}
	}

	/**
	 * Ignores pages no longer on the stack. Closing the top page slides the page below back in,
	 * pauses and closes the top, and refocuses the page below if resumed. Closing the last page
	 * finishes the Activity. A page below the top is closed with no animation, and its view is
	 * removed on a later pass of the UI loop.
	 */
	void destroyInstance(PageSingle instance) {
		if(pagestack.contains(instance)){
			PageSingle toppage = getTopInstance();
			if(toppage==instance){
				PageSingle prepage=getPreInstance();
				if(null!=prepage){
					prepage.doSlide(true, 0, animation);
					toppage.doSlide(false, 2, animation);
					toppage.doPause();
					toppage.doClose();
					if(isResumed)
						prepage.doFocus();
				}else{
					toppage.doPause();
					toppage.doClose();
					this.finish();
				}
				pagestack.remove(instance);
				// 关闭时转交结果的下层页面若已一并关闭,改由新的栈顶显示
				PageSingle newtop=getTopInstance();
				// If closing the top page also closed the page under it, the new top is a
				// different page. That page must then be slid in and focused itself.
				if(null!=newtop&&newtop!=prepage){
					newtop.doSlide(true, 0, animation);
					if(isResumed)
						newtop.doFocus();
				}
				
				// 动画结束后再移除页面视图
				uiHandler.postDelayed(new Finallize(instance),animation);
			} else {
				instance.doPause();
				instance.doClose();
				pagestack.remove(instance);
				
				uiHandler.post(new Finallize(instance));
			}
		}
	}
	
	/**
	 * Returns the second page from the top, or null when fewer than two pages are stacked.
	 */
	PageSingle getPreInstance(){
		int count = pagestack.size();
		if (count>1) {
			return pagestack.get(count-2);
		} else {
			return null;
		}
	}

	/**
	 * Returns null on an empty stack; callers check for that before use.
	 */
	PageSingle getTopInstance() {
		int count = pagestack.size();
		if (count>0) {
			return pagestack.get(count-1);
		} else {
			return null;
		}
	}
	
	/**
	 * -1 marks a page opened without expecting a result.
	 */
	public void startPagement(PageIntent intent) {
		startPagementForResult(intent, -1);
	}
	
	/**
	 * Builds the page by reflection, so every page class needs a public no-argument constructor.
	 * Any failure, including one thrown from doSetup or doBuild, is rethrown as a
	 * RuntimeException. The order is fixed: doSetup runs first, then the view goes into the
	 * container and the page onto the stack before doBuild, and slide and focus come last.
	 */
	public void startPagementForResult(PageIntent intent,int requestCode) {
		try {
			pageIndex++;
			PageSingle oldInstance = getTopInstance();
			Constructor<? extends PageSingle> constructor = intent.openObject.getConstructor();
			PageSingle newInstance = constructor.newInstance();
			newInstance.extrasData = intent.extrasData;
			newInstance.callObject = intent.callObject;
			newInstance.requestCode = requestCode;
			newInstance.doSetup(pageIndex, this);
			
			android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
			int count = container.getChildCount();
			// Adding at the current child count stacks the new page's view above everything else
			// in the container, including any dialogs shown earlier.
			container.addView(newInstance.decorView, count, params);
			pagestack.add(newInstance);
			newInstance.doBuild();
			if (null==oldInstance) {
				// The first page slides in with 0 in place of the animation length. Later pages
				// slide in while the old top slides out, both using animation.
				newInstance.doSlide(true, 1, 0);
			} else {
				newInstance.doSlide(true, 1, animation);
				oldInstance.doSlide(false, 0, animation);
			}
			// The old page is paused and the new one focused only while resumed. Otherwise
			// onResume focuses whatever is on top when it runs.
			if(isResumed){
				if(null!=oldInstance)
					oldInstance.doPause();
				newInstance.doFocus();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 回传处理
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The bits above 16 carry a page index and the low 16 bits carry that page's own code. For
		// example, 196613 gives resultIndex 3 and code 5. Zero means the request did not come from
		// a page.
		int resultIndex=requestCode>>16;
		if(resultIndex>0){
			PageSingle target=null;
			Iterator<PageSingle> iterator=pagestack.iterator();
			while(iterator.hasNext()){
				PageSingle pagement=iterator.next();
				Log.i("---", "debug");
				// A PageGroup is asked to search its own pages by index, so pages nested inside a
				// group can receive results.
				if(pagement instanceof PageGroup){
					PageGroup group = (PageGroup) pagement;
					target = group.findPageByIndex(resultIndex);
				}else{
					if(pagement.pageIndex==resultIndex){
						target=pagement;
					}
				}
				if(null!=target)
					break;
			}
			if(null!=target){
				// Only the first matching page receives the result; with no match the result is
				// dropped.
				target.onActivityResult(requestCode&0XFFFF,resultCode, data);
			}
		}else{
			switch(requestCode){
			case REQUEST_GESTURE:{
				startGesture=false;
				break;
			}
			}
		}
	}
	
	long oldTime = 0;//记录第一次按下返回键的时候所point的时间
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Key down only records who should handle the back key; the exit decision waits for
			// onKeyUp. A top dialog always consumes the key; otherwise the return value of the
			// page's onKeyDown decides.
			if(keyCode == KeyEvent.KEYCODE_BACK) {
				onBackcode=true;
					eventPage=getTopInstance();
					if(null!=eventPage)
						keyDialog=eventPage.getTopDialog();
					if(null!=keyDialog){
						keyDialog.onKeyDown(keyCode, event);
						onBackcode=false;
					} else if(null!=eventPage){
						onBackcode=!eventPage.onKeyDown(keyCode, event);
					}
					// With the key unconsumed, eventPage is cleared so onKeyUp falls through to
					// the exit check.
					if(onBackcode)
						eventPage=null;
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Exactly one target gets the key up: the dialog captured at key down, else the page, else
		// the double-press exit. All state is reset afterwards, so a key up without a matching key
		// down does nothing.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(null!=keyDialog) {
				keyDialog.onKeyUp(keyCode, event);
			} else if(null!=eventPage) {
				eventPage.onKeyUp(keyCode, event);
			} else if(onBackcode){
				long newTime=System.currentTimeMillis();
				// Two unconsumed presses within 2000 ms finish the Activity and end the process.
				// Otherwise a toast asks for another press. The time of this press is saved either
				// way.
				if(newTime-oldTime<2000){
					this.finish();
					System.exit(0);
				}else{
					Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				}
				oldTime = System.currentTimeMillis();
			}
			onBackcode=false;
			keyDialog=null;
			eventPage=null;
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}
	
	/**
	 * 移除页面视图
	 */
	class Finallize implements Runnable{
		/**
		 * The page whose view is removed; it has already left pagestack when this runs.
		 */
		PageSingle instance;
		
		public Finallize(PageSingle instance) {
			this.instance = instance;
		}

		@Override
		public void run() {
			// Detaches the page's view from the container, then empties that view of its children.
			container.removeView(instance.decorView);
			instance.decorView.removeAllViews();
		}
	}

	/**
	 * 销毁剩余页面
	 */
	class FinishTask implements Runnable{
		@Override
		public void run() {
			if(null!=pagestack){
				// Iterates over a copy because destroyInstance removes entries from pagestack
				// during the loop.
				for (PageSingle instance : new Vector<PageSingle>(pagestack)) {
					destroyInstance(instance);
				}
			}
		}
	}
}
