package com.dalrator.ble.implementable;

import android.bluetooth.BluetoothDevice;

/**
 * What BLEService offers to its bound clients. Results arrive through the
 * IBLEServiceMessageReceiver that is set here.
 */
public interface IBLEServiceBinder {
	IBLEServiceMessageReceiver getMessageReceiver();

	void setMessageReceiver(IBLEServiceMessageReceiver receiver);

	/**
	 * scanType is a Constants.UCON_TYPE: UCON_REMOTE looks for a UCON remote, UCON_CENTER for a
	 * center.
	 */
	void scanBLEDevice(boolean startScan, int scanType);

	void scanBLEPeripheral(boolean startScan, String name);

	void scanAllBLEDevice(boolean startScan, int scanType);

	void stopScanBLEDevice();

	void initializeBLEService();

	boolean getBlueToothReady();

	boolean isBLEConnected();

	int bleConnect(BluetoothDevice device, int gattCharID);

	int bleConnect(BluetoothDevice device);

	int bleConnectPeriphreal(BluetoothDevice device);

	int bleConnectDir(String macAddress, int gattCharID);

	int bleConnectDir(String macAddress);

	int bleSendData(byte[] data, boolean needACK) throws InterruptedException;

	int bleSendPeripheralData(byte[] data, String serviceUUID, String charUUID) throws InterruptedException;

	int bleReadData();

	boolean bleDisconnect();
}
