/*
 * Runs as a foreground service that scans for and keeps BLE links to up to two "Born" devices
 * (device1, device2) and one "Alpha" device (deviceA), each with its own BluetoothGatt and GATT
 * callback. The scan callback picks a slot by advertised name and by a serial number read from the
 * advertisement, marks the slot as connecting and opens the link. The slot's callback then
 * discovers services and enables notifications, and marks the link ready only once the descriptor
 * write succeeds. Self-rescheduling Handler loops exchange heartbeat bytes, read RSSI, push alarm
 * and in-area commands to the Born devices and forward flag bytes to deviceA, while a lost link
 * rings an alert, requests a location fix and resumes scanning. Callers must call initialize()
 * after binding, since it obtains the adapter, registers the receiver and creates deviceA, the
 * loops and the sound and alarm resources that the rest of the class and onDestroy rely on.
 */
package com.calraro.alger;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
@SuppressLint("NewApi")
public class BluetoothLeService extends Service {

	private final static String TAG = BluetoothLeService.class.getSimpleName();
	/**
	 * True on API levels above 20; only then does the scan callback stop the LE scan before each
	 * connect attempt, and the GATT callbacks restart it.
	 */
	private final static boolean SDKVERSION = android.os.Build.VERSION.SDK_INT > 20;
	/**
	 * Vendor GATT service holding the notify characteristic (fff4) and the characteristic that
	 * every command is written to (fff1); a connection is abandoned if the service or either
	 * characteristic is missing.
	 */
	private static final String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";

	private static final String NOTIFY_CHARACTER_UUID = "0000fff4-0000-1000-8000-00805f9b34fb";
	private static final String WRITE_CHARACTER_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";

	/**
	 * Standard Client Characteristic Configuration descriptor (0x2902), written with
	 * ENABLE_NOTIFICATION_VALUE so the device starts sending fff4 notifications.
	 */
	private static final String DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

	/**
	 * Standard Battery Service (0x180F) and its Battery Level characteristic (0x2A19), used only
	 * by readBluetoothGattCharacteristic.
	 */
	private static final String BATTERY_SERVICE_UUID = "0000180f-0000-1000-8000-00805f9b34fb";
	private static final String READ_BATTERY_CHARACTER_UUID = "00002a19-0000-1000-8000-00805f9b34fb";

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	
	/**
	 * One link per slot: mBluetoothGatt for device1, mBluetoothGatt2 for device2, mBluetoothGatt3
	 * for deviceA. The connect methods close the previous link before replacing it, and the
	 * callbacks call discoverServices and writeDescriptor on these fields rather than on their
	 * gatt argument, so each field must hold the link its callback was registered with.
	 */
	public BluetoothGatt mBluetoothGatt;
	public BluetoothGatt mBluetoothGatt2;
	public BluetoothGatt mBluetoothGatt3;

	/**
	 * Across the class connectedState runs 0 idle, 1 connect requested after a scan match, 2 GATT
	 * connected, 3 notifications enabled and ready; only 3 counts as connected for commands, RSSI
	 * and heartbeats. device1 and device2 are replaced in onCreate, deviceA is created in
	 * initialize.
	 */
	public Device device1 = null;
	public Device device2 = null;
	public DeviceA deviceA = null;

	private String lastSN1 = "";
	private String lastSN2 = "";
	
	/**
	 * Gates LOGI only; direct Log calls elsewhere are always emitted.
	 */
	private boolean DEBUG = true;
	
	private void LOGI(String s) {
		if (DEBUG)
			Log.i(TAG, s);
	}
	
	/**
	 * Flag bytes that SendACmdHandler ORs into a single byte, sends to deviceA and then clears.
	 * The shake listener sets gsensorFlag to 0x72; the Born notification handlers and
	 * SendACmdHandler itself set TFlag to 0x71.
	 */
	private byte gsensorFlag = 0x00;
	private byte TFlag = 0x00;
	
	/**
	 * True while deviceA is ready. While it is set, a Born device is not rung on disconnect or on
	 * distance, and RefreshHandler sends no alarm-change commands.
	 */
	private boolean inAreaA = false;
	/**
	 * Last alarm value and last deviceA state pushed to each Born device by RefreshHandler. -1
	 * means nothing has been sent since that device last dropped, so the next tick sends again.
	 */
	private int recentlyAlarm1 = -1;
	private int recentlyAlarm2 = -1;
	private int recentlyConnectedStateA = -1;
	private int recentlyConnectedStateB = -1;

	/**
	 * Set only in onDestroy. Every Handler loop checks it before running and rescheduling, so once
	 * it is true all loops stop after their pending message.
	 */
	private boolean isCancel = false;
	/**
	 * Each flag stays true for about two seconds after its Born device sends 0x51 while the other
	 * device is ready and initialised. A 0x51 from the other device inside that window raises
	 * TFlag instead.
	 */
	private boolean hasReceived1 = false;
	private boolean hasReceived2 = false;
	
	private ShakeListener mShakeListener = null;
	

	/**
	 * Maps a device's Bluetooth address to the serial number read from its advertisement. It is
	 * filled on a scan match and read back on descriptor write and on ACL disconnect to tell which
	 * slot a link belongs to.
	 */
	private HashMap<String, String> serialNum = new HashMap<String, String>();
	
	/**
	 * Periodic loops, each driven by its own sleep(): refreshHandler every 2 s and sendACmdHandler
	 * every 1 s once initialize runs, heartHandler every 3 s once deviceA is ready, and
	 * heartBHandler1/2 every 3 s once started.
	 */
	private RefreshHandler refreshHandler = new RefreshHandler();
	
	private SendACmdHandler sendACmdHandler = new SendACmdHandler();
	
	private HeartHandler heartHandler = new HeartHandler();
	private HeartBHandler heartBHandler1 = new HeartBHandler();
	private HeartBHandler heartBHandler2 = new HeartBHandler();

	private int mConnect = 0;
	private int mConnect2 = 0;
	public boolean closeScan = true;
	
	/**
	 * Heartbeat loop for one Born device. Each tick checks whether a 0x60 echo arrived since the
	 * previous tick, reports the result on heartb_bluetooth_connection_state, then writes 0x60
	 * again.
	 */
	class HeartBHandler extends Handler {
		
		public boolean isAlive = true;
		public Device device;
		public int number = 0;
		/**
		 * Clears isAlive so the next handleMessage neither runs nor reschedules, and immediately
		 * broadcasts a disconnected state for this slot.
		 */
		public void stop() {
			isAlive = false;
			broadcastUpdate("heartb_bluetooth_connection_state", number, false);
		}
		
		/**
		 * Resets the slot's echo flag to 0x60 so the first tick reports connected, but schedules
		 * nothing; the loop starts when sleep is called, which onCharacteristicRead does. num must
		 * be 1 or 2, otherwise run does nothing.
		 */
		public void init(Device deviceb, int num) {
			isAlive = true;
			device = deviceb;
			if (num == 1) heartBValue1 = 0x60;
			else if (num == 2) heartBValue2 = 0x60;
			number = num;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (!isCancel && isAlive) {
				run();
				sleep(3000);
			}
		}
		
		/**
		 * removeMessages before posting keeps at most one pending tick, so a repeated call
		 * restarts the delay instead of doubling the loop rate; the other handlers' sleep methods
		 * work the same way.
		 */
		public void sleep(long delayMillis) {
	        this.removeMessages(0);
	        sendMessageDelayed(obtainMessage(0), delayMillis);
	    }
		
