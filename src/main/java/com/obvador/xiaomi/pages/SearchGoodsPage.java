/*
 * Shows goods search results, either for typed words or for a brand, sorted by a three-button bar
 * and loaded page by page. onBuild reads the mode from the extras and wires the views. It then
 * calls setSelected, which turns the bar state into sort fields and always reloads page 1 through
 * getSearchGoods. getSearchGoods posts one request at a time. onGoodsResult parses the reply into
 * datalist, which GoodsAdapter displays. Picking new words in SearchProductPage or logging in
 * comes back through onPagementResult and triggers a fresh reload.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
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
import com.obvador.xiaomi.widget.CircleImage;
import com.obvador.xiaomi.widget.FreshLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *        搜索商品结果页（上方可进行二次搜索）
 */
public class SearchGoodsPage extends PageSingle {
	
	/**
	 * Request codes passed to startPagementForResult and matched in onPagementResult to tell a
	 * login return from a search-word return.
	 */
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_WORDS = 2;
	
	FrameLayout titleFrame = null;
	TextView searchText = null;
	TextView titleText = null;
	View lineView = null;
	LinearLayout barLayout = null;
	FrameLayout promoteFrame = null;
	FrameLayout priceFrame = null;
	FrameLayout salesFrame = null;
	FreshLayout freshLayout = null;
	ListView listview = null;
	ImageView loadImage = null;
	FrameLayout nullLoan = null;
	TextView nullText = null;
	
	/**
	 * Lock shared by request issuing and result handling, so a new request and a callback never
	 * touch mRequest, load_page or datalist at the same time.
	 */
	Object syncObject;
	List<GoodsObject> datalist;
	GoodsAdapter mAdapter;
	/**
	 * True until the first response is handled; only while it holds does getSearchGoods show the
	 * animated loader image.
	 */
	boolean isFirst = true;
	
	/**
	 * Paging state: load_page is the page being requested and curr_page the last page loaded
	 * successfully. Both start at 0, one below the first page number 1.
	 */
	int PAGE_FROM = 1;
	int load_page = PAGE_FROM - 1;
	int curr_page = PAGE_FROM - 1;
	int PAGE_SIZE = 10;
	HttpSubtask mRequest;

	String hotword = "";
	String words = "";
	int brandid;
	/**
	 * Set by setSelected from the bar state and sent with every request; empty strings are sent
	 * when promote order is selected.
	 */
	String sort = "";
	String sort_type = "";
	
	TextView returnText = null;
	FrameLayout networkFrame = null;
	
