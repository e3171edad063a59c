// Stand-in for the Baidu map SDK: the map of a MapView; centring it shows the point on the placeholder.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class BaiduMap
{
	final MapView view;
	LatLng center;

	BaiduMap(MapView view)
	{
		this.view = view;
	}

	public void setMapStatus(MapStatusUpdate update)
	{
		center = update.target;
		view.placeholder.setText("地图\n" + center.latitude + ", " + center.longitude);
	}
}
