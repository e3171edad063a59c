/*
 * Centres a MapView on a longitude and latitude passed as strings in the page extras, and shows
 * the values below the map. When the values are missing or not numbers, it shows a no-location
 * message instead. The map view's resume, pause and destroy calls follow the page's focus, pause
 * and close.
 */
package com.obvador.xiaomi.pages;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;

/**
 * 兼职工作地点（百度地图）
 */
public class BaiDuLocationPage extends PageSingle {

	MapView mMapView = null;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.baidu_location_page);

		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		mMapView = (MapView) findViewById(R.id.bmapView);
		TextView contentText = (TextView) findViewById(R.id.contentText);

		// 经纬度由兼职详情以字符串传入，详情未加载时为""
		String longitude = "";
		String latitude = "";
		Bundle bundle = getExtras();
		if (null != bundle) {
			longitude = bundle.getString("longitude", "");
			latitude = bundle.getString("latitude", "");
		}

		LatLng point = null;
		try {
			// LatLng takes latitude first. Empty, blank or non-numeric strings make parsing throw,
			// which leaves point null.
			point = new LatLng(Double.parseDouble(latitude.trim()),
					Double.parseDouble(longitude.trim()));
		} catch (Exception e) {
			point = null;
		}

		if (null != point) {
			mMapView.getMap().setMapStatus(MapStatusUpdateFactory.newLatLng(point));
			contentText.setText("经度：" + longitude.trim() + "    纬度：" + latitude.trim());
		} else {
			contentText.setText("暂无位置信息");
		}
	}

	@Override
	public void onFocus() {
		super.onFocus();
		// Relies on onBuild having assigned mMapView before the page is focused.
		mMapView.onResume();
	}

	@Override
	public void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onClose() {
		// After close the map is not resumed again, since doFocus ignores closed pages.
		mMapView.onDestroy();
		super.onClose();
	}
}
