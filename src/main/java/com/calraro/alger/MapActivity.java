/*
 * Centers a Baidu MapView either on coordinates passed as string extras or, in current_loc mode,
 * on each location fix that the Baidu location client reports.
 */
package com.calraro.alger;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;

/**
 * Shows a tag's position on the map: the extras lat and lon give it, or, when both are
 * "current_loc", the phone's own fix, which is also kept in Utils.
 */
public class MapActivity extends Activity {

	private MapView mMapView;
	private LocationClient mLocClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_view);
		mMapView = (MapView) findViewById(R.id.bmapView);
		String lat = getIntent().getStringExtra("lat");
		String lon = getIntent().getStringExtra("lon");
		// Only lat is checked, and in current_loc mode lon is never used. Otherwise both extras
		// must be present and numeric, or parseDouble throws.
		if ("current_loc".equals(lat)) {
			mLocClient = new LocationClient(getApplicationContext());
			mLocClient.registerLocationListener(new BDLocationListener() {
				@Override
				public void onReceiveLocation(BDLocation location) {
					Utils.latitude = location.getLatitude();
					Utils.longitude = location.getLongitude();
					Utils.ifCanLoc = true;
					centre(Utils.latitude, Utils.longitude);
				}
			});
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			option.setCoorType("bd09ll");
			// Asks for a fix every 1000 ms in Baidu's bd09ll coordinates with GPS allowed. The map
			// therefore keeps following the phone, and the Utils fields are overwritten with each
			// new fix.
			option.setScanSpan(1000);
			mLocClient.setLocOption(option);
			mLocClient.start();
		} else {
			centre(Double.parseDouble(lat), Double.parseDouble(lon));
		}
	}

	private void centre(double lat, double lon) {
		mMapView.getMap().setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(lat, lon)));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The client exists only in current_loc mode. Stopping it ends the periodic updates once
		// the screen is destroyed.
		if (mLocClient != null) {
			mLocClient.stop();
		}
	}
}
