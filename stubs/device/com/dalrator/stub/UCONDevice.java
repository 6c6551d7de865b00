/*
 * Stand-in for a UCON device, a UCON remote or a UCON center, the BLE peer of the app; the
 * device itself is not rebuilt. It lives on Robolectric's Bluetooth shadows: while it has no
 * link it shows up in every running LE scan under its name and MAC address; it takes the app's
 * GATT connection and serves the UCON service 0000fff0 with fff1 to fff4; it puts the app's
 * fragments together, ACKs each (BLEDataHelper) and answers whole commands as the class comment
 * of UserProtocolHelper lays them down. It answers from its own thread, never inside the app's
 * call. Tests can make it answer with errors and read what it received. It can stand in for a BLE
 * peripheral that a UCON drives instead (servePeripheral).
 */
package com.dalrator.stub;

import static org.robolectric.Shadows.shadowOf;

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

import com.dalrator.ble.UserProtocolHelper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothManager;

public class UCONDevice {
	private static final String UUID_FORMAT = "0000%s-0000-1000-8000-00805f9b34fb";
	/** ACK of a fragment that is not the one expected when fragment 0 is. */
	public static final int ACK_OUT_OF_ORDER = -1;
	/** Status of a bin or save whose checksum is wrong. */
	public static final int STATUS_CHECKSUM_WRONG = 1;

	/** Hears the PDSN a UCON center registers after joining a WLAN. */
	public interface PdsnListener {
		void onPdsnRegistered(String pdsn, String mobileId);
	}

	/** A command as the device reads it; what a command does not carry stays unset. */
	public static class Command {
		public int type;
		public byte[] lcdCode;
		public int security;
		public int channel;
		public String mobileId;
		public String ssid;
		public String passkey;
		public int remoteNumber;
		public int category;
		/** -1 when none is sent. */
		public int checksum = -1;
		public byte[] bin;
		public int macFlag;
		public byte[] mac;
		public int nameFlag;
		public byte[] peripheralName;
		public int origin;
		public int bleMode;
		public int radioType;
		public byte[] settings;
		public byte[][] icons;
		public int[] channels;
	}

	/** The devices of all stand-ins that hold a link, as ShadowBluetoothManager reports them. */
	private static final Set<BluetoothDevice> sLinked = new HashSet<BluetoothDevice>();

	private final BluetoothManager mManager;
	private final BluetoothDevice mDevice;
	private final byte[] mScanRecord;
	private final ScheduledExecutorService mThread;
	private final Handler mMain = new Handler(Looper.getMainLooper());

	private volatile String mVersion = "V1.4.1";
	private volatile String mPdsn;
	private volatile int mAckError = 0;
	private volatile boolean mAckMissing = false;
	private volatile int mStatus = 0;
	private volatile PdsnListener mPdsnListener;

	private volatile Link mLink;
	private final List<byte[]> mFragments = new ArrayList<byte[]>();
	private volatile byte[] mLastData;
	private volatile Command mLastCommand;
	private volatile byte[] mName;
	private volatile int[] mChannels;
	private volatile int mBinChecksum = -1;
	private volatile UUID[] mPeripheral;