		public void run() {
			if (number == 1) {
				// heartBValue1 is set to 0x60 by mGattCallback.onCharacteristicChanged when
				// device1 echoes the heartbeat. Consuming it here makes each echo count for one
				// tick: an echo at 1 s lets the 3 s tick report connected and reset the flag to 0.
				if (heartBValue1 == 0x60) {
					heartBValue1 = 0x00;
					isAlive = true;
					broadcastUpdate("heartb_bluetooth_connection_state", number, true);
				} else {
					// A missing echo is reported only once the link has left state 3. This check
					// reads device1, while the write below uses this handler's own device.
					if (device1.connectedState != 3) {
						broadcastUpdate("heartb_bluetooth_connection_state", number, false);
					}
				}
				byte[] data = new byte[1];
				data[0] = 0x60;
				writeBluetoothGattCharacteristic(data, device.bluetoothGatt);
			} else if (number == 2) {
				if (heartBValue2 == 0x60) {
					heartBValue2 = 0x00;
					isAlive = true;
					broadcastUpdate("heartb_bluetooth_connection_state", number, true);
				} else {
					if (device2.connectedState != 3) {
						broadcastUpdate("heartb_bluetooth_connection_state", number, false);
					}
				}
				byte[] data = new byte[1];
				data[0] = 0x60;
				writeBluetoothGattCharacteristic(data, device.bluetoothGatt);
			}
		}
	}
	
	/**
	 * Heartbeat loop for deviceA, using the same scheme as HeartBHandler but with heartValue,
	 * reporting slot 3 on bluetooth_connection_state. lastConnected keeps the last outcome.
	 */
	class HeartHandler extends Handler {
		
		public boolean isAlive = true;
		public DeviceA device;
		public boolean lastConnected = true;
		public void stop() {
			isAlive = false;
			broadcastUpdate("bluetooth_connection_state", 3, false);
		}
		
		/**
		 * Unlike HeartBHandler.init, this is followed straight away by sleep(2) in
		 * mGattCallback3.onDescriptorWrite, so deviceA's loop starts as soon as the link is ready.
		 */
		public void init(DeviceA devicea) {
			isAlive = true;
			device = devicea;
			heartValue = 0x60;
			lastConnected = true;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (!isCancel && isAlive) {
				run();
				sleep(3000);
			}
		}
		
		public void sleep(long delayMillis) {
	        this.removeMessages(0);
	        sendMessageDelayed(obtainMessage(0), delayMillis);
	    }
		
		public void run() {
			if (heartValue == 0x60) {
				heartValue = 0x00;
				isAlive = true;
				broadcastUpdate("bluetooth_connection_state", 3, true);
				lastConnected = true;
			} else {
				if (deviceA.connectedState != 3) {
					broadcastUpdate("bluetooth_connection_state", 3, false);
					lastConnected = false;
				}
			}
			byte[] data = new byte[1];
			data[0] = 0x60;
			writeBluetoothGattCharacteristic(data, device.bluetoothGatt);
		}
	}
	
	/**
	 * Every second, forwards pending flag bytes to deviceA.
	 */
	class SendACmdHandler extends Handler{
    	@Override
    	public void handleMessage(Message msg){
    		if(!isCancel){
    			run();
    		    sleep(1000);
    		}
    	}
    	
    	public void sleep(long delayMillis) {
    		this.removeMessages(0);
    		sendMessageDelayed(obtainMessage(0), delayMillis);
    	}
    	
    	public void run(){
    		
    		// While neither Born device reports init, TFlag is forced to 0x71 on every tick, so a
    		// ready deviceA receives 0x71 once a second.
    		if (!(device1.init || device2.init)) {
    			TFlag = 0x71;
    		}
    		// Byte OR of the flags, for example gsensorFlag 0x72 with TFlag 0x71 gives 0x73. All
    		// values set in this class are below 0x80, so the signed byte stays positive and zero
    		// means nothing is pending.
    		byte flags = (byte) (gsensorFlag | TFlag);
    		
    		if (flags > 0) {
    			// The flags are cleared before the connection check, so a flag raised while
    			// deviceA is not in state 3 is dropped, not kept for later.
    			gsensorFlag = 0x00;
    			TFlag = 0x00;
				if (deviceA.connectedState == 3) {
					byte[] data = new byte[1];
					data[0] = flags;
					deviceA.writeBluetoothGattCharacteristic(data);
    			}
    		}
    	}
		
	}
	
	/**
	 * Every two seconds, for each ready Born device: reads RSSI, lets the device update its alarm,
	 * and writes a two-byte command when deviceA's arrival or the alarm value has changed.
	 */
	class RefreshHandler extends Handler{
    	@Override
    	public void handleMessage(Message msg){
    		if(!isCancel){
    		    run();
    		    sleep(2000);
    		}
    	}
    	
    	public void sleep(long delayMillis) {
    		this.removeMessages(0);
    		sendMessageDelayed(obtainMessage(0), delayMillis);
    	}
    	
    	public void run(){
    		
    		if (device1.connectedState == 3) {
    			// The RSSI result arrives in mGattCallback.onReadRemoteRssi, which may schedule
    			// the distance ring.
    			device1.readRssi();
    			
    			device1.updatAlarm();
    			
    			LOGI("device1.state ="+device1.bluetoothGatt.getDevice().toString()); 
    			
    			// deviceA became ready since the last push to device1: send 01 01 and return,
    			// which also skips device2 for this tick. recentlyConnectedStateA goes back to -1
    			// only when device1 drops.
    			if (recentlyConnectedStateA != deviceA.connectedState && deviceA.connectedState == 3) {
    				inAreaA = true;
    				recentlyConnectedStateA = deviceA.connectedState;
    				LOGI("device1 send 0x01 0x01");
    				device1.writeBluetoothGattCharacteristic(new byte[] {0x01, 0x01});
    				return;
    			}
    			// The alarm changed while deviceA is absent: alarm 2 maps to 01 01 and any other
    			// value to 01 00. Example: alarm 1 then 2 sends 01 00 on one tick and 01 01 on the
    			// next; an unchanged alarm sends nothing.
    			if (!inAreaA && recentlyAlarm1 != device1.alarm && device1.alarm != 2) {
    				recentlyAlarm1 = device1.alarm;
    				device1.writeBluetoothGattCharacteristic(new byte[] {0x01, 0x00});
    				LOGI("device1 send 0x01 0x00");
    			} else if (!inAreaA && recentlyAlarm1 != device1.alarm && device1.alarm == 2) {
    				recentlyAlarm1 = device1.alarm;
    				device1.writeBluetoothGattCharacteristic(new byte[] {0x01, 0x01});
    			}
    		} else {
    			// Reset so that the next time device1 is ready, the current deviceA state and
    			// alarm are pushed again.
    			recentlyConnectedStateA = -1;
    			recentlyAlarm1 = -1;
    		}
    		
    		if (device2.connectedState == 3) {
    			device2.readRssi();
    			
    			device2.updatAlarm();
    			
    			// Same rules for device2, except that no early return follows the deviceA push and
    			// the three cases form a single if/else chain.
    			if (recentlyConnectedStateB != deviceA.connectedState && deviceA.connectedState == 3) {
    				inAreaA = true;
    				recentlyConnectedStateB = deviceA.connectedState;
    				LOGI("device2 send 0x01 0x01");
    				device2.writeBluetoothGattCharacteristic(new byte[] {0x01, 0x01});
    			} else if (!inAreaA && recentlyAlarm2 != device2.alarm && device2.alarm != 2) {
    				recentlyAlarm2 = device2.alarm;
    				device2.writeBluetoothGattCharacteristic(new byte[] {0x01, 0x00});
    			} else if (!inAreaA && recentlyAlarm2 != device2.alarm && device2.alarm == 2) {
    				recentlyAlarm2 = device2.alarm;
    				device2.writeBluetoothGattCharacteristic(new byte[] {0x01, 0x01});
    			}
    		} else {
    			recentlyConnectedStateB = -1;
    			recentlyAlarm2 = -1;
    		}
    	}
		
	}

