/*
 * Holds one BLE tag's state: serial number, MAC address, list icon, connection state and its
 * BluetoothGatt. Writes and disconnects are passed to the shared BluetoothLeService along with
 * this device's gatt.
 */
package com.calraro.alger;

import android.bluetooth.BluetoothGatt;

public class DeviceA {
	
	public int icon = R.drawable.alger_no;
	public int connectedState = 0;
	public String serialNumber = "";
	public String macAddr = "";
	public BluetoothGatt bluetoothGatt = null;
	private BluetoothLeService bluetoothLeService;
	
	public DeviceA(BluetoothLeService blService) {
		bluetoothLeService = blService;
	}
	
	
	public void closeDevice()
	{
		
	}
	
	/**
	 * Returns false without calling the service when the service, the payload or the gatt is null;
	 * otherwise returns whatever the service's write returns.
	 */
	public boolean writeBluetoothGattCharacteristic(byte[] arg) {
		if (bluetoothLeService == null || arg == null || bluetoothGatt == null) {
			return false;
		}
		
		return bluetoothLeService.writeBluetoothGattCharacteristic(arg, bluetoothGatt);
	}
	
	public void disconnect() {
		if (bluetoothLeService != null && bluetoothGatt != null) {
			bluetoothLeService.disconnect(bluetoothGatt);
		}
	}
	
	@Override
	public String toString()
	{
		return serialNumber;
	}
}
