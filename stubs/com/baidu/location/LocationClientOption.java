/*
 * Stand-in for the Baidu location SDK's LocationClientOption (the SDK can't be had here). The
 * coordinate type and the notify flag are not used: fixes come as Android gives them.
 */
package com.baidu.location;

public class LocationClientOption {

	boolean openGps = false;
	int scanSpan = 0;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setLocationNotify(boolean locationNotify) {
	}
}
