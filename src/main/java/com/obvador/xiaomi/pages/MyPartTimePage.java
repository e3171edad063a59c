/*
 * Shows the signed-in user's own part-time job entries in a paged, refreshable list, filtered by
 * one of five tabs, and lets the user delete an entry or cancel an enrollment. Every tab click,
 * pull-to-refresh, load-more or retry goes through getPartTime. getPartTime posts the user id,
 * token, page number and tab value, then onPartResult decodes the reply into the shared datalist.
 * The delete and cancel actions post the entry's id. Their replies edit that same list in place
 * and tell the adapter to redraw. An error code of 2 in a reply clears the stored token and opens
 * the login page.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.dialog.PartTimeDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.object.HttpSubtask;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.widget.FreshLayout;
import com.obvador.xiaomi.widget.SwipeListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPartTimePage extends PageSingle {
	
	/**
	 * Request code passed when the login page is opened from onPartResult. onPagementResult only
	 * reacts to results carrying this code.
	 */
	private static final int REQIEST_LOGIN = 1;

	FreshLayout freshLayout = null;
	FrameLayout allFrame = null;
	FrameLayout signedFrame = null;
	FrameLayout chemFrame = null;
	FrameLayout postsFrame = null;
	FrameLayout overFrame = null;
	
	List<MyPartObject> datalist = null;
	MyPartAdapter mAdapter = null;
	
	SwipeListView listView = null;
	ImageView loadImage = null;

	/**
	 * Handle of the list request in flight, so a newer list request can cancel it before starting.
	 */
	HttpSubtask mRequest;
	/**
	 * Lock shared by request issuing and result handling, so load_page and curr_page are not
	 * changed by both at once.
	 */
	Object syncObject;
	
	PartTimeDialog partDialog = null;
	LoadingDialog loadDialog = null;
	
	/**
	 * Filter value sent as "j_start" with each list request. The five tab frames set it to 4, 0,
	 * 1, 2 or 3 before reloading.
	 */
	int j_start = 0;
	/**
	 * Stays true until the first list result arrives. Until then, every request shows the animated
	 * loading image.
	 */
	boolean isFirst = true;
	/**
	 * Paging state: load_page is the page asked for by the latest request, and curr_page is the
	 * last page merged into the list. Both start at 0 (PAGE_FROM - 1), meaning nothing has been
	 * loaded yet.
	 */
	int PAGE_FROM = 1;
	int load_page = PAGE_FROM - 1;
	int curr_page = PAGE_FROM - 1;
	int PAGE_SIZE = 10;
	
	TextView cancleText;
	TextView returnText = null;
	FrameLayout networkFrame = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.my_parttime_page);
		syncObject = new Object();
		partDialog = new PartTimeDialog(this);
		
		loadDialog = new LoadingDialog(this);
		datalist = new ArrayList<MyPartObject>();
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		loadImage = (ImageView) findViewById(R.id.loadImage);
		freshLayout = (FreshLayout) findViewById(R.id.freshLayout);
		allFrame = (FrameLayout) findViewById(R.id.allFrame);
		signedFrame = (FrameLayout) findViewById(R.id.signedFrame);
		chemFrame = (FrameLayout) findViewById(R.id.chemFrame);
		postsFrame = (FrameLayout) findViewById(R.id.postsFrame);
		overFrame = (FrameLayout) findViewById(R.id.overFrame);
		listView = (SwipeListView) findViewById(R.id.listView);
		loadImage = (ImageView) findViewById(R.id.loadImage);

		// Each tab stores its filter value first, because setClickView reloads straight away and
		// that request reads j_start.
		allFrame.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				j_start = 4;
				setClickView(v);
			}
		});
		signedFrame.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				j_start = 0;
				setClickView(v);
			}
		});
		chemFrame.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				j_start = 1;
				setClickView(v);
			}
		});
		postsFrame.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				j_start = 2;
				setClickView(v);
			}
		});
		overFrame.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				j_start = 3;
				setClickView(v);
			}
		});
		
		// A pull-down starts again from the first page. Loading more asks for curr_page + 1.
		freshLayout.setRefreshOrLoadListener(new FreshLayout.RefreshOrLoadListener() {
			

			@Override
			public void onRefresh() {
				getPartTime(true);
			}
			

			@Override
			public void onGetmore() {
				getPartTime(false);
			}
		});
		
		returnText = (TextView) findViewById(R.id.returnText);
		networkFrame = (FrameLayout) findViewById(R.id.networkFrame);
		// The retry text sits in networkFrame, which getPartTime shows when there is no network.
		returnText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getPartTime(true);
			}
		});
		// Highlights the first tab and starts the first load. j_start is not set here, so that
		// request carries the field's current value.
		setClickView(allFrame);
	}
	
	/**
	 * Marks only the clicked frame as selected, then reloads from page one.
	 */
	private void setClickView(View v) {
		allFrame.setSelected(allFrame == v);
		signedFrame.setSelected(signedFrame == v);
		chemFrame.setSelected(chemFrame == v);
		postsFrame.setSelected(postsFrame == v);
		overFrame.setSelected(overFrame == v);
		getPartTime(true);
	}
	
	@Override
	public void close() {
		App app = (App) getApplication();
		app.setMainGroupChanged(App.INDEX_MAIN_GROUP_FOURTH);
		super.close();
	}
	
	private void getPartTime(final boolean refresh) {
		// With no network, only the offline panel is shown and no request is made.
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
		if(!JSONUtils.isNetwork(getActivity()))
			return;

		if (isFirst) {
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
		}
		
		synchronized(syncObject) {
			// Cancels the earlier request so that, for example, quick tab switches do not leave an
			// older filter's reply racing the new one.
			if(mRequest!=null)
				mRequest.cancle();
			// Refresh asks for PAGE_FROM (1). Loading more after page 2 has been applied asks for
			// 3.
			load_page = refresh ? PAGE_FROM : (curr_page + 1);
			
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("page", load_page);
				json.put("j_start", j_start);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Both callbacks take the same lock before handling the reply. A failed call passes
			// null, which onPartResult turns into the network-error message.
			mRequest = HttpRequest.getInstance().executePost(true, "http://api.parttime-app.example/api.php?c=My&a=job", json, new HttpRequest.ResultListener() {
				

				@Override
				public void onRightResult(String response) {
					synchronized(syncObject) {
						onPartResult(response, refresh);
					}
				}
				

				@Override
				public void onErrorResult(String errorMsg) {
					synchronized(syncObject) {
						onPartResult(null, refresh);
					}
				}
			});
		}
	}
	
	private void onPartResult(String response, final boolean refresh) {
		isFirst = false;
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		// ignore results of requests that no longer match the expected page
		if(load_page != PAGE_FROM && load_page != (curr_page + 1))
			return;
		
		// The reply is an outer JSON object whose "safejson" string is decrypted into an inner
		// object holding error_code, message and data. If any step throws, the code stays -1.
		int error_code = -1;
		String message = "";
		int size = 0;
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json1 = new JSONObject(safejson);
			error_code = json1.getInt("error_code");
			message = JSONUtils.getJSONString(json1, "message");
			// On a refresh, the list is cleared only after a successful code. A failed refresh
			// therefore keeps the rows already shown.
			if(error_code == 0 && refresh)
				datalist.clear();
			// Each array element becomes one MyPartObject. size counts the rows in this page, for
			// the all-loaded check below.
			if(error_code == 0 && JSONUtils.getJSONObjectText(json1, "data")) {
				JSONArray array = json1.getJSONArray("data");
				size = array.length();
				for(int i=0; i<size; i++) {
					JSONObject objs = array.getJSONObject(i);
					datalist.add(new MyPartObject(JSONUtils.getJSONInt(objs, "id")
							, JSONUtils.getJSONInt(objs, "start")
							, JSONUtils.getJSONString(objs, "time")
							, JSONUtils.getJSONString(objs, "job_title")
							, JSONUtils.getJSONString(objs, "address")
							, JSONUtils.getJSONString(objs, "start_time")
							, JSONUtils.getJSONString(objs, "end_time")
							, JSONUtils.getJSONString(objs, "wages_reckon_type")
							, JSONUtils.getJSONInt(objs, "wages")
							, JSONUtils.getJSONInt(objs, "is_time_identical")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
		}
		// Both the refresh and load-more indicators are closed whichever action started the
		// request. Data counts as fully loaded when a good page holds fewer than PAGE_SIZE rows: 7
		// rows with PAGE_SIZE 10 ends paging.
		freshLayout.noticeGetmoreDone(error_code == 0);
		freshLayout.noticeRefreshDone(error_code == 0);
		freshLayout.noticeDataAllLoad(error_code == 0 && size < PAGE_SIZE);
		
		if (error_code == 0) {
			// The adapter is made once and keeps a reference to datalist itself. Later calls pass
			// the same list and only trigger a redraw.
			if (mAdapter == null) {
				mAdapter = new MyPartAdapter(getLayoutInflater(), datalist);
				listView.setAdapter(mAdapter);
			} else {
				mAdapter.updateDataList(datalist);
			}
			// curr_page advances only on success, so a failed load-more of page 3 leaves curr_page
			// at 2 and the next attempt asks for 3 again.
			curr_page = load_page;
		} else if (error_code == 2) {
			((App) getApplication()).setUserToken(null);

			PageIntent intent = new PageIntent(MyPartTimePage.this,
					LoginPage.class);
			startPagementForResult(intent, REQIEST_LOGIN);
			doToast(message);
		} else {
			doToast(message);
		}
	}
	
	/**
	 * Shows a blocking loading dialog, then posts the entry's id. onDeleteResult hides the dialog
	 * on both success and failure.
	 */
	private void getDeletePart(final MyPartObject myPart) {
		if (!JSONUtils.isNetwork(getActivity())) {
			doToast(R.string.no_network);
			return;
		} else {
			loadDialog.show();
			
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("j_id", myPart.id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			HttpRequest.getInstance().executePost(true, "http://api.parttime-app.example/api.php?c=My&a=delJob", json, new HttpRequest.ResultListener() {
				
				@Override
				public void onRightResult(String response) {
					onDeleteResult(response, myPart);
				}
				
				@Override
				public void onErrorResult(String errorMsg) {
					onDeleteResult(null, myPart);
				}
			});
		}
	}
	
	/**
	 * Removes the given object from datalist only when the code is 0. Delete buttons exist only on
	 * rendered rows, so mAdapter has already been created by then.
	 */
	private void onDeleteResult(String response, MyPartObject myPartObject) {
		loadDialog.hide();
		int error_code = -1;
		String message = "";
		try {
			JSONObject jsonObject = new JSONObject(response);
			String safejson = jsonObject.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json1 = new JSONObject(safejson);
			error_code = json1.getInt("error_code");
			message = JSONUtils.getJSONString(json1, "message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
		}
		
		if (error_code == 0) {
			datalist.remove(myPartObject);
			doToast(message);
			mAdapter.updateDataList(datalist);
		} else if (error_code == 2) {

		} else {
			doToast(message);
		}
	}
	
	/**
	 * Binds MyPartObject rows to the item layout, and wires each row's delete button and cancel
	 * text to the page's request methods.
	 */
	class MyPartAdapter extends BaseAdapter {
		
		LayoutInflater inflater;
		List<MyPartObject> datalist;
		
		public MyPartAdapter(LayoutInflater inflater, List<MyPartObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		/**
		 * Replaces the list reference and asks the list view to redraw every visible row.
		 */
		public void updateDataList(List<MyPartObject> datalist) {
			this.datalist = datalist;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return datalist.size();
		}

		@Override
		public Object getItem(int position) {
			if(datalist.get(position).start == 3)
				return datalist.get(position);
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Recycled rows are re-filled completely, listeners included, so each button acts on
			// the row's current entry and not on the one it showed before.
			if (convertView==null) {
				convertView = inflater.inflate(R.layout.item_my_parttime, null);
			}
			TextView timeText = (TextView) convertView.findViewById(R.id.timeText);
			TextView statusText = (TextView) convertView.findViewById(R.id.statusText);
			TextView titleText = (TextView) convertView.findViewById(R.id.titleText);
			TextView addressText = (TextView) convertView.findViewById(R.id.addressText);
			TextView timesText = (TextView) convertView.findViewById(R.id.timesText);
			TextView dayText = (TextView) convertView.findViewById(R.id.dayText);
			cancleText = (TextView) convertView.findViewById(R.id.cancleText);
			Button deleteBtn = (Button) convertView.findViewById(R.id.deleteBtn);
			
			final MyPartObject part = datalist.get(position);
			timeText.setText(part.time);
			statusText.setText(part.start + "");
			titleText.setText(part.job_title);
			addressText.setText(part.address);
			// is_time_identical 0 shows a "start-end" range, 1 shows only the start time, and any
			// other value leaves the recycled text as it was.
			if(part.is_time_identical == 0)
				timesText.setText(part.start_time + "-" + part.end_time);
			else if(part.is_time_identical == 1)
				timesText.setText(part.start_time);
			// Wage number and reckon-type text are joined with no separator: wages 150 with type
			// "/day" gives "150/day".
			dayText.setText(part.wages + "" + part.wages_reckon_type);
			
			// Status values 0, 1, 2 and 4 get the red background. Any other value, such as the 3
			// set after a successful cancel, gets the other drawable.
			if ((part.start == 0 || part.start == 1)
					|| (part.start == 2 || part.start == 4)) {
				cancleText.setBackgroundResource(R.drawable.ic_square_circle_red);
			} else {
				cancleText.setBackgroundResource(R.drawable.part_time_over);
			}
			
			deleteBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getDeletePart(part);
				}
			});
			
			// Logs an analytics event before sending the cancel request for this row.
			cancleText.setOnClickListener(new View.OnClickListener() {
				

				@Override
				public void onClick(View v) {
					StatService.onEvent(getApplicationContext(), "my_billpt_cancel_baoming", "pass", 1);
					// 取消报名
					setCancleEnroll(part);
				}
			});
			
			return convertView;
		}
		
	}

	/**
	 * Like getDeletePart, it refuses to start offline and shows the loading dialog until
	 * partReturn runs.
	 */
	private void setCancleEnroll(final MyPartObject part) {
		if(!JSONUtils.isNetwork(getActivity())) {
			doToast(R.string.no_network);
			return;
		}
		
		loadDialog.show();
		
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		JSONObject json = new JSONObject();
		try {
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
			json.put("j_id", part.id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(true, "http://api.parttime-app.example/api.php?c=My&a=cancelJob", json, new HttpRequest.ResultListener() {
			

			@Override
			public void onRightResult(String response) {
				partReturn(response, part);
			}
			

			@Override
			public void onErrorResult(String errorMsg) {
				partReturn(null, part);
			}
		});
		
	}
	
	/**
	 * Decodes the cancel reply with the same outer and inner envelope as the list reply. Each
	 * error code then picks its own response.
	 */
	private void partReturn(String response, MyPartObject part) {
		loadDialog.hide();
		
		String message = "";
		int error_code = -1;
		try {
			JSONObject json = new JSONObject(response);
			String safejson = (String) json.get("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			JSONObject json1 = new JSONObject(safejson);
			error_code = json1.getInt("error_code");
			message = JSONUtils.getJSONString(json1, "message");
		} catch (Exception e) {
			e.printStackTrace();
			message = getResources().getString(response == null ? 
					R.string.network_exception : R.string.json_exception);
		}
		
		if (error_code == 0) {
			// The match uses object identity, so only the exact row that was tapped gets status 3.
			// Its background changes on the redraw.
			for (MyPartObject myJob : datalist) {
				if(myJob == part)
					myJob.start = 3;
			}
			mAdapter.updateDataList(datalist);
		} else if (error_code == 300) {
			doToast("开始前24小时内不可取消");
		} else if (error_code == 400) {
			// Code 400 opens the confirmation dialog. Both buttons only hide it and log a yes or
			// no analytics event.
			partDialog.setPositiveButton("是", new PageDialog.OnClickListener() {
				

				@Override
				public void onClick(PageDialog dialog) {
					dialog.hide();
					StatService.onEvent(getApplicationContext(), "my_billpt_cancel_baoming_yes", "pass", 1);
				}
			});
			partDialog.setNegativeButton("否", new PageDialog.OnClickListener() {
				

				@Override
				public void onClick(PageDialog dialog) {
					dialog.hide();
					StatService.onEvent(getApplicationContext(), "my_billpt_cancel_baoming_no", "pass", 1);
				}
			});
			partDialog.show();
		} else if (error_code == 2) {
			((App) getApplication()).setUserToken(null);
			PageIntent intent = new PageIntent(MyPartTimePage.this,
					LoginPage.class);
			startPagement(intent);
			doToast(message);
		} else {
			doToast(message);
		}
	}
	
	/**
	 * One list row as parsed from the server. start is the status code that drives the row's
	 * background, and partReturn sets it to 3 after a successful cancel.
	 */
	class MyPartObject {
		
		int id;
		int start;
		String time;
		String job_title;
		String address;
		String start_time;
		String end_time;
		String wages_reckon_type;
		int wages;
		int is_time_identical;
		
		public MyPartObject(int id, int start, String time, String job_title,
				String address, String start_time, String end_time, String wages_reckon_type,
				int wages, int is_time_identical) {
			super();
			this.id = id;
			this.start = start;
			this.time = time;
			this.job_title = job_title;
			this.address = address;
			this.start_time = start_time;
			this.end_time = end_time;
			this.wages_reckon_type = wages_reckon_type;
			this.wages = wages;
			this.is_time_identical = is_time_identical;
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Reloads from page one only when login reports success, through both RESULT_OK and a true
		// "login" extra.
		if (requestCode == REQIEST_LOGIN && resultCode == Activity.RESULT_OK) {
			if (data != null && data.getBoolean("login")) {
				getPartTime(true);
			}
		}
	}
	
}
