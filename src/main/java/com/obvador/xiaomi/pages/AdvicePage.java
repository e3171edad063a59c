/*
 * Shows a fixed series of advice images in a UiPagerView, one page per entry in resource. Each
 * page's button moves the pager to the next image. On the last image the button gets a different
 * background and closes the page instead.
 */
package com.obvador.xiaomi.pages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.widget.UiPagerView;

public class AdvicePage extends PageSingle {

	/**
	 * Page order and count come from this array, and the last index is the page that closes.
	 */
	int []resource = new int[]{
			R.drawable.ic_advice_1,
			R.drawable.ic_advice_2,
			R.drawable.ic_advice_3
	};
	
	UiPagerView pagerView = null;
	
	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.advice_page);
		
		pagerView=(UiPagerView) findViewById(R.id.pagerView);
		pagerView.setAdapter(new ImageAdapter(getLayoutInflater()));
		
	}
	
	class ImageAdapter extends BaseAdapter{
		
		LayoutInflater inflater;
		
		public ImageAdapter(LayoutInflater inflater) {
			this.inflater=inflater;
		}

		@Override
		public int getCount() {
			return resource.length;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Example: with three images, positions 0 and 1 get the next background and call
		 * setPageIndex(position+1), while position 2 gets the ok background and closes. position
		 * is final because the click listener captures it.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView=inflater.inflate(R.layout.item_advice_page, null);
			}
			ImageView adviceImage=(ImageView) convertView.findViewById(R.id.adviceImage);
			Button adviceBttn=(Button) convertView.findViewById(R.id.adviceBttn);
			
			adviceImage.setImageResource(resource[position]);
			adviceBttn.setBackgroundResource(resource.length-1==position?R.drawable.ic_advice_bok:R.drawable.ic_advice_bnext);
			// The listener is set again on every bind, so a recycled view never keeps an earlier
			// position.
			adviceBttn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(resource.length-1==position){
						close();
					}else{
						pagerView.setPageIndex(position+1);
					}
				}
			});
		
			return convertView;
		}
		
		
	}
}
