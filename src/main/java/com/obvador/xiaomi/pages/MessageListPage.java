/*
 * Shows the signed-in user's messages as a paged, pull-to-refresh list split into two tabs, with
 * an unread badge on each tab. Selecting a tab, refreshing or tapping the retry text reloads from
 * the first page, and get-more asks for the next page; all of these go through getMessageData,
 * whose reply is handled by onMessageResult. Tapping a row that has a topage marks it read through
 * setDeleteRead, and only after the server confirms does setOnClick open the linked page; the
 * row's delete button sends the same request with status 2. Any reply with error_code 2 clears the
 * stored token and opens the login page.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.obvador.xiaomi.object.HttpSubtask;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.widget.FreshLayout;
import com.obvador.xiaomi.widget.SwipeListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageListPage extends PageSingle {
	/**
	 * Request codes passed to startPagementForResult and matched again in onPagementResult.
	 */
	private final static int REQIEST_LOGIN = 1;
	private final static int REQUEST_PASSWORD = 2;
	
	String pageurl;
	/**
	 * Lock held both while a list request is started and while its reply is applied, so load_page
	 * and mRequest are never changed in the middle of applying a reply.
	 */
	Object syncObject;
	FrameLayout messageFrame = null;
	FrameLayout noticeFrame = null;
	ImageView messageImage = null;
	TextView messageTitle = null;
	TextView noticeTitle = null;
	ImageView noticeIamge = null;
	FreshLayout freshLayout = null;
	SwipeListView listView = null;
	/**
	 * Shared with the adapter by reference: refresh clears and refills this same list, and
	 * get-more appends to it.
	 */
	List<MessageObject> datalist = null;
	MessageAdapter mAdapter = null;
	FrameLayout nullFrame = null;
	FrameLayout networkFrame = null;
	TextView returnText = null;
	ImageView loadImage = null;
	LoadingDialog loadDialog = null;
	
	/**
	 * Example: once pages 1 and 2 have loaded, curr_page is 2 and a get-more sets load_page to 2 +
	 * PAGE_FROM = 3.
	 */
	final int PAGE_FROM = 1;	//第一页从1开始
	final int PAGE_SIZE = 10;	//每页加载条数
	/**
	 * Last page whose reply was applied successfully; stays 0 until the first good reply.
	 */
	int curr_page = 0;			//当前分页
	/**
	 * Page of the most recent list request; onMessageResult checks it before applying a reply.
	 */
	int load_page = 0;			//加载分页
	/**
	 * 0 for the message tab and 1 for the notice tab, sent as "tag" in both requests; -1 only
	 * until setSelectView first runs.
	 */
	int tag = -1;				//当前Tab
	
	/**
	 * The latest list request, cancelled before a new one is started.
	 */
	HttpSubtask mRequest = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.message_list_page);
		syncObject = new Object();
		datalist = new ArrayList<MessageObject>();
		loadDialog = new LoadingDialog(this);
		
		ImageView backImage = (ImageView) findViewById(R.id.appBack);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		messageFrame = (FrameLayout) findViewById(R.id.messageFrame);
		noticeFrame = (FrameLayout) findViewById(R.id.noticeFrame);
		messageImage = (ImageView) findViewById(R.id.messageImage);
		noticeIamge = (ImageView) findViewById(R.id.noticeIamge);
		messageTitle = (TextView) findViewById(R.id.messageTitle);
		noticeTitle = (TextView) findViewById(R.id.noticeTitle);
		freshLayout = (FreshLayout) findViewById(R.id.freshLayout);
		listView = (SwipeListView) findViewById(R.id.listView);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		returnText = (TextView) findViewById(R.id.returnText);
		nullFrame = (FrameLayout) findViewById(R.id.nullFrame);
		networkFrame = (FrameLayout) findViewById(R.id.networkFrame);
		
		messageFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectView(v);
			}
		});
		noticeFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectView(v);
			}
		});
		
		freshLayout.setRefreshOrLoadListener(new FreshLayout.RefreshOrLoadListener() {		
			@Override
			public void onRefresh() {
				getMessageData(true);
			}
			@Override
			public void onGetmore() {
				getMessageData(false);
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				MessageObject data = datalist.get(position);
				if (data.topage > 0) {
					setDeleteRead(data, tag, 1);
				}
			}
		});
		
		returnText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getMessageData(true);
			}
		});
		
		// Selecting the message tab here also sends the first list request.
		setSelectView(messageFrame);
	}

	
	/**
	 * 切换Tab
	 * @param view tab控件
	 */
	private void setSelectView(View view) {
		// Exactly one frame ends up selected; a view that is neither frame would deselect both and
		// leave tag unchanged.
		messageFrame.setSelected(view == messageFrame);
		noticeFrame.setSelected(view == noticeFrame);
		if (messageFrame.isSelected()) {
			tag = 0;
			messageTitle.setTextSize(18);
			noticeTitle.setTextSize(14);
		} 
		if (noticeFrame.isSelected()) {
			tag = 1;
			messageTitle.setTextSize(14);
			noticeTitle.setTextSize(18);
		}
		// Switching tabs always reloads from page 1 of the new tab.
		getMessageData(true);
	}
	
	/**
	 * Cleared only in onMessageResult, so the loading animation is shown for requests until the
	 * first reply of any kind arrives.
	 */
	boolean isFirst = true;
	
	/**
	 * 拉取消息列表
	 * @param refresh true刷新列表,false加载列表
	 */
	private void getMessageData(final boolean refresh) {
		// With no network both the refresh and get-more indicators are ended as failed, the
		// offline panel is shown, and no request is sent.
		if (!JSONUtils.isNetwork(getActivity())) {
			networkFrame.setVisibility(View.VISIBLE);
			freshLayout.noticeGetmoreDone(false);
			freshLayout.noticeRefreshDone(false);
			return;
		}
		
		if (isFirst) {
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
		}
		synchronized (syncObject) {
			if (mRequest != null) mRequest.cancle();
			// Refresh always asks for page 1; get-more asks for the page after curr_page, e.g.
			// curr_page 2 gives 3.
			load_page = refresh ? PAGE_FROM : curr_page + PAGE_FROM;
			
			JSONObject json = new JSONObject();
			App app = (App)getApplication();
			UserToken user = app.getUserToken();
			try {
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("tag", tag);
				json.put("p", load_page);
				json.put("list_row", PAGE_SIZE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			mRequest = HttpRequest.getInstance().executePost(true, "http://api.msgservice.example/api.php?c=Message&a=msgList", json, new HttpRequest.ResultListener() {	
				@Override
				public void onRightResult(String response) {
					// Takes the same lock as the request start, so a reply waits while a newer
					// request is being set up.
					synchronized (syncObject) {
						onMessageResult(response, refresh);
					}
				}
				@Override
				public void onErrorResult(String errorMsg) {
					synchronized (syncObject) {
						// A null response makes the JSON parse throw, which onMessageResult
						// reports as a network exception.
						onMessageResult(null, refresh);
					}
				}
			});
		}
	}
	
	/**
	 * 拉取消息列表结果
	 * @param response 拉取消息列表结果，null代表失败，字符串，代表成功
	 * @param refresh true刷新列表,false加载列表
	 */
	private void onMessageResult(String response, boolean refresh) {
		// The loading image is cleared on every reply, including one that is then ignored.
		isFirst = false;
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		// A reply is applied only while load_page still equals the first page or the page after
		// curr_page; with curr_page 2, a load_page of 3 or 1 passes and a load_page of 2 is
		// ignored.
		if (load_page != PAGE_FROM && load_page != curr_page + PAGE_FROM) {
			return;
		}
		
		int error_code = -1;
		String message = "";
		int size = 0;
		int msg_noreads = -1;
		int sys_nums = -1;
		try {
			JSONObject object = new JSONObject(response);
			// The body holds only a "safejson" string; GatewayUtils.jsonDecrypt turns it into the
			// JSON carrying error_code, message and data.
			String safejson = GatewayUtils.jsonDecrypt(object.getString("safejson"));
			object = new JSONObject(safejson);
			error_code = object.getInt("error_code");
			message = JSONUtils.getJSONString(object, "message");
			// Rows are read only when error_code is 0 and data is present; otherwise size stays 0
			// and datalist is left as it was.
			if (error_code == 0 && JSONUtils.getJSONObjectText(object, "data")) {
				object = object.getJSONObject("data");
				msg_noreads = JSONUtils.getJSONInt(object, "msg_noreads");
				sys_nums = JSONUtils.getJSONInt(object, "sys_nums");
				// The list is cleared only after a good reply, so a failed refresh keeps the rows
				// already shown.
				if (refresh) datalist.clear();
				JSONArray array = object.getJSONArray("datalist");
				size = array.length();
				for (int i = 0; i < size; i++) {
					object = array.getJSONObject(i);
					
					datalist.add(new MessageObject(
							JSONUtils.getJSONInt(object, "id"),
							JSONUtils.getJSONString(object, "title"), 
							JSONUtils.getJSONString(object, "content"), 
							JSONUtils.getJSONString(object, "datetime"), 
							JSONUtils.getJSONInt(object, "topage"),
							JSONUtils.getJSONString(object, "pageurl"),
							JSONUtils.getJSONInt(object, "status"),
							JSONUtils.getJSONInt(object, "guanlianid"),
							JSONUtils.getJSONInt(object, "secondid")));
				}
			}
		} catch (Exception e) {
			// Any failure, including a null response or a missing field, becomes error -1 with a
			// localized message picked by whether the response was null.
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(response == null? R.string.network_exception : R.string.json_exception);
		}
		
		freshLayout.noticeGetmoreDone(error_code == 0);
		freshLayout.noticeRefreshDone(error_code == 0);
		// A page shorter than PAGE_SIZE means no more pages, e.g. 7 rows out of 10; a failed reply
		// never marks everything loaded.
		freshLayout.noticeDataAllLoad(error_code == 0 && size < PAGE_SIZE);
		
		if (error_code == 0) {
			networkFrame.setVisibility(View.GONE);
			// The empty panel reflects the whole list after this page is added, not just the rows
			// in this reply.
			nullFrame.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
			messageImage.setVisibility(msg_noreads > 0 ? View.VISIBLE : View.GONE);
			noticeIamge.setVisibility(sys_nums > 0 ? View.VISIBLE : View.GONE);
			// Refresh installs a new adapter; get-more reuses the existing one, which already
			// refers to the same datalist, and only notifies it.
			if (refresh) {
				mAdapter = new MessageAdapter(getLayoutInflater(), datalist);
				listView.setAdapter(mAdapter);
			} else {
				mAdapter.updateDataList(datalist);
			}
			// curr_page moves forward only on success, so a failed get-more asks for the same page
			// next time.
			curr_page = load_page;
		} else {
			// After login, onPagementResult reloads page 1 when the returned bundle has "login"
			// set to true.
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagementForResult(intent, REQIEST_LOGIN);
			}
			doToast(message);
		}
	}
	
	/**
	 * status 1 marks the message read and 2 deletes it; the tag parameter hides the field of the
	 * same name. The loading dialog stays up until onDeleteResult runs.
	 */
	private void setDeleteRead(final MessageObject data, int tag, final int status){
		if (!JSONUtils.isNetwork(getActivity())) {
			doToast(R.string.no_network);
			return;
		}
		
		loadDialog.show();
		
		JSONObject json = new JSONObject();
		App app = (App)getApplication();
		UserToken user = app.getUserToken();
		try {
			json.put("userid", user.getUserid());
			json.put("token", user.getToken());
			json.put("msgid", data.id);
			json.put("tag", tag);
			json.put("status", status);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Unlike the list request, this one is not kept in mRequest, is never cancelled, and its
		// reply is not run under syncObject.
		HttpRequest.getInstance().executePost(true, "http://api.msgservice.example/api.php?c=Message&a=changeStatus", json, new HttpRequest.ResultListener() {	
			@Override
			public void onRightResult(String response) {
				onDeleteResult(response, data, status);
			}
			@Override
			public void onErrorResult(String errorMsg) {
				onDeleteResult(null, data, status);
			}
		});
	}
	
	/**
	 * 删除消息或者标记消息已读结果
	 * @param response 请求结果，null代表失败，字符串，代表成功
	 * @param data	消息实体
	 * @param status 1已读,2删除
	 */
	private void onDeleteResult(String response, MessageObject data, int status) {
		// The dialog is hidden on every outcome, before the reply is parsed.
		loadDialog.hide();
		int error_code = -1;
		String message = "";
		try {
			JSONObject object = new JSONObject(response);
			String safejson = object.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			object = new JSONObject(safejson);
			error_code = object.getInt("error_code");
			message = JSONUtils.getJSONString(object, "message");
		} catch (Exception e) {
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(response == null? R.string.network_exception : R.string.json_exception);
		}
		
		if (error_code == 0) {		
			if (status == 1) {
				// Matches by reference, so only the row object that was tapped is marked read.
				for (MessageObject object : datalist) {
					if (object == data) {
						object.status = 1;
					}
				}
				mAdapter.updataData(datalist);
				
				// noReadNull is true while any row still has status 0, and it sets the badge of
				// the current tab only.
				boolean noReadNull = false;
				for (MessageObject object : datalist) {
					if (object.status == 0) {
						noReadNull = true;
					}
				}
				if (tag == 0) {
					messageImage.setVisibility(noReadNull ? View.VISIBLE : View.GONE);
				}
				if (tag == 1) {
					noticeIamge.setVisibility(noReadNull ? View.VISIBLE : View.GONE);
				}
				// The linked page opens only after the read mark succeeds; the item click already
				// required topage > 0.
				if(data.topage != 0){
					setOnClick(data);
				}
			}
			if (status == 2) {
				// MessageObject does not override equals, so remove drops this exact object.
				datalist.remove(data);
				doToast(message);
				// A new adapter is built over the shortened list rather than notifying the old
				// one.
				mAdapter = new MessageAdapter(getLayoutInflater(), datalist);
				listView.setAdapter(mAdapter);
				
				boolean noReadNull = false;
				// When the last row is deleted, noReadNull stays false, so the tab badge is hidden
				// and the empty panel shown.
				if (datalist.size() > 0) {
					for (MessageObject object : datalist) {
						if (object.status == 0) {
							noReadNull = true;
						}
					}
				} else {
					nullFrame.setVisibility(View.VISIBLE);
				}
				if (tag == 0) {
					messageImage.setVisibility(noReadNull ? View.VISIBLE : View.GONE);
				}
				if (tag == 1) {
					noticeIamge.setVisibility(noReadNull ? View.VISIBLE : View.GONE);
				}
			}
		} else {
			// Unlike the list reply, login is opened without a request code here, so no reload
			// follows when it returns.
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	/**
	 * 按消息的topage跳转到对应页面
	 * @param data 消息实体
	 */
	private void setOnClick(MessageObject data) {
		// Chooses the target page from data.topage; a value with no branch here does nothing.
		PageIntent mIntent = null;
		Bundle bundle = null;
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		
		if (data.topage == 1) {
			mIntent = new PageIntent(MessageListPage.this, WebViewPage.class);
			bundle = new Bundle();
			bundle.putString("title", "title");
			bundle.putString("url", data.pageurl);
			bundle.putBoolean("isShare", false);
			mIntent.setExtras(bundle);
			startPagement(mIntent);
		} else if (data.topage == 2) {
			mIntent = new PageIntent(MessageListPage.this, WebViewPage.class);
			bundle = new Bundle();
			bundle.putString("title", "title");
			// Since this branch only runs for topage 2, the URL always gets the user's id and
			// token appended after "&".
			bundle.putString("url", data.topage == 1 ? data.pageurl : data.pageurl + "&userid=" + user.getUserid() + "&token=" + user.getToken());
			bundle.putBoolean("isShare", false);
			mIntent.setExtras(bundle);
			startPagement(mIntent);
		} else if (data.topage == 10) {
			mIntent = new PageIntent(MessageListPage.this, PerfectInformationOne.class);
			bundle = new Bundle();
			bundle.putInt("styeId", 1);
			mIntent.setExtras(bundle);
			startPagement(mIntent);
		} else if (data.topage == 11) {
			mIntent = new PageIntent(MessageListPage.this, ElectronSignPage.class);
			bundle = new Bundle();
			bundle.putInt("commitId", 1);
			mIntent.setExtras(bundle);
			startPagement(mIntent);
		} else if (data.topage == 12){
			mIntent = new PageIntent(MessageListPage.this, BillDetailsPage.class);
			bundle = new Bundle();
			bundle.putInt("topage", 1);
			mIntent.setExtras(bundle);
			startPagement(mIntent);
		} else if (data.topage == 30){
			mIntent = new PageIntent(MessageListPage.this, PerfectInformationOne.class);
			bundle = new Bundle();
			bundle.putInt("styeId", 2);
			mIntent.setExtras(bundle);
			startPagement(mIntent);
		} else if (data.topage == 31){
			mIntent = new PageIntent(MessageListPage.this, ElectronSignPage.class);
			bundle = new Bundle();
			bundle.putInt("commitId", 2);
			bundle.putInt("order_id", data.guanlianid);
			mIntent.setExtras(bundle);
			startPagement(mIntent);
		} else if (data.topage == 32){
			mIntent = new PageIntent(MessageListPage.this, MyOrdersPage.class);
			startPagement(mIntent);
		} else if (data.topage == 33){
			mIntent = new PageIntent(MessageListPage.this, AfterProgress.class);
			bundle = new Bundle();
			bundle.putInt("order_id", data.guanlianid);
			bundle.putInt("refundid", data.secondid);
			mIntent.setExtras(bundle);
			startPagement(mIntent);
		} else if (data.topage == 34) {
			// This value only closes the list; topage 50 also closes it and then tells App to
			// switch to App.INDEX_MAIN_GROUP_SECOND.
			close();
		} else if (data.topage == 35){
			mIntent = new PageIntent(MessageListPage.this, SchoolIousPage.class);
			startPagement(mIntent);
		} else if (data.topage == 36){
			mIntent = new PageIntent(MessageListPage.this, PasswordSetPage.class);
			// Opened for a result so that onPagementResult can reload the list after the password
			// page returns.
			startPagementForResult(mIntent, REQUEST_PASSWORD);
		} else if (data.topage == 50) {
			close();
			app.setMainGroupChanged(App.INDEX_MAIN_GROUP_SECOND);
		} else if (data.topage == 51) {
			mIntent = new PageIntent(MessageListPage.this, MyPartTimePage.class);
			startPagement(mIntent);
		} else if (data.topage == 52) {
			mIntent = new PageIntent(MessageListPage.this, MyPartTimePage.class);
			startPagement(mIntent);
		}
	}

	@Override
	public void onClose() {
		// The caller always gets RESULT_OK with no data when this page closes.
		setResult(Activity.RESULT_OK, null);
		super.onClose();
	}
	
	/**
	 * 实体类
	 */
	class MessageObject{
		int id;
		String title;
		String content;
		String datetime;
		int topage;
		String pageurl;
		int status;
		int guanlianid;
		int secondid;
		boolean isSelect;
		
		public MessageObject(int id, String title, String content, String datetime, int topage, 
							String pageurl, int status, int guanlianid, int secondid) {
			this.id = id;
			this.title = title;
			this.content = content;
			this.datetime = datetime;
			this.topage = topage;
			this.pageurl = pageurl;
			this.status = status;
			this.guanlianid = guanlianid;
			this.secondid = secondid;
			isSelect = false;
		}
	}
	
	/**
	 * Holds a reference to the page's datalist; both update methods only swap that reference and
	 * notify, so they behave the same.
	 */
	class MessageAdapter extends BaseAdapter {
		LayoutInflater inflater = null;
		List<MessageObject> datalist = null;

		public MessageAdapter(LayoutInflater inflater, List<MessageObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		
		public void updateDataList(List<MessageObject> messList){
			this.datalist = messList;
			notifyDataSetChanged();
		}
		
		public void updataData(List<MessageObject> datalist){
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
			// Item ids are just the positions, so they shift when a row is deleted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are reused, so every widget below is set again each call to avoid showing
			// another row's state.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.item_message_list, null);
			
			TextView titleText = (TextView) convertView.findViewById(R.id.titleText);
			TextView contentText = (TextView) convertView.findViewById(R.id.contentText);
			TextView timeText = (TextView) convertView.findViewById(R.id.timeText);
			Button deletebuttom = (Button) convertView.findViewById(R.id.deleteBtn);
			final ImageView statuImage = (ImageView) convertView.findViewById(R.id.statuImage);
			
			
			final MessageObject object = datalist.get(position);
			// The indicator image shows only for rows that link to another page.
			statuImage.setVisibility((object.topage == 0 ? View.GONE : View.VISIBLE));
			// Selected text marks a read row, i.e. status 1.
			titleText.setSelected(!(object.status != 1));
			contentText.setSelected(!(object.status != 1));
			titleText.setText(object.title);
			contentText.setText(object.content);
			timeText.setText(object.datetime);
			// The delete listener is bound again on every call so a reused view deletes the row it
			// now shows.
			deletebuttom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setDeleteRead(object, tag, 2);
				}
			});

			return convertView;
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Reloads page 1 only when the login page returns OK with "login" true in its bundle.
		if (requestCode == REQIEST_LOGIN && resultCode == Activity.RESULT_OK) {
			if (data != null && data.getBoolean("login")) {	
				getMessageData(true);
			}
		}
		// Same rule for the password page, keyed on "password".
		if (requestCode == REQUEST_PASSWORD && resultCode == Activity.RESULT_OK) {
			if (data != null && data.getBoolean("password")) {	
				getMessageData(true);
			}
		}
	}
}
