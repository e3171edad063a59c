/*
 * Shows the first-launch guide as a swipeable pager of four images, with a page indicator that
 * follows the current position and disappears on the last page. ImageAdapter decodes each image
 * resource into a Bitmap and records it in imageHash against the ImageView showing it. A reused
 * view can then recycle its old bitmap, and onClose can recycle whatever bitmaps are still held.
 * Only the last page shows the button that starts MainGroup, closes this page and clears the
 * first-start flag on App.
 */
package com.obvador.xiaomi.pages;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.widget.PageIndicator;
import com.obvador.xiaomi.widget.UiPagerView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class GuidePage extends PageSingle
{
	/**
	 * The array order is the page order, and its length drives the adapter count, the indicator
	 * count and both last-page checks.
	 */
	int[] resource = new int[]{R.drawable.ic_app_start1,R.drawable.ic_app_start2,R.drawable.ic_app_start3,R.drawable.ic_app_start4};
	/**
	 * Keyed by ImageView, so each view holds at most one tracked bitmap at a time.
	 */
	HashMap<ImageView, Bitmap> imageHash;
	UiPagerView pagerView = null;
	PageIndicator indicator = null;
	
	@Override
	public void onBuild() 
	{
		super.onBuild();
		setContentView(R.layout.guide_page);
		
		imageHash = new HashMap<ImageView, Bitmap>();
		pagerView = (UiPagerView) findViewById(R.id.pagerView);
		indicator = (PageIndicator) findViewById(R.id.indicator);
		pagerView.setAdapter( new ImageAdapter(getLayoutInflater(),resource) );
		pagerView.setPositionListener(new UiPagerView.PositionListener() {
			
			@Override
			public void onPositionChange(int position)
			{
				indicator.setPageIndex(position);
				// With four resources the last index is 3, so only at position 3 is the indicator
				// gone, where the last-page button takes its place.
				indicator.setVisibility(position == resource.length-1 ? View.GONE : View.VISIBLE);
			}
		});
		
		indicator.setPageCount(resource.length);
	}
	
	@Override
	public void onClose() 
	{
		pagerView.setAdapter( null );
		
		Set<ImageView> set = imageHash.keySet();		
		Iterator<ImageView> it = set.iterator();
		while( it.hasNext() )
		{
			ImageView image = it.next();
			// Each view drops its bitmap before that bitmap is recycled, so no view is left
			// pointing at a recycled bitmap.
			image.setImageBitmap(null);
			Bitmap bitmap = imageHash.get(image);
			bitmap.recycle();
		}
	}
	
	private void startMainPage()
	{
		PageIntent intent = new PageIntent(this, MainGroup.class);
		startPagement( intent );
		close();
		
		// The first-start flag on App is cleared after MainGroup has been started and this page
		// closed.
		App app = (App) getApplication();
		app.setFirstStart(false);
	}
	
	class ImageAdapter extends BaseAdapter
	{
		int[] resarray;
		LayoutInflater inflater;
		public ImageAdapter(LayoutInflater inflater,int[] resarray)
		{
			this.inflater = inflater;
			this.resarray = resarray;
		}
		
		@Override
		public int getCount() {
			
			return resarray.length;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			if( convertView==null )
			{
				convertView = inflater.inflate(R.layout.item_guide_page, null);
			}
			
			ImageView guideImage = (ImageView) convertView.findViewById(R.id.guideImage);
			ImageView comming = (ImageView) convertView.findViewById(R.id.comming);
			// Only the last position shows the comming button, which leads on to the main page.
			comming.setVisibility( position == resarray.length-1 ? View.VISIBLE : View.GONE );
			
			// recycle the bitmap previously shown in this recycled view
			Bitmap historyBitmap = imageHash.remove(guideImage);
			if( historyBitmap != null )
			{
				// The view drops the old bitmap before recycle, for the same reason as in onClose.
				guideImage.setImageBitmap(null);
				historyBitmap.recycle();
			}
			
			int resid = resarray[position];
			try
			{
				// Decodes the raw resource bytes at full size; an exception is only printed and
				// leaves the view without a new bitmap or an imageHash entry.
				InputStream is = getResources().openRawResource(resid);
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				is.close();
				
				imageHash.put(guideImage, bitmap);
				guideImage.setImageBitmap(bitmap);
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			
			// The listener is attached on every bind, but only the last page's button is visible
			// to be clicked.
			comming.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					startMainPage();
				}
			});
					
			return convertView;
		}
		
	}
	
	
}