	public UCONDevice(Context context, String name, String address) {
		mManager = context.getSystemService(BluetoothManager.class);
		final BluetoothAdapter adapter = mManager.getAdapter();
		mDevice = adapter.getRemoteDevice(address);
		shadowOf(mDevice).setName(name);
		shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGattConnection);
		mPdsn = "S" + address.replace(":", "");
		byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
		mScanRecord = ByteBuffer.allocate(5 + nameBytes.length)
				.put(new byte[] {2, 0x01, 0x06, (byte) (nameBytes.length + 1), 0x09}).put(nameBytes).array();
		mThread = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "UCON " + address);
			t.setDaemon(true);
			return t;
		});
		mThread.scheduleAtFixedRate(() -> mMain.post(() -> {
			if (mLink == null) {
				for (BluetoothAdapter.LeScanCallback scan : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
					scan.onLeScan(mDevice, -60, mScanRecord);
				}
			}
		}), 0, 100, TimeUnit.MILLISECONDS);
	}

	public BluetoothDevice getDevice() {
		return mDevice;
	}

	/** The version a hello is answered with, "V1.4.1" unless set. */
	public void setVersion(String version) {
		mVersion = version;
	}

	/** The PDSN a WLAN config gives, "S" and the MAC's digits unless set. */
	public void setPdsn(String pdsn) {
		mPdsn = pdsn;
	}

	/** A negative status every fragment is ACKed with from now on; 0 ACKs as usual. */
	public void setAckError(int status) {
		mAckError = status;
	}

	/** Whether fragments go without ACK from now on. */
	public void setAckMissing(boolean missing) {
		mAckMissing = missing;
	}

	/**
	 * The status commands are answered with from now on: 0 carries them out; another one fails
	 * remote bins and saves with it, and WLAN configs with that progress digit.
	 */
	public void setStatus(int status) {
		mStatus = status;
	}

	/**
	 * Makes this a BLE peripheral rather than a UCON: its next links serve only this service with
	 * this writable characteristic, and lastData is the last value written to it.
	 */
	public void servePeripheral(String serviceUuid, String charUuid) {
		mPeripheral = new UUID[] {UUID.fromString(serviceUuid), UUID.fromString(charUuid)};
	}

	public void setPdsnListener(PdsnListener listener) {
		mPdsnListener = listener;
	}

	/** Sends a notification of this type and data on fff2, from the device's thread. */
	public void notify(final int type, final byte[] data) {
		mThread.execute(() -> {
			Link link = mLink;
			if (link != null) {
				link.notifyData(link.mUserChar, type, data);
			}
		});
	}

	/** The fragments written so far, as they came. */
	public List<byte[]> fragments() {
		synchronized (mFragments) {
			return new ArrayList<byte[]>(mFragments);
		}
	}

	/** The last whole data put together from fragments. */
	public byte[] lastData() {
		return mLastData;
	}

	/** The last whole data read as a command, null when it was none. */
	public Command lastCommand() {
		return mLastCommand;
	}

	/** The LCD code of the name given by the last hello or save. */
	public byte[] name() {
		return mName;
	}

	/** The channels of the last save. */
	public int[] channels() {
		return mChannels;
	}

	/** Powers the device off: its link, if any, is dropped without a word. */
	public void stop() {
		mThread.shutdownNow();
		unlink();
	}

	private void onNewGattConnection(BluetoothGatt gatt) {
		final Link link = new Link(gatt, shadowOf(gatt).getGattCallback());
		shadowOf(gatt).setGattCallback(link);
		shadowOf(gatt).addDiscoverableService(link.mService);
		for (BluetoothGattCharacteristic characteristic : link.mService.getCharacteristics()) {
			shadowOf(gatt).allowCharacteristicNotification(characteristic);
		}
		mThread.schedule(() -> {
			mLink = link;
			synchronized (sLinked) {
				sLinked.add(mDevice);
				shadowOf(mManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, mDevice);
			}
			shadowOf(gatt).notifyConnection(mDevice.getAddress());
		}, 20, TimeUnit.MILLISECONDS);
	}

	private void unlink() {
		mLink = null;
		synchronized (sLinked) {
			if (sLinked.remove(mDevice)) {
				ShadowBluetoothManager.reset();
				for (BluetoothDevice device : sLinked) {
					shadowOf(mManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
				}
			}
		}
	}

	/** Reads a command as UserProtocolHelper lays it down; null when it is none. */
	public static Command decode(byte[] data) {
		try {
			ByteBuffer in = ByteBuffer.wrap(data);
			Command c = new Command();
			c.type = in.get();
			switch (c.type) {
			case UserProtocolHelper.CMD_HELLO:
				c.lcdCode = field(in);
				break;
			case UserProtocolHelper.CMD_WLAN_CONFIG:
				c.security = in.get();
				c.channel = in.get();
				c.mobileId = new String(field(in), StandardCharsets.UTF_8);
				c.ssid = new String(field(in), StandardCharsets.UTF_8);
				c.passkey = new String(field(in), StandardCharsets.UTF_8);
				break;
			case UserProtocolHelper.CMD_REMOTE_BIN:
			case UserProtocolHelper.CMD_REMOTE_BIN_CHECKSUM:
			case UserProtocolHelper.CMD_BLE_PERIPHERAL_BIN:
				c.remoteNumber = in.get() & 0xFF;
				c.category = in.get() & 0xFF;
				if (c.type != UserProtocolHelper.CMD_REMOTE_BIN) {
					c.checksum = in.getShort() & 0xFFFF;
				}
				if (c.type == UserProtocolHelper.CMD_BLE_PERIPHERAL_BIN) {
					c.macFlag = in.get();
					c.mac = bytes(in, 6);
					c.nameFlag = in.get();
					c.peripheralName = bytes(in, 20);
				}
				c.bin = bytes(in, in.getShort() & 0xFFFF);
				break;
			case UserProtocolHelper.CMD_SAVE_BIN:
			case UserProtocolHelper.CMD_SAVE_BIN_WIDE_CHANNELS:
			case UserProtocolHelper.CMD_SAVE_BIN_CHECKSUM:
				c.remoteNumber = in.get() & 0xFF;
				c.origin = in.get() & 0xFF;
				c.category = in.get() & 0xFF;
				c.bleMode = in.get() & 0xFF;
				c.radioType = in.get() & 0xFF;
				c.settings = bytes(in, 8);
				c.icons = new byte[][] {bytes(in, 32), bytes(in, 32), bytes(in, 32)};
				c.channels = new int[3];
				for (int i = 0; i < 3; i++) {
					c.channels[i] = c.type == UserProtocolHelper.CMD_SAVE_BIN ? in.get() & 0xFF : in.getShort() & 0xFFFF;
				}
				if (c.type == UserProtocolHelper.CMD_SAVE_BIN_CHECKSUM) {
					c.checksum = in.getShort() & 0xFFFF;
				}
				c.lcdCode = field(in);
				break;
			default:
				return null;
			}
			return in.hasRemaining() ? null : c;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static byte[] field(ByteBuffer in) {
		return bytes(in, in.get() & 0xFF);
	}

	private static byte[] bytes(ByteBuffer in, int length) {
		byte[] field = new byte[length];
		in.get(field);
		return field;
	}

	private static int checksum(byte[] bin) {
		int sum = 0;
		for (byte b : bin) {
			sum += b & 0xFF;
		}
		return sum & 0xFFFF;
	}

	/** One GATT connection: the UCON service it serves and the app's callback it answers. */
	private class Link extends BluetoothGattCallback {
		final BluetoothGatt mGatt;
		final BluetoothGattCallback mApp;
		final BluetoothGattService mService;
		final BluetoothGattCharacteristic mUserChar;
		ByteArrayOutputStream mIncoming;
		int mTotal;
		int mExpected;

		Link(BluetoothGatt gatt, BluetoothGattCallback app) {
			mGatt = gatt;
			mApp = app;
			UUID[] peripheral = mPeripheral;
			mService = new BluetoothGattService(peripheral == null ? uuid("fff0") : peripheral[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
			UUID[] ids = peripheral == null ? new UUID[] {uuid("fff1"), uuid("fff2"), uuid("fff3"), uuid("fff4")} : new UUID[] {peripheral[1]};
			for (UUID id : ids) {
				BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id,
						BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
								| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
						BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
				characteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
						BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
				mService.addCharacteristic(characteristic);
			}
			mUserChar = mService.getCharacteristic(uuid("fff2"));
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				unlink();
			}
			mThread.execute(() -> mApp.onConnectionStateChange(gatt, status, newState));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			mThread.execute(() -> mApp.onServicesDiscovered(gatt, status));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			mThread.execute(() -> mApp.onDescriptorWrite(gatt, descriptor, status));
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			mThread.execute(() -> mApp.onCharacteristicRead(gatt, characteristic, status));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			final byte[] value = characteristic.getValue().clone();
			mThread.execute(() -> {
				mApp.onCharacteristicWrite(gatt, characteristic, status);
				if (mPeripheral != null) {
					mLastData = value;
				}
				String id = characteristic.getUuid().toString().substring(4, 8);
				if (mLink == this && (id.equals("fff1") || id.equals("fff3"))) {
					receive(characteristic, mService.getCharacteristic(uuid(id.equals("fff1") ? "fff2" : "fff4")), value);
				}
			});
		}

		/** Runs on the device's thread. */
		private void receive(BluetoothGattCharacteristic ackChar, BluetoothGattCharacteristic userChar, byte[] fragment) {
			synchronized (mFragments) {
				mFragments.add(fragment);
			}
			if (mAckMissing) {
				return;
			}
			if (mAckError < 0) {
				ack(ackChar, mAckError);
				return;
			}
			int index = ((fragment[0] & 0xFF) << 8) | (fragment[1] & 0xFF);
			if (index == 0) {
				mIncoming = new ByteArrayOutputStream();
				mTotal = ((fragment[2] & 0xFF) << 8) | (fragment[3] & 0xFF);
				mExpected = 0;
			}
			if (mIncoming == null || index != mExpected) {
				ack(ackChar, mExpected > 0 ? mExpected : ACK_OUT_OF_ORDER);
				return;
			}
			mIncoming.write(fragment, 4, fragment.length - 4);
			mExpected++;
			if (mIncoming.size() < mTotal) {
				ack(ackChar, mExpected);
				return;
			}
			byte[] data = mIncoming.toByteArray();
			mIncoming = null;
			mLastData = data;
			Command command = decode(data);
			mLastCommand = command;
			answer(command, ackChar, userChar);
		}

		private void answer(Command command, BluetoothGattCharacteristic ackChar, BluetoothGattCharacteristic userChar) {
			int status = mStatus;
			switch (command == null ? 0 : command.type) {
			case UserProtocolHelper.CMD_HELLO:
				mName = command.lcdCode;
				notifyText(userChar, 0, mVersion);
				break;
			case UserProtocolHelper.CMD_WLAN_CONFIG:
				ack(ackChar, 0);
				if (status != 0) {
					notifyText(userChar, 64, Integer.toString(status));
					return;
				}
				notifyText(userChar, 64, "0");
				notifyText(userChar, 64, "2");
				PdsnListener listener = mPdsnListener;
				if (listener != null) {
					listener.onPdsnRegistered(mPdsn, command.mobileId);
				}
				notifyText(userChar, 64, mPdsn);
				notifyText(userChar, 64, "4");
				return;
			case UserProtocolHelper.CMD_REMOTE_BIN:
			case UserProtocolHelper.CMD_REMOTE_BIN_CHECKSUM:
			case UserProtocolHelper.CMD_BLE_PERIPHERAL_BIN:
				if (status == 0 && command.checksum >= 0 && command.checksum != checksum(command.bin)) {
					status = STATUS_CHECKSUM_WRONG;
				}
				if (status == 0) {
					mBinChecksum = checksum(command.bin);
				}
				notifyText(userChar, 1, Integer.toString(status));
				break;
			case UserProtocolHelper.CMD_SAVE_BIN:
			case UserProtocolHelper.CMD_SAVE_BIN_WIDE_CHANNELS:
			case UserProtocolHelper.CMD_SAVE_BIN_CHECKSUM:
				if (status == 0 && command.checksum >= 0 && command.checksum != mBinChecksum) {
					status = STATUS_CHECKSUM_WRONG;
				}
				if (status == 0) {
					mName = command.lcdCode;
					mChannels = command.channels;
				}
				notifyText(userChar, 2, Integer.toString(status));
				break;
			default:
				break;
			}
			ack(ackChar, 0);
		}

		private void ack(BluetoothGattCharacteristic ackChar, int status) {
			notifyValue(ackChar, new byte[] {(byte) (status >> 8), (byte) status});
		}

		private void notifyText(BluetoothGattCharacteristic userChar, int type, String text) {
			notifyData(userChar, type, text.getBytes(StandardCharsets.UTF_8));
		}

		void notifyData(BluetoothGattCharacteristic userChar, int type, byte[] data) {
			byte[] value = new byte[data.length + 2];
			value[0] = (byte) data.length;
			value[1] = (byte) type;
			System.arraycopy(data, 0, value, 2, data.length);
			notifyValue(userChar, value);
		}

		private void notifyValue(BluetoothGattCharacteristic characteristic, byte[] value) {
			if (mLink == this) {
				characteristic.setValue(value);
				mApp.onCharacteristicChanged(mGatt, characteristic, value);
			}
		}
	}

	private static UUID uuid(String id) {
		return UUID.fromString(String.format(UUID_FORMAT, id));
	}
}
