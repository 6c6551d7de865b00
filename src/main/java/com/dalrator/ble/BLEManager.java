package com.dalrator.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalrator.service.BLEService;

import java.util.UUID;

/**
 * Holds the phone's side of the BLE link: the adapter, the scan, the device in use, its GATT and
 * the characteristics data goes through. A UCON serves 0000fff0-...: data is written to fff1 (or
 * fff3 for characteristic ID 1), whose notifications carry the ACKs, and user data is notified
 * and read on fff2 (or fff4).
 */
public class BLEManager {
	private static final String TAG = BLEManager.class.getSimpleName();
	public static final int REQUEST_ENABLE_BT = 1;
	/**
	 * A scan stops by itself after this many milliseconds.
	 */
	public static final long SCAN_PERIOD = 10000;
	private static final String UUID_FORMAT = "0000%s-0000-1000-8000-00805f9b34fb";
	private static final UUID UCON_SERVICE_UUID = UUID.fromString(String.format(UUID_FORMAT, "fff0"));
	private static final UUID CLIENT_CONFIG_UUID = UUID.fromString(String.format(UUID_FORMAT, "2902"));
	private static final String[][] COMM_CHARS = {{"fff1", "fff2"}, {"fff3", "fff4"}};

	public static boolean mBTOn = false;
	private static BLEManager instance;

	private final Context mContext;
	private final BluetoothManager mBluetoothManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BluetoothDevice mDevice;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic mSendChar;
	private BluetoothGattCharacteristic mReceiveChar;
	private int mScanPurpose = 0;
	private Runnable mScanTimeout;

	private BLEManager(Context context) {
		mContext = context.getApplicationContext();
		mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
	}

	public static synchronized BLEManager getInstance(Context context) {
		if (instance == null || instance.mContext != context.getApplicationContext()) {
			instance = new BLEManager(context);
		}
		return instance;
	}

	public BluetoothAdapter getmBluetoothAdapter() {
		return mBluetoothManager == null ? null : mBluetoothManager.getAdapter();
	}

	public boolean isEnable() {
		BluetoothAdapter adapter = getmBluetoothAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * 0 scans for a device to connect, 1 collects all devices.
	 */
	public int getScanPurpose() {
		return mScanPurpose;
	}

	public void setScanPurpose(int scanPurpose) {
		mScanPurpose = scanPurpose;
	}

	public BluetoothDevice getDevice() {
		return mDevice;
	}

	public void setDevice(BluetoothDevice device) {
		mDevice = device;
	}

	public BluetoothGatt getBluetoothGatt() {
		return mBluetoothGatt;
	}

	public void setBluetoothGatt(BluetoothGatt gatt) {
		mBluetoothGatt = gatt;
	}

	public BluetoothGattCharacteristic getBLESendChar() {
		return mSendChar;
	}

	public BluetoothGattCharacteristic getBLEReceiveChar() {
		return mReceiveChar;
	}

	/**
	 * Starting a scan schedules its end after SCAN_PERIOD, which calls onLeScanStopped. Stopping
	 * it earlier cancels that end, so the callback then hears nothing more.
	 */
	public void scanLeDevice(boolean enable, final BLEService.UCONBLEScanCallback callback) {
		final BluetoothAdapter adapter = getmBluetoothAdapter();
		if (mScanTimeout != null) {
			mHandler.removeCallbacks(mScanTimeout);
			mScanTimeout = null;
		}
		if (enable) {
			mScanTimeout = new Runnable() {
				@Override
				public void run() {
					mScanTimeout = null;
					adapter.stopLeScan(callback);
					callback.onLeScanStopped();
				}
			};
			mHandler.postDelayed(mScanTimeout, SCAN_PERIOD);
			adapter.startLeScan(callback);
		} else {
			adapter.stopLeScan(callback);
		}
	}

	public int getRealConnectionState(BluetoothDevice device) {
		return mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
	}

	public void connectGATT(BluetoothDevice device, BluetoothGattCallback callback, Context context) {
		Log.d(TAG, "connect GATT of " + device.getAddress());
		mDevice = device;
		mSendChar = null;
		mReceiveChar = null;
		mBluetoothGatt = device.connectGatt(context, false, callback);
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	/**
	 * Releases the GATT. The device stays known, so its address can still be read.
	 */
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * Takes the UCON characteristics of the given ID and turns on their notifications. Returns
	 * false when the connected device does not serve them.
	 */
	public boolean setupCommGattCharacteristic(BluetoothDevice device, Context context, int gattCharID) {
		BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(UCON_SERVICE_UUID);
		if (service == null || gattCharID < 0 || gattCharID >= COMM_CHARS.length) {
			return false;
		}
		BluetoothGattCharacteristic sendChar = service.getCharacteristic(UUID.fromString(String.format(UUID_FORMAT, COMM_CHARS[gattCharID][0])));
		BluetoothGattCharacteristic receiveChar = service.getCharacteristic(UUID.fromString(String.format(UUID_FORMAT, COMM_CHARS[gattCharID][1])));
		if (sendChar == null || receiveChar == null) {
			return false;
		}
		mSendChar = sendChar;
		mReceiveChar = receiveChar;
		enableNotification(receiveChar);
		enableNotification(sendChar);
		return true;
	}

	/**
	 * Takes a peripheral's characteristic, given by its service and characteristic UUIDs, for
	 * sending.
	 */
	public boolean setupCommGattCharacteristic(BluetoothDevice device, Context context, String serviceUUID, String charUUID) {
		BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(UUID.fromString(serviceUUID));
		BluetoothGattCharacteristic sendChar = service == null ? null : service.getCharacteristic(UUID.fromString(charUUID));
		if (sendChar == null) {
			return false;
		}
		mSendChar = sendChar;
		return true;
	}

	private void enableNotification(BluetoothGattCharacteristic characteristic) {
		mBluetoothGatt.setCharacteristicNotification(characteristic, true);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		return mBluetoothGatt != null && mBluetoothGatt.writeCharacteristic(characteristic);
	}

	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		return mBluetoothGatt != null && mBluetoothGatt.readCharacteristic(characteristic);
	}
}
