/*
 * Runs an Android bound service that scans for BLE devices by advertised name, connects to one
 * over GATT and exchanges data with it, reporting each outcome to the IBLEServiceMessageReceiver
 * registered through the binder. Each scan method installs its own UCONBLEScanCallback with
 * BLEManager, and each connect method installs a fresh UCONBluetoothGattCallback that runs service
 * discovery and characteristic setup. sendData starts SendDataThread, which cuts the payload into
 * fragments of at most PAYLOAD_MTU bytes and, between writes, waits on mDeviceBusy. processACK,
 * reached from GATT notifications through processReceivedData, updates the shared send counters
 * under that lock and wakes the thread. Register a receiver before scanning, connecting or
 * sending: many paths disconnect, or report nothing, when it is null.
 */
package com.dalrator.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dalrator.R;
import com.dalrator.ble.BLEDataHelper;
import com.dalrator.ble.BLEManager;
import com.dalrator.ble.implementable.IBLEServiceBinder;
import com.dalrator.ble.implementable.IBLEServiceMessageReceiver;
import com.dalrator.request.RemoteRequest;
import com.dalrator.utils.Constants;
import com.dalrator.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class BLEService extends Service {
	private final static String TAG = BLEService.class.getSimpleName();
	/**
	 * Milliseconds SendDataThread waits for each fragment's ACK before it gives up on the whole
	 * transfer.
	 */
	public final static int SEND_DATA_TIMEOUT = 5000;

	/**
	 * Holds every matching device reported during the current scan-all, cleared when
	 * startBLEScanAll begins. It is static, so it is shared by all instances. A device is added
	 * each time a scan report matches, with no check for an existing entry.
	 */
	public static List<BluetoothDevice> mScanList = new ArrayList<BluetoothDevice>();

	/**
	 * Lock and wait/notify monitor for the send state that SendDataThread and processACK share
	 * (mSending, mAckReceived, mPeerStatus, mDataSent, mCurrentIndex, mSizeToCopy).
	 */
	private final Object mDeviceBusy = new Object();
	/**
	 * Guards mDeviceDetected between the thread that starts a scan and the scan callbacks that set
	 * or read it.
	 */
	private final Object mDeviceScan = new Object();

	// MTU for current implementation
	private static final int PAYLOAD_MTU = 16;

	/**
	 * Binder handed to clients in onBind; every client-facing operation goes through it.
	 */
	private final IBinder mBinder = new BLEServiceBinder();
	/**
	 * Most recent fragment built by SendDataThread; onCharacteristicWrite compares the written
	 * value against it.
	 */
	public byte[] mDataToSend = null;
	public boolean mWriteOK = false;
	/**
	 * Fragment index passed to buildFragment. It moves forward only when the peer's ACK names the
	 * next index.
	 */
	public int mCurrentIndex = 0;
	/**
	 * Byte count of the fragment last built; processACK adds it to mDataSent once the peer accepts
	 * that fragment.
	 */
	public int mSizeToCopy = 0;
	/**
	 * Bytes the peer has accepted so far, which is also the offset in the payload where the next
	 * fragment starts.
	 */
	public int mDataSent = 0;
	/**
	 * False until the first fragment of a transfer is built; while false, processACK ignores
	 * notifications.
	 */
	public boolean mSending = false;
	public int mRetryTimes = 0;
	/**
	 * Set by processACK under mDeviceBusy and cleared by SendDataThread after each successful
	 * write; still false after the wait means the wait timed out.
	 */
	public boolean mAckReceived = false;
	/**
	 * Result of the last parsed ACK: 0 means success, a positive value is the fragment index the
	 * peer expects next, and a negative value makes SendDataThread abort.
	 */
	public int mPeerStatus = 0;
	/**
	 * True once the current scan has matched a device; onLeScanStopped in startBLEScan uses it to
	 * decide whether to report "not found".
	 */
	public boolean mDeviceDetected = false;

	/**
	 * Set only through BLEServiceBinder.setMessageReceiver. Many paths below disconnect instead
	 * when it is null.
	 */
	private IBLEServiceMessageReceiver mMessageReceiver = null;

	/**
	 * The callback of the scan in progress. stopBLEScan needs it to stop that scan and then clears
	 * it.
	 */
	private UCONBLEScanCallback mLeScanCallback = null;
	/**
	 * Replaced on every connect call. discoverChar4Peripheral writes the peripheral UUIDs and
	 * payload into it, so a connect must run first.
	 */
	private UCONBluetoothGattCallback mGattCallback = null;

	/**
	 * Assigned in onCreate; nearly every method dereferences it, so none of them may run before
	 * the service is created.
	 */
	private BLEManager mBLEManager = null;

	/**
	 * Final verdict of a send thread, read once its loop ends to choose between finishSending and
	 * abortSending.
	 */
	private boolean mSendDataSucceeded = false;
	/**
	 * Timestamp taken before the descriptor wait; used only to log how long that wait took.
	 */
	private long mTimeCount;

	/**
	 * Set by onDescriptorWrite and cleared after the UCON characteristic setup. While it is false,
	 * SendDataThread pauses up to 200 ms before each write.
	 */
	private boolean isDescriptor = false;
	/**
	 * Monitor that onDescriptorWrite notifies to end SendDataThread's pre-write pause early.
	 */
	private Object mWriteLock = new Object();

	/**
	 * scanType UCON_REMOTE accepts UCON_NAME or UCON_SUITE_NAME, and UCON_CENTER accepts only
	 * UCON_CENTER_NAME. Any other scanType matches no device. The first acceptable device stops
	 * the scan and is reported once.
	 */
	public void startBLEScan(final int scanType) {
		final String targetName;
		// Any scanType other than UCON_REMOTE selects the center name here, but the match below
		// accepts only UCON_REMOTE or UCON_CENTER.
		targetName = (scanType == Constants.UCON_TYPE.UCON_REMOTE) ? Constants.UCON_NAME : Constants.UCON_CENTER_NAME;
		final String suiteTarget = Constants.UCON_SUITE_NAME;
		// Stops a scan that is already running, so its callback is unregistered before being
		// replaced.
		stopBLEScan();
		mLeScanCallback = new UCONBLEScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				Log.d(TAG, "device detected = " + device.getName() + " address =" + device.getAddress());

				// scan purpose 0: scan for connect
				if (BLEManager.getInstance(BLEService.this).getScanPurpose() == 0) {
					if (device.getName() != null
							&& ((scanType == Constants.UCON_TYPE.UCON_REMOTE
									&& (device.getName().equals(targetName) || device.getName().equals(suiteTarget)))
							|| (scanType == Constants.UCON_TYPE.UCON_CENTER && device.getName().equals(targetName)))) {
						// 判断是否能够进行连接
						String mobileID = SystemUtils.getMobileId(BLEService.this);
						// Devices that RemoteRequest already lists for this phone's id are logged
						// and skipped, and the scan goes on looking.
						if (!RemoteRequest.isInList(mobileID, device.getAddress())) {
							stopBLEScan();
							Log.d(TAG, "save device as newly discovered " + device.getName());
							BLEManager.getInstance(BLEService.this).setDevice(device);
							// Setting the flag under mDeviceScan keeps onLeScanStopped from also
							// reporting "not found" for this scan.
							synchronized (mDeviceScan) {
								mDeviceDetected = true;
							}
							if (mMessageReceiver != null) {
								// deviceType is UCON for the target name and REMOTE for the suite name.
								int deviceType = Constants.REMOTE_INSTANCE_TYPE.UCON;
								if (device.getName().equals(targetName)) {
									deviceType = Constants.REMOTE_INSTANCE_TYPE.UCON;
								} else if (device.getName().equals(suiteTarget)){
									deviceType = Constants.REMOTE_INSTANCE_TYPE.REMOTE;
								}
								// Example: a device whose name equals suiteTarget is reported as
								// REMOTE; one whose name equals targetName is reported as UCON.
								mMessageReceiver.onBLEDeviceDetected(device, deviceType);
							}
						} else {
							Log.w(TAG, "this remote instance has already been configured : " + device.getAddress());
						}
					} else {
						Log.w(TAG, "device other than " + targetName + " or " + suiteTarget + " has been found, skip it");
					}
				}
			}

			@Override
			public void onLeScanStopped() {
				synchronized (mDeviceScan) {
					// Reports "not found" only when the scan ended without any device passing both
					// the name and the list checks.
					if (mDeviceDetected == false && mMessageReceiver != null) {
						mMessageReceiver.onBLEDeviceNotFound();
					}
				}
			}
		};

		// reset the detected state before starting a new scan
		synchronized (mDeviceScan) {
			mDeviceDetected = false;
		}

		// When BLE is disabled the new callback stays installed but no scan starts, so neither
		// scan callback reaches the receiver.
		if (mBLEManager.isEnable()) {
			mBLEManager.scanLeDevice(true, mLeScanCallback);
		} else {
			Log.e(TAG, "BLE manager is not ready");
		}
	}

	/**
	 * Matches by substring, so target "ab" accepts a device named "xaby". The scan is not stopped
	 * on a match, and no list check is made, so every matching report is passed up, including
	 * repeats of the same device. When the scan stops the receiver is told, whether or not
	 * anything matched.
	 */
	public void startPeripheralScan(String name) {
		final String target = name;
		stopBLEScan();
		mLeScanCallback = new UCONBLEScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				Log.d(TAG, "device detected = " + device.getName());

				// scan purpose 0: scan for connect
				if (BLEManager.getInstance(BLEService.this).getScanPurpose() == 0) {
					String deviceName = device.getName();
					// A device without a name never matches, even when target is empty.
					if (deviceName != null && deviceName.contains(target)) {
						synchronized (mDeviceScan) {
							mDeviceDetected = true;
						}
						if (mMessageReceiver != null) {
							Log.d(TAG, "report to upper layer with device " + deviceName + " found");
							mMessageReceiver.onPeripheralScanCompleted(device);
						}
					} else {
						Log.w(TAG, "device other than " + target + " has been found, skip it");
					}
				}
			}

			@Override
			public void onLeScanStopped() {
				synchronized (mDeviceScan) {
					if (mMessageReceiver != null) {
						mMessageReceiver.onPeripheralScanAllCompleted();
					}
				}
			}
		};

		// reset the detected state before starting a new scan
		synchronized (mDeviceScan) {
			mDeviceDetected = false;
		}

		if (mBLEManager.isEnable()) {
			mBLEManager.scanLeDevice(true, mLeScanCallback);
		} else {
			Log.e(TAG, "BLE manager is not ready");
		}
	}

	/**
	 * Collects devices instead of connecting to the first one. The name rules are the same as in
	 * startBLEScan, matches go into mScanList and are reported one by one, and the scan runs until
	 * stopped.
	 */
	public void startBLEScanAll(final int scanType) {

		final String targetName;
		targetName = (scanType == Constants.UCON_TYPE.UCON_REMOTE) ? Constants.UCON_NAME : Constants.UCON_CENTER_NAME;
		final String suiteTarget = Constants.UCON_SUITE_NAME;

		stopBLEScan();
		// empty the mScanList when beginning a new scan.
		mScanList.clear();

		mLeScanCallback = new UCONBLEScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

				// scan purpose 1: scan for all devices
				if (1 == BLEManager.getInstance(BLEService.this).getScanPurpose()) {

					if (device.getName() != null
							&& ((scanType == Constants.UCON_TYPE.UCON_REMOTE
									&& (device.getName().equals(targetName) || device.getName().equals(suiteTarget)))
							|| (scanType == Constants.UCON_TYPE.UCON_CENTER && device.getName().equals(targetName)))) {
						mScanList.add(device);
						if (mMessageReceiver != null) {
							mMessageReceiver.onScanCompleted(device);
						} else {
							Log.w(TAG, "messageReceiver is null, do not call onScanCompleted");
						}
					}
				} else {
					Log.w(TAG, "scan purpose is CONNECT");
				}
			}

			@Override
			public void onLeScanStopped() {
				Log.d(TAG, "ble scan all completed");
				// mScanList为全局变量，最后一次扫描结束后得到扫描到的设备列表
				if (mMessageReceiver != null) {
					// Called however many devices were found; mScanList holds the results.
					mMessageReceiver.onScanAllCompleted();
				} else {
					Log.w(TAG, "messageReceiver is null, do not call onScanAllCompleted");
				}

			}
		};

		if (mBLEManager.isEnable()) {
			mBLEManager.scanLeDevice(true, mLeScanCallback);
		} else {
			Log.e(TAG, "BLE manager is not ready");
		}
	}

	public void stopBLEScan() {
		// Does nothing while BLE is disabled, and in that case the callback is also kept.
		if (mBLEManager.isEnable() && mLeScanCallback != null) {
			mBLEManager.scanLeDevice(false, mLeScanCallback);
			mLeScanCallback = null;
		}
	}

	/**
	 * Clears progress before a transfer and after it ends. mAckReceived and mRetryTimes are not
	 * touched here.
	 */
	public void resetSendParameters() {
		mSendDataSucceeded = false;
		mSizeToCopy = 0;
		mDataSent = 0;
		mCurrentIndex = 0;
		mSending = false;
		mPeerStatus = 0;
	}

	/**
	 * Success path for both send threads. Without a receiver, the result is handled by dropping
	 * the link.
	 */
	public void finishSending() {
		resetSendParameters();

		Log.d(TAG, "sendData, transfer done, totally sent : " + mDataSent + " bytes, then disconnect GATT ?");
		Log.d(TAG, "report sending finished to upper layer");
		// The receiver decides what follows a successful send; the link is left open.
		if (mMessageReceiver != null) {
			mMessageReceiver.onBLESendDataSucceeded();
		} else {
			Log.e(TAG, "mMessageReceiver is empty, disconnect on finish sending");
			doDisconnect();
		}
	}

	/**
	 * Failure path for timeouts, peer errors and write failures. Like finishSending, it
	 * disconnects when no receiver is registered.
	 */
	public void abortSending() {
		resetSendParameters();

		Log.d(TAG, "data transfer failed, totally sent : " + mDataSent + " bytes");
		if (mMessageReceiver != null) {
			mMessageReceiver.onBLESendDataFailed();
		} else {
			doDisconnect();
		}
	}

	/**
	 * Failure path used when the link is already down. Unlike abortSending, it does not call
	 * doDisconnect when no receiver is registered.
	 */
	public void failedToSend() {
		resetSendParameters();

		Log.d(TAG, "data transfer failed caused by disconnection of BLE link, totally sent : " + mDataSent + " bytes");
		if (mMessageReceiver != null) {
			mMessageReceiver.onBLESendDataFailed();
		} else {
			Log.e(TAG, "Message receiver is not registered while BLE disconnected");
		}
	}

	/**
	 * Runs on the GATT callback thread. It blocks on mDeviceBusy while SendDataThread holds it and
	 * gets in once that thread waits or leaves the lock. It always returns 0.
	 */
	private int processACK(BluetoothGattCharacteristic characteristic) {

		synchronized (mDeviceBusy) {
			// An ACK that arrives outside a transfer changes no state.
			if (mSending) {
				mAckReceived = true;

				byte[] response = characteristic.getValue();
				mPeerStatus = BLEDataHelper.parseACK(response);

				if (mPeerStatus == 0) {
					Log.d(TAG, "SUCCESS Received");
					Log.d(TAG, "last size to copy in success = " + mSizeToCopy);
					// On success the fragment counts as delivered but mCurrentIndex stays.
					// Example: 40 bytes, last fragment of 8 bytes with mDataSent 32: it becomes
					// 40, and the send loop then ends with success.
					mDataSent = mDataSent + mSizeToCopy;
					mDeviceBusy.notify();
				} else if (mPeerStatus > 0) {
					Log.d(TAG, "INDEX Received :" + mPeerStatus);
					// the peer has discard this fragment for some reason,
					// travel back to mCurrentIndex
					if (mPeerStatus == mCurrentIndex) {
						Log.w(TAG, "something made the peer discarding last fragment");
					} else if (mPeerStatus == mCurrentIndex + 1) {
						Log.d(TAG, "update current index to : " + mPeerStatus);
						Log.d(TAG, "last size to copy in process = " + mSizeToCopy);
						mDataSent = mDataSent + mSizeToCopy;
						mCurrentIndex = mPeerStatus;
					} else {
						// Any other index is logged and ignored, and the send loop repeats the
						// current fragment.
						Log.w(TAG, "unreasonable expected index : " + mPeerStatus + " do not update");
					}
					mDeviceBusy.notify();
				} else {
					// A negative status is stored, and SendDataThread aborts the transfer when it
					// sees mPeerStatus below zero.
					Log.d(TAG, "ERROR Received : " + mPeerStatus);
					mDeviceBusy.notify();
				}

			} else {
				Log.d(TAG, "received data in idle state, do nothing");
			}
			return 0;
		}
	}

	/**
	 * Handles three cases. With no known device it only tells the receiver. With a device that is
	 * connected or connecting it asks BLEManager to disconnect, and nothing is reported here. In
	 * any other state it closes the GATT and reports the disconnection directly.
	 */
	private void doDisconnect() {
		BluetoothDevice device = mBLEManager.getDevice();
		if (device == null) {
			Log.e(TAG, "device is null");
			if (mMessageReceiver != null) {
				mMessageReceiver.onBLEDisconnected();
			} else {
				Log.e(TAG, "Message receiver is empty");
			}
		} else if (mBLEManager.getRealConnectionState(device)
				== BluetoothProfile.STATE_CONNECTED || mBLEManager.getRealConnectionState(device) == BluetoothProfile.STATE_CONNECTING) {
			// connected, disconnect
			mBLEManager.disconnect();
		} else {
			Log.d(TAG, Log.getStackTraceString(new Exception()));
			Log.d(TAG, "Connection not established, CALL CLOSE");
			mBLEManager.close();
			if (mMessageReceiver != null) {
				mMessageReceiver.onBLEDisconnected();
			} else {
				Log.e(TAG, "Message receiver is empty");
			}
		}
	}

	/**
	 * Byte 1 of the notification selects the response type. Every branch delivers a result to the
	 * receiver, or disconnects when none is registered. It always returns 0.
	 */
	private int processData(BluetoothGattCharacteristic characteristic) {
		String userData;
		// Log the received data formatted in HEX.
		final byte[] notification = characteristic.getValue();

		// Fewer than 2 bytes cannot hold the type byte at index 1, so the notification is dropped.
		if (notification == null || notification.length < 2) {
			Log.w(TAG, "received user data is too short, skip it");
			return 0;
		}

		Log.d(TAG, "received user data");
		StringBuilder sb = new StringBuilder();
		for (byte b : notification) {
			sb.append(String.format("%02X ", b));
		}
		Log.d(TAG, sb.toString());

		byte rspType = notification[1];
		switch (rspType) {

			case 0:
				// Types 0, 1, 2, 21, 6, 9, 19 and 64 all go through parseUserData and are
				// delivered as a string with their type.
				userData = BLEDataHelper.parseUserData(notification);
				if (mMessageReceiver != null) {
					mMessageReceiver.onUserDataReceived(rspType, userData);
				} else {
					doDisconnect();
				}
				break;
			case 1:
			case 2:
			case 21:
				userData = BLEDataHelper.parseUserData(notification);
				if (mMessageReceiver != null) {
					mMessageReceiver.onUserDataReceived(rspType, userData);
				} else {
					doDisconnect();
				}
				break;
			case 6:
				userData = BLEDataHelper.parseUserData(notification);
				if (mMessageReceiver != null) {
					mMessageReceiver.onUserDataReceived(rspType, userData);
				} else {
					doDisconnect();
				}
				break;
			case 9:
				userData = BLEDataHelper.parseUserData(notification);
				if (mMessageReceiver != null) {
					mMessageReceiver.onUserDataReceived(rspType, userData);
				} else {
					doDisconnect();
				}
				break;
			case 12:
				Log.d(TAG, "response user settings has been received");
				// skip the two prefix bytes before the sst data, response type
				// and response length
				byte[] userDataArray = new byte[7];

				// Needs the 2 prefix bytes plus 7 data bytes. Example: a 9-byte notification is
				// copied from offsets 2 to 8; an 8-byte one is skipped and nothing is reported.
				if (notification.length < 2 + userDataArray.length) {
					Log.w(TAG, "response user settings is too short, skip it");
					break;
				}
				System.arraycopy(notification, 2, userDataArray, 0, 7);
				if (mMessageReceiver != null) {
					mMessageReceiver.onUserDataReceived(rspType, userDataArray);
				} else {
					doDisconnect();
				}
				break;
			case 19:
				userData = BLEDataHelper.parseUserData(notification);
				if (mMessageReceiver != null) {
					mMessageReceiver.onUserDataReceived(rspType, userData);
				} else {
					doDisconnect();
				}
				break;
			case 64:
				userData = BLEDataHelper.parseUserData(notification);
				if (mMessageReceiver != null) {
					mMessageReceiver.onUserDataReceived(rspType, userData);
				} else {
					doDisconnect();
				}
				break;
			default:
				Log.d(TAG, "A fault data is read");
				// Unknown types are still passed to the receiver, with an empty string.
				userData = "";
				if (mMessageReceiver != null) {
					mMessageReceiver.onUserDataReceived(rspType, userData);
				} else {
					doDisconnect();
				}
				break;
		}

		return 0;
	}

	private int processReceivedData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

		// Takes characters 4 to 7 of the UUID text; for a 16-bit UUID in the Bluetooth base form
		// these are its four hex digits, for example "fff1".
		String uuidChar = characteristic.getUuid().toString().substring(4, 8);
		// fff1 and fff3 carry send ACKs; fff2 and fff4 carry user data.
		if (uuidChar.equals("fff1") || uuidChar.equals("fff3")) {
			processACK(characteristic);
		} else if (uuidChar.equals("fff2") || uuidChar.equals("fff4")) {
			processData(characteristic);
		} else {
			Log.e(TAG, "should not be here");
		}
		return 0;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding drops the BLE link.
		doDisconnect();
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Fixes the manager for the service's lifetime; scans and connects all go through it.
		mBLEManager = BLEManager.getInstance(this);
	}

	/**
	 * Only makes sure the BLEManager singleton exists; it changes no state in this service.
	 */
	public void initialize() {
		// make sure the BLEManager instance exists
		BLEManager.getInstance(this);
	}

	/**
	 * Returns -5 with no device, -6 with no send characteristic and -7 when that characteristic
	 * cannot be written. A return of 0 only means the
	 * sending thread was started; the outcome arrives through the receiver callbacks.
	 */
	public int sendData(byte[] data) {
		int charaProp, ret = 0;

		BluetoothGattCharacteristic bleGattChar = mBLEManager.getBLESendChar();
		BluetoothDevice device = mBLEManager.getDevice();

		if (device == null) {
			Log.e(TAG, "device is null");
			ret = -5;
		} else if (bleGattChar == null) {
			Log.e(TAG, "BleGattCharacteristic is null");
			ret = -6;
		} else {
			// get gatt characteristic properties
			charaProp = bleGattChar.getProperties();

			// check if the characteristic support write
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
				SendDataThread sendDataThread = new SendDataThread(data, bleGattChar, device);
				sendDataThread.start();
			} else {
				Log.d(TAG, "send data failed, caused by connection error");
				ret = -7;
			}
		}

		return ret;
	}

	/**
	 * Uses the callback and GATT of the previous bleConnectPeriphreal. The payload and UUIDs are
	 * stored in mGattCallback before discovery, because onServicesDiscovered takes the UUID path
	 * only when both UUIDs are set and then calls sendPeripheralData with that payload. Returns
	 * -8, after disconnecting, when no GATT is stored yet.
	 */
	public int discoverChar4Peripheral(byte[] data, String serviceUUID, String charUUID){
		int ret = 0;

		BluetoothGatt mBluetoothGatt = mBLEManager.getBluetoothGatt();
		if (mBluetoothGatt == null){
			Log.w(TAG, "empty gatt reside in BLEManager, abort this connection");
			doDisconnect();
			ret = -8;
		} else {
			Log.d(TAG, "set Peripheral Service UUID : " + serviceUUID);
			Log.d(TAG, "set Peripheral Char UUID : " + charUUID);
			mGattCallback.setData(data);
			mGattCallback.setmPeripheralServiceUUID(serviceUUID);
			mGattCallback.setmPeripheralCharUUID(charUUID);
			mBluetoothGatt.discoverServices();
		}

		return ret;
	}

	/**
	 * Same checks and return codes as sendData, but the thread writes the whole payload in a
	 * single write, with no fragments and no ACKs.
	 */
	public int sendPeripheralData(byte[] data) {
		int charaProp, ret = 0;

		BluetoothGattCharacteristic bleGattChar = mBLEManager.getBLESendChar();
		BluetoothDevice device = mBLEManager.getDevice();

		if (device == null) {
			Log.e(TAG, "device is null");
			ret = -5;
		} else if (bleGattChar == null) {
			Log.e(TAG, "BleGattCharacteristic is null");
			ret = -6;
		} else {
			// get gatt characteristic properties
			charaProp = bleGattChar.getProperties();

			// check if the characteristic support write
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
				SendPeripheralDataThread sendDataThread = new SendPeripheralDataThread(data, bleGattChar, device);
				sendDataThread.start();
			} else {
				Log.d(TAG, "send data failed, caused by connection error");
				ret = -7;
			}
		}

		return ret;
	}

	/**
	 * Returns true once the read thread has started. The value arrives later through
	 * onCharacteristicRead and processReceivedData.
	 */
	public boolean readData() {
		boolean ret = false;

		int charaProp;
		BluetoothGattCharacteristic bleGattChar = BLEManager.getInstance(this).getBLEReceiveChar();

		if (bleGattChar == null) {
			Log.e(TAG, "BleGattCharacteristic is null");
		} else {
			// get gatt characteristic properties
			charaProp = bleGattChar.getProperties();

			// check if the characteristic support read
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
				ReadDataThread readDataThread = new ReadDataThread(bleGattChar);
				readDataThread.start();
				ret = true;
			} else {
				Log.d(TAG, "read data failed, caused by connection error");
			}
		}

		return ret;
	}

	/**
	 * Runs one fragmented transfer. Its loop keeps mDeviceBusy held except while waiting, so state
	 * changes by processACK and the checks here never interleave.
	 */
	private class SendDataThread extends Thread {
		private BluetoothDevice mDevice;
		private byte[] mData;
		private BluetoothGattCharacteristic mCharacteristic;

		public SendDataThread(byte[] data, BluetoothGattCharacteristic characteristic, BluetoothDevice device) {
			mDevice = device;
			mData = data;
			mCharacteristic = characteristic;
		}

		@Override
		public void run() {
			// Example: 40 bytes go out as fragments of 16, 16 and 8 bytes with indexes 0, 1 and 2
			// if every ACK names the next index.
			int totalLength = mData.length;

			Log.d(TAG, "[start sending thread]: total length of payload = " + totalLength);

			// Clears the previous transfer's counters before the first fragment is built.
			resetSendParameters();

			while (true) {
				// Checked before every fragment. A dropped link ends the thread through
				// failedToSend, which skips the abortSending at the end.
				if (mBLEManager.getRealConnectionState(mDevice) == BluetoothProfile.STATE_DISCONNECTED) {
					Log.d(TAG, "directly fail to send due to BLE link down");
					failedToSend();
					return;
				}

				synchronized (mDeviceBusy) {
					try {
						if (mSending) {
							// wait() releases mDeviceBusy so processACK, on the GATT callback
							// thread, can enter and notify. If no notify arrives within
							// SEND_DATA_TIMEOUT ms, mAckReceived is still false and the transfer
							// is aborted. An ACK that came in before this wait is not waited for.
							if (!mAckReceived) mDeviceBusy.wait(SEND_DATA_TIMEOUT);

							if (false == mAckReceived) {
								Log.d(TAG, "abort sending user data due to timeout");
								mSendDataSucceeded = false;
								break;
							} else if (mPeerStatus < 0) {
								Log.d(TAG, "abort sending user data due to peer error");
								mSendDataSucceeded = false;
								break;

							} else {
								// With an empty payload the first pass writes a fragment with no
								// data, and the first ACK that is not an error ends the transfer
								// here with success.
								if (mDataSent >= totalLength) {
									Log.d(TAG, "finish sending user data, mDataSend = " + mDataSent + ", totalLength = " + totalLength);
									mSendDataSucceeded = true;
									break;
								}

								int leftSize = totalLength - mDataSent;
								// Example: with 40 bytes and mDataSent 32, leftSize is 8, so the
								// final fragment carries 8 bytes.
								mSizeToCopy = (leftSize < PAYLOAD_MTU) ? leftSize : PAYLOAD_MTU;

								byte[] payloadData = new byte[mSizeToCopy];
								System.arraycopy(mData, mDataSent, payloadData, 0, mSizeToCopy);

								mDataToSend = BLEDataHelper.buildFragment(payloadData, mCurrentIndex, totalLength);
							}

						} else {
							// The first pass does not wait for an ACK; it builds fragment 0 and
							// sets mSending, which also lets processACK accept ACKs.
							int leftSize = totalLength - mDataSent;
							mSizeToCopy = (leftSize < PAYLOAD_MTU) ? leftSize : PAYLOAD_MTU;
							byte[] payloadData = new byte[mSizeToCopy];
							System.arraycopy(mData, mDataSent, payloadData, 0, mSizeToCopy);
							mDataToSend = BLEDataHelper.buildFragment(payloadData, mCurrentIndex, totalLength);
							mSending = true;
						}

						mCharacteristic.setValue(mDataToSend);
						mTimeCount = System.currentTimeMillis();

						Log.d(TAG, "[writeCharacteristic]");

						// give the descriptor write a short time to complete before writing
						synchronized (mWriteLock) {
							// The pause takes place while mDeviceBusy is still held, so an early
							// ACK blocks in processACK until the write is done.
							if (!isDescriptor) {
								mWriteLock.wait(200);
								Log.d(TAG, "[wait onDescriptorWrite ]" + (System.currentTimeMillis() - mTimeCount));
							}

						}
						if (mBLEManager.writeCharacteristic(mCharacteristic)) {
							// This is cleared only after a successful write, and still under
							// mDeviceBusy. An ACK that arrives right after the write therefore
							// blocks in processACK until this thread leaves the lock, and its
							// mAckReceived = true is not overwritten.
							mAckReceived = false;
						} else {
							Log.d(TAG, "sendData failed, caused by GATT internal error");
							mSendDataSucceeded = false;
							// A rejected write ends the transfer at once; there is no retry.
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						mSendDataSucceeded = false;
						break;
					}
				}
			}

			if (true == mSendDataSucceeded) {
				finishSending();
			} else {
				abortSending();
			}
		}
	}

	/**
	 * Writes the whole payload in one go, after one link check. Success means only that
	 * writeCharacteristic returned true, not that the peer confirmed anything.
	 */
	private class SendPeripheralDataThread extends Thread {
		private BluetoothDevice mDevice;
		private byte[] mData;
		private BluetoothGattCharacteristic mCharacteristic;

		public SendPeripheralDataThread(byte[] data, BluetoothGattCharacteristic characteristic, BluetoothDevice device) {
			mDevice = device;
			mData = data;
			mCharacteristic = characteristic;
		}

		@Override
		public void run() {
			int totalLength = mData.length;

			Log.d(TAG, "[start peripheral data sending thread]: total length of payload = " + totalLength);
			if (mBLEManager.getRealConnectionState(mDevice) == BluetoothProfile.STATE_DISCONNECTED) {
				Log.d(TAG, "directly fail to send due to BLE link down");
				// Unlike the fragmented sender, a dropped link is reported through failedToSend
				// and never through abortSending.
				failedToSend();
			} else {
				try {
					mCharacteristic.setValue(mData);

					Log.d(TAG, "[writeCharacteristic to peripheral]");
					if (mBLEManager.writeCharacteristic(mCharacteristic)) {
						Log.d(TAG, "send data to peripheral succeeded");
						mSendDataSucceeded = true;
					} else {
						Log.d(TAG, "send data to peripheral failed, caused by GATT internal error");
						mSendDataSucceeded = false;
					}

				} catch (Exception e) {
					e.printStackTrace();
					mSendDataSucceeded = false;
				}

				if (true == mSendDataSucceeded) {
					finishSending();
				} else {
					abortSending();
				}
			}
		}
	}

	/**
	 * Issues the read off the caller's thread; the result comes back through onCharacteristicRead.
	 */
	private class ReadDataThread extends Thread {
		private BluetoothGattCharacteristic mCharacteristic;

		public ReadDataThread(BluetoothGattCharacteristic characteristic) {
			mCharacteristic = characteristic;
		}

		@Override
		public void run() {
			mBLEManager.readCharacteristic(mCharacteristic);
		}
	}

	/**
	 * Gets one instance per connection attempt. The constructor chosen decides whether discovery
	 * starts on connect and which characteristic ID setupCommGattCharacteristic receives.
	 */
	private class UCONBluetoothGattCallback extends BluetoothGattCallback {


		private String mPeripheralServiceUUID = null;
		private String mPeripheralCharUUID = null;
		private byte[] mData;
		/**
		 * Passed to setupCommGattCharacteristic on the UCON path. The boolean constructor leaves
		 * it at the default 0.
		 */
		private int mGattCharID;
		/**
		 * When false, connection skips discovery and reports onBLEConnected at once; discovery
		 * then waits for discoverChar4Peripheral.
		 */
		private boolean mDiscoverOnConnected;

		public UCONBluetoothGattCallback(byte[] data) {
			mData = data;
			mGattCharID = 0;
			mDiscoverOnConnected = true;
		}

		public UCONBluetoothGattCallback(byte[] data, int gattCharID) {
			mData = data;
			mGattCharID = gattCharID;
			mDiscoverOnConnected = true;
		}

		public UCONBluetoothGattCallback(byte[] data, boolean discoverOnConncted) {
			mData = data;
			mDiscoverOnConnected = discoverOnConncted;
		}

		public byte[] getData() {
			return mData;
		}

		public void setData(byte[] data) {
			mData = data;
		}

		public int getmGattCharID() {
			return mGattCharID;
		}

		public void setmGattCharID(int mGattCharID) {
			this.mGattCharID = mGattCharID;
		}

		public String getmPeripheralServiceUUID() {
			return mPeripheralServiceUUID;
		}

		public void setmPeripheralServiceUUID(String mPeripheralServiceUUID) {
			this.mPeripheralServiceUUID = mPeripheralServiceUUID;
		}

		public String getmPeripheralCharUUID() {
			return mPeripheralCharUUID;
		}

		public void setmPeripheralCharUUID(String mPeripheralCharUUID) {
			this.mPeripheralCharUUID = mPeripheralCharUUID;
		}

		/**
		 * Without a receiver the new link is torn down.
		 */
		public void notifyBLEConnected() {
			if (mMessageReceiver != null) {
				Log.d(TAG, "call onBLEConnected");
				mMessageReceiver.onBLEConnected();
			} else {
				Log.e(TAG, "mMessageReceiver is empty, disconnect on discover");
				doDisconnect();
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.d(TAG, "onConnectionStateChange newState= " + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.d(TAG, "Connected to GATT server.");
				// Now ready to discover services on the connected device
				if (gatt != null) {
					Log.d(TAG, "discover on connected = " + mDiscoverOnConnected);
					if (true == mDiscoverOnConnected) {
						gatt.discoverServices();
					} else {
						Log.d(TAG, "skip service discovery and notify upper layer");
						// The GATT is stored here because discovery has not run, and
						// discoverChar4Peripheral reads it from BLEManager later.
						mBLEManager.setBluetoothGatt(gatt);
						if (mMessageReceiver != null) {
							mMessageReceiver.onBLEConnected();
						}
					}
				} else {
					Log.e(TAG, "GATT is not found");
					if (mMessageReceiver != null) {
						mMessageReceiver.onBLEConnectionFailed();
					}
				}

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				// Every disconnection closes the GATT first and then reports to the receiver, if
				// there is one.
				mBLEManager.close();
				if (mMessageReceiver != null) {
					mMessageReceiver.onBLEDisconnected();
				} else {
					Log.e(TAG, "message receiver is empty");
				}
				Log.d(TAG, "disconnect BLE due to GATT status change");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {

			Log.d(TAG, "onServicesDiscovered status= " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (mPeripheralServiceUUID != null && mPeripheralCharUUID != null){
					if (true == mBLEManager.setupCommGattCharacteristic(gatt.getDevice(), BLEService.this, mPeripheralServiceUUID, mPeripheralCharUUID)) {
						Log.d(TAG, "this is a valid BLE peripheral, continue send data");
						sendPeripheralData(mData);
					} else {
						Log.e(TAG, "this is a fake UCON remote or an invalid peripheral");

						if (mMessageReceiver != null) {
							doDisconnect();
							mMessageReceiver.onBLESendDataFailed();
						} else {
							Log.e(TAG, "mMessageReceiver is empty, disconnect on setup gatt char");
							doDisconnect();
						}
					}
				}
				else {
					if (true == mBLEManager.setupCommGattCharacteristic(gatt.getDevice(), BLEService.this, mGattCharID)) {
						Log.d(TAG, "this is a valid UCON remote");
						// Cleared before reporting the connection, so later fragment writes pause
						// for the descriptor write again.
						isDescriptor = false;
						notifyBLEConnected();
					} else {
						Log.e(TAG, "this is a fake UCON remote or an invalid peripheral");

						if (mMessageReceiver != null) {
							doDisconnect();
							mMessageReceiver.onBLESendDataFailed();
						} else {
							Log.e(TAG, "mMessageReceiver is empty, disconnect on setup gatt char");
							doDisconnect();
						}
					}
				}
			} else {
				// A failed discovery is only logged; the receiver is not told.
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
										 int status) {
			Log.d(TAG, "onCharacteristicRead status= " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG, "onCharacteristicRead successfully");
				processReceivedData(gatt, characteristic);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.d(TAG, "onCharacteristicChanged : " + characteristic.getUuid());
			// Notifications on the ACK and data characteristics both land here and are routed by
			// UUID.
			processReceivedData(gatt, characteristic);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
										  int status) {
			// 向BLE写参数时调用
			Log.d(TAG, "onCharacteristicWrite status= " + status);
			try {
				byte[] reportedValue = characteristic.getValue();
				// If mDataToSend is still null, the exception is caught and mWriteOK keeps its
				// previous value.
				if (mDataToSend.equals(reportedValue)) {
					Log.d(TAG, "write confirmed");
					mWriteOK = true;
				} else {
					Log.w(TAG, "write error");
					mWriteOK = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
									 int status) {
			Log.d(TAG, "onDescriptorRead");
			Log.d(TAG, "descriptor = " + descriptor.toString());
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
									  int status) {
			Log.d(TAG, "onDescriptorWrite status= " + status);
			Log.d(TAG, "descriptor = " + descriptor.toString());
			// The flag is set before notifying, so a send thread that wakes or checks later skips
			// its pause.
			isDescriptor = true;
			synchronized (mWriteLock) {
				mWriteLock.notifyAll();
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Log.d(TAG, "onDescriptorWrite");
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			Log.d(TAG, "onReliableWriteCompleted");
		}
	}

	// a wrapper of Ble Scan Callback
	public abstract class UCONBLEScanCallback implements BluetoothAdapter.LeScanCallback {
		/**
		 * Abstract, so every scan callback here has to define its own end-of-scan report.
		 */
		public abstract void onLeScanStopped();

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

		}
	}

	/**
	 * Client-facing API. Each scan entry point sets the scan purpose before starting, and the
	 * purpose check in each callback ignores reports of a different purpose.
	 */
	private class BLEServiceBinder extends Binder implements IBLEServiceBinder {

		@Override
		public IBLEServiceMessageReceiver getMessageReceiver() {
			return mMessageReceiver;
		}

		@Override
		public void setMessageReceiver(IBLEServiceMessageReceiver receiver) {
			// Null is accepted, and the stack trace is logged; from then on, paths that need a
			// receiver disconnect or stay silent.
			if (receiver == null){
				Log.w(TAG, "BLE message receiver is set to null !!! ");
				Log.w(TAG, Log.getStackTraceString(new Throwable()));
			}
			mMessageReceiver = receiver;

		}

		@Override
		public void scanBLEDevice(boolean startScan, int scanType) {
			BLEManager.getInstance(BLEService.this).setScanPurpose(0);
			if (startScan) {
				startBLEScan(scanType);
			} else {
				stopBLEScan();
			}
		}

		@Override
		public void scanBLEPeripheral(boolean startScan, String name) {
			BLEManager.getInstance(BLEService.this).setScanPurpose(0);
			if (startScan) {
				startPeripheralScan(name);
			} else {
				stopBLEScan();
			}
		}

		@Override
		public void scanAllBLEDevice(boolean startScan, int scanType) {
			BLEManager.getInstance(BLEService.this).setScanPurpose(1);

			if (startScan) {
				startBLEScanAll(scanType);
			} else {
				stopBLEScan();
			}
		}

		@Override
		public void stopScanBLEDevice() {
			stopBLEScan();
		}

		@Override
		public void initializeBLEService() {
			initialize();
		}

		@Override
		public boolean getBlueToothReady() {
			return false;
		}

		@Override
		public boolean isBLEConnected() {
			// Any state other than DISCONNECTED counts as connected, including connecting and
			// disconnecting.
			BluetoothDevice device = mBLEManager.getDevice();
			if (device == null) {
				return false;
			} else {

				if (mBLEManager.getRealConnectionState(device) == BluetoothProfile.STATE_DISCONNECTED) {
					return false;
				} else {
					return true;
				}
			}

		}

		@Override
		public int bleConnect(BluetoothDevice device, int gattCharID) {

			Log.d(TAG, "Call bleConnect with gatt characteristic ID");

			// A fresh callback is created only from DISCONNECTED. An already connected device is
			// reported as connected, and connecting or disconnecting states return 0 with no
			// callback.
			if (mBLEManager.getRealConnectionState(device) == BluetoothProfile.STATE_DISCONNECTED) {
				mGattCallback = new BLEService.UCONBluetoothGattCallback(null, gattCharID);
				mBLEManager.connectGATT(device, mGattCallback, BLEService.this);
			} else if (mBLEManager.getRealConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {

				if (mMessageReceiver != null) {
					Log.d(TAG, "call onBLEConnected as it is already connected");
					mMessageReceiver.onBLEConnected();
				}
			}
			return 0;
		}

		@Override
		public int bleConnect(BluetoothDevice device) {
			// Delegates to bleConnectDir, so it uses that method's callback with characteristic ID
			// 0 and its return codes.
			return bleConnectDir(device.getAddress());
		}

		@Override
		public int bleConnectPeriphreal(BluetoothDevice device){
			Log.d(TAG, "Call bleConnect for peripheral");

			if (mBLEManager.getRealConnectionState(device) == BluetoothProfile.STATE_DISCONNECTED) {
				// Discovery is not run on connect; the GATT is cleared first so
				// discoverChar4Peripheral returns -8 until onConnectionStateChange stores the new
				// one.
				mGattCallback = new BLEService.UCONBluetoothGattCallback(null, false);
				mBLEManager.setBluetoothGatt(null);
				mBLEManager.connectGATT(device, mGattCallback, BLEService.this);
			} else if (mBLEManager.getRealConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {

				if (mMessageReceiver != null) {
					Log.d(TAG, "call onBLEConnected as it is already connected");
					mMessageReceiver.onBLEConnected();
				}
			}
			return 0;
		}

		@Override
		public int bleConnectDir(String macAddress, int gattCharID) {
			Log.d(TAG, "Call bleConnectDir");
			int retErr = 0;
			// Returns -2 when Bluetooth is off, -5 when no device is found, -3 when already
			// connected or connecting with a receiver registered (0 without one), -255 for any
			// other state, and 0 once the connect has been started.
			if (!BLEManager.mBTOn) {
				Log.w(TAG, "Bluetooth is not on, could not connect");
				Handler mainHandler = new Handler(Looper.getMainLooper());
				// The toast is posted to the main looper so it shows on the UI thread, whatever
				// thread calls in.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								BLEService.this.getApplicationContext(),
								BLEService.this.getApplication().getResources().getString(R.string.bt_disconnect_tip),
								Toast.LENGTH_SHORT).show();
					}
				});
				if (mMessageReceiver != null) {
					mMessageReceiver.onBLEConnectionFailed();
				}
				retErr = -2;

			} else {
				BluetoothDevice device = mBLEManager.getmBluetoothAdapter().getRemoteDevice(macAddress);

				if (device == null) {
					Log.e(TAG, "device is empty, report connect failed");
					if (mMessageReceiver != null) {
						mMessageReceiver.onBLEConnectionFailed();
					}
					retErr = -5;
				} else if (mBLEManager.getRealConnectionState(device) == BluetoothProfile.STATE_DISCONNECTED) {
					mGattCallback = new BLEService.UCONBluetoothGattCallback(null, gattCharID);
					mBLEManager.connectGATT(device, mGattCallback, BLEService.this);
				} else if (mBLEManager.getRealConnectionState(device) == BluetoothProfile.STATE_CONNECTED ||
						mBLEManager.getRealConnectionState(device) == BluetoothProfile.STATE_CONNECTING) {
					// An existing or pending connection is reported to the receiver as a
					// connection failure, not as connected.
					if (mMessageReceiver != null) {
						Log.d(TAG, "call onBLEConnected as it is already connected");
						mMessageReceiver.onBLEConnectionFailed();
						retErr = -3;
					}
				} else {
					Log.e(TAG, "wrong BLE state " + mBLEManager.getRealConnectionState(device));
					retErr = -255;
				}
			}

			return retErr;
		}

		/**
		 * Same flow and return codes as the two-argument form, but the callback uses
		 * characteristic ID 0.
		 */
		@Override
		public int bleConnectDir(String macAddress) {
			Log.d(TAG, "Call bleConnectDir");
			int retErr = 0;
			if (!BLEManager.mBTOn) {
				Log.w(TAG, "Bluetooth is not on, could not connect");
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								BLEService.this.getApplicationContext(),
								BLEService.this.getApplication().getResources().getString(R.string.bt_disconnect_tip),
								Toast.LENGTH_SHORT).show();
					}
				});
				if (mMessageReceiver != null) {
					mMessageReceiver.onBLEConnectionFailed();
				}
				retErr = -2;

			} else {
				BluetoothDevice device = mBLEManager.getmBluetoothAdapter().getRemoteDevice(macAddress);

				if (device == null) {
					Log.e(TAG, "device is empty, report connect failed");
					if (mMessageReceiver != null) {
						mMessageReceiver.onBLEConnectionFailed();
					}
					retErr = -5;
				} else if (mBLEManager.getRealConnectionState(device) == BluetoothProfile.STATE_DISCONNECTED) {
					mGattCallback = new BLEService.UCONBluetoothGattCallback(null);
					mBLEManager.connectGATT(device, mGattCallback, BLEService.this);
				} else if (mBLEManager.getRealConnectionState(device) == BluetoothProfile.STATE_CONNECTED ||
						mBLEManager.getRealConnectionState(device) == BluetoothProfile.STATE_CONNECTING) {

					if (mMessageReceiver != null) {
						Log.d(TAG, "call onBLEConnected as it is already connected");
						mMessageReceiver.onBLEConnectionFailed();
						retErr = -3;
					}
				} else {
					Log.e(TAG, "wrong BLE state " + mBLEManager.getRealConnectionState(device));
					retErr = -255;
				}
			}

			return retErr;
		}

		@Override
		public int bleSendData(byte[] data, boolean needACK) {
			// Returns what sendData returns. A send that cannot start is reported to the receiver
			// as failed; results of a started send reach it through the sending thread.
			int ret = sendData(data);
			if (ret != 0) {
				failedToSend();
			}
			return ret;
		}

		@Override
		public int bleSendPeripheralData(byte[] data, String serviceUUID, String charUUID) throws InterruptedException {
			// Returns 0 even when discoverChar4Peripheral fails with -8; that failure shows up
			// only as the disconnection it triggers.
			discoverChar4Peripheral(data, serviceUUID, charUUID);
			return 0;
		}

		@Override
		public int bleReadData() {
			// Returns 0 whether or not the read could be started.
			readData();
			return 0;
		}

		@Override
		public boolean bleDisconnect() {
			// Always returns true; whether the link actually dropped is reported later through
			// onBLEDisconnected.
			doDisconnect();
			return true;
		}
	}
}
