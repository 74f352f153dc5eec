/*
 * Holds the state of one Bluetooth device: its stored location, display choices, sound and
 * distance settings, a weekly reminder window and its connection handles. Reads and writes go
 * through the BluetoothLeService given at construction together with this device's own
 * bluetoothGatt. updatAlarm and isAlarm compare the current time with the window and days to set
 * the alarm field.
 */
package com.calraro.alger;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;

import java.util.Calendar;

public class Device {
	public String lat = "";
	public String lon = "";
	public int icon = 0;

	public String name = "";

	public int alarm = 1; // 1 无动作， 2 失控报警， 0不报警

	// Bluetooth para
	public boolean battery = false;
	public boolean switchButton = false;
	public boolean search = false;

	public int sound = 50;
	public int music = 0;
	public int distance = 15;
	public int distanceContent = 35;
	public boolean techSwitch = true;
	public int fromHour = 5;
	public int toHour = 7;
	public int fromMin = 0;
	public int toMin = 0;
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus 1, so day[0] is Sunday and day[6] is Saturday.
	 */
	public boolean day[] = new boolean[7];
	public boolean init = false;
	// 管理bluetooth 使用的变量
	
	public int connectedState = 0;
	public String serialNumber = "";
	public String macAddr = "";
	public boolean isShowPopWindow = false;
	
	private BluetoothLeService bluetoothLeService;
	public BluetoothGatt bluetoothGatt = null;

	/**
	 * Only Monday to Friday start enabled; with the default 05:00 to 07:00 window, a device
	 * created then on a weekday starts with alarm 2.
	 */
	public Device(BluetoothLeService bluetoothLeService) {
		// 休息日不做提醒
		day[1] = day[2] = day[3] = day[4] = day[5] = true;
		this.bluetoothLeService = bluetoothLeService;
		if(isAlarm())
			alarm = 2;
	}

	public void closeDevice() {
		writeBluetoothGattCharacteristic(new byte[]{0x03, 0x00});
	}

	/**
	 * Returns false without a service; otherwise the service writes the bytes through this
	 * device's gatt and its result is returned.
	 */
	public boolean writeBluetoothGattCharacteristic(byte[] value) {
		if (bluetoothLeService == null)
			return false;

		return bluetoothLeService.writeBluetoothGattCharacteristic(value, bluetoothGatt);
	}

	public void readBluetoothGattCharacteristic() {
		if (bluetoothLeService == null)
			return;

		bluetoothLeService.readBluetoothGattCharacteristic(bluetoothGatt);
	}

	@SuppressLint("NewApi")
	public boolean readRssi(){
		if(bluetoothGatt == null)
			return false;
		return bluetoothGatt.readRemoteRssi();
	}
	
	public void disconnect() {
		if(bluetoothLeService == null)
			return;

		bluetoothLeService.disconnect(bluetoothGatt);
	}
	
	
	
	
	/**
	 * Sets alarm to 0 when techSwitch is off, otherwise to 2 inside the window and 1 outside it.
	 */
	public void updatAlarm(){
		if(techSwitch){
			if(isAlarm()){
				alarm = 2;
			}else {
				alarm = 1;
			}
		}else{
			alarm = 0;
		}
	}
	
	/**
	 * With a window of 05:00 to 07:00 on an enabled day, 06:40 and 05:00 give true, 07:00 gives
	 * true, and 07:01 or 04:59 give false; when fromHour equals toHour, only that hour with a
	 * minute from fromMin to toMin counts.
	 */
	public boolean isAlarm(){
		boolean isAlarm = true;
		Calendar calendar = Calendar.getInstance();
		// Calendar numbers Sunday as 1, so subtracting 1 gives indexes 0..6 into day.
		int weekNum = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		
		if(day[weekNum]){
			if(hour > fromHour && hour < toHour){
				isAlarm = true;
			} else if(fromHour == toHour){
				if((hour != fromHour) || (minute < fromMin) || (minute > toMin))
					isAlarm = false;
			}else if(hour == fromHour){
				if(minute < fromMin)
					isAlarm = false;
			}else if ((hour != toHour) || (minute > toMin)){
				isAlarm = false;
			}
		}else{
			isAlarm = false;
		}
		
		return isAlarm;
		
	}

	@Override
	public String toString() {
		return serialNumber;
	}
}
