/*
 * Lists the jobs of the user's organization page by page, with pull-to-refresh, load-more and a
 * retry button all funnelling into sendInterface. sendInterface cancels any running request, picks
 * the page number and posts the user's id, token and page; the reply reaches onOrganResult under
 * the same syncObject lock, which guards mRequest and the page counters. onOrganResult passes the
 * "safejson" field through GatewayUtils.jsonDecrypt, records the organization id, rebuilds or
 * extends datalist and hands it to SendObjectAdapter. The settings text opens GroupDetailsPage for
 * that organization as joined, and tapping a row opens PartTimeDetailsPage with that job's fields.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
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
import com.obvador.xiaomi.object.HttpSubtask;
import com.obvador.xiaomi.tools.ImagePool;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.widget.FreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 组织任务
 *
 */
public class GroupMissionPage extends PageSingle {
	TextView settingText = null;
	ListView listview = null;
	FrameLayout nullFrame = null;
	FreshLayout freshLayout = null;
	ImageView loadImage = null;
	TextView returnText = null;
	FrameLayout networkFrame = null;
	/**
	 * Handle of the request in flight, kept so the next refresh or load-more can call cancle on it
	 * first.
	 */
	HttpSubtask mRequest;
	/**
	 * Lock shared by sendInterface and the response callbacks so mRequest and the page counters
	 * change together.
	 */
	Object syncObject;

	/**
	 * 设置默认列表页数据
	 */
	int PAGE_FROM = 1;
	/**
	 * load_page is the page last asked for and curr_page the last page shown; both start at 0, one
	 * below the first page.
	 */
	int load_page = PAGE_FROM - 1;
	int curr_page = PAGE_FROM - 1;
	/**
	 * A successful reply with fewer rows than this marks the list as fully loaded.
	 */
	int PAGE_SIZE = 10;// 默认为 10
	/**
	 * Organization id from the latest successful reply; 0 until one arrives, and it is what the
	 * settings text passes to GroupDetailsPage.
	 */
	int o_id;
	SendObjectAdapter mAdapter;

