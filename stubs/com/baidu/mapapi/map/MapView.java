/*
 * Stand-in for the Baidu map SDK's MapView (the SDK can't be had here, and a map renderer is not
 * rebuilt): a plain view that shows the coordinates of its centre as text.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class MapView extends TextView {

	private final BaiduMap map = new BaiduMap(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xffe8f5e9);
		setTextColor(0xff1b5e20);
		setTextSize(22);
	}

	public BaiduMap getMap() {
		return map;
	}
}
