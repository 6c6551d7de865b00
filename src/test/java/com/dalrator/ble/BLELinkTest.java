package com.dalrator.ble;

import static com.dalrator.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.dalrator.AppTestSupport;
import com.dalrator.UCONApplication;
import com.dalrator.ble.implementable.IBLEServiceBinder;
import com.dalrator.ble.implementable.IBLEServiceMessageReceiver;
import com.dalrator.request.RemoteRequest;
import com.dalrator.stub.BackendServer;
import com.dalrator.stub.UCONDevice;
import com.dalrator.utils.Constants;
import com.dalrator.utils.LCDCodeUtils;
import com.dalrator.utils.SystemUtils;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The BLE link, through the app's bound BLEService, with UCON device stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class BLELinkTest {
	private static BackendServer backend;
	private UCONApplication app;
	private IBLEServiceBinder binder;
	/**
	 * Synchronized so the proxy can append reports while the test thread polls and reads the list.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final List<UCONDevice> devices = new ArrayList<UCONDevice>();

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = new BackendServer().start();
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Before
	public void bindService() {
		app = (UCONApplication) RuntimeEnvironment.getApplication();
		AppTestSupport.bluetoothOn(app);
		binder = app.getBLEServiceBinder();
		// every report of the service, as "method arguments"
		app.setBLEServiceMessageReceiver((IBLEServiceMessageReceiver) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IBLEServiceMessageReceiver.class}, (proxy, method, args) -> {
					// An event is the method name followed by each argument after a space; a
					// BluetoothDevice becomes its address and a byte array its Arrays.toString
					// form, so a detection reads "onBLEDeviceDetected 00:11:22:33:44:02 2".
					StringBuilder event = new StringBuilder(method.getName());
					for (Object arg : args == null ? new Object[0] : args) {
						event.append(' ').append(arg instanceof BluetoothDevice ? ((BluetoothDevice) arg).getAddress()
								: arg instanceof byte[] ? Arrays.toString((byte[]) arg) : arg);
					}
					events.add(event.toString());
					return null;
				}));
		// the bind, which had nobody to tell, is told to the receiver as it is set
		assertTrue(events.remove("onBLEServiceBound"));
	}

	@After
	public void stopDevices() {
		for (UCONDevice device : devices) {
			device.stop();
		}
	}

	private UCONDevice device(String name, String address) {
		UCONDevice device = new UCONDevice(app, name, address);
		devices.add(device);
		return device;
	}

	/**
	 * Uses one fixed address and returns only after onBLEConnected arrives and the binder reports
	 * a connection.
	 */
	private UCONDevice connectedDevice() throws InterruptedException {
		UCONDevice device = device(Constants.UCON_NAME, "00:11:22:33:44:10");
		binder.bleConnect(device.getDevice());
		waitFor(() -> events.contains("onBLEConnected"));
		assertTrue(binder.isBLEConnected());
		return device;
	}

	private static void runFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void scanFindsANewUCONAndSkipsOneAlreadyConfigured() throws Exception {
		// Seeds the backend with a remote at :01 for this phone, then fetches remote instances;
		// the proxy callback sets the flag on any callback, so the wait ends once the request
		// answers.
		String mobileId = SystemUtils.getMobileId(app);
		JsonObject configured = new JsonObject();
		configured.addProperty("mobileId", mobileId);
		configured.addProperty("macAddress", "00:11:22:33:44:01");
		backend.collection("remote_instances").add(configured);
		boolean[] obtained = {false};
		new RemoteRequest(app, (RemoteRequest.RemoteRequestCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {RemoteRequest.RemoteRequestCallback.class}, (proxy, method, args) -> obtained[0] = true))
				.getRemoteInstances(mobileId);
		waitFor(() -> obtained[0]);

		device(Constants.UCON_NAME, "00:11:22:33:44:01");
		binder.scanBLEDevice(true, 0);
		runFor(300);
		// Device :01 is already configured for this phone, so when the scan period ends only
		// not-found is reported.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BLEManager.SCAN_PERIOD));
		assertEquals(Arrays.asList("onBLEDeviceNotFound"), events);

		device(Constants.UCON_SUITE_NAME, "00:11:22:33:44:02");
		binder.scanBLEDevice(true, 0);
		waitFor(() -> events.size() > 1);
		// Events accumulate: the earlier not-found stays, and the suite device at :02 is reported
		// with the value 2.
		assertEquals(Arrays.asList("onBLEDeviceNotFound", "onBLEDeviceDetected 00:11:22:33:44:02 2"), events);
	}

	@Test
	public void fortyBytesGoOutAsThreeFragmentsWithAcks() throws Exception {
		UCONDevice device = connectedDevice();
		byte[] data = new byte[40];
		for (int i = 0; i < data.length; i++) {
			// Values run from 0x80 to 0xA7, all negative as Java bytes, so the round trip shows
			// that sign is preserved.
			data[i] = (byte) (0x80 + i);
		}
		binder.bleSendData(data, false);
		waitFor(() -> events.contains("onBLESendDataSucceeded"));

		assertTrue(events.contains("onBLESendDataSucceeded"));
		List<Integer> payloads = new ArrayList<Integer>();
		for (byte[] fragment : device.fragments()) {
			payloads.add(fragment.length - BLEDataHelper.FRAGMENT_HEADER_SIZE);
		}
		// 40 payload bytes split at 16 per fragment give 16, 16 and 8.
		assertEquals(Arrays.asList(16, 16, 8), payloads);
		assertArrayEquals(data, device.lastData());
	}

	@Test
	public void negativeOrMissingAckFailsTheSend() throws Exception {
		// with no device linked, the send fails at once
		BLEManager.getInstance(app).setDevice(null);
		assertEquals(-5, binder.bleSendData(new byte[20], false));
		assertTrue(events.remove("onBLESendDataFailed"));

		UCONDevice device = connectedDevice();
		// An ACK of -2 stops the 20-byte send after its first fragment, although 20 bytes would
		// need two (16 + 4).
		device.setAckError(-2);
		binder.bleSendData(new byte[20], false);
		waitFor(() -> events.contains("onBLESendDataFailed"));
		assertEquals(1, device.fragments().size());

		events.clear();
		device.setAckError(0);
		// With ACKs withheld, the send still fails without ever reporting success; the test
		// expects the device to hold 2 fragments at that point.
		device.setAckMissing(true);
		binder.bleSendData(new byte[20], false);
		waitFor(() -> events.contains("onBLESendDataFailed"));
		assertFalse(events.contains("onBLESendDataSucceeded"));
		assertEquals(2, device.fragments().size());
	}

	@Test
	public void helloVersionAndUserSettingsReachTheReceiver() throws Exception {
		UCONDevice device = connectedDevice();
		byte[] name = new LCDCodeUtils(app).buildLCDCode("Study");
		binder.bleSendData(UserProtocolHelper.buildCmdHello(name), false);
		waitFor(() -> events.contains("onUserDataReceived 0 V1.4.1"));
		assertTrue(events.contains("onUserDataReceived 0 V1.4.1"));
		assertArrayEquals(name, device.name());

		// Data of type 12 is reported as raw bytes, not text.
		device.notify(12, new byte[] {1, 2, 3, 4, 5, 6, 7});
		waitFor(() -> events.contains("onUserDataReceived 12 [1, 2, 3, 4, 5, 6, 7]"));
		assertTrue(events.contains("onUserDataReceived 12 [1, 2, 3, 4, 5, 6, 7]"));
	}

	@Test
	public void withNoReceiverScansEndQuietlyAndAnUnknownNotificationEndsTheLink() throws Exception {
		// Kept so the recording receiver can be put back; the scans below must end over a full
		// scan period each with no receiver set.
		IBLEServiceMessageReceiver receiver = binder.getMessageReceiver();
		app.setBLEServiceMessageReceiver(null);
		binder.scanBLEDevice(true, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BLEManager.SCAN_PERIOD));
		binder.scanBLEPeripheral(true, "Lamp");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BLEManager.SCAN_PERIOD));

		app.setBLEServiceMessageReceiver(receiver);
		UCONDevice device = connectedDevice();
		app.setBLEServiceMessageReceiver(null);
		// With no receiver set, a notification of type 99 ends the link, so the test polls until
		// the binder reports it disconnected.
		device.notify(99, new byte[] {1});
		waitFor(() -> !binder.isBLEConnected());
		assertFalse(binder.isBLEConnected());
	}

	@Test
	public void disconnectingReportsIt() throws Exception {
		connectedDevice();
		binder.bleDisconnect();
		waitFor(() -> events.contains("onBLEDisconnected"));
		assertTrue(events.contains("onBLEDisconnected"));
		assertFalse(binder.isBLEConnected());
	}
}