	/**
	 * Called for every LE advertisement. It picks the slot by advertised name and reads a pairing
	 * flag at scanRecord[12] and a three-byte serial at indexes 13 to 15.
	 */
	private  BluetoothAdapter.LeScanCallback mCallback = new BluetoothAdapter.LeScanCallback() {

		@SuppressLint("NewApi")
		@Override
		public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
			Log.i("callback", "onLeScan callback device name ="
					+ bluetoothDevice.getName());
			String sn = "";
			// Records shorter than 16 bytes cannot hold index 15 and are ignored.
			if (scanRecord.length < 16)
				return;
			String name = bluetoothDevice.getName();
			if ("Born".equals(name)) {
				if (device1.connectedState == 0) {
					// Only an idle slot (state 0) takes part.
					byte pairFlag = scanRecord[12];
					
					// Each serial byte becomes three unsigned decimal digits, so bytes 01 2A FF
					// give "001042255".
					sn = sn + convertByteToString(scanRecord[13]);
					sn = sn + convertByteToString(scanRecord[14]);
					sn = sn + convertByteToString(scanRecord[15]);

					LOGI("serialNumber="+sn+",d1serialNumber="+device1.serialNumber+",d2serialNumber="+device2.serialNumber);
					LOGI("rssi="+rssi+",pairFlag="+pairFlag);
					
					// With no stored serial, slot 1 takes a device only when it is close (RSSI of
					// -55 dBm or stronger) and has a non-zero pairing flag; device2 is still
					// considered for this advertisement.
					boolean near = true;
					if (device1.serialNumber.equals("")) {
						if (rssi < -55 || pairFlag == 0) near = false;
					}
					
					// Accepts the device already bound to device1, or, while device1 is unbound,
					// any device not bound to device2. Setting state 1 before connect stops later
					// advertisements from starting a second attempt.
					if (near && (sn.equals(device1.serialNumber) || (!sn.equals(device2.serialNumber) && device1.serialNumber.equals("")))) {
						serialNum.put(bluetoothDevice.getAddress(), sn);
						
						device1.connectedState = 1;
						device1.macAddr = bluetoothDevice.getAddress();
						if (SDKVERSION) scanLeDevice(false);
						connect(bluetoothDevice.getAddress());
					}
				}

				// Also runs for the same advertisement after the device1 block. A device just
				// taken by device1 is turned away by the state 1 check below unless its serial is
				// device2's.
				if (device2.connectedState == 0) {
					byte pairFlag = scanRecord[12];
					
					sn = "";
					sn = sn + convertByteToString(scanRecord[13]);
					sn = sn + convertByteToString(scanRecord[14]);
					sn = sn + convertByteToString(scanRecord[15]);
					
					LOGI("serialNumber="+sn+",d2serialNumber="+device2.serialNumber+",d1serialNumber="+device1.serialNumber);

					if (device2.serialNumber.equals("")) {
						if (rssi < -55 || pairFlag == 0) return;
					}
					
					// A new serial is refused while device1 is in state 1 or 2, when it is
					// device1's serial, or when device2 is already bound to another serial.
					// Otherwise the slot is bound to it later, on descriptor write.
					if (!sn.equals(device2.serialNumber)) {
						
						if (device1.connectedState == 1 || device1.connectedState == 2 || sn.equals(device1.serialNumber) || (!device2.serialNumber.equals("")) ) {
							return;
						}
						
					}

					serialNum.put(bluetoothDevice.getAddress(), sn);
					
					
					device2.connectedState = 1;
					device2.macAddr = bluetoothDevice.getAddress();
					if (SDKVERSION) scanLeDevice(false);
					connect2(bluetoothDevice.getAddress());
				}
			} else if ("Alpha".equals(name)) {
				LOGI("onLeScan callback device A");
				if (deviceA.connectedState == 0) {
					LOGI("onLeScan callback device A, deviceA.connectedState");

					byte pairFlag = scanRecord[12];
					
					// Signed decimal, with a leading 0 for values below 100: bytes 5, 42 and 120
					// give "05", "042" and "120", so the parts are not fixed width.
					String sn1 = scanRecord[13]/100 > 0 ? ""+scanRecord[13] : "0"+scanRecord[13];
					String sn2 = scanRecord[14]/100 > 0 ? ""+scanRecord[14] : "0"+scanRecord[14];
					String sn3 = scanRecord[15]/100 > 0 ? ""+scanRecord[15] : "0"+scanRecord[15];
					
					sn = sn1 + sn2 + sn3;
					// Stored before the proximity check, so the address is remembered even when
					// the device is then rejected.
					serialNum.put(bluetoothDevice.getAddress(), sn);
					
					String savedSerial = SharefMgr.getExistsSerialNumber(getApplicationContext(), "deviceA");
					LOGI("deviceASN= "+savedSerial);
					LOGI("rssi="+rssi+",pairFlag="+pairFlag);
					
					if (savedSerial.equals("")) {
						if (rssi < -55 || pairFlag == 0) return;
					}
					
					// Accepts when the advertised serial equals the saved one, or when none is
					// saved and the proximity check above passed.
					if (savedSerial.equals(sn) || savedSerial.equals("")) {
						deviceA.serialNumber = sn;
						
						deviceA.connectedState = 1;
						deviceA.macAddr = bluetoothDevice.getAddress();
						if (SDKVERSION) scanLeDevice(false);
						connect3(bluetoothDevice.getAddress());
					}
				}
			}
		}

		

	};
	

	// Implements callback methods for GATT events that the app cares about. For
	// example,connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// GATT events for device1's link; connected moves the slot to 2 and starts discovery.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			LOGI("onConnectionStateChange called");
			// Discovery is started on mBluetoothGatt, which connect() set to this same link.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i("ga", "Connected to GATT server1.");
				device1.connectedState = 2;
				LOGI("Attempting to start service discovery:"
						+ mBluetoothGatt.discoverServices());

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i("ga", "Disconnected from GATT server1.");
				// State 1 means the link dropped before it ever connected, so it is reset quietly.
				// Any later state is a real loss: ring unless a popup is showing, deviceA is
				// present or device1.isAlarm() is true; then report slot 1 disconnected, release
				// the link and request a location fix for device1.
				if (device1.connectedState == 1) {
					device1.connectedState = 0;
					device1.switchButton = false;
					device1.search = false;
					
				} else {
					
					device1.connectedState = 0;

					device1.switchButton = false;
					device1.search = false;
					
					if (!device1.isShowPopWindow)
					soundRing(device1, !inAreaA && !device1.isAlarm());
						
					broadcastUpdate("bluetooth_connection_state", 1, false);
					disconnect(gatt);
					close(gatt);
					locationHandler.sendEmptyMessage(1);
				}
				// Resumes scanning only if no scan is marked running; see scanLeDevice(boolean,
				// boolean).
				scanLeDevice(true, isScaning);
			}

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			LOGI("onServicesDiscovered called");
			// Any failure, whether a bad status, a missing service or a missing characteristic,
			// drops the slot back to 0, closes the link and resumes scanning so the device can be
			// found again.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				LOGI("onServicesDiscovered called, status == BluetoothGatt.GATT_SUCCESS");
				BluetoothGattService targetService = gatt.getService(UUID
						.fromString(SERVICE_UUID));
				if (targetService == null) {
					LOGI("targetService == null");
					device1.connectedState = 0;
					close(gatt);
					scanLeDevice(true, isScaning);
					return;
				}
				BluetoothGattCharacteristic characteristic = targetService
						.getCharacteristic(UUID
								.fromString(NOTIFY_CHARACTER_UUID));

				BluetoothGattCharacteristic writeCharacteristic = targetService
						.getCharacteristic(UUID
								.fromString(WRITE_CHARACTER_UUID));
				if (writeCharacteristic == null) {
					LOGI("not found target notify writecharacter");
					device1.connectedState = 0;
					close(gatt);
					scanLeDevice(true, isScaning);
					return;
				}
				LOGI("writeCharacteristic write ="
						+ writeCharacteristic.getWriteType());
				if (characteristic == null) {
					LOGI("not found target notify character");
					device1.connectedState = 0;
					close(gatt);
					scanLeDevice(true, isScaning);
					return;
				}
				LOGI("writeCharacteristic write ="
						+ writeCharacteristic.getWriteType());
				LOGI("found target notify character");
				// setCharacteristicNotification only enables delivery on the phone side. The
				// descriptor write below asks the device to send, and only its success in
				// onDescriptorWrite marks the link ready.
				gatt.setCharacteristicNotification(characteristic, true);
				BluetoothGattDescriptor descriptor = characteristic
						.getDescriptor(UUID.fromString(DESCRIPTOR_UUID));
				descriptor
						.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				mBluetoothGatt.writeDescriptor(descriptor);

			} else {
				device1.connectedState = 0;
				close(gatt);
				scanLeDevice(true, isScaning);
				LOGI("onServicesDiscovered called, status == BluetoothGatt.GATT_FAILURE");
			}

		}

		// The battery read on device1's link marks a level under 20 % as low, and any completed
		// read starts device1's heartbeat loop two milliseconds later.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
			LOGI("onCharacteristicRead called");
			byte[] value = characteristic.getValue();
			for (int i = 0; i < value.length; i++) {
				LOGI("value[" + i + "]=" + value[i]);
			}
			device1.battery = value[0] < 20;
			broadcastUpdateBattery(1);

			heartBHandler1.sleep(2);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			LOGI("onCharacteristicWrite called="+characteristic.getUuid().toString());
			if(characteristic.getUuid().toString().equals(WRITE_CHARACTER_UUID)){
				characteristic.getValue();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			LOGI("onCharacteristicChanged1 called"+characteristic.getUuid().toString());
			// Dispatches on the first byte of each notification: 0x51 is coordinated with device2,
			// 0x50 rings device1 and is broadcast, and 0x60 is the heartbeat echo.
			if(characteristic.getUuid().toString().equals(NOTIFY_CHARACTER_UUID)){
				byte[] value = characteristic.getValue();
				for (int i = 0; i < value.length; i++) {
					LOGI("device1"+",value[" + i + "]=" + value[i]);
				}
				// If device2 is not initialised or not ready, TFlag is raised and nothing is
				// broadcast. When both are ready, a 0x51 from device2 in the previous two seconds
				// raises TFlag; otherwise hasReceived1 opens a two-second window. Example: device1
				// at 0 s and device2 at 1 s give TFlag 0x71, but device2 at 3 s does not.
				if (value[0] == 0x51) {
					if (!device2.init) {
						LOGI("device2 1");
						TFlag = 0x71;
					}
					if (device2.connectedState != 3 && device2.init) {
						LOGI("device2 2");
						TFlag = 0x71;
						return;
					}
					if (device2.connectedState == 3 && device2.init) {
						if (hasReceived2) {
							LOGI("device2 3");
							TFlag = 0x71;
							hasReceived2 = false;
						} else {
							hasReceived1 = true;
							
							// The task stops its timer on its first run, so it clears the flag only
							// once, two seconds later, despite the one-second period.
							final Timer timer = new Timer(true);
							TimerTask task = new TimerTask() {
								@Override
								public void run() {
									LOGI("TimerTask2");
									hasReceived1 = false;
									timer.cancel();
								}
							};
							timer.schedule(task, 2000, 1000);
						}
						broadcastBluetoothCmd(1, value[0]);
					}
				} else if (value[0] == 0x50) {
					soundRing(device1, true);
					broadcastBluetoothCmd(1, value[0]);
				} else if (value[0] == 0x60) {
					heartBValue1 = 0x60;
				}
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			LOGI("onDescriptorWrite");

			// Notifications are now on: mark device1 ready, bind its serial from serialNum by
			// address, report slot 1 connected, resume scanning and reset the heartbeat flag; the
			// heartbeat loop itself is started by onCharacteristicRead.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				LOGI("onDescriptorWrite success1!");
				device1.connectedState = 3;
				device1.switchButton = true;
				device1.search = true;
				device1.serialNumber = serialNum.get(gatt.getDevice().getAddress());
				Log.i("1028","device 1 sn= "+device1.serialNumber+",init ="+device1.init+",address="+gatt.getDevice().getAddress());
				broadcastUpdate("bluetooth_connection_state", 1, true);
				scanLeDevice(true, isScaning);
				
				heartBHandler1.init(device1, 1);
			}
		}

		// Converts RSSI with convertRssiToMeters and, beyond device1.distanceContent, schedules a
		// ring two seconds later. removeCallbacks first keeps only one ring pending and pushes it
		// back on every far reading.
		@Override
	    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
	    	if (status == BluetoothGatt.GATT_SUCCESS) {
	    		Log.d(TAG, String.format("BluetoothGatt ReadRssi[%d]", rssi));
	    		if (convertRssiToMeters(rssi) > device1.distanceContent) {
	    			handler.removeCallbacks(runnable1);
	    			handler.postDelayed(runnable1, 2000);
	    		}

	    	}
	    }
	};
	
	/**
	 * Same sequence for device2 on mBluetoothGatt2, reporting slot 2 and requesting its location
	 * fix with message 2.
	 */
	private final BluetoothGattCallback mGattCallback2 = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			LOGI("onConnectionStateChange called");
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				device2.connectedState = 2;
				Log.i("ga", "Connected to GATT server2.");
				LOGI("Attempting to start service discovery:"
						+ mBluetoothGatt2.discoverServices());

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i("ga", "Disconnected from GATT server2.");
				if (device2.connectedState == 1) {
					device2.connectedState = 0;
					device2.switchButton = false;
					device2.search = false;
					
				} else {
					device2.connectedState = 0;
					device2.switchButton = false;
					device2.search = false;
					if (!device2.isShowPopWindow)
					soundRing(device2, !inAreaA && !device2.isAlarm());
					broadcastUpdate("bluetooth_connection_state", 2, false);
					disconnect(gatt);
					close(gatt);
					
					locationHandler.sendEmptyMessage(2);
				}
				scanLeDevice(true, isScaning);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			LOGI("onServicesDiscovered called");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				LOGI("onServicesDiscovered called, status == BluetoothGatt.GATT_SUCCESS");
				BluetoothGattService targetService = gatt.getService(UUID
						.fromString(SERVICE_UUID));
				if (targetService == null) {
					LOGI("targetService == null");
					device2.connectedState = 0;
					close(gatt);
					scanLeDevice(true, isScaning);
					return;
				}
				BluetoothGattCharacteristic  characteristic = targetService
						.getCharacteristic(UUID
								.fromString(NOTIFY_CHARACTER_UUID));

				BluetoothGattCharacteristic writeCharacteristic = targetService
						.getCharacteristic(UUID
								.fromString(WRITE_CHARACTER_UUID));
				if (writeCharacteristic == null) {
					LOGI("not found target notify writecharacter");
					device2.connectedState = 0;
					close(gatt);
					scanLeDevice(true, isScaning);
					return;
				}
				LOGI("writeCharacteristic write ="
						+ writeCharacteristic.getWriteType());
				if (characteristic == null) {
					LOGI("not found target notify character");
					device2.connectedState = 0;
					close(gatt);
					scanLeDevice(true, isScaning);
					return;
				}
				LOGI("writeCharacteristic write ="
						+ writeCharacteristic.getWriteType());
				LOGI("found target notify character");
				gatt.setCharacteristicNotification(characteristic, true);
				BluetoothGattDescriptor descriptor = characteristic
						.getDescriptor(UUID.fromString(DESCRIPTOR_UUID));
				descriptor
						.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				mBluetoothGatt2.writeDescriptor(descriptor);

			} else {
				LOGI("onServicesDiscovered called, status == BluetoothGatt.GATT_FAILURE");
				device2.connectedState = 0;
				close(gatt);
				scanLeDevice(true, isScaning);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			LOGI("onCharacteristicRead called");

			byte[] value = characteristic.getValue();
			for (int i = 0; i < value.length; i++) {
				LOGI("value[" + i + "]=" + value[i]);
			}
			device2.battery = value[0] < 20;
			broadcastUpdateBattery(2);

			// Any completed read on device2's link starts device2's heartbeat loop.
			heartBHandler2.sleep(2);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			LOGI("onCharacteristicWrite called="+characteristic.getUuid().toString());
			if(characteristic.getUuid().toString().equals(WRITE_CHARACTER_UUID)){
				characteristic.getValue();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			LOGI("onCharacteristicChanged2 called"+characteristic.getUuid().toString());
			if(characteristic.getUuid().toString().equals(NOTIFY_CHARACTER_UUID)){
				byte[] value = characteristic.getValue();
				// Unlike device1's handler, this one skips empty notifications.
				if (value.length > 0) {
					
					for (int i = 0; i < value.length; i++) {
						LOGI("device2"+",value[" + i + "]=" + value[i]);
					}
					// Mirrors device1's 0x51 logic with the roles swapped, except that the
					// broadcast is sent for every 0x51, including when device1 is not usable.
					if (value[0] == 0x51) {
						if (!device1.init) {
							LOGI("device1 1");
							TFlag = 0x71;
						}
						if (device1.connectedState != 3 && device1.init) {
							LOGI("device1 2");
							TFlag = 0x71;
						} else if (device1.connectedState == 3 && device1.init) {
							if (hasReceived1) {
								LOGI("device1 3");
								TFlag = 0x71;
								hasReceived1 = false;
							} else {
								hasReceived2 = true;
								
								final Timer timer = new Timer(true);
								TimerTask task = new TimerTask() {
									@Override
									public void run() {
										hasReceived2 = false;
										LOGI("TimerTask1");
										timer.cancel();
									}
								};
								timer.schedule(task, 2000, 1000);
							}
						}
						broadcastBluetoothCmd(2, value[0]);
					} else if (value[0] == 0x50) {
						soundRing(device2, true);
						broadcastBluetoothCmd(2, value[0]);
					} else if (value[0] == 0x60) {
						heartBValue2 = 0x60;
					}
				}
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			LOGI("onDescriptorWrite");
			
			
			// Marks device2 ready, binds its serial and resets its heartbeat flag; the loop itself
			// is started by onCharacteristicRead.
			if( status == BluetoothGatt.GATT_SUCCESS){
				LOGI("onDescriptorWrite success2!");
			device2.connectedState = 3;
			device2.switchButton = true;
			device2.search = true;
			device2.serialNumber = serialNum.get(gatt.getDevice().getAddress());
			Log.i("1028","device 2 sn= "+device2.serialNumber+",init ="+device2.init+",address="+gatt.getDevice().getAddress());
			broadcastUpdate("bluetooth_connection_state", 2, true);
			scanLeDevice(true, isScaning);
			
			heartBHandler2.init(device2, 2);
			
			}
				
		}

		@Override
	    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
	    	if (status == BluetoothGatt.GATT_SUCCESS) {
	    		Log.d(TAG, String.format("BluetoothGatt ReadRssi[%d]", rssi));
	    		if (convertRssiToMeters(rssi) > device2.distanceContent) {
	    			handler.removeCallbacks(runnable2);
	    			handler.postDelayed(runnable2, 2000);
	    		}

	    	}
	    }

	};
	
	/**
	 * Runs location work on the main looper: what 1 and 2 request a fix for that Born device, and
	 * 3 stops the client after a fix has been delivered.
	 */
	Handler locationHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1:
				requestLoc(device1);
				break;
			case 2:
				requestLoc(device2);
				break;
			case 3:
				mLocClient.stop();
				break;
			}
		}
		
	};
	
	/**
	 * Devices waiting for the next location fix, guarded by synchronizing on the list. It is
	 * non-empty exactly while a request is in flight.
	 */
	private ArrayList<Device> requestDevices = new ArrayList<Device>();
	Handler mHandler = new Handler();
	LocationClient mLocClient;
	MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * GATT events for deviceA's link; discovery and notification setup follow the same steps as
	 * the Born callbacks.
	 */
	private final BluetoothGattCallback mGattCallback3 = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			LOGI("onConnectionStateChange called");
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i("ga", "Connected to GATT server3.");
				deviceA.connectedState = 2;
				LOGI("Attempting to start service discovery:"
						+ mBluetoothGatt3.discoverServices());

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Losing deviceA ends in-area mode: report slot 3 disconnected, release the link,
				// stop shake detection, clear inAreaA, write 01 00 to both Born devices and resume
				// scanning.
				LOGI("Disconnected from GATT server3.");
				deviceA.connectedState = 0;
				broadcastUpdate("bluetooth_connection_state", 3, false);
				
				disconnect(gatt);
				close(gatt);
				
				if (mShakeListener != null) {
					mShakeListener.stop();
				}
				
				inAreaA = false;
				device1.writeBluetoothGattCharacteristic(new byte[] {0x01, 0x00});
				device2.writeBluetoothGattCharacteristic(new byte[] {0x01, 0x00});
				scanLeDevice(true, isScaning);
			}

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			LOGI("onServicesDiscovered called");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				LOGI("onServicesDiscovered called, status == BluetoothGatt.GATT_SUCCESS");
				BluetoothGattService targetService = gatt.getService(UUID
						.fromString(SERVICE_UUID));
				if (targetService == null) {
					LOGI("targetService == null");
					deviceA.connectedState = 0;
					close(gatt);
					scanLeDevice(true, isScaning);
					return;
				}
				BluetoothGattCharacteristic characteristic = targetService
						.getCharacteristic(UUID
								.fromString(NOTIFY_CHARACTER_UUID));

				BluetoothGattCharacteristic writeCharacteristic = targetService
						.getCharacteristic(UUID
								.fromString(WRITE_CHARACTER_UUID));
				if (writeCharacteristic == null) {
					LOGI("not found target notify writecharacter");
					deviceA.connectedState = 0;
					close(gatt);
					scanLeDevice(true, isScaning);
					return;
				}
				LOGI("writeCharacteristic write ="
						+ writeCharacteristic.getWriteType());
				if (characteristic == null) {
					LOGI("not found target notify character");
					deviceA.connectedState = 0;
					close(gatt);
					scanLeDevice(true, isScaning);
					return;
				}
				LOGI("writeCharacteristic write ="
						+ writeCharacteristic.getWriteType());
				LOGI("found target notify character");
				gatt.setCharacteristicNotification(characteristic, true);
				BluetoothGattDescriptor descriptor = characteristic
						.getDescriptor(UUID.fromString(DESCRIPTOR_UUID));
				descriptor
						.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				mBluetoothGatt3.writeDescriptor(descriptor);

			} else {
				deviceA.connectedState = 0;
				close(gatt);
				scanLeDevice(true, isScaning);
				LOGI("onServicesDiscovered called, status == BluetoothGatt.GATT_FAILURE");
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			LOGI("onCharacteristicRead called");
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			LOGI("onCharacteristicWrite called="+characteristic.getUuid().toString());
			if(characteristic.getUuid().toString().equals(WRITE_CHARACTER_UUID)){
				characteristic.getValue();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			LOGI("onCharacteristicChanged called"+characteristic.getUuid().toString());
			if(characteristic.getUuid().toString().equals(NOTIFY_CHARACTER_UUID)){
				byte[] value = characteristic.getValue();
				for (int i = 0; i < value.length; i++) {
					LOGI("device3"+", value[" + i + "]=" + value[i]);
				}
				if (value.length > 0) {
					// Only the heartbeat echo is acted on from deviceA.
					if (value[0] == 0x60) {
						heartValue = 0x60;
					}
				}
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,BluetoothGattDescriptor descriptor, int status) {
			LOGI("onDescriptorWrite,"+Build.VERSION.SDK_INT);

			// deviceA is ready: set inAreaA, send 01 01 to every ready Born device, start shake
			// detection, and save the serial under "deviceA" so later scans accept only this
			// device. The heartbeat loop then starts at once.
			if (status == BluetoothGatt.GATT_SUCCESS) {
			LOGI("onDescriptorWrite success3!");
			deviceA.connectedState = 3;
			inAreaA = true;
			byte[] data = new byte[2];
			data[0] = 0x01;
			data[1] = 0x01;
			sendCmdToDeviceB(data);
			
			broadcastUpdate("bluetooth_connection_state", 3, true);
			
			addVibrator();
			
			SharefMgr.saveMacAddr(getApplicationContext(), "deviceA", serialNum.get(gatt.getDevice().getAddress()));
			
			scanLeDevice(true, isScaning);
			
			heartHandler.init(deviceA);
			heartHandler.sleep(2);
			
			}
				
		}

	};


	/**
	 * Receives fixes for requestLoc. The first non-null fix is written to every queued device,
	 * then the client is stopped through message 3, so each request yields a single fix.
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			Log.i("loc", "bleservice onReceiveLocation location = "+location);
			if (location == null)
				return;
			
			
			
			synchronized(requestDevices) {
				
				for (int i = 0; i < requestDevices.size(); i++) {
					requestDevices.get(i).lat = String.valueOf(location.getLatitude());
					requestDevices.get(i).lon = String.valueOf(location.getLongitude());
					
					
					Log.i("loc", "设备 "+i+requestDevices.get(i).toString());
					Log.i("loc", "设备"+i+",name="+requestDevices.get(i).name);
					// The queued Device is matched with == on the serial String, so the copy
					// happens only when both hold the same String instance.
					if (device1 != null && device1.serialNumber != null) {
						if (requestDevices.get(i).serialNumber == device1.serialNumber) {
							device1.lon = String.valueOf(location.getLongitude());
							device1.lat = String.valueOf(location.getLatitude());
						} 
					}
					
					if (device2 != null && device2.serialNumber != null) {
						if (requestDevices.get(i).serialNumber == device2.serialNumber) {
							device2.lon = String.valueOf(location.getLongitude());
							device2.lat = String.valueOf(location.getLatitude());
						}
					}
				}
				
				requestDevices.clear();
				locationHandler.sendEmptyMessage(3);
			}

		}

		public void onReceivePoi(BDLocation poiLocation) {}
	}
	
	
	/**
	 * Queues the device. If a request is already in flight it only joins the queue and shares the
	 * coming fix; otherwise a new client with GPS, bd09ll coordinates and a one-second scan span
	 * is built and started.
	 */
	private void requestLoc(Device device) {
		Log.i("loc", "request loc");
		
		synchronized(requestDevices) {
			if (requestDevices != null && requestDevices.size() > 0) {
				requestDevices.add(device);
				return;
			} else {
				if (requestDevices == null) requestDevices = new ArrayList<Device>();
				requestDevices.add(device);
			}
		}
		
		
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); //打开gps
		option.setCoorType("bd09ll"); 
		option.setScanSpan(1000);
		option.setLocationNotify(false);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}
	
	/**
	 * Rough distance from RSSI: 20 for -50 dBm or stronger, otherwise 20 plus a tenth of the dB
	 * below -50, truncated. Example: -80 gives 30/10+20 = 23, while -55 gives 20 because 5/10 is
	 * 0.
	 */
	private int convertRssiToMeters(int rssi) {
		rssi += 50;
		int meters = 0;
		if (rssi > 0) {
			meters = 20;
		} else {
			meters = -rssi/10+20;
		}

		return meters;
	}

	/**
	 * Handles adapter on/off, the daily "handle_remider" and ACL disconnects; registered in
	 * initialize and unregistered in onDestroy.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {

			final String action = intent.getAction();
			if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
				LOGI("BluetoothAdapter.ACTION_STATE_CHANGED");
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				// When the adapter comes on, a scan starts unless one is marked running. When it
				// goes off, the scan is marked stopped, all three links are closed and every slot
				// is set back to 0.
				if (state == BluetoothAdapter.STATE_ON) {
					LOGI("BluetoothAdapte STATE_ON scanLeDevice");
					if (!isScaning) {
						isScaning = true;
					scanLeDevice(true);
					} else {
						scanLeDevice(true, isScaning);
					}
				} else if (state == BluetoothAdapter.STATE_OFF) {
					LOGI("BluetoothAdapte STATE_OFF scanLeDevice");
					isScaning = false;
					close(mBluetoothGatt);
					close(mBluetoothGatt2);
					close(mBluetoothGatt3);

					device1.connectedState = 0;
					device2.connectedState = 0;
					deviceA.connectedState = 0;
				}
			} else if ("handle_remider".equals(action)) {
				handleRemind();
			} else if (action == BluetoothDevice.ACTION_ACL_CONNECTED) {


			} else if (action == BluetoothDevice.ACTION_ACL_DISCONNECTED) {
				
				// The slot is found through the serial bound to the address in serialNum, checked
				// in the order deviceA, device1, device2. Its heartbeat stops, which broadcasts
				// disconnected, and a Born device takes the last coordinates from Utils when
				// ifCanLoc is set.
				BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				
				LOGI("remote device ACTION_ACL_DISCONNECTED" + serialNum.get(bluetoothDevice.getAddress()));
				
				scanLeDevice(true, isScaning);


				if (deviceA != null && deviceA.serialNumber.equals(serialNum.get(bluetoothDevice.getAddress()))) {
					LOGI("remote deviceA ACTION_ACL_DISCONNECTED" + serialNum.get(bluetoothDevice.getAddress()));
					heartHandler.stop();
				} else if (device1 != null && device1.serialNumber.equals(serialNum.get(bluetoothDevice.getAddress()))) {
					LOGI("remote device1 ACTION_ACL_DISCONNECTED" + serialNum.get(bluetoothDevice.getAddress()));
					heartBHandler1.stop();
					if (Utils.ifCanLoc) {
						device1.lat = String.valueOf(Utils.latitude);
						device1.lon = String.valueOf(Utils.longitude);
					}
				} else if (device2 != null && device2.serialNumber.equals(serialNum.get(bluetoothDevice.getAddress()))) {
					heartBHandler2.stop();
					if (Utils.ifCanLoc) {
						device2.lat = String.valueOf(Utils.latitude);
						device2.lon = String.valueOf(Utils.longitude);
					}
				}
			}

		}
	};
	
	@Override
	public void onCreate() {
		Log.i(TAG, "ExampleService-onCreate");
		super.onCreate();
		

		// Restores device1 and device2 from the serials saved under "device1" and "device2",
		// falling back to new Devices when none is saved or none is found.
		String sn = SharefMgr.getExistsSerialNumber(this, "device1");
		if (!"".equals(sn)) {
			device1 = SharefMgr.getDevice(this, sn, this);
			if (device1 == null) device1 = new Device(this);
		} else {
			device1 = new Device(this);
		}
		
		sn = SharefMgr.getExistsSerialNumber(this, "device2");
		if (!"".equals(sn)) {
			device2 = SharefMgr.getDevice(this, sn, this);
			if (device2 == null) device2 = new Device(this);
		}else {
			device2 = new Device(this);
		}
		
		// Runs in the foreground with notification id 273, whose tap opens MainActivity.
		Notification notification = new Notification(R.drawable.alger, getString(R.string.app_name), System.currentTimeMillis());
		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent pendingintent = PendingIntent.getActivity(this, 0, notificationIntent, 0);  
	    notification.setLatestEventInfo(this, "Alger", getString(R.string.app_running), pendingintent);  
	    startForeground(273,notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "ExampleService-onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "ExampleService-onStart");
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Needs initialize to have run, since the receiver and the alarm were set up there.
		// isCancel then stops all handler loops before the process is killed.
		unregisterReceiver(receiver);
		
		am.cancel(sender);
		isCancel = true;
		
		stopForeground(true);
		
		LOGI("on destroy!");
		
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private final IBinder mBinder = new LocalBinder();
	

	/**
	 * Lets a local client reach this service instance directly after binding.
	 */
	public class LocalBinder extends Binder {

		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// After using a given device, you should make sure that
		// BluetoothGatt.close() is called
		// such that resources are cleaned up properly. Here close() is
		// invoked when the UI is disconnected from the Service.
		close(mBluetoothGatt);
		close(mBluetoothGatt2);
		close(mBluetoothGatt3);
		stopSelf();
		return super.onUnbind(intent);
	}

	/**
	 * Unsigned byte as three zero-padded decimal digits: -1 (0xFF) gives "255" and 7 gives "007".
	 */
	private String convertByteToString(byte lo) {
		String out = "";

		int i = lo & 0xFF;

		out += i / 100;
		out += i % 100 / 10;
		out += i % 100 % 10;

		return out;
	}

	/**
	 * Records the scanning flag and acts only when the flag passed is false. Callers pass
	 * isScaning, so scanLeDevice(true, isScaning) starts a fresh scan when none is marked running
	 * and otherwise does nothing.
	 */
	public void scanLeDevice(final boolean enable, boolean scanning) {
		isScaning = scanning;
		if (!scanning) {
			scanLeDevice(enable);
		}
	}
	
	private boolean isScaning = false;

	public void scanLeDevice(final boolean enable) {
		if (enable) {
			// Stopping before starting means a call during an active scan restarts it rather than
			// leaving the earlier scan running; the delayed runnable restarts it once more after
			// five seconds unless the scan has been stopped by then.
			mBluetoothAdapter.stopLeScan(mCallback);
			mBluetoothAdapter.startLeScan(mCallback);
			lastSN1 = "";
			lastSN2 = "";
			LOGI("isScaning true");
			isScaning = true;

			// Restart the scan after 5 seconds.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

					if (!isScaning) return;
					mBluetoothAdapter.stopLeScan(mCallback);
					mBluetoothAdapter.startLeScan(mCallback);

				}
			}, 5000);

		} else {
			mBluetoothAdapter.stopLeScan(mCallback);
			isScaning = false;
			LOGI("scanLeDevice false");
		}
	}
	
	private void broadcastUpdate(final String action, int device_num, int state) {
		final Intent intent = new Intent(action);
		intent.putExtra("state", state);
		intent.putExtra("num", device_num);
		sendBroadcast(intent);
	}
	
	/**
	 * Connection and heartbeat reports: the boolean travels under an extra named after the action
	 * itself, with the slot number (1, 2, or 3 for deviceA) under device_num.
	 */
	private void broadcastUpdate(final String action, int device_num, boolean connected) {
		final Intent intent = new Intent(action);
		intent.putExtra(action, connected);
		intent.putExtra("device_num", device_num);
		sendBroadcast(intent);
	}
	
	private void broadcastFound(final String action, int device_num) {
		final Intent intent = new Intent(action);
		intent.putExtra("device_num", device_num);
		sendBroadcast(intent);
	}

	private void broadcastUpdateBattery(int device_num) {
		final Intent intent = new Intent("update_battery");
		intent.putExtra("device_num", device_num);
		sendBroadcast(intent);
	}
	
	/**
	 * Sent on display_cmd with the slot number and the raw first notification byte (0x50 or 0x51).
	 */
	private void broadcastBluetoothCmd(int device_num, byte cmd) {
		final Intent intent = new Intent("display_cmd");
		intent.putExtra("device_num", device_num);
		intent.putExtra("cmd", cmd);
		sendBroadcast(intent);
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 * 
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter
		// through
		// BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				LOGI("Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			LOGI("Unable to obtain a BluetoothAdapter.");
			return false;
		}

		if (!mBluetoothAdapter.isEnabled()) {
			// enable() is asynchronous, so the adapter is usually not on yet at the check below;
			// the STATE_ON broadcast handled by receiver then starts the scan.
			mBluetoothAdapter.enable(); // 不需要确认框
		}

		// 注册接收广播
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction("handle_remider");
		registerReceiver(receiver, intentFilter);
		
		if (mBluetoothAdapter.isEnabled()) {
			LOGI("init scanLeDevice");
			scanLeDevice(true);
		}
		
		// deviceA, the loops, the sound pool and the distance-ring runnables are created only
		// here, and the GATT callbacks and RefreshHandler use them.
		deviceA = new DeviceA(this);
		
		initRemind();
		
		initForbiddenAlarm();
		
		// Starts the one-second command loop; initForbiddenAlarm above has already started the
		// two-second refresh loop.
		sendACmdHandler.sleep(2); 
		
		initSound();
		handler = new Handler(); 
		// Ring runnables posted by the onReadRemoteRssi callbacks. inAreaA and the device's alarm
		// are checked when the ring fires, not when it is scheduled.
		runnable2 = new Runnable() {

	        @Override

	        public void run() {
	        	soundRing(device2, !inAreaA && !device2.isAlarm());
	        }
	    };
	    runnable1 = new Runnable() {

	        @Override

	        public void run() {
	        	soundRing(device1, !inAreaA && !device1.isAlarm());
	        }
	    };
		return true;
	}

	private void initSound() {
		audioMgr = (AudioManager)getSystemService(AUDIO_SERVICE);
		maxVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC); //获取系统最大音量
		minVolume = 2;
		// One playback stream on the music stream; the five sounds are loaded once and soundRing
		// indexes them by device.music, which must therefore be 0 to 4.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
		soundIds = new int[]{
			soundPool.load(this, Utils.musics[0], 1),
			soundPool.load(this, Utils.musics[1], 1),
			soundPool.load(this, Utils.musics[2], 1),
			soundPool.load(this, Utils.musics[3], 1),
			soundPool.load(this, Utils.musics[4], 1),
		};
	}
	
	private AudioManager audioMgr;
    private SoundPool soundPool;
    private int[] soundIds;
    private int maxVolume, minVolume;
    private Handler handler;
    private Runnable runnable1;
    private Runnable runnable2;
    
    /**
     * Sets the music stream to device.sound percent of its maximum, truncated (sound 50 with
     * maximum 15 gives 7), then plays the device's chosen sound once.
     */
    private void soundRing(final Device device, final boolean canRing) {
    	if (canRing) {
    		audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, device.sound*maxVolume/100, 0);
    		soundPool.play(soundIds[device.music], 2, 2, 0, 0, 1.0f);
    	}
    }
	
    //防丢器报警
    private void initForbiddenAlarm() {
		// Starts the RefreshHandler loop two milliseconds from now.
		refreshHandler.sleep(2);
	}
    
    private AlarmManager am;
    private PendingIntent sender;
    private Intent intent;
    // Daily alarm at 06:00
    private void initRemind() {
    	am = (AlarmManager)getSystemService(ALARM_SERVICE);
    	intent = new Intent(this, OneShotAlarm.class);
        // Request code 2 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent. Seconds and
        // milliseconds keep their current values, so the first trigger is the next 06:00 plus
        // those seconds, repeating daily.
        sender = PendingIntent.getBroadcast(this, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        int hour = 6;
        int minute = 0;
		Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY, sender);
	}
	
	private void handleRemind() {
		
		if (device1 != null) {
			if (device1.connectedState == 3) {
				device1.readBluetoothGattCharacteristic();
			}
		}
		if (device2 != null) {
			if (device2.connectedState == 3) {
				device2.readBluetoothGattCharacteristic();
			}
		}
	}
	
	private void deinitRemind() {
		am.cancel(sender);
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 * 
	 * @param address
	 *            The device address of the destination device.
	 * @return Return true if the connection is initiated successfully. The
	 *         connection result is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null || address.equals("")) {
			LOGI("BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Returns true without reconnecting only when device1 is already in state 2; the scan
		// callback sets state 1 before calling, so a normal attempt goes ahead. The old link is
		// closed before the new one replaces both mBluetoothGatt and device1.bluetoothGatt.
		if (device1.connectedState == 2) {
			return true;
		}

		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			LOGI("Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect parameter to false.
		if (mBluetoothGatt != null) {
			close(mBluetoothGatt);
		} 
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		device1.bluetoothGatt = mBluetoothGatt;
		LOGI("Trying to create a new connection.");
		return true;
	}
	
	
	
	public boolean connect2(final String address) {
		if (mBluetoothAdapter == null || address == null || address.equals("")) {
			LOGI("BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Same as connect, for device2 and mBluetoothGatt2.
		if (device2.connectedState == 2) {
			return true;
		}

		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			LOGI("Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect parameter to false.
		if (mBluetoothGatt2 != null) {
			close(mBluetoothGatt2);
		} 
		mBluetoothGatt2 = device.connectGatt(this, false, mGattCallback2);
		device2.bluetoothGatt = mBluetoothGatt2;
		LOGI("Trying to create a new connection2.");
		return true;
	}
	
	public boolean connect3(final String address) {
		if (mBluetoothAdapter == null || address == null || address.equals("")) {
			LOGI("BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Same as connect, for deviceA and mBluetoothGatt3.
		if (deviceA.connectedState == 2) {
			return true;
		}

		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			LOGI("Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect parameter to false.
		if (mBluetoothGatt3 != null) {
			close(mBluetoothGatt3);
		} 
		mBluetoothGatt3 = device.connectGatt(this, false, mGattCallback3);
		deviceA.bluetoothGatt = mBluetoothGatt3;
		LOGI("Trying to create a new connection3.");
		return true;
	}
	
	

	/**
	 * Disconnects an existing connection or cancel a pending connection. The
	 * disconnection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void disconnect(BluetoothGatt gatt) {
		if (mBluetoothAdapter == null || gatt == null) {
			LOGI("BluetoothAdapter not initialized-disconnect");
			return;
		}
		gatt.disconnect();
	}
	
	public void close(BluetoothGatt gatt) {
		if (gatt == null) return;
		gatt.close();
	}

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read
	 * result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 * 
	 * @param characteristic
	 *            The characteristic to read from.
	 */
	public void readCharacteristic(
			BluetoothGattCharacteristic characteristic) {
		// Reads only on device1's link, whichever device the characteristic came from.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			LOGI("BluetoothAdapter not initialized- readCharacteristic");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}
	
	/**
	 * Requests the standard battery level; the result arrives in the link's onCharacteristicRead,
	 * which for the Born callbacks also starts the heartbeat loop. Returns quietly when the
	 * service or characteristic is absent.
	 */
	public void readBluetoothGattCharacteristic(BluetoothGatt gatt) {
		if (gatt != null) {
			BluetoothGattService service = gatt.getService(UUID.fromString(BATTERY_SERVICE_UUID));
			if (service == null) {
				LOGI("readBluetoothGattCharacteristic service == null");
				return;
			}
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(READ_BATTERY_CHARACTER_UUID));
			if (characteristic == null) {
				LOGI("readBluetoothGattCharacteristic characteristic == null");
				return;
			}
			gatt.readCharacteristic(characteristic);
		}
	}
	
	/**
	 * Every command goes to the fff1 characteristic as write-without-response, and the result only
	 * says whether the write was started. data must hold at least one byte because data[0] is
	 * logged.
	 */
	public boolean writeBluetoothGattCharacteristic(byte[] data, BluetoothGatt gatt)  {
		if (gatt != null) {
			BluetoothGattService service = gatt.getService(UUID.fromString(SERVICE_UUID));
			if (service == null) {
				LOGI("writeBluetoothGattCharacteristic service == null");
				return false;
			}
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(WRITE_CHARACTER_UUID));
			if (characteristic == null) {
				LOGI("writeBluetoothGattCharacteristic characteristic == null");
				return false;
			}
			characteristic.setValue(data);
			LOGI("writeBluetoothGattCharacteristic writeType = "+data[0]);
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			return characteristic != null && gatt.writeCharacteristic(characteristic);
			
		}
		return false;
	}
	
	

	/**
	 * Enables or disables notification on a give characteristic.
	 * 
	 * @param characteristic
	 *            Characteristic to act on.
	 * @param enabled
	 *            If true, enable notification. False otherwise.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, 
			BluetoothGatt gatt, boolean enabled) {
		if (mBluetoothAdapter == null || gatt == null) {
			LOGI("BluetoothAdapter not initialized- setNotify");
			return;
		}
		
		gatt.setCharacteristicNotification(characteristic, enabled);

     
	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This
	 * should be invoked only after {@code BluetoothGatt#discoverServices()}
	 * completes successfully.
	 * 
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices(BluetoothGatt gatt) {
		if (gatt == null)
			return null;

		return gatt.getServices();
	}

	public Device getDeviceBySerialNumber(String sn) {
		// Null for null or empty input; device1 wins when both devices share the serial.
		if (sn == null || "".equals(sn)) {
			return null;
		}
		if (device1 != null && sn.equals(device1.serialNumber)) {
			return device1;
		} else if (device2 != null && sn.equals(device2.serialNumber)) {
			return device2;
		}
		return null;
	}
	
	private boolean isShownMoving = false;
	private long currentTime = 0;
	/**
	 * Builds and starts a new ShakeListener each time deviceA becomes ready. A shake sets
	 * gsensorFlag to 0x72 for SendACmdHandler, and isShownMoving ignores further shakes for three
	 * seconds.
	 */
	private void addVibrator() {
		mShakeListener = new ShakeListener(this);
		mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
			
			@Override
			public void onShake() {
				if (!isShownMoving) {
					isShownMoving = true;
					mShakeListener.stop();
					gsensorFlag = 0x72;
					LOGI("getApplicationContext动了");
					mShakeListener.start();
					// The task stops its timer on its first run, so the block lifts once, after
					// three seconds.
					final Timer timer = new Timer(true);
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							isShownMoving = false;
							timer.cancel();
						}
					};
					timer.schedule(task, 3000, 3000);
				}
			}
		});
		mShakeListener.start();
	}
	
	/**
	 * Writes to every Born device in state 3; with none ready, nothing is sent.
	 */
	private void sendCmdToDeviceB(byte[] data) { //根据连接情况判断发送对象
		if (device1.connectedState == 3) {
			device1.writeBluetoothGattCharacteristic(data);
		}
		if (device2.connectedState == 3) {
			device2.writeBluetoothGattCharacteristic(data);
		}
	}

	/**
	 * 0x60 means a heartbeat echo arrived since the matching handler's last tick, which resets the
	 * value to 0. Starting at 0x60 makes the first tick report connected.
	 */
	private int heartValue = 0x60;
	private int heartBValue1 = 0x60;
	private int heartBValue2 = 0x60;
}
