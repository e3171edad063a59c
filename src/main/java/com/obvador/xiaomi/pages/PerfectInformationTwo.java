/*
 * Second step of a profile form: the user picks an area, then a school within that area and an
 * entry year from server-filled dialogs, types a dormitory address, and submits. On build it loads
 * any values already saved for this step. That response fills the texts and the districtid and
 * schoolid fields, which the school picker and submit read later. Every request has the same
 * shape: check the network, show a loader, post, and send both callbacks into one handler that
 * treats error_code 0 as success and 2 as an expired login. A successful submit opens
 * PerfectInformationThree, and its OK result is passed back up and closes this page.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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
import com.obvador.xiaomi.dialog.AreaObject;
import com.obvador.xiaomi.dialog.AreaSelectDialog;
import com.obvador.xiaomi.dialog.ListSelectDialog;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.dialog.SelectObject;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PerfectInformationTwo extends PageSingle {
	
	/**
	 * Request codes matched in onPagementResult: REQUEST_LOGIN reloads this step after a login,
	 * and REQUEST_TO_THREE forwards the next page's result.
	 */
	private final static int REQUEST_LOGIN = 1;
	private final static int REQUEST_TO_THREE = 2;
	
	TextView areaText = null;
	TextView schoolText = null;
	
	TextView comingText = null;
	EditText dromitoryEdit = null;
	
	ImageView loadImage = null;
	
	AreaSelectDialog areaDialog = null;
	ListSelectDialog schoolDialog = null;
	ListSelectDialog timeDialog = null;
	LoadingDialog loadDialog = null;
	
	/**
	 * Both lists are rebuilt from scratch on each school or year response, so a failed request
	 * leaves an empty list rather than the previous one.
	 */
	List<SelectObject> schoollist = null;
	List<SelectObject> yearlist = null;
	
	//所在地区id，默认无
	int districtid = 0;
	//所在学校id，默认无
	int schoolid = 0;
	/**
	 * Read from the extras at build and passed on unchanged to PerfectInformationThree; it is -1
	 * only until onBuild runs.
	 */
	int styeId = -1;
	
	TextView returnText = null;
	/**
	 * Shown instead of the form when there is no network; returnText retries getPerfectData.
	 */
	FrameLayout networkFrame = null;
	LinearLayout linear = null;
	
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.perfect_information_two);
		
		// The dialogs are created once and reused; their select listeners are attached below and
		// stay for the page's life.
		areaDialog = new AreaSelectDialog(this);
		schoolDialog = new ListSelectDialog(this);
		timeDialog = new ListSelectDialog(this);
		loadDialog = new LoadingDialog(this);
		
		//获取前一页数据
		Bundle bundle = getExtras();
		// No default is given, so a missing key yields getInt's 0.
		styeId = bundle.getInt("styeId");
				
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		
		linear = (LinearLayout) findViewById(R.id.linear);	
		// Installs keyboard-hiding touch listeners on every non-EditText view under the root
		// layout.
		setupUI(findViewById(R.id.linear));
		
		FrameLayout areaFrame = (FrameLayout) findViewById(R.id.areaFrame);
		areaText = (TextView) findViewById(R.id.areaText);
		FrameLayout schoolFrame = (FrameLayout) findViewById(R.id.schoolFrame);
		schoolText = (TextView) findViewById(R.id.schoolText);
		FrameLayout comingFrame = (FrameLayout) findViewById(R.id.comingFrame);
		comingText = (TextView) findViewById(R.id.comingText);
		
		dromitoryEdit = (EditText) findViewById(R.id.dromitoryEdit);
		final View dromitoryLine = findViewById(R.id.dromitoryLine);
		
		final Button nextBttn = (Button) findViewById(R.id.nextBttn);
		
		loadImage = (ImageView) findViewById(R.id.loadImage);
		
		//所在地区点击
		areaFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				StatService.onEvent(getApplicationContext(), "locan_schoolinfo", "pass", 1);
				
				App app = (App) getApplication();
				areaDialog.setTitle("所在地区");
				// Area data is read from App.getAreaPCD on each click, so the dialog shows
				// whatever the application holds at that moment.
				areaDialog.setDataList(app.getAreaPCD());
				areaDialog.show();
			}
		});
		
		//地区选择处理
		areaDialog.setOnItemSelectListener(new AreaSelectDialog.OnItemAreaListener() {
			public void onItemArea(String values, AreaObject bean) {
				areaText.setText(values);
				//区发生变化，所在院校清空
				schoolText.setText("");
				schoolid = 0;
				// A null bean leaves districtid at 0, which makes the school frame refuse to open.
				districtid = bean != null ? bean.id : 0;
				
				String area = areaText.getText().toString().trim();
				String school = schoolText.getText().toString().trim();
				String entryyear = comingText.getText().toString().trim();
				String dromitory = dromitoryEdit.getText().toString().trim();
				// The same four-field check is repeated in every listener: Next is enabled only
				// when area, school, entry year and dormitory are all non-blank after trim, so a
				// dormitory of three spaces keeps it disabled.
				nextBttn.setEnabled(area.length()>0 && school.length()>0 && entryyear.length()>0 && dromitory.length()>0);
			}
		});
		
		//所在院校点击
		schoolFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// districtid is set either by the area dialog or by the saved data from
				// getPerfectData; 0 means no area has been chosen yet.
				if (districtid > 0) {
					StatService.onEvent(getApplicationContext(), "locan_schoolchosen", "pass", 1);
					getSchoolData(districtid);
				} else {
					doToast("请先选择所在地区");
				}
			}
		});
		
		//学校选择监听
		schoolDialog.setOnItemSelectListener(new ListSelectDialog.OnItemSelectListener() {
			public void onItemSelect(SelectObject object) {
				schoolText.setText(object.content);
				// schoolid is what submit sends; the displayed name is only used for the enable
				// check.
				schoolid = object.id;
				
				String area = areaText.getText().toString().trim();
				String school = schoolText.getText().toString().trim();
				String entryyear = comingText.getText().toString().trim();
				String dromitory = dromitoryEdit.getText().toString().trim();
				nextBttn.setEnabled(area.length()>0 && school.length()>0 && entryyear.length()>0 && dromitory.length()>0);
			}
		});
		
		//入学时间点击
		comingFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Entry years are fetched from the server on every click rather than reused from
				// yearlist.
				getEntryYearData();
			}
		});
		
		//入学时间选择监听
		timeDialog.setOnItemSelectListener(new ListSelectDialog.OnItemSelectListener() {
			public void onItemSelect(SelectObject object) {
				// Only the text is kept; the year is parsed back from it on submit because the
				// item id is just the list index.
				comingText.setText(object.content);
				
				String area = areaText.getText().toString().trim();
				String school = schoolText.getText().toString().trim();
				String entryyear = comingText.getText().toString().trim();
				String dromitory = dromitoryEdit.getText().toString().trim();
				nextBttn.setEnabled(area.length()>0 && school.length()>0 && entryyear.length()>0 && dromitory.length()>0);
			}
		});
		
	
		
		dromitoryEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {  
		    public void onFocusChange(View view, boolean hasFocus) {
		    	// Mirrors the edit's focus onto the underline view's focusable flag.
		    	dromitoryLine.setFocusable(hasFocus);
		    }
		});
		
		dromitoryEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			// Typing rechecks here, and so does the setText in onGetResult, since setting the text
			// also fires this watcher.
			public void afterTextChanged(Editable s) {
				String area = areaText.getText().toString().trim();
				String school = schoolText.getText().toString().trim();
				String entryyear = comingText.getText().toString().trim();
				String dromitory = dromitoryEdit.getText().toString().trim();
				nextBttn.setEnabled(area.length()>0 && school.length()>0 && entryyear.length()>0 && dromitory.length()>0);
			}
		});	
		
		
		
		//下一步
		nextBttn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String area = areaText.getText().toString().trim();
				String school = schoolText.getText().toString().trim();
				String entryyear = comingText.getText().toString().trim();
				String dromitory = dromitoryEdit.getText().toString().trim();
				// The checks run in display order, so the toast names the first missing field;
				// with Next disabled until all four are filled, they act as a guard before submit.
				if (TextUtils.isEmpty(area)) {
					doToast("请选择所在地区");
				}
				else if (TextUtils.isEmpty(school)) {
					doToast("请选择所在学校");
				}
				else if (TextUtils.isEmpty(entryyear)) {
					doToast("请选择入学时间");
				}else if (TextUtils.isEmpty(dromitory)) {
					doToast("请填写宿舍地址");
				}
				else {
					// The entry year text, e.g. "2015", is parsed to 2015; only schoolid is sent,
					// not districtid.
					setPerfectData(schoolid, Integer.parseInt(entryyear), dromitory);
				}
			}
		});
		
		returnText = (TextView) findViewById(R.id.returnText);
		networkFrame = (FrameLayout) findViewById(R.id.networkFrame);
		returnText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				//刷新页面
				getPerfectData();
			}
		});
		
        // Loads saved data once at build; the retry text and a successful login call it again.
        getPerfectData();	
	}
	
	
	
	
	/**
	 * When offline it shows networkFrame and sends nothing; otherwise it starts the shared loading
	 * animation and posts the user id and token.
	 */
	private void getPerfectData() {				
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);	
		if (JSONUtils.isNetwork(getActivity())) {
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
			
			JSONObject json = new JSONObject();
	    	App app = (App) getApplication();
	        UserToken user = app.getUserToken();
	        try {
	        	json.put("userid", user.getUserid());
	        	json.put("token", user.getToken());
	        } catch (Exception e) {
	    		e.printStackTrace();
	    	}
			// Both callbacks go to onGetResult; the error path passes null so the handler can tell
			// a network failure from bad JSON.
			HttpRequest.getInstance().executePost(true, "http://api.loanapp.example/api.php?c=Applyforloan&a=steptwo", json, new HttpRequest.ResultListener() {
				public void onRightResult(String response) {
					onGetResult(response);
				}
	            public void onErrorResult(String errorMsg) {
	            	onGetResult(null);
	            }
	        });
		}
    }
	
    /**
     * Hides the animation first, whatever the outcome. The outer JSON carries a "safejson" string,
     * which GatewayUtils.jsonDecrypt turns into the JSON that is actually read.
     */
    private void onGetResult(String response) {
    	//无论获取结果如何，都隐藏加载动画和清空图像
    	loadImage.setImageDrawable(null);
    	loadImage.setVisibility(View.GONE);
    	
		int code = -1;
		String message = "";
		
		String area = "";
		String school = "";
		int entryyear = 0;
		String dormitory = "";
		
        try {
        	JSONObject jsonResult = new JSONObject(response);
            String safejson = jsonResult.getString("safejson");
            safejson = GatewayUtils.jsonDecrypt(safejson);
            JSONObject json = new JSONObject(safejson);
           
            code = json.getInt("error_code");
            message = JSONUtils.getJSONString(json, "message");
            // If code is 0 but no data object is present, the fields stay at their empty defaults,
            // so the form shows blanks rather than stale values.
            if (code == 0) {
            	if (JSONUtils.getJSONObjectText(json, "data")) {
            		json = json.getJSONObject("data");
            		area = JSONUtils.getJSONString(json, "area");
            		school = JSONUtils.getJSONString(json, "school");
            		entryyear = JSONUtils.getJSONInt(json, "entryyear");
            		dormitory = JSONUtils.getJSONString(json, "dormitory");
            		
            		//获取数据中的区id和学校id
            		schoolid = JSONUtils.getJSONInt(json, "schoolid");
            		districtid = JSONUtils.getJSONInt(json, "districtid");
            	}
            }
        } catch (Exception e) {
			e.printStackTrace();
			code = -1;
			// A null response means the error callback fired, so the network message is chosen;
			// otherwise parsing failed and the JSON message is shown.
			message = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
		}
        
        if (code == 0) {
        	//显示所之前获取的数据，或设置为默认的空数据
        	areaText.setText(area);
        	schoolText.setText(school);
        	// 0 means no year was saved and shows empty text, which keeps Next disabled; 2015
        	// becomes "2015".
        	comingText.setText(entryyear == 0 ? "" : entryyear + "");
        	dromitoryEdit.setText(dormitory);
        	//设置宿舍地址EditText光标置于文字最后
        	dromitoryEdit.setSelection(dormitory.length());
        }
        else {
        	// Code 2 drops the stored token and opens login with REQUEST_LOGIN, so a successful
        	// login reloads this step; the server message is still shown.
        	if (code == 2) {
        		App app = (App) getApplication();
        		app.setUserToken(null);
        		
        		//未登录或令牌失效，需要转到登录页面
        		PageIntent intent = new PageIntent(this, LoginPage.class);
        		startPagementForResult(intent, REQUEST_LOGIN);
        	}
        	doToast(message);
        }
    }
    
    /**
     * districtid is sent as a string, and this request carries no user token.
     */
    private void getSchoolData(int districtid) {
	    if (!JSONUtils.isNetwork(getActivity())) {
	    	doToast(R.string.no_network);
	    }
	    else {
	    	loadDialog.show();
	    	
	        JSONObject json = new JSONObject();
	        try {
	        	json.put("districtid", districtid + "");
	        } catch (Exception e) {
	    		e.printStackTrace();
	    	}
	        HttpRequest.getInstance().executePost(false, "http://api.loanapp.example/api.php?c=Applyforloan&a=school", json, new HttpRequest.ResultListener() {
	            public void onRightResult(String response) {
	            	onSchoolResult(response);
	            }
	            public void onErrorResult(String errorMsg) {
	            	onSchoolResult(null);
	            }
	        });
	    }
    }
    
    /**
     * Unlike the two step endpoints, this response is read directly, without the safejson wrapper.
     */
    private void onSchoolResult(String response) {
    	loadDialog.hide();
    	schoollist = new ArrayList<SelectObject>();
    	
		int code = -1;
		String message = "";
        try {
        	JSONObject json = new JSONObject(response);
            code = json.getInt("error_code");
            message = JSONUtils.getJSONString(json, "message");
            if (code == 0) {
            	if (JSONUtils.getJSONObjectText(json, "data")) {
            		JSONArray array = json.getJSONArray("data");
            		for (int i=0; i<array.length(); i++) {
            			JSONObject jsonChild = array.getJSONObject(i);
            			// Each element gives schoolid and name; the id becomes SelectObject.id
            			// and, once picked, the schoolid field.
            			int childid = JSONUtils.getJSONInt(jsonChild, "schoolid");
            			String childname = JSONUtils.getJSONString(jsonChild, "name");
            			schoollist.add(new SelectObject(childid, childname));
            		}
            	}
            }
        } catch (Exception e) {
			e.printStackTrace();
			code = -1;
			message = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
		}
        if (code == 0) {
        	schoolDialog.setTitle("大学");
        	schoolDialog.setDataList(schoollist);
        	schoolDialog.show();
        }
        else {
        	// Here login is opened with startPagement, so no result comes back and the school list
        	// is not fetched again after login.
        	if (code == 2) {
        		App app = (App) getApplication();
        		app.setUserToken(null);
        		
        		//未登录或令牌失效，需要转到登录页面
        		PageIntent intent = new PageIntent(this, LoginPage.class);
        		startPagement(intent);
        	}
        	doToast(message);
        }
    }
    
    private void getEntryYearData() {
	    if (!JSONUtils.isNetwork(getActivity())) {
	    	doToast(R.string.no_network);
	    }
	    else {
	    	loadDialog.show();
	    	
	    	//不传任何参数
	        JSONObject json = null;
	        HttpRequest.getInstance().executePost(false, "http://api.loanapp.example/api.php?c=Applyforloan&a=entryyear", json, new HttpRequest.ResultListener() {
	            public void onRightResult(String response) {
	            	onEntryYearResult(response);
	            }
	            public void onErrorResult(String errorMsg) {
	            	onEntryYearResult(null);
	            }
	        });
	    }
    }
    
    private void onEntryYearResult(String response) {
    	loadDialog.hide();
    	yearlist = new ArrayList<SelectObject>();
    	
		int code = -1;
		String message = "";
        try {
        	JSONObject json = new JSONObject(response);
            code = json.getInt("error_code");
            message = JSONUtils.getJSONString(json, "message");
            if (code == 0) {
            	if (JSONUtils.getJSONObjectText(json, "data")) {
            		JSONArray array = json.getJSONArray("data");
            		for (int i=0; i<array.length(); i++) {
            			String year = array.getString(i);
            			// The id is the array index, not the year: for ["2014","2015"] the items
            			// are (0,"2014") and (1,"2015").
            			yearlist.add(new SelectObject(i, year));
            		}
            	}
            }
        } catch (Exception e) {
			e.printStackTrace();
			code = -1;
			message = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
		}
        if (code == 0) {
        	// This analytics event fires only once years have loaded, while the area and school
        	// events fire on click.
        	StatService.onEvent(getApplicationContext(), "locan_timeselect", "pass", 1);
        	
        	timeDialog.setTitle("入学时间");
        	timeDialog.setDataList(yearlist);
        	timeDialog.show();
        }
        else {
        	if (code == 2) {
        		App app = (App) getApplication();
        		app.setUserToken(null);
        		
        		//未登录或令牌失效，需要转到登录页面
        		PageIntent intent = new PageIntent(this, LoginPage.class);
        		startPagement(intent);
        	}
        	doToast(message);
        }
    }
    
    /**
     * The parameters shadow the fields of the same name; the server receives the user id, token,
     * school id, year and dormitory text.
     */
    private void setPerfectData(int schoolid, int entryyear, String dromitory) {
	    if (!JSONUtils.isNetwork(getActivity())) {
	    	doToast(R.string.no_network);
	    }
	    else {
	    	loadDialog.show();
	    	
	        JSONObject json = new JSONObject();
	        
	    	App app = (App) getApplication();
	        UserToken user = app.getUserToken();
	        try {
	        	json.put("userid", user.getUserid());
	        	json.put("token", user.getToken());
	        	
	        	json.put("schoolid", schoolid);
	        	json.put("entryyear", entryyear);
	        	json.put("dormitory", dromitory);
	        } catch (Exception e) {
	    		e.printStackTrace();
	    	}
	        HttpRequest.getInstance().executePost(true, "http://api.loanapp.example/api.php?c=Applyforloan&a=steptwosubmit", json, new HttpRequest.ResultListener() {
	            public void onRightResult(String response) {
	            	onSetResult(response);
	            }
	            public void onErrorResult(String errorMsg) {
	            	onSetResult(null);
	            }
	        });
	    }
    }

    /**
     * The submit response uses the same safejson wrapper as the load response; only error_code and
     * message are read.
     */
    private void onSetResult(String response) {
    	loadDialog.hide();
    	
    	int code = -1;
    	String message = "";
        try {
        	JSONObject jsonResult = new JSONObject(response);
            String safejson = jsonResult.getString("safejson");
            safejson = GatewayUtils.jsonDecrypt(safejson);
            JSONObject json = new JSONObject(safejson);
            
            code = json.getInt("error_code");
            message = JSONUtils.getJSONString(json, "message");
        } catch (Exception e) {
			e.printStackTrace();
			code = -1;
			message = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
		}

        if (code == 0) {
        	//转到下一页
            PageIntent intent = new PageIntent(this, PerfectInformationThree.class);
            
    		Bundle bundle = new Bundle();
    		// styeId is forwarded so the next step gets the same value this page received.
    		bundle.putInt("styeId", styeId);
    		intent.setExtras(bundle);
                       
            // Opened for a result so that onPagementResult can close this page when the next one
            // finishes.
            startPagementForResult(intent, REQUEST_TO_THREE);
        }
        else {
        	if (code == 2) {
        		App app = (App) getApplication();
        		app.setUserToken(null);
        		
        		//未登录或令牌失效，需要转到登录页面
        		PageIntent intent = new PageIntent(this, LoginPage.class);
        		startPagement(intent);
        	}
        	doToast(message);
        }
    }
    
    /**
     * Both branches need RESULT_OK and a true flag in the returned bundle; a cancelled login or
     * next page leaves this page as it is.
     */
    public void onPagementResult(int requestCode, int resultCode, Bundle data) {
    	if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
    		if (data != null && data.getBoolean("login")) {
    			getPerfectData();
    		}
    	}
    	if (requestCode == REQUEST_TO_THREE && resultCode == Activity.RESULT_OK) {
    		if (data != null && data.getBoolean("information")) {
    			// The next page's bundle is passed through unchanged, so whoever opened this page
    			// sees the same "information" flag.
    			setResult(Activity.RESULT_OK, data);
    			close();
    		}
    	}
    }

    /**
     * Static, so it works for any activity; it does nothing when no view has focus, since the
     * window token comes from the focused view.
     */
    public static void hideSoftKeyboard(Activity activity) { 
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
    } 
    /**
     * Recursive walk: every view that is not an EditText gets a touch listener that hides the
     * keyboard, and containers recurse into their children, so tapping anywhere outside a text
     * field closes the keyboard.
     */
    public void setupUI(View view) {
        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                	hideSoftKeyboard(getActivity());
                    // Returning false leaves the touch unconsumed, so the click listeners on these
                    // views, such as the frames and Next, still fire.
                    return false;
                }

            });
        }
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }  
}
