// Stand-in for the Baidu map SDK: the map view, a plain view that shows a placeholder
// where the map would be (no map tiles here), with the point it is centred on. The lifecycle calls have nothing to do.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MapView extends FrameLayout
{
	final BaiduMap map = new BaiduMap(this);
	TextView placeholder;

	public MapView(Context context)
	{
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xE4, 0xEC, 0xDC));
		placeholder = new TextView(context);
		placeholder.setText("地图");
		placeholder.setTextColor(Color.rgb(0x55, 0x66, 0x55));
		placeholder.setTextSize(18);
		addView(placeholder, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public BaiduMap getMap()
	{
		return map;
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void onDestroy()
	{
	}
}
