/*
 * Builds a page with an auto-rotating banner carousel and a list of exchangeable items, both
 * filled with hard-coded sample data in onBuild. Banner page changes reach the PageIndicator
 * through a PositionListener, and tapping a banner opens WebViewPage with that banner's title and
 * link. MFAdapter binds each list row: the row's button shows a toast, and tapping the row's frame
 * opens MifennRecordPage. Each adapter keeps a reference to the page's own list object rather than
 * a copy of it.
 */
package com.obvador.xiaomi.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.tools.ImagePool;
import com.obvador.xiaomi.widget.PageIndicator;
import com.obvador.xiaomi.widget.UiPagerView;
import com.obvador.xiaomi.widget.UiPagerView.PositionListener;

import java.util.ArrayList;
import java.util.List;

public class MifennMarketPage  extends PageSingle {
	TextView mifeeText = null;
	UiPagerView pagerView = null;
	PageIndicator indicator = null;
	List<BannerObject> bannerlist = null;
	/**
	 * Banner picture and link addresses that onBuild passes into the BannerObject entries.
	 */
	private String imageUrl1 = "http://img.lakalaec.com/ad/57ab6dc2-43f2-4087-81e2-b5ab5681642d.jpg";
	private String imageUrl2 = "http://img.lakalaec.com/ad/cb56a1a6-6c33-41e4-9c3c-363f4ec6b728.jpg";
	private String imageUrl3 = "http://img.lakalaec.com/ad/e4229e25-3906-4049-9fe8-e2b52a98f6d1.jpg";
	ListView listview = null;

