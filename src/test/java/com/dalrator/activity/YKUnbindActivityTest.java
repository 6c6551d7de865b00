/*
 * Drives YKUnbindActivity under Robolectric through its add-remote and add-center flows, using a
 * BackendServer shared by the whole class and UCONDevice instances made per test. Each test builds
 * the activity with start, clicks a button in the opening dialog and polls with waitFor until the
 * find layout shows. It then types names or keys, and checks the warning text, what the device
 * received and what the backend kept. Setup must run in order: the backend starts once before any
 * test, and @Before turns on the BLE feature and Bluetooth before an activity is built. @After
 * stops every device that device() recorded.
 */
package com.dalrator.activity;

import static com.dalrator.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.dalrator.AppTestSupport;
import com.dalrator.R;
import com.dalrator.UCONApplication;
import com.dalrator.activity.views.LoadingDialog;
import com.dalrator.activity.views.WarningDialog;
import com.dalrator.ble.BLEManager;
import com.dalrator.stub.BackendServer;
import com.dalrator.stub.UCONDevice;
import com.dalrator.utils.Constants;
import com.dalrator.utils.LCDCodeUtils;
import com.dalrator.utils.SharedPreferenceUtils;
import com.dalrator.utils.SystemUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The add-device screen, for remotes and centers, with the UCON device and backend stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class YKUnbindActivityTest {
    /**
     * Static and started once, so records written by one test stay visible to later ones; kept()
     * therefore finds records by a field value rather than by position.
     */
    private static BackendServer backend;
    private UCONApplication app;
    /**
     * Filled only through device(), so stopDevices reaches each device a test made, even when the
     * test fails part way.
     */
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
        // Marks BLE as a system feature of the shadowed package manager and switches Bluetooth on
        // before any activity is built in the test.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        AppTestSupport.bluetoothOn(app);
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

    private static YKUnbindActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume in one call; the first two
        // tests pass a null intent, and the center test passes the intent the activity itself
        // started.
        return Robolectric.buildActivity(YKUnbindActivity.class, intent).setup().get();
    }

    /** Clicks the view of the latest dialog. */
    private static void clickInDialog(int id) {
        // Clicks inside whichever dialog was shown last, then idles the main looper so work posted
        // by the click runs before the next assertion.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String warning() {
        // Fails the test unless the latest dialog is showing, and expects that dialog to hold an
        // R.id.warning_text view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.warning_text)).getText().toString();
    }

    private static ScanResult ap(String ssid, String capabilities, int frequency) {
        // Only SSID, capabilities and frequency are set; every other field keeps its default.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        result.frequency = frequency;
        return result;
    }

    /**
     * Returns the first record in the named backend collection whose field matches the value as a
     * string; if none matches, it throws an AssertionError naming the collection, field and value.
     */
    private static JsonObject kept(String collection, String field, String value) {
        for (JsonObject item : backend.collection(collection)) {
            if (value.equals(item.get(field).getAsString())) {
                return item;
            }
        }
        throw new AssertionError("no " + collection + " with " + field + " " + value);
    }

    @Test
    public void remoteIsNamedWithAQuickNameAndKeptAtTheBackend() throws Exception {
        // The address here is the key that kept() later uses to find the remote_instances record.
        UCONDevice remote = device(Constants.UCON_NAME, "00:11:22:33:44:61");
        remote.setVersion("V1.4.2");
        YKUnbindActivity activity = start(null);
        clickInDialog(R.id.add_remote);
        waitFor(() -> activity.findViewById(R.id.reFindLayout).getVisibility() == View.VISIBLE);

        // an empty name warns
        activity.findViewById(R.id.reCompleteBtn).performClick();
        // The empty-name warning is read straight after the click, with no wait.
        assertEquals(activity.getString(R.string.remote_instance_name_tip), warning());
        clickInDialog(R.id.confirm);

        // a name too long for the display is refused alone; the next name is added at once
        ((EditText) activity.findViewById(R.id.remoteName)).setText("Grandma's sunroom TV");
        activity.findViewById(R.id.reCompleteBtn).performClick();
        // Unlike the empty name, the length warning is not assumed to be showing right after the
        // click, so the test polls until a WarningDialog is the latest dialog and is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.lcd_code_exceeded), warning());
        clickInDialog(R.id.confirm);

        GridView quickNames = (GridView) activity.findViewById(R.id.fast_set_view);
        // Clicking the quick name at position 2 fills the name field with R.string.study_room, as
        // the next assertion checks.
        quickNames.performItemClick(quickNames.getChildAt(2), 2, 2);
        String name = activity.getString(R.string.study_room);
        assertEquals(name, ((EditText) activity.findViewById(R.id.remoteName)).getText().toString());
        activity.findViewById(R.id.reCompleteBtn).performClick();
        // Finishing is the sign that the name was accepted and kept.
        waitFor(activity::isFinishing);

        assertTrue(activity.isFinishing());
        // The device stores the LCD-coded bytes of the chosen name, not its text.
        assertArrayEquals(new LCDCodeUtils(app).buildLCDCode(name), remote.name());
        JsonObject kept = kept("remote_instances", "macAddress", "00:11:22:33:44:61");
        assertEquals(name, kept.get("name").getAsString());
        assertEquals("V1.4.2", kept.get("version").getAsString());
        assertEquals(SystemUtils.getMobileId(app), kept.get("mobileId").getAsString());
    }

    @Test
    public void remoteNotFoundAsksToScanAgain() {
        YKUnbindActivity activity = start(null);
        clickInDialog(R.id.add_remote);
        // Advances the main looper clock by one scan period; no device exists, so the scan ends
        // with the not-found warning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BLEManager.SCAN_PERIOD));
        assertEquals(activity.getString(R.string.searching_remote_failure_tip), warning());
    }

    @Test
    public void centerJoinsTheWLANIsRegisteredRenamedAndTheRemoteScanFollows() throws Exception {
        UCONDevice center = device(Constants.UCON_CENTER_NAME, "00:11:22:33:44:62");
        // When the center reports its PDSN and mobile id, the backend registers it with firmware
        // V1.5.9 and V1.3.0; the stored "V1.5.9,V1.3.0" preference and the update notice below
        // follow from these two versions.
        center.setPdsnListener((pdsn, mobileId) -> backend.registerDevice(pdsn, "V1.5.9", "V1.3.0"));
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setSSID("Home");
        // The phone reports "Home" as its connected WLAN, which decides the preselected spinner
        // entry.
        shadowOf(wifi).setConnectionInfo(connected);
        YKUnbindActivity activity = start(null);
        clickInDialog(R.id.add_center);
        // Guest appears twice on 2412 and 2462 MHz and Home once on 2437 MHz; 2437 MHz is 2.4 GHz
        // channel 6, the channel sent to the center.
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>(Arrays.asList(ap("Guest", "[WEP][ESS]", 2412),
                ap("Home", "[WPA2-PSK-CCMP][ESS]", 2437), ap("Guest", "[WEP][ESS]", 2462))));
        // The activity sees the shadowed scan results only after this broadcast.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        waitFor(() -> activity.findViewById(R.id.deFindLayout).getVisibility() == View.VISIBLE);

        // the list without repeats, the phone's own WLAN chosen
        Spinner network = (Spinner) activity.findViewById(R.id.network);
        // Two entries from three results: the repeated Guest SSID is listed once.
        assertEquals(2, network.getCount());
        // Entry 1 is Home, the phone's connected WLAN.
        assertEquals(1, network.getSelectedItemPosition());
        ((EditText) activity.findViewById(R.id.deviceName)).setText("Hall");
        EditText passkey = (EditText) activity.findViewById(R.id.passkey);
        View provision = activity.findViewById(R.id.btnProvision);

        // a 4-character WEP key and a 7-character WPA key are refused
        network.setSelection(0);
        // Idles so the selection change is handled before the key is typed and checked.
        shadowOf(Looper.getMainLooper()).idle();
        passkey.setText("abcd");
        provision.performClick();
        // With the WEP entry selected, the 4-character key "abcd" is refused with the passkey
        // format warning.
        assertEquals(activity.getString(R.string.wlan_ap_passkey_format_error), warning());
        clickInDialog(R.id.confirm);
        network.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        passkey.setText("1234567");
        provision.performClick();
        // With the WPA2 entry selected, 7 characters fall short of the eight needed and give the
        // length warning.
        assertEquals(activity.getString(R.string.wlan_passkey_length_above_eight), warning());
        clickInDialog(R.id.confirm);

        passkey.setText("correct horse battery staple");
        provision.performClick();
        // The next WarningDialog after a valid key is the version notice, which comes only after
        // registration.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog);

        // the progress codes reached the screen up to the registration
        LoadingDialog loading = (LoadingDialog) ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof LoadingDialog).findFirst().get();
        // The loading dialog's title at this point is the device_states_4 progress text.
        assertEquals(activity.getString(R.string.device_states_4), loading.getLoadingTitle());
        UCONDevice.Command config = center.lastCommand();
        assertEquals(Arrays.asList(4, 6, "Home", "correct horse battery staple"), Arrays.asList(config.security, config.channel, config.ssid, config.passkey));
        JsonObject registered = kept("devices", "pdsn", "S001122334462");
        assertEquals("Hall", registered.get("name").getAsString());
        assertEquals(SystemUtils.getMobileId(app), registered.get("mobileId").getAsString());
        // The firmware versions are stored under the PDSN key, joined by a comma.
        assertEquals("V1.5.9,V1.3.0", SharedPreferenceUtils.getInstance(app).getString("S001122334462"));
        // the version notice: the center's V1.5.9 is below the latest V1.6.1
        assertEquals(activity.getString(R.string.device_update_in_5min), warning());
        // Confirming the notice finishes the activity, marks the app configured and starts the
        // next activity.
        clickInDialog(R.id.confirm);

        // The activity is already finishing once the notice is confirmed, so no wait is needed.
        assertTrue(activity.isFinishing());
        assertTrue(app.isDeviceConfigured());
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        // The started intent carries isNeedToScanRemote set to true.
        assertTrue(relaunch.getBooleanExtra("isNeedToScanRemote", false));
        // A remote exists before the relaunch, so the remote scan in the second step has something
        // to find.
        device(Constants.UCON_NAME, "00:11:22:33:44:63");
        // Started with the relaunch intent, the activity reaches the remote find layout without a
        // dialog click.
        YKUnbindActivity remoteStep = start(relaunch);
        waitFor(() -> remoteStep.findViewById(R.id.reFindLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, remoteStep.findViewById(R.id.reFindLayout).getVisibility());
    }
}
