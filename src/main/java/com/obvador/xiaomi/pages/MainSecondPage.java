/*
 * Shows a paged, filterable list of part-time jobs fetched by POST, with pull-to-refresh and
 * load-more driven by FreshLayout. onBuild wires the three filter frames to one shared
 * PartJobDialog. Its selection updates the filter field chosen by selectType and reloads page one.
 * getPartTimeJob cancels any pending request, picks the page number and posts the filters.
 * onJobResult decrypts and parses the reply, fills datalist for PartTimeAdapter, and updates the
 * group button and empty view. Both methods run under syncObject, so load_page, curr_page and
 * mRequest change together.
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

import com.baidu.mobstat.StatService;
import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.ItemObject;
import com.obvador.xiaomi.dialog.OrganizeDialog;
import com.obvador.xiaomi.dialog.PartJobDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.object.HttpSubtask;
import com.obvador.xiaomi.tools.ImagePool;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.widget.FreshLayout;
import com.obvador.xiaomi.widget.PageIndicator;
import com.obvador.xiaomi.widget.UiPagerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainSecondPage extends PageSingle{

	/**
	 * Request codes for startPagementForResult; onPagementResult reloads page one when the
	 * matching page returns RESULT_OK with its boolean flag set.
	 */
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_ADD_ORGANIZE = 2;
	private static final int REQUEST_GROUP_MISS = 3;

	int id;

	UiPagerView pagerView = null;
	PageIndicator indicator = null;

	TextView groupWork = null;

	FrameLayout timeFrame = null;
	FrameLayout contentFrame = null;
	FrameLayout modeFrame = null;

	FreshLayout freshLayout = null;
	ListView listview = null;

	PartTimeAdapter mAdapter = null;
	List<PartTimeObject> datalist = null;

	FrameLayout nullLoan = null;

	List<ItemObject> timelist = null;
	List<ItemObject> contentlist = null;
	List<ItemObject> modelist = null;

	OrganizeDialog orgDialog = null;
	PartJobDialog partDialog = null;

	ImageView loadImage = null;

	/**
	 * True until the first result arrives; while it is true, each load shows the shared
	 * App.drawable animation in loadImage.
	 */
	boolean isFirst = true;
	
	// 起始页码
	int PAGE_FROM = 1;
	// 加载页码
	int load_page = PAGE_FROM-1;
	/**
	 * Last page loaded successfully, which starts one below PAGE_FROM so the first load-more asks
	 * for page 1; load_page holds the page of the pending request.
	 */
	int curr_page = PAGE_FROM-1;
	// 每页数量
	int PAGE_SIZE = 10;

				
	// 按结算时间
	int wages_settlement_type = 0;
	// 按工作类型
	int job_type = 0;
	// 按工作时长：1:0-2小时,2:2-4小时,3:4-8小时,4:8小时以上 
	int job_time = 1;
	// 是否有组织：0:否,1:是 
	int is_organization;

	/**
	 * Lock shared by request creation and result handling, so mRequest, load_page, curr_page and
	 * datalist are not changed by both at once.
	 */
	Object syncObject;
	HttpSubtask mRequest;

	@Override
	public void onBuild() {
		super.onBuild();

		setContentView(R.layout.main_second_page);
		orgDialog = new OrganizeDialog(this);
		partDialog = new PartJobDialog(getActivity());

		syncObject = new Object();
		StatService.onEvent(getApplicationContext(), "locan_ptjob", "pass", 1);

		// The adapter is given this same list instance; refreshes clear and refill it in place.
		datalist = new ArrayList<PartTimeObject>();

		groupWork = (TextView)findViewById(R.id.groupWork);

		// Dialog offered by the group button when the user has no organization; its join button
		// opens AddOrganize for a result, so a successful join reloads the list.
		orgDialog.setPositiveButton("先看看", new PageDialog.OnClickListener(){
			@Override
			public void onClick(PageDialog dialog) {
				StatService.onEvent(getApplicationContext(), "ptjob_jianzhi_tan_see", "pass", 1);
				dialog.hide();
			}});
		orgDialog.setNegativeButton("马上加入", new PageDialog.OnClickListener(){
			@Override
			public void onClick(PageDialog dialog) {
				StatService.onEvent(getApplicationContext(), "ptjob_jianzhi_tan_join", "pass", 1);
				PageIntent intent = new PageIntent(MainSecondPage.this, AddOrganize.class);
				MainSecondPage.this.startPagementForResult(intent, REQUEST_ADD_ORGANIZE);
				dialog.hide();
			}});


		timeFrame = (FrameLayout)findViewById(R.id.timeFrame);
		contentFrame = (FrameLayout)findViewById(R.id.contentFrame);
		modeFrame = (FrameLayout)findViewById(R.id.modeFrame);

		freshLayout = (FreshLayout)findViewById(R.id.freshLayout);
		listview = (ListView)findViewById(R.id.listview);

		loadImage = (ImageView)findViewById(R.id.loadImage);

		nullLoan = (FrameLayout)findViewById(R.id.nullLoan);

		// Option ids are the filter values sent to the server; time ids run 1 to 4, matching
		// job_time's default of 1, while the other two lists start at 0.
		timelist = new ArrayList<ItemObject>();
		{
			timelist.add(new ItemObject(1, "0-2小时"));
			timelist.add(new ItemObject(2, "2-4小时"));
			timelist.add(new ItemObject(3, "4-8小时 "));
			timelist.add(new ItemObject(4, "8小时以上 "));
		}
		contentlist = new ArrayList<ItemObject>();
		{
			contentlist.add(new ItemObject(0, "促销宣传"));
			contentlist.add(new ItemObject(1, "教育培训"));
			contentlist.add(new ItemObject(2, "勤杂零工 "));
			contentlist.add(new ItemObject(3, "礼仪表演 "));
			contentlist.add(new ItemObject(4, "其他"));
		}
		modelist = new ArrayList<ItemObject>();
		{
			modelist.add(new ItemObject(0, "日结"));
			modelist.add(new ItemObject(1, "周结"));
			modelist.add(new ItemObject(2, "月结"));
			modelist.add(new ItemObject(3, "完工结 "));
			modelist.add(new ItemObject(4, "面议"));
		}

		// Each frame stores the filter it owns in selectType before opening the dialog; the dialog
		// callback reads selectType to pick the field to change.
		timeFrame.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				selectType = 1;
				setSelected(v);
			}});
		contentFrame.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				selectType = 2;
				setSelected(v);
			}});
		modeFrame.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				selectType = 3;
				setSelected(v);
			}});


		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes datalist directly; the extras carry the row's fields so
				// PartTimeDetailsPage receives them along with the id.
				PartTimeObject data = datalist.get(position);
				PageIntent intent = new PageIntent(MainSecondPage.this, PartTimeDetailsPage.class);
				Bundle extras = new Bundle();
				{
					extras.putInt("id", data.id);
					extras.putString("job_img", data.job_img);
					extras.putString("job_title", data.job_title);
					extras.putString("address", data.address);
					extras.putInt("sign_up_number", data.sign_up_number);
					extras.putInt("need_people_number", data.need_people_number);
					extras.putString("start_time", data.start_time);
					extras.putString("end_time", data.end_time);
					extras.putInt("work_date_start", data.work_date_start);
					extras.putString("wages_reckon_type", data.wages_reckon_type);
					extras.putInt("wages", data.wages);
				}
				intent.setExtras(extras);
				MainSecondPage.this.startPagement(intent);
			}});

		partDialog.setOnItemSelectListener(new PartJobDialog.OnItemSelectListener(){
			@Override
			public void onItemListener(ItemObject item) {
				// A null item, or selectType still -1, leaves the filters unchanged but still
				// reloads page one; for example, choosing id 3 after tapping timeFrame sets
				// job_time to 3.
				if (null!=item){
					if (selectType==1){
						job_time = item.typeId;
					} else if (selectType==2){
						job_type = item.typeId;
					} else if (selectType==3){
						wages_settlement_type = item.typeId;
					}
				}
				getPartTimeJob(true);
			}});

		// Pull-to-refresh restarts at PAGE_FROM, while get-more asks for curr_page+1.
		freshLayout.setRefreshOrLoadListener(new FreshLayout.RefreshOrLoadListener(){
			@Override
			public void onRefresh() {
				getPartTimeJob(true);
			}
			@Override
			public void onGetmore() {
				getPartTimeJob(false);
			}});

		getPartTimeJob(true);
	}

	int selectType = -1;
	/**
	 * Highlights only the tapped frame, loads its option list into the shared dialog and shows the
	 * dialog.
	 */
	private void setSelected(View v){
		timeFrame.setSelected(timeFrame==v);
		contentFrame.setSelected(contentFrame==v);
		modeFrame.setSelected(modeFrame==v);
		if (timeFrame==v){
			partDialog.setListData(timelist);
		} else if (contentFrame==v){
			partDialog.setListData(contentlist);
		} else if (modeFrame==v){
			partDialog.setListData(modelist);
		}
		partDialog.show();
	}

	private void getPartTimeJob(final boolean refresh){
		final App app = (App)getApplication();
		final UserToken user = app.getUserToken();

		// The group button is hidden when no user token is stored; the request then sends empty
		// userid and token.
		groupWork.setVisibility((null==user)?View.GONE:View.VISIBLE);

		if (isFirst){
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
		}

		synchronized(syncObject){
			if (null!=mRequest){
				// Cancelling the earlier request lets a new filter change or refresh replace one
				// that is still pending.
				mRequest.cancle();
			}
			// Example: after pages 1 and 2 have loaded (curr_page 2), load-more asks for page 3
			// and a refresh asks for page 1.
			load_page = refresh ? PAGE_FROM : (curr_page+1);
			JSONObject json = new JSONObject();
			try {
				json.put("userid", (null==user)?"":user.getUserid());
				json.put("token", (null==user)?"":user.getToken());
				json.put("page", load_page);
				json.put("wages_settlement_type", wages_settlement_type);
				json.put("job_type", job_type);
				json.put("job_time", job_time);
			} catch (Exception e) {
				// A failed put is only logged; the request still goes out with whatever fields
				// were set.
				e.printStackTrace();
			}
			mRequest = HttpRequest.getInstance().executePost(
					true,
					"https://api.jobs.example/api.php?c=PartTimeJob&a=index",
					json, new HttpRequest.ResultListener(){
						@Override
						public void onRightResult(String response) {
							// Both callbacks take the same lock as the sender and go to
							// onJobResult. An error passes null, which makes parsing throw and
							// reports a network exception.
							synchronized(syncObject){
								onJobResult(response, refresh);
							}
						}
						@Override
						public void onErrorResult(String errorMsg) {
							synchronized(syncObject){
								onJobResult(null, refresh);
							}
						}
					});
		}
	}

	private void onJobResult(String response, boolean refresh){
		isFirst = false;

		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);

		// Handles the reply only when the pending page is the first page or the one after the last
		// loaded page; curr_page moves to load_page only on success.
		if (load_page==PAGE_FROM || load_page==(curr_page+1)){
			int error_code = -1;
			String message = null;
			int length = 0;
			int is_show = -1;
			try {
				JSONObject json = new JSONObject(response);
				// The reply carries its payload as an encrypted string under safejson, which
				// GatewayUtils decrypts before error_code, message and data are read.
				String safejson = GatewayUtils.jsonDecrypt(json.getString("safejson"));
				JSONObject safe = new JSONObject(safejson);
				error_code = safe.getInt("error_code");
				message = JSONUtils.getJSONString(safe, "message");
				if (0==error_code && JSONUtils.getJSONObjectText(safe, "data")){
					JSONObject data = safe.getJSONObject("data");
					is_organization = JSONUtils.getJSONInt(data, "is_organization");
					is_show = JSONUtils.getJSONInt(data, "is_show");
					// A refresh replaces the list contents, while a load-more appends to them.
					if (refresh){
						datalist.clear();
					}
					if (JSONUtils.getJSONObjectText(data, "info")){
						JSONArray infos = data.getJSONArray("info");
						for (int i=0; i<infos.length(); i++){
							JSONObject info = infos.getJSONObject(i);
							PartTimeObject object = new PartTimeObject(
									JSONUtils.getJSONInt(info, "id"),
									JSONUtils.getJSONString(info, "job_img"),
									JSONUtils.getJSONString(info, "job_title"),
									JSONUtils.getJSONString(info, "address"),
									JSONUtils.getJSONString(info, "start_time"),
									JSONUtils.getJSONString(info, "end_time"),
									JSONUtils.getJSONInt(info, "need_people_number"),
									JSONUtils.getJSONString(info, "wages_reckon_type"),
									JSONUtils.getJSONInt(info, "wages"),
									JSONUtils.getJSONInt(info, "work_date_start"),
									JSONUtils.getJSONInt(info, "sign_up_number")
									);
							datalist.add(object);
						}
						// length counts only this page's rows, for the all-loaded check below.
						length = infos.length();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any parse or decrypt failure is treated as an error; the message distinguishes a
				// null response (network) from an unreadable body (JSON).
				error_code = -1;
				message = getResources().getString((null==response) ? R.string.network_exception : R.string.json_exception);
			}

			freshLayout.noticeGetmoreDone(0==error_code);
			freshLayout.noticeRefreshDone(0==error_code);
			// Fewer rows than PAGE_SIZE mark the end: 7 rows means nothing more to load, while
			// exactly 10 leaves get-more enabled. Errors never mark the end.
			freshLayout.noticeDataAllLoad(0==error_code && length < PAGE_SIZE );

			if (0==error_code){
				groupWork.setText((0==is_organization)?"加入组织":"组织任务");

				// The nullLoan view stays visible unless the server sends is_show 0.
				nullLoan.setVisibility((0==is_show)?View.GONE:View.VISIBLE);

				// The click listener is replaced on every successful load so it follows the latest
				// is_organization: 0 offers the join dialog, any other value opens
				// GroupMissionPage.
				if (0==is_organization){
					groupWork.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							StatService.onEvent(getApplicationContext(), "ptjob_groupjoin", "pass", 1);
							orgDialog.show();
						}});
				} else {
					groupWork.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							StatService.onEvent(getApplicationContext(), "ptjob_grouptask", "pass", 1);
							PageIntent intent = new PageIntent(MainSecondPage.this, GroupMissionPage.class);
							MainSecondPage.this.startPagement(intent);
						}});
				}
				
				
				// The adapter is created on the first successful load; later loads only tell it to
				// refresh from datalist.
				if (null==mAdapter){
					mAdapter = new PartTimeAdapter(getLayoutInflater(), datalist);
					listview.setAdapter(mAdapter);
				} else{
					mAdapter.updateListData(datalist);
				}
				curr_page = load_page;
			} else{
				// error_code 2 clears the stored token and opens LoginPage; a successful login
				// returns through onPagementResult and reloads page one.
				if (2==error_code){
					App app = (App)getApplication();
					app.setUserToken(null);
					PageIntent intent = new PageIntent(this, LoginPage.class);
					startPagementForResult(intent, REQUEST_LOGIN);
				}
				doToast(message);
			}
		}
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		if (REQUEST_LOGIN==requestCode && Activity.RESULT_OK==resultCode && null!=data && data.getBoolean("login")){
			getPartTimeJob(true);
		}
		if (REQUEST_ADD_ORGANIZE==requestCode && Activity.RESULT_OK==resultCode && null!=data && data.getBoolean("group")){
			getPartTimeJob(true);
		}
		if (REQUEST_GROUP_MISS==requestCode && Activity.RESULT_OK==resultCode && null!=data && data.getBoolean("mission")){
			getPartTimeJob(true);
		}
	}

	/**
	 * Binds datalist rows to item_part_time views, reusing convertView when the list supplies one;
	 * item ids are list positions.
	 */
	class PartTimeAdapter extends BaseAdapter{
		List<PartTimeObject> datalist = null;
		LayoutInflater inflater = null;
		public PartTimeAdapter(LayoutInflater inflater, List<PartTimeObject> datalist){
			this.datalist = datalist;
			this.inflater = inflater;
		}
		public void updateListData(List<PartTimeObject> datalist){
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
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null==convertView){
				convertView = inflater.inflate(R.layout.item_part_time, null);
			}
			ImageView huoImg = (ImageView)convertView.findViewById(R.id.huoImg);
			TextView huoText = (TextView)convertView.findViewById(R.id.huoText);
			TextView huo_yuanText = (TextView)convertView.findViewById(R.id.huo_yuanText);
			TextView time_yuanText = (TextView)convertView.findViewById(R.id.time_yuanText);
			TextView renText = (TextView)convertView.findViewById(R.id.renText);
			TextView monText = (TextView)convertView.findViewById(R.id.monText);

			PartTimeObject data = datalist.get(position);
			ImagePool.getInstance().displayCloudImage(huoImg, data.job_img);
			huoText.setText(data.job_title);
			huo_yuanText.setText(data.address);
			// work_date_start 0 shows the start time alone, and 1 shows start-end.
			if (0==data.work_date_start){
				time_yuanText.setText(data.start_time);
			} else if (1==data.work_date_start){
				time_yuanText.setText(data.start_time+"-"+data.end_time);
			}
			// Example: 3 sign-ups for 10 places shows "3 /10人" with the 3 colored, and wages 150
			// shows "¥150 天" with the amount enlarged.
			renText.setText(Html.fromHtml("<font color='#199de8'>"+data.sign_up_number+"</font>" + " /" + data.need_people_number + "人"));
			monText.setText(Html.fromHtml("<font color='#199de8'><big><big>¥" + data.wages + "</big></big></font>" + " 天"));

			return convertView;
		}
	}

	/**
	 * Holds one job row parsed from the info array. The constructor takes its eleven arguments in
	 * field order, so the call in onJobResult must be kept matching when fields change.
	 */
	class PartTimeObject{
		int id;
		String job_img;
		String job_title;
		String address;
		String start_time;
		String end_time;
		// 需要人数
		int need_people_number;
		// 结算方式
		String wages_reckon_type;
		// 佣金
		int wages;
		// 日期显示：0:仅开始时间,1:开始-结束时间
		int work_date_start;
		// 报名人数
		int sign_up_number;
		public PartTimeObject(int id, String job_img, String job_title,
				String address, String start_time, String end_time,
				int need_people_number, String wages_reckon_type, int wages,
				int work_date_start, int sign_up_number) {
			super();
			this.id = id;
			this.job_img = job_img;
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

}