	List<MFObject> datalist = null;
	MFAdapter mAdapter = null;
	 @Override
	    public void onBuild() {
	        super.onBuild();
	        setContentView(R.layout.mifenn_marhet_page);
	        ImageView appBack = (ImageView)findViewById(R.id.appBack);
	        appBack.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                close();
	            }
	        });
	        
	        mifeeText = (TextView) findViewById(R.id.mifeeText);	        
	        
	        pagerView = (UiPagerView) findViewById(R.id.pagerView);
			indicator = (PageIndicator) findViewById(R.id.indicator);
			
			// All three banners pass imageUrl1 as their picture, so they look the same. Their
			// links differ (imageUrl1, imageUrl2, imageUrl3), so each opens a different page.
			bannerlist = new ArrayList<BannerObject>();
			bannerlist.add(new BannerObject("奥萨阿德福", imageUrl1, imageUrl1));
			bannerlist.add(new BannerObject("借款收到发送快递", imageUrl1, imageUrl2));
			bannerlist.add(new BannerObject("在哪下车，你值班表操作成本", imageUrl1, imageUrl3));

			BannerAdapter bannerAdapter = new BannerAdapter(getLayoutInflater(), bannerlist);
			pagerView.setAdapter(bannerAdapter);
			// Keeps the indicator dot in step with whichever banner the pager is showing.
			pagerView.setPositionListener(new PositionListener() {
				@Override
				public void onPositionChange(int position) {
					indicator.setPageIndex(position);
				}
			});
			// The page count is set before auto-turn starts. Auto-turn runs only with two or more
			// banners; here there are three, so it always starts.
			indicator.setPageCount(bannerlist.size());
			if (bannerlist.size() > 1) {
				pagerView.startAutoTurn();
			}
			pagerView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
					// Reads bannerlist by position directly, because BannerAdapter.getItem returns
					// null and cannot supply the clicked banner.
					BannerObject data = bannerlist.get(position);
					PageIntent intent = new PageIntent(MifennMarketPage.this, WebViewPage.class);
					Bundle bundle = new Bundle();
					bundle.putString("title", data.title);
					bundle.putString("url", data.webLink);
					// WebViewPage receives the extras "title", "url" and "isShare", with isShare
					// always false here.
					bundle.putBoolean("isShare", false);
					intent.setExtras(bundle);
					startPagement(intent);
				}
			});
	        
	        listview = (ListView)findViewById(R.id.listview);
	        datalist = new ArrayList<MFObject>();
	        // Creates ten placeholder rows, each with typeid -1 and strings suffixed by the index.
	        // For example, row 3 gets "pic3", "name3", "num3", "numText3" and "change3".
	        for (int i = 0; i < 10; i++) {
	        	int typeid = -1;
	        	datalist.add(new MFObject(typeid, "pic"+ i, "name" + i, "num" + i, "numText" + i, "change" + i));
			}
	        mAdapter = new MFAdapter(getLayoutInflater(), datalist);
	        listview.setAdapter(mAdapter);
	    }
	 
	 /**
	  * Feeds the banner pager one image view per BannerObject. getItem returns null and every item
	  * id is 0, so clicks have to be resolved through the position.
	  */
	 class BannerAdapter extends BaseAdapter {

			LayoutInflater inflater;
			List<BannerObject> bannerlist;

			public BannerAdapter(LayoutInflater inflater, List<BannerObject> bannerlist) {
				this.inflater = inflater;
				this.bannerlist = bannerlist;
			}

			@Override
			public int getCount() {
				return bannerlist.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled view is reused and inflation happens only when none is given. The
				// image is reloaded on every bind so that a reused view shows the banner for the
				// current position.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.item_banner, null);
				}
				ImageView bannerImage = (ImageView) convertView.findViewById(R.id.bannerImage);
				final BannerObject data = bannerlist.get(position);
				ImagePool.getInstance().displayCloudImage(bannerImage, data.urlPic);
				return convertView;
			}
	 }
	 class BannerObject {
			String title;
			String webLink;
			String urlPic;

			/**
			 * The parameters come in the order title, picture, link, which differs from the field
			 * order. Callers therefore pass the picture URL second.
			 */
			public BannerObject(String title, String urlPic, String webLink) {
				this.title = title;
				this.urlPic = urlPic;
				this.webLink = webLink;
			}
	}
	 
	 
	 /**
	  * Binds MFObject rows for the item list. Unlike BannerAdapter, it returns the real item and
	  * uses the position as the id.
	  */
	 class MFAdapter extends BaseAdapter{
		List<MFObject> dataList;
		LayoutInflater inflater;
		 
		public MFAdapter(LayoutInflater inflater, List<MFObject> dataList) {
			this.dataList = dataList;
			this.inflater = inflater;
		}
		@Override
		public int getCount() {
			return dataList.size();
		}
		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_mifenn_market, null);
			}
			FrameLayout goodsRelative = (FrameLayout)convertView.findViewById(R.id.goodsRelative);
			ImageView view = (ImageView)convertView.findViewById(R.id.goodsImg);
			TextView goods_sales = (TextView)convertView.findViewById(R.id.goods_sales);
			TextView mf_num = (TextView)convertView.findViewById(R.id.mf_num);
			TextView orderMoney = (TextView)convertView.findViewById(R.id.orderMoney);
			Button oldMoney = (Button)convertView.findViewById(R.id.oldMoney);
			MFObject mf = dataList.get(position);
			// Only name, num and numText are shown; pic, change and typeId are stored in MFObject
			// but not displayed.
			goods_sales.setText(mf.name);
			mf_num.setText(mf.num);
			orderMoney.setText(mf.numText);
			// The listeners are set again on every bind, which replaces whatever a recycled view
			// carried. Neither listener depends on position, so every row behaves the same.
			oldMoney.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					doToast("兑换成功");
				}
			});
			// Every row opens the same MifennRecordPage and passes no extras.
			goodsRelative.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					PageIntent intent = new PageIntent(MifennMarketPage.this, MifennRecordPage.class);
					startPagement(intent);
				}
			});
			
			return convertView;
		}
		 
	 }
	 
	 
	 /**
	  * Plain holder for one item row.
	  */
	 class MFObject{
			int typeId;
			String pic;
			String name;
			String num;
			String numText;
			String change;
			public MFObject(int typeId, String pic, String name, String num, String numText, String change) {
				this.typeId = typeId;
				this.pic = pic;
				this.name = name;
				this.num = num;
				this.numText = numText;
				this.change = change;	
			}
	 }
}