	/**
	 * Sort bar state: promoteId is 1 when selected; priceId and salesId are 0 when off, 1 for
	 * ascending and 2 for descending.
	 */
	MenuObject menu = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		
		setContentView(R.layout.search_goods_page);
		syncObject = new Object();
		datalist = new ArrayList<GoodsObject>();
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				close();
			}
		});
		
		titleFrame = (FrameLayout) findViewById(R.id.titleFrame);
		searchText = (TextView) findViewById(R.id.searchText);
		titleText = (TextView) findViewById(R.id.titleText);
		searchText.setText( words.equals("") ? hotword : words );
		
		// With isSearch the page shows the search box and filters by words; otherwise it shows a
		// fixed title and filters by brandid.
		Bundle bundle = getExtras();
		boolean isSearch = bundle.getBoolean("isSearch");
		titleFrame.setVisibility( isSearch ? View.VISIBLE : View.GONE );
		titleText.setVisibility( isSearch ? View.GONE : View.VISIBLE );
		if(isSearch){
			words = bundle.getString("words");
		}else{
			titleText.setText( bundle.getString("title") );
			brandid = bundle.getInt("brandid");
		}
		
		barLayout = (LinearLayout) findViewById(R.id.barLayout);
		lineView = findViewById(R.id.lineView);
		promoteFrame = (FrameLayout) findViewById(R.id.promoteFrame);
		priceFrame = (FrameLayout) findViewById(R.id.priceFrame);
		salesFrame = (FrameLayout) findViewById(R.id.salesFrame);
		freshLayout = (FreshLayout) findViewById(R.id.freshLayout);
		listview = (ListView) findViewById(R.id.listview);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		nullLoan = (FrameLayout) findViewById(R.id.nullLoan);
		nullText = (TextView) findViewById(R.id.nullText);
		
		returnText = (TextView) findViewById(R.id.returnText);
		networkFrame = (FrameLayout) findViewById(R.id.networkFrame);
		
		// Opens SearchProductPage in goods mode; the chosen words return through onPagementResult
		// under REQUEST_WORDS.
		searchText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				StatService.onEvent(getApplicationContext(), "bai_goods_search", "pass", 1);
				PageIntent intent = new PageIntent(SearchGoodsPage.this, SearchProductPage.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("goods", true);
				intent.setExtras(bundle);
				startPagementForResult(intent, REQUEST_WORDS);
			}
		});
		
		menu = new MenuObject(1, 0, 0);
		promoteFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				menu.promoteId = 1;
				menu.priceId = 0;
				menu.salesId = 0;
				setSelected(menu);
			}
		});
		priceFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				menu.promoteId = 0;
				// Repeated taps toggle direction: 0 or 2 becomes 1 (ascending), and 1 becomes 2
				// (descending).
				menu.priceId = (menu.priceId == 1) ? 2 : 1;
				menu.salesId = 0;
				setSelected(menu);
			}
		});
		salesFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				menu.promoteId = 0;
				menu.priceId = 0;
				menu.salesId = (menu.salesId == 1) ? 2 : 1;
				setSelected(menu);
			}
		});
		
		// Pull-to-refresh reloads from page 1; pulling for more asks for the page after curr_page.
		freshLayout.setRefreshOrLoadListener(new FreshLayout.RefreshOrLoadListener() {
			@Override
			public void onRefresh() {
				getSearchGoods(true);
			}
			@Override
			public void onGetmore() {
				getSearchGoods(false);
			}
		});
		
		listview.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes datalist directly, because the adapter shows that same list.
				GoodsObject object = datalist.get(position);
				PageIntent intent = new PageIntent(SearchGoodsPage.this, GoodsDetailsPage.class);
				Bundle bundle = new Bundle();
				bundle.putInt("goods_id", object.goods_id);
				bundle.putInt("rule", object.rule);
				intent.setExtras(bundle);
				startPagement(intent);
			}
		});
		
		// Retry from the no-network frame re-applies the current sort, which reloads page 1.
		returnText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setSelected(menu);
			}
		});
		
		// The first load also goes through setSelected, so the bar, the sort fields and the first
		// request all start in promote order.
		setSelected(menu);
	}
	
	/**
	 * The checks run in the order promote, price, sales, so only the first matching state sets the
	 * icons and the sort pair.
	 */
	private void setSelected(MenuObject menu) {
		promoteFrame.setSelected(menu.promoteId == 1);
		priceFrame.setSelected(menu.priceId == 1 || menu.priceId == 2);
		salesFrame.setSelected(menu.salesId == 1 || menu.salesId == 2);
		
		// Expects each frame's first child to be a LinearLayout whose second child is the arrow
		// ImageView.
		LinearLayout priceLayout = (LinearLayout) priceFrame.getChildAt(0);
		ImageView priceView = (ImageView) priceLayout.getChildAt(1);
		LinearLayout salesLayout = (LinearLayout) salesFrame.getChildAt(0);
		ImageView salesView = (ImageView) salesLayout.getChildAt(1);
		
		if(menu.promoteId == 1){
			sort = "";
			sort_type = "";
			priceView.setBackgroundResource(R.drawable.ic_label_down);
			salesView.setBackgroundResource(R.drawable.ic_label_down);
		}else if(menu.priceId == 1){
			sort = "sale_price";
			sort_type = "ASC";
			priceView.setBackgroundResource(R.drawable.ic_price_low);
			salesView.setBackgroundResource(R.drawable.ic_label_down);
		}else if(menu.priceId == 2){
			sort = "sale_price";
			sort_type = "DESC";
			priceView.setBackgroundResource(R.drawable.ic_price_large);
			salesView.setBackgroundResource(R.drawable.ic_label_down);
		}else if(menu.salesId == 1){
			sort = "buynumber";
			sort_type = "ASC";
			priceView.setBackgroundResource(R.drawable.ic_label_down);
			salesView.setBackgroundResource(R.drawable.ic_price_low);
		}else if(menu.salesId == 2){
			sort = "buynumber";
			sort_type = "DESC";
			priceView.setBackgroundResource(R.drawable.ic_label_down);
			salesView.setBackgroundResource(R.drawable.ic_price_large);
		}
		
		getSearchGoods(true);
	}
	
	private void getSearchGoods(final boolean refresh) {
		// With no network the retry frame is shown and nothing is requested, so the list stays as
		// it was.
		networkFrame.setVisibility( JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE );
		if(!JSONUtils.isNetwork(getActivity())) return;
		
		if(isFirst){
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
		}
		synchronized(syncObject) {
			// Any pending request is cancelled first, so only the latest sort or page request can
			// deliver a result.
			if(mRequest != null){ mRequest.cancle(); }
			
			// Example: a refresh requests page 1; with curr_page 3, loading more requests page 4.
			load_page = refresh ? PAGE_FROM : curr_page + 1;
			JSONObject json = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			try {
				// Signed-out users send an empty userid and token instead of leaving the keys out.
				json.put("userid", (user != null) ? user.getUserid() : "");
				json.put("token", (user != null) ? user.getToken() : "");
				json.put("p", load_page);
				json.put("list_row", PAGE_SIZE);
				json.put("sort", sort);
				json.put("sort_type", sort_type);
				json.put("goodsname", words);
				json.put("brandid", brandid);
			} catch (Exception e){
				e.printStackTrace();
			}
			mRequest = HttpRequest.getInstance().executePost(true, "http://api.shop.example/api.php?c=Shopping&a=shoplist", json, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String result) {
					synchronized(syncObject) {
						onGoodsResult(result, refresh);
					}
				}
				@Override
				public void onErrorResult(String errorMsg) {
					synchronized(syncObject) {
						onGoodsResult(null, refresh);
					}
				}
			});
		}
	}
	
	/**
	 * A null strResult stands for a failed request; the refresh flag decides whether the page
	 * replaces the list or is appended to it.
	 */
	private void onGoodsResult(String strResult, boolean refresh) {
		isFirst = false;
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		int errorCode = 0;
		String message = "";
		// The response is handled only when load_page is the first page or the page right after
		// curr_page.
		if(load_page == PAGE_FROM || load_page == (curr_page + 1)){
			int count = 0;
			try {
				// The body carries a "safejson" string that GatewayUtils.jsonDecrypt turns back
				// into JSON before error_code is read. A null strResult fails parsing here and
				// lands in the catch.
				JSONObject jsonObject = new JSONObject(strResult);
				String safejson = GatewayUtils.jsonDecrypt(jsonObject.getString("safejson"));
				JSONObject json = new JSONObject(safejson);
				errorCode = json.getInt("error_code");
				message = JSONUtils.getJSONString(json, "message");
				if(errorCode == 0 && JSONUtils.getJSONObjectText(json, "data")){
					// The list is cleared only on a successful refresh, so a failed refresh keeps
					// the old rows.
					if(refresh){ datalist.clear(); }
					json = json.getJSONObject("data");
					hotword = JSONUtils.getJSONString(json, "hotword");
					if(JSONUtils.getJSONObjectText(json, "shopM")){
						JSONArray array = json.getJSONArray("shopM");
						count = array.length();
						for (int i=0; i<count; i++) {
							JSONObject object2 = array.getJSONObject(i);
							datalist.add(new GoodsObject(
									JSONUtils.getJSONInt(object2, "goods_id"), 
									JSONUtils.getJSONString(object2, "name"), 
									JSONUtils.getJSONString(object2, "buynumber"), 
									JSONUtils.getJSONFloat(object2, "sale_price"), 
									JSONUtils.getJSONInt(object2, "rule"), 
									JSONUtils.getJSONString(object2, "picture_path"), 
									JSONUtils.getJSONString(object2, "attribute"), 
									JSONUtils.getJSONFloat(object2, "permoney")
							));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorCode = -1;
				// The toast text separates a failed request (null result) from a response that
				// could not be parsed.
				message = getResources().getString(strResult == null ? R.string.network_exception : R.string.json_exception);
			}
			
			// Both loading indicators are released on every outcome. All-loaded is flagged when a
			// successful page brings fewer than PAGE_SIZE items, for example 7 of 10.
			freshLayout.noticeGetmoreDone(errorCode == 0);
			freshLayout.noticeRefreshDone(errorCode == 0);
			freshLayout.noticeDataAllLoad(errorCode == 0 && count < PAGE_SIZE);
			if(errorCode == 0){
				// After each success the search box shows the server's hotword.
				searchText.setText( hotword );
				barLayout.setVisibility(datalist.size() > 0 ? View.VISIBLE : View.GONE);
				lineView.setVisibility(datalist.size() > 0 ? View.VISIBLE : View.GONE);
				nullLoan.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
				nullText.setText("没有搜索到相关商品");
				// The adapter is created once and holds datalist itself, so later responses only
				// need to notify it.
				if(mAdapter == null){
					LayoutInflater inflater = LayoutInflater.from(getActivity());
					mAdapter = new GoodsAdapter(inflater, datalist);
					listview.setAdapter(mAdapter);
				}else{
					mAdapter.updateListData(datalist);
				}
				// curr_page moves only on success, so a failed "load more" asks for the same page
				// again next time.
				curr_page = load_page;
			}else{
				// An error_code of 2 clears the stored user token and opens LoginPage; a
				// successful login reloads page 1 through onPagementResult.
				if(errorCode == 2){
					((App)getApplication()).setUserToken(null);
					PageIntent intent = new PageIntent(this, LoginPage.class);
					startPagementForResult(intent, REQUEST_LOGIN);
				}
				doToast(message);
			}
		}
	}
	
	/**
	 * Adapter over the page's goods list that fills one item_search_goods row per entry.
	 */
	class GoodsAdapter extends BaseAdapter {
		
		LayoutInflater inflater;
		List<GoodsObject> goodsLists;
		
		public GoodsAdapter(LayoutInflater inflater, List<GoodsObject> goodsLists) {
			this.inflater = inflater;
			this.goodsLists = goodsLists;
		}
		
		public void updateListData(List<GoodsObject> goodsLists) {
			this.goodsLists = goodsLists;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return goodsLists.size();
		}

		@Override
		public Object getItem(int position) {
			return goodsLists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused when convertView is given; every field is set again below, so
			// nothing from a previous row stays visible.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_search_goods, null);
			}
			
			CircleImage goodsImg = (CircleImage) convertView.findViewById(R.id.goodsImg);
			TextView saleStatus = (TextView) convertView.findViewById(R.id.saleStatus);
			TextView goodsName = (TextView) convertView.findViewById(R.id.goodsName);
			TextView saleNumber = (TextView) convertView.findViewById(R.id.saleNumber);
			TextView stagePrice = (TextView) convertView.findViewById(R.id.stagePrice);
			TextView totalPrice = (TextView) convertView.findViewById(R.id.totalPrice);
			
			GoodsObject data = goodsLists.get(position);
			ImagePool.getInstance().displayCloudImage(goodsImg, data.picture_path);
			// The attribute badge is hidden when the attribute string is empty.
			saleStatus.setVisibility(data.attribute.equals("") ? View.GONE : View.VISIBLE);
			saleStatus.setText(data.attribute);
			goodsName.setText(data.name);
			saleNumber.setText(data.buynumber+"人已购");
			// Enlarges only the integer part of the price. For example, 12.5 formats as "12.50"
			// and becomes "12</big>.50". With rule 6 it renders as "¥<big>12</big>.50 x6期".
			String permoney = String.valueOf(new DecimalFormat("##########0.00").format(data.permoney)).replace(".", "</big>.");
			stagePrice.setText(Html.fromHtml("<font color='#dd2e44'>¥<big>"+permoney+" x"+data.rule+"期</font>"));
			totalPrice.setText("¥"+new DecimalFormat("##########0.00").format(data.sale_price));
			
			return convertView;
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK){
			if(data != null && data.getBoolean("login")){
				getSearchGoods(true);
			}
		}
		if(requestCode == REQUEST_WORDS && resultCode == Activity.RESULT_OK){
			if(data != null && data.getBoolean("isproduct")){
				words = data.getString("words");
				searchText.setText( words.equals("") ? hotword : words );
				getSearchGoods(true);
			}
		}
	}
	
	/**
	 * One goods row parsed from a shopM entry; rule feeds both the installment label and the
	 * GoodsDetailsPage extras.
	 */
	class GoodsObject {
		
		int goods_id;
		String name;
		String buynumber;
		float sale_price;
		int rule;
		String picture_path;
		String attribute;
		float permoney;
		
		public GoodsObject(int goods_id, String name, String buynumber,
				float sale_price, int rule, String picture_path,
				String attribute, float permoney) {
			super();
			this.goods_id = goods_id;
			this.name = name;
			this.buynumber = buynumber;
			this.sale_price = sale_price;
			this.rule = rule;
			this.picture_path = picture_path;
			this.attribute = attribute;
			this.permoney = permoney;
		}
	}
	
	class MenuObject {
		
		int promoteId;
		int priceId;
		int salesId;
		
		public MenuObject(int promoteId, int priceId, int salesId) {
			super();
			this.promoteId = promoteId;
			this.priceId = priceId;
			this.salesId = salesId;
		}
	}
}
