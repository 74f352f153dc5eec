/*
 * Stand-in for the Baidu map SDK's BaiduMap (the SDK can't be had here, and a map renderer is not
 * rebuilt): it moves the centre of its stand-in MapView.
 */
package com.baidu.mapapi.map;

public class BaiduMap {

	private final MapView mapView;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public void setMapStatus(MapStatusUpdate update) {
		mapView.setText(update.target.latitude + ", " + update.target.longitude);
	}
}
