package com.calraro.alger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Starts the app as Android does when it is opened (the service created and its binder handed to
 * MainActivity's bindService, then MainActivity and its 1 s list fill), and plays tags ("Born")
 * and the Alpha unit with Robolectric's Bluetooth shadows.
 */
public class AppRun {
	static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	static final UUID NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	static final UUID BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	static final UUID LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	static final String TAG1 = "AA:BB:CC:DD:EE:01", TAG2 = "AA:BB:CC:DD:EE:02", ALPHA = "AA:BB:CC:DD:EE:0A";

	final Application app = RuntimeEnvironment.getApplication();
	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	BluetoothLeService service;
	MainActivity main;
	int batteryLevel = 80;

	AppRun start() {
		begin();
		idle(1000);
		return this;
	}

	/** As start, up to the list fill: the service is bound and scanning. */
	AppRun begin() {
		service = Robolectric.buildService(BluetoothLeService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), service.onBind(null));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return this;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** An advertisement; the serial's three bytes go to scanRecord[13..15], the flag to [12]. */
	BluetoothGatt advertise(String address, String name, int rssi, int pairFlag, int serial) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		byte[] record = new byte[20];
		record[12] = (byte) pairFlag;
		record[13] = (byte) (serial >> 16);
		record[14] = (byte) (serial >> 8);
		record[15] = (byte) serial;
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			callback.onLeScan(device, rssi, record);
		}
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
	}

	/** Advertises and lets the link the app opens come up: services found, notifications on. */
	BluetoothGatt connect(String address, String name, int rssi, int pairFlag, int serial) {
		BluetoothGatt gatt = advertise(address, name, rssi, pairFlag, serial);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattService battery = new BluetoothGattService(BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(LEVEL,
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		level.setValue(new byte[] {(byte) batteryLevel});
		battery.addCharacteristic(level);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).addDiscoverableService(battery);
		shadowOf(gatt).allowCharacteristicNotification(notify);
		shadowOf(gatt).notifyConnection(address);
		idle(0);
		return gatt;
	}

	/** Pairs a close tag with its pairing flag set and picks a type row (e.g. R.id.qb_layout) in the popup. */
	BluetoothGatt pair(String address, int serial, int typeRow) {
		BluetoothGatt gatt = connect(address, "Born", -50, 1, serial);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		popup.getContentView().findViewById(typeRow).performClick();
		idle(0);
		return gatt;
	}

	/**
	 * The link drops. The shadow calls back while it still counts the link as connected, so the
	 * app's disconnect() in that callback would call back again: the link is marked down first.
	 */
	static void drop(BluetoothGatt gatt, String address) {
		BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).setGattCallback(null);
		shadowOf(gatt).notifyDisconnection(address);
		shadowOf(gatt).setGattCallback(callback);
		callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		idle(0);
	}

	/** The phone's GPS gives a fix. */
	void fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle(0);
	}

	/** The tag sends one byte on fff4. */
	static void send(BluetoothGatt gatt, int value) {
		BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
		c.setValue(new byte[] {(byte) value});
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
		idle(0);
	}

	static String written(BluetoothGatt gatt) {
		return hex(shadowOf(gatt).getLatestWrittenBytes());
	}

	/** Runs the main looper for millis and returns each value written on the link meanwhile. */
	static List<String> writesDuring(BluetoothGatt gatt, long millis) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = SystemClock.uptimeMillis() + millis;
		List<String> writes = new ArrayList<String>();
		byte[] last = shadowOf(gatt).getLatestWrittenBytes();
		while (!looper.isIdle() || looper.getNextScheduledTaskTime().toMillis() > 0
				&& looper.getNextScheduledTaskTime().toMillis() <= end) {
			looper.runOneTask();
			byte[] now = shadowOf(gatt).getLatestWrittenBytes();
			if (now != last) {
				writes.add(hex(now));
			}
			last = now;
		}
		idle(end - SystemClock.uptimeMillis());
		return writes;
	}

	static String hex(byte[] bytes) {
		StringBuilder out = new StringBuilder();
		for (byte b : bytes == null ? new byte[0] : bytes) {
			out.append(String.format("%02x", b));
		}
		return out.toString();
	}

	SoundPool soundPool() throws Exception {
		Field field = BluetoothLeService.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		return (SoundPool) field.get(service);
	}

	/** The home list's view at a position (0 is the header), laid out. */
	View row(int position) {
		idle(0);
		ListView list = (ListView) main.findViewById(R.id.listview);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void tap(View view) {
		swipe(view, 10, 10);
	}

	/** A finger down at fromX and up at toX, moving between. */
	static void swipe(View view, float fromX, float toX) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 10, 0));
		idle(0);
	}
}
