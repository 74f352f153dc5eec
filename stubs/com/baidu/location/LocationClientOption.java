/*
 * Stand-in for the Baidu location SDK's LocationClientOption (the SDK can't be had here). Only the
 * scan span is used: fixes come from GPS as Android gives them.
 */
package com.baidu.location;

public class LocationClientOption {

	int scanSpan = 0;

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setLocationNotify(boolean locationNotify) {
	}
}
