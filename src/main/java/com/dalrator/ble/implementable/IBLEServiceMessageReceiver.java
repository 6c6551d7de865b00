package com.dalrator.ble.implementable;

import android.bluetooth.BluetoothDevice;

/**
 * Receives what BLEService reports. Calls may come from Bluetooth or worker threads.
 */
public interface IBLEServiceMessageReceiver {
	void onBLEServiceBound();

	/**
	 * deviceType is a Constants.REMOTE_INSTANCE_TYPE: UCON for a device with the target name, REMOTE
	 * for one with the suite name.
	 */
	void onBLEDeviceDetected(BluetoothDevice device, int deviceType);

	void onBLEDeviceNotFound();

	void onScanCompleted(BluetoothDevice device);

	void onScanAllCompleted();

	void onPeripheralScanCompleted(BluetoothDevice device);

	void onPeripheralScanAllCompleted();

	void onBLEConnected();

	void onBLEConnectionFailed();

	void onBLEDisconnected();

	void onBLESendDataSucceeded();

	void onBLESendDataFailed();

	void onUserDataReceived(int dataType, String data);

	/**
	 * Type 12, the user settings, arrives as its 7 raw bytes.
	 */
	void onUserDataReceived(int dataType, byte[] data);
}