	/**
	 * The adapter keeps this same list reference, so clearing or appending here is what the list
	 * shows after notifyDataSetChanged.
	 */
	private List<SendObject> datalist = null;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.group_mission_page);

		datalist = new ArrayList<SendObject>();
		syncObject = new Object();

		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		freshLayout = (FreshLayout) findViewById(R.id.freshLayout);
		settingText = (TextView) findViewById(R.id.settingText);
		listview = (ListView) findViewById(R.id.listview);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		returnText = (TextView) findViewById(R.id.returnText);
		networkFrame = (FrameLayout) findViewById(R.id.networkFrame);

		// 当点击了设置文字时页面转跳
		settingText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(GroupMissionPage.this,
						GroupDetailsPage.class);
				Bundle data = new Bundle();
				data.putInt("id", o_id);
				// is_join is fixed at 1, so the details page opens offering to leave.
				data.putInt("is_join", 1);
				intent.setExtras(data);
				startPagement(intent);
			}
		});

		// listview 子项点击事件设置  点击时跳转到详细页面
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SendObject data = datalist.get(position);
				PageIntent intent = new PageIntent(GroupMissionPage.this,PartTimeDetailsPage.class);
				Bundle bData = new Bundle();
				bData.putInt("id", data.id);
				// The item's "job_img" value lives in the job_type field and is passed on again
				// under "job_img".
				bData.putString("job_img", data.job_type);
				bData.putString("job_title", data.job_title);
				bData.putString("address", data.address);
				bData.putInt("sign_up_number", data.sign_up_number);
				bData.putInt("need_people_number", data.need_people_number);
				bData.putString("start_time", data.start_time);
				bData.putString("end_time", data.end_time);
				bData.putString("wages_reckon_type", data.wages_reckon_type);
				bData.putInt("wages", data.wages);
				intent.setExtras(bData);
				startPagement(intent);

			}
		});

		// 本地的刷新设置
		freshLayout.setRefreshOrLoadListener(new FreshLayout.RefreshOrLoadListener() {
			@Override
			public void onRefresh() {
				sendInterface(true);
			}

			@Override
			public void onGetmore() {
				sendInterface(false);

			}
		});

		// 重试点击事件
		returnText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendInterface(true);
			}
		});
		sendInterface(true);
	}


	/**
	 * 根据请求参数判断是刷新还是加载更多(从第一页还是下一页开始请求)
	 *
	 */
	private void sendInterface(boolean refresh) {
		networkFrame
				.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE
						: View.VISIBLE);
		if (JSONUtils.isNetwork(getActivity())) {
			// The full-screen loading animation runs only until the first reply; later loads rely
			// on the refresh layout's own indicator.
			if (isFirst) {
				loadImage.setImageDrawable(App.drawable);
				loadImage.setVisibility(View.VISIBLE);
				App.drawable.start();
			}
			synchronized (syncObject) {
				if (mRequest != null)
					mRequest.cancle();
				// Example: a refresh asks for page 1; load-more after page 2 was shown asks for
				// page 3. load_page is set before the post so onOrganResult can test it.
				load_page = refresh ? PAGE_FROM : curr_page + 1;
				// 获取json参数
				JSONObject json = new JSONObject();
				App app = (App) getApplication();
				UserToken user = app.getUserToken();
				try {
					json.put("userid", user.getUserid());
					json.put("token", user.getToken());
					// No organization id is sent; the reply supplies o_id.
					json.put("page", load_page); // 传过去 3 个参数
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 执行请求
				mRequest = HttpRequest.getInstance().executePost(true,
						"http://api.jobs.example/api.php?c=PartTimeJob&a=organizationJob",json,
						new HttpRequest.ResultListener() {

							@Override
							public void onRightResult(String response) {
								// Taking syncObject keeps onOrganResult from running while
								// sendInterface is changing load_page or mRequest.
								synchronized (syncObject) {
									onOrganResult(response, refresh);
								}
							}

							@Override
							public void onErrorResult(String errorMsg) {
								synchronized (syncObject) {
									onOrganResult(null, refresh);
								}
							}
						});
			}
		}
	}

	boolean isFirst = true;// 是否组件第一次加载
	private static final int REQUEST_LOGIN = 1;

	private void onOrganResult(String response, boolean refresh) {
		// Cleared on any reply, success or failure, so the loading animation is shown at most
		// once.
		isFirst = false;
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		// The reply is handled only when load_page is the first page or the one after curr_page;
		// example: curr_page 2 and load_page 3 passes.
		if (load_page == PAGE_FROM || load_page == curr_page + 1) {
			int error_code = -1;
			int arraySize = 0;
			String message;
			try {
				JSONObject json = new JSONObject(response);
				// 处理返回的加密
				String safejson = json.getString("safejson");
				// 解密返回的数据  调用网关解密
				String decode_json = GatewayUtils.jsonDecrypt(safejson);
				json = new JSONObject(decode_json);
				error_code = json.getInt("error_code");
				message = JSONUtils.getJSONString(json, "message");
				if (error_code == 0
						&& JSONUtils.getJSONObjectText(json, "data")) {
					json = json.getJSONObject("data");
					o_id = JSONUtils.getJSONInt(json,"o_id");
					// A refresh empties the list only after a successful parse reaches "data", so
					// a failed refresh keeps the old rows.
					if(refresh)
						datalist.clear();

					JSONArray array = json.getJSONArray("job_info");
					arraySize = array.length();
					// 遍历数组
					JSONObject object = null;
					// Rows are appended in server order, so a load-more adds its rows after those
					// already shown.
					for (int i = 0; i < arraySize; i++) {
						object = array.getJSONObject(i);
						datalist.add(new SendObject(JSONUtils.getJSONInt(object, "id"),
								JSONUtils.getJSONString(object, "job_img"),
								JSONUtils.getJSONString(object, "job_title"),
								JSONUtils.getJSONString(object, "address"),
								JSONUtils.getJSONString(object, "start_time"),
								JSONUtils.getJSONString(object, "end_time"),
								JSONUtils.getJSONInt(object, "need_people_number"),
								JSONUtils.getJSONString(object, "wages_reckon_type"),
								JSONUtils.getJSONInt(object, "wages"),
								JSONUtils.getJSONInt(object, "work_date_start"),
								JSONUtils.getJSONInt(object, "sign_up_number")
						));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				error_code = -1;
				message = getResources()
						.getString(
								response == null ? R.string.network_exception
										: R.string.json_exception);
			}

			// Both notices are sent whatever kind of load this was, with success as the flag.
			freshLayout.noticeGetmoreDone(error_code == 0);
			freshLayout.noticeRefreshDone(error_code == 0);
			// Example: a successful page of 7 rows with PAGE_SIZE 10 marks all loaded; exactly 10
			// rows leaves load-more enabled.
			freshLayout.noticeDataAllLoad(error_code == 0
					&& arraySize < PAGE_SIZE);
			if (error_code == 0) {
				// The adapter is built on the first success and only notified afterwards, since it
				// shares datalist.
				if (mAdapter == null) {
					mAdapter = new SendObjectAdapter(getLayoutInflater(),datalist);
					listview.setAdapter(mAdapter);
				} else {
					mAdapter.updateListData(datalist);
				}
				// curr_page advances only on success, so a failed load-more asks for the same page
				// next time.
				curr_page = load_page;
			} else {
				// Code 2 clears the stored token and opens LoginPage; onPagementResult reloads
				// from page 1 after a login that returns "login" true.
				if (error_code == 2) {
					App app = (App) getApplication();
					app.setUserToken(null);
					PageIntent intent = new PageIntent(
							GroupMissionPage.this, LoginPage.class);
					startPagementForResult(intent, REQUEST_LOGIN);
				}
				doToast(message);
			}
		}
	}

	/**
	 * One job row read from the job_info array; the constructor takes the fields in the order
	 * onOrganResult passes them.
	 */
	@SuppressWarnings("unused")
	class SendObject {

		int id;
		String job_type;
		String job_title;
		String address;
		String start_time;
		String end_time;
		int need_people_number;
		String wages_reckon_type;
		int wages;
		int work_date_start;
		int sign_up_number;

		public SendObject(int id,String job_type, String job_title, String address,String start_time, String end_time,
				int need_people_number,String wages_reckon_type, int wages,int work_date_start,
				int sign_up_number) {
			super();
			this.id = id;
			this.job_type = job_type;
			this.job_title = job_title;
			this.address = address;
			this.start_time = start_time;
			this.end_time = end_time;
			this.need_people_number = need_people_number;
			this.wages_reckon_type = wages_reckon_type;
			this.wages = wages;
			this.work_date_start = work_date_start;
			this.sign_up_number = sign_up_number;

		}
	}

	/**
	 * Adapter over the page's datalist; a row's position doubles as its item id.
	 */
	class SendObjectAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<SendObject> datalist;

		public SendObjectAdapter(LayoutInflater inflater,
				List<SendObject> datalist) {
			super();
			this.inflater = inflater;
			this.datalist = datalist;
		}

		/**
		 * onOrganResult passes the same list the adapter already holds, so in practice this call
		 * only triggers the redraw.
		 */
		public void updateListData(List<SendObject> newDatalist) {
			datalist = newDatalist;
			this.notifyDataSetChanged();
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused as they are, and every field is rewritten below, so no
			// earlier row's data stays visible.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_part_time,null);
			}
			ImageView huoImg = (ImageView) convertView.findViewById(R.id.huoImg);
			TextView huoText = (TextView) convertView.findViewById(R.id.huoText);
			TextView huo_yuanText = (TextView) convertView.findViewById(R.id.huo_yuanText);
			TextView time_yuanText = (TextView) convertView.findViewById(R.id.time_yuanText);
			TextView renText = (TextView) convertView.findViewById(R.id.renText);
			TextView monText = (TextView) convertView.findViewById(R.id.monText);


			SendObject data = datalist.get(position);

			ImagePool.getInstance().displayCloudImage(huoImg, data.job_type,R.drawable.account_bitmap);
			huoText.setText(data.job_title);
			huo_yuanText.setText(data.address);
			time_yuanText.setText(new StringBuilder(String.valueOf(data.start_time)).append("-").append(data.end_time).toString());
			// Example: sign_up_number 3 and need_people_number 10 show a coloured 3 followed by "
			// /10人".
			renText.setText(Html.fromHtml("<font color='#199de8'>"+data.sign_up_number+"</font> /"+data.need_people_number+"人"));
			// Example: wages 120 shows a coloured ¥120 followed by 天.
			monText.setText(Html.fromHtml("<font color='#199de8'>¥"+data.wages+"</font> 天"));

			return convertView;

		}
	}

	/**
	 * Reloads from the first page only when LoginPage returns RESULT_OK with "login" true.
	 */
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		if (requestCode == REQUEST_LOGIN && Activity.RESULT_OK == resultCode) {
			if (data != null && data.getBoolean("login")) {
				sendInterface(true);
			}
		}
	}

}
