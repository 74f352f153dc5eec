/*
 * Persists device data in SharedPreferences in three layouts: the "mac_addr_list" file maps a MAC
 * address to a serial number, the "time_save" file holds one string under the key of the same
 * name, and each device's settings live in a file named by its serial number. saveDevice,
 * getDevice and removeDeviceData share one set of keys. Every method returns early on a null
 * argument, giving "" from the string getters and null from getDevice, and each write is applied
 * with a synchronous commit.
 */
package com.calraro.alger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SharefMgr {

	/**
	 * Name of the preferences file whose keys are MAC addresses and whose values are serial
	 * numbers.
	 */
	private static String macAddrList = "mac_addr_list";
	
	/**
	 * Saving again for the same MAC address replaces the serial number stored for it.
	 */
	public static void saveMacAddr(Context context, String macAddr, String serialNumber) {
		if (context == null) {
			return;
		}
		if (macAddr == null) {
			return;
		}
		if (serialNumber == null) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(
				macAddrList, Context.MODE_PRIVATE);
		if (pref != null) {
			Editor edit = pref.edit();
			edit.putString(macAddr, serialNumber);
			edit.commit();
		}
	}
	
	/**
	 * Returns "" until saveTime has stored a value.
	 */
	public static String getTime(Context context) {
		String time = "";
		if (context == null) {
			return time;
		}
		SharedPreferences pref = context.getSharedPreferences(
				"time_save", Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains("time_save")) {
				time = pref.getString("time_save", "");
			}
		}
		return time;
	}
	
	public static void saveTime(Context context, String time) {
		if (context == null) {
			return;
		}
		if (time == null) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(
				"time_save", Context.MODE_PRIVATE);
		if (pref != null) {
			Editor edit = pref.edit();
			edit.putString("time_save", time);
			edit.commit();
		}
	}
	
	/**
	 * Returns "" both for a MAC address never saved and for null input, so an empty result means
	 * no serial number is known.
	 */
	public static String getExistsSerialNumber(Context context, String macAddr) {
		String value = "";
		if (context == null) {
			return value;
		}
		if (macAddr == null) {
			return value;
		}
		SharedPreferences pref = context.getSharedPreferences(
				macAddrList, Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(macAddr)) {
				value = pref.getString(macAddr, "");
			}
		}
		return value;
	}
	
	public static void removeExistsSerialNumber(Context context, String macAddr) {
		if (context == null) {
			return;
		}
		if (macAddr == null) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(
				macAddrList, Context.MODE_PRIVATE);
		if (pref != null) {
			Editor edit = pref.edit();
			edit.remove(macAddr);
			edit.commit();
		}
	}
	
	/**
	 * The serialNumber argument only names the file; the device's own serialNumber field is what
	 * is stored inside it.
	 */
	public static void saveDevice(Context context, Device device, String serialNumber) {
		if (context == null) {
			return;
		}
		if (device == null) {
			return;
		}
		if (serialNumber == null) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(
				serialNumber, Context.MODE_PRIVATE);
		if (pref != null) {
			Editor edit = pref.edit();
			edit.putString("serialNumber", device.serialNumber);
			edit.putString("macAddr", device.macAddr);
			edit.putString("name", device.name);
			edit.putInt("icon", device.icon);
			edit.putString("lat", device.lat);
			edit.putString("lon", device.lon);
			edit.putInt("alarm", device.alarm);
			edit.putInt("sound", device.sound);
			edit.putInt("music", device.music);
			edit.putInt("distance", device.distance);
			edit.putInt("distanceContent", device.distanceContent);
			edit.putBoolean("techSwitch", device.techSwitch);
			edit.putInt("fromHour", device.fromHour);
			edit.putInt("toHour", device.toHour);
			edit.putInt("formMin", device.fromMin);
			edit.putInt("toMin", device.toMin);
			edit.putBoolean("day0", device.day[0]);
			edit.putBoolean("day1", device.day[1]);
			edit.putBoolean("day2", device.day[2]);
			edit.putBoolean("day3", device.day[3]);
			edit.putBoolean("day4", device.day[4]);
			edit.putBoolean("day5", device.day[5]);
			edit.putBoolean("day6", device.day[6]);
			edit.putBoolean("init", device.init);
			edit.commit();
		}
	}
	
	/**
	 * getSharedPreferences returns an object even for a file never written, so any non-null input
	 * yields a Device; absent keys fall back to defaults, e.g. a new serial number gives alarm 1,
	 * sound 50, distance 15, distanceContent 35, hours 5 to 7, day1 to day5 true and init false.
	 * Callers can test init to see whether saved data exists.
	 */
	public static Device getDevice(Context context, String serialNumber, BluetoothLeService bluetoothLeService) {
		Device device = null;
		if (context == null) {
			return device;
		}
		if (serialNumber == null) {
			return device;
		}
		SharedPreferences pref = context.getSharedPreferences(
				serialNumber, Context.MODE_PRIVATE);
		if (pref != null) {
			device = new Device(bluetoothLeService);
			device.lat = pref.getString("lat", "");
			device.lon = pref.getString("lon", "");
			device.alarm = pref.getInt("alarm", 1);
			device.icon = pref.getInt("icon", 0);
			device.name = pref.getString("name", "");
			device.serialNumber = pref.getString("serialNumber", "");
			device.macAddr = pref.getString("macAddr", "");
			device.sound = pref.getInt("sound", 50);
			device.music = pref.getInt("music", 0);
			device.distance = pref.getInt("distance", 15);
			device.distanceContent = pref.getInt("distanceContent", 35);
			device.techSwitch = pref.getBoolean("techSwitch", true);
			device.fromHour = pref.getInt("fromHour", 5);
			device.toHour = pref.getInt("toHour", 7);
			// stored under "formMin" by saveDevice
			device.fromMin = pref.getInt("formMin", 0);
			device.toMin = pref.getInt("toMin", 0);
			device.day[0] = pref.getBoolean("day0", false);
			device.day[1] = pref.getBoolean("day1", true);
			device.day[2] = pref.getBoolean("day2", true);
			device.day[3] = pref.getBoolean("day3", true);
			device.day[4] = pref.getBoolean("day4", true);
			device.day[5] = pref.getBoolean("day5", true);
			device.day[6] = pref.getBoolean("day6", false);
			device.init = pref.getBoolean("init", false);
		}
		return device;
	}
	
	/**
	 * Removes every key saveDevice writes while leaving the file in place, so a later getDevice
	 * for the same serial number returns all defaults with init false.
	 */
	public static void removeDeviceData(Context context, String serialNumber) {
		if (context == null) {
			return;
		}
		if (serialNumber == null) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(
				serialNumber, Context.MODE_PRIVATE);
		if (pref != null) {
			Editor edit = pref.edit();
			edit.remove("lat");
			edit.remove("lon");
			edit.remove("serialNumber");
			edit.remove("macAddr");
			edit.remove("name");
			edit.remove("icon");
			edit.remove("alarm");
			edit.remove("sound");
			edit.remove("music");
			edit.remove("distance");
			edit.remove("distanceContent");
			edit.remove("techSwitch");
			edit.remove("fromHour");
			edit.remove("toHour");
			edit.remove("formMin");
			edit.remove("toMin");
			edit.remove("day0");
			edit.remove("day1");
			edit.remove("day2");
			edit.remove("day3");
			edit.remove("day4");
			edit.remove("day5");
			edit.remove("day6");
			edit.remove("init");
			edit.commit();
		}
	}
}
