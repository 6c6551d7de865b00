/*
 * Walks the configuration wizard end to end with a local backend and UCONDevice peers answering
 * over Robolectric's Bluetooth. Each test starts with remote instance 7 in the backend, Bluetooth
 * on with the BLE service connected, and a UCON at MAC; start then opens the wizard for that UCON
 * and remote number 2. Steps are driven by tapping list rows found by their text. Each send is
 * checked as the device's last command, with the bin compared byte for byte to a resource under
 * rbc/. All devices and the backend are stopped after every test.
 */
package com.dalrator.activity;

import static com.dalrator.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.dalrator.AppTestSupport;
import com.dalrator.R;
import com.dalrator.UCONApplication;
import com.dalrator.activity.adapter.CityAdapter;
import com.dalrator.activity.views.BLETargetPeripheralTestDialog;
import com.dalrator.activity.views.WarningDialog;
import com.dalrator.activity.views.YKManualDialog;
import com.dalrator.bean.UCON;
import com.dalrator.ble.BLEManager;
import com.dalrator.ble.UserProtocolHelper;
import com.dalrator.stub.BackendServer;
import com.dalrator.stub.UCONDevice;
import com.dalrator.utils.Constants;
import com.dalrator.utils.LCDCodeUtils;
import com.dalrator.utils.SystemUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The configuration wizard with the backend and a UCON (V1.4.1, so with checksums) behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class YKConfigureActivityTest {
    /**
     * Both the device made in setUp and the UCON handed to the wizard carry this address, which is
     * how the wizard's link reaches the device.
     */
    private static final String MAC = "00:11:22:33:44:70";
    private BackendServer backend;
    private UCONApplication app;
    /**
     * Each device made through device() is kept here so tearDown can stop it.
     */
    private final List<UCONDevice> devices = new ArrayList<UCONDevice>();
    private UCONDevice ucon;
    private YKConfigureActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer().start();
        JsonObject instance = new JsonObject();
        instance.addProperty("id", 7);
        backend.collection("remote_instances").add(instance);
        app = (UCONApplication) RuntimeEnvironment.getApplication();
        AppTestSupport.bluetoothOn(app);
        ucon = device(Constants.UCON_NAME, MAC);
    }

    @After
    public void tearDown() {
        for (UCONDevice device : devices) {
            device.stop();
        }
        backend.stop();
    }

    private UCONDevice device(String name, String address) {
        UCONDevice device = new UCONDevice(app, name, address);
        devices.add(device);
        return device;
    }

    private void start() {
        // The UCON handed to the wizard: id 7 matches the backend instance, MAC matches the
        // device, and V1.4.1 selects the checksum commands the tests wait for.
        UCON u = new UCON();
        u.id = 7;
        u.name = "Hall";
        u.macAddress = MAC;
        u.version = "V1.4.1";
        u.remotePdsn = "P0001";
        // Remote number 2 is the slot every send must name, as the first test checks.
        Intent intent = new Intent(app, YKConfigureActivity.class)
                .putExtra(YKConfigureActivity.EXTRA_UCON, u).putExtra(YKConfigureActivity.EXTRA_REMOTE_NUMBER, 2);
        activity = Robolectric.buildActivity(YKConfigureActivity.class, intent).setup().get();
    }

    /** Taps the row of the current step's list that starts with the text, once it shows. */
    private void tap(int listId, String text) throws Exception {
        // The position sits in an array so the lambda can store the row it found. The looper is
        // idled first, so a step change posted by the last tap is in place before searching.
        int[] position = {-1};
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> (position[0] = find(listId, text)) >= 0);
        ((ListView) activity.findViewById(listId)).performItemClick(null, position[0], 0);
    }

    private int find(int listId, String text) {
        ListView list = (ListView) activity.findViewById(listId);
        // A missing list or adapter just ends the loop, so a step whose list is not up yet reads
        // as not found and the wait keeps polling.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh from the adapter rather than read off the screen, so rows
            // scrolled out of view are found too.
            View row = list.getAdapter().getView(i, null, list);
            // A row matches on its title, brand or city text, whichever it has; startsWith lets a
            // caller give only the front of a longer label.
            for (int id : new int[] {R.id.title, R.id.brandName, R.id.cityName}) {
                TextView name = (TextView) row.findViewById(id);
                if (name != null && name.getText().toString().startsWith(text)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static byte[] bin(String name) throws Exception {
        try (InputStream in = YKConfigureActivityTest.class.getClassLoader().getResourceAsStream("rbc/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Waits for the UCON to take a command of this type carrying this bin. */
    private UCONDevice.Command awaitCommand(int type, byte[] bin) throws Exception {
        // A command counts only when both its type and its bin match, since the last command may
        // still be an earlier send.
        waitFor(() -> ucon.lastCommand() != null && ucon.lastCommand().type == type && Arrays.equals(bin, ucon.lastCommand().bin));
        // After a time-out this fails with the differing bytes rather than passing.
        assertArrayEquals(bin, ucon.lastCommand().bin);
        return ucon.lastCommand();
    }

    private static String dialogText(int id) {
        // Gives "" when there is no dialog, no such view or a view that is not a TextView, so
        // waits on it just keep polling.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog == null ? null : dialog.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /** Waits for the loading dialog to tell the string, then taps its button, which drops the link. */
    private void answerLoading(int expected) throws Exception {
        String text = activity.getString(expected);
        // The title tells the loading dialog's end states apart, e.g. hint_try_bin after a send
        // the UCON took and failed_to_send_bin after one it refused.
        waitFor(() -> dialogText(R.id.loadingTitle).equals(text));
        assertEquals(text, dialogText(R.id.loadingTitle));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        // The next step starts only after the wizard has dropped its GATT link.
        waitFor(() -> BLEManager.getInstance(app).getBluetoothGatt() == null);
    }

    private void saveAs(String name) throws Exception {
        click(R.id.save);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.rename_edit)).setText(name);
        rename.findViewById(R.id.confirm).performClick();
        // This waits for any remote, so in a test that already keeps remotes it returns at once,
        // and that test waits for its own change afterwards.
        waitFor(() -> !backend.collection("remotes").isEmpty());
    }

    @Test
    public void categoryBrandIndexSendAndSaveKeepTheRemote() throws Exception {
        start();
        // Picking the AC category and a brand sends that brand's first index, the bin for ac1
        // remote 101.
        tap(R.id.categoryList, "空调");
        tap(R.id.pinnedList, "格力");
        UCONDevice.Command sent = awaitCommand(UserProtocolHelper.CMD_REMOTE_BIN_CHECKSUM, bin("ykir_ac1_101"));
        // The send names the wizard's remote number 2 and category code 1.
        assertEquals(2, sent.remoteNumber);
        assertEquals(1, sent.category);
        answerLoading(R.string.hint_try_bin);

        // previous and next wrap around the two indexes
        click(R.id.previous);
        // From index 1 of 2, previous lands on remote 102 and the counter shows 2/2.
        awaitCommand(UserProtocolHelper.CMD_REMOTE_BIN_CHECKSUM, bin("ykir_ac1_102"));
        assertEquals("2/2", ((TextView) activity.findViewById(R.id.progressText)).getText().toString());
        answerLoading(R.string.hint_try_bin);
        // From index 2 of 2, next lands on remote 101 again.
        click(R.id.next);
        awaitCommand(UserProtocolHelper.CMD_REMOTE_BIN_CHECKSUM, bin("ykir_ac1_101"));
        assertEquals("1/2", ((TextView) activity.findViewById(R.id.progressText)).getText().toString());
        answerLoading(R.string.hint_try_bin);

        saveAs("Hall AC");
        // Saving switches to the save command. The name the UCON keeps is the LCD code of the
        // typed text, e.g. the 7 ASCII characters of "Hall AC" give 7 bytes.
        assertEquals(UserProtocolHelper.CMD_SAVE_BIN_CHECKSUM, ucon.lastCommand().type);
        assertArrayEquals(new LCDCodeUtils(app).buildLCDCode("Hall AC"), ucon.name());
        // The saved record holds the typed name, index 1, instance 7 from the intent and brand 1.
        JsonObject remote = backend.collection("remotes").get(0);
        assertEquals("Hall AC", remote.get("name").getAsString());
        assertEquals(1, remote.get("remoteIndexId").getAsInt());
        assertEquals(7, remote.get("remoteInstanceId").getAsInt());
        assertEquals(1, remote.get("brandId").getAsInt());

        // the chosen category's manual shows; closing it closes the screen
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof YKManualDialog);
        // Dismissing the manual is what finishes the wizard, hence the wait.
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> activity.isFinishing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aKeptRemoteChosenOnTheDeviceTabTakesTheNewIndexInItsSlot() throws Exception {
        // The instance gets this phone's id, MAC and version so the main screen lists it as this
        // phone's UCON. Two remotes already sit in slots 0 and 1, both with index 9.
        JsonObject instance = backend.collection("remote_instances").get(0);
        instance.addProperty("name", "Hall");
        instance.addProperty("mobileId", SystemUtils.getMobileId(app));
        instance.addProperty("macAddress", MAC);
        instance.addProperty("version", "V1.4.1");
        backend.collection("remotes").add(kept(31, 0, "Hall TV"));
        backend.collection("remotes").add(kept(32, 1, "Hall AC"));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        YKMainActivity main = Robolectric.buildActivity(YKMainActivity.class, launch).setup().get();
        // Waits until the device tab holds the UCON from the backend.
        waitFor(() -> main.mDeviceFragment.mUCON != null);
        main.findViewById(R.id.configure_remote).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Item 2 of the list dialog leads, as the asserts below show, to the remote kept in slot
        // 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The main screen only asks for the wizard to start, so the started intent is taken and
        // the wizard is built from it by hand.
        activity = Robolectric.buildActivity(YKConfigureActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        tap(R.id.categoryList, "空调");
        tap(R.id.pinnedList, "格力");
        // The send names slot 1, the kept remote's slot, not a new one.
        assertEquals(1, awaitCommand(UserProtocolHelper.CMD_REMOTE_BIN_CHECKSUM, bin("ykir_ac1_101")).remoteNumber);
        answerLoading(R.string.hint_try_bin);
        saveAs("Hall AC");
        // saveAs returns at once here, so the test waits for the slot-1 record's index to change
        // from 9 to 1.
        waitFor(() -> backend.collection("remotes").get(1).get("remoteIndexId").getAsInt() == 1);
        // No remote is added: record 32 keeps its id and slot and takes index 1, while the slot-0
        // record keeps index 9.
        assertEquals(2, backend.collection("remotes").size());
        JsonObject remote = backend.collection("remotes").get(1);
        assertEquals(32, remote.get("remoteId").getAsInt());
        assertEquals(1, remote.get("remoteNumber").getAsInt());
        assertEquals(1, remote.get("remoteIndexId").getAsInt());
        assertEquals(9, backend.collection("remotes").get(0).get("remoteIndexId").getAsInt());
    }

    /**
     * A remote in instance 7 with index 9, the value the test watches change.
     */
    private static JsonObject kept(int remoteId, int remoteNumber, String name) {
        JsonObject remote = new JsonObject();
        remote.addProperty("remoteId", remoteId);
        remote.addProperty("remoteInstanceId", 7);
        remote.addProperty("remoteNumber", remoteNumber);
        remote.addProperty("name", name);
        remote.addProperty("remoteIndexId", 9);
        return remote;
    }

    @Test
    public void aBinTheUCONRefusesIsReportedFailedAndBlocksSaving() throws Exception {
        // a TV index of sub category 3, which has no mask of its own, shows the TV mask
        backend.collection("remote_indexes").get(2).addProperty("subCate", 3);
        // With status 2 the UCON refuses the bin, so the loading dialog ends on
        // failed_to_send_bin.
        ucon.setStatus(2);
        start();
        tap(R.id.categoryList, "电视");
        tap(R.id.pinnedList, "索尼");
        answerLoading(R.string.failed_to_send_bin);
        assertEquals(R.drawable.mask_2, shadowOf(((ImageView) activity.findViewById(R.id.mask_layer)).getDrawable()).getCreatedFromResId());
        // After a refused send, Save brings a WarningDialog with hint_save_not_allowed instead of
        // the rename dialog.
        click(R.id.save);
        assertTrue(ShadowDialog.getLatestDialog() instanceof WarningDialog);
        assertEquals(activity.getString(R.string.hint_save_not_allowed), dialogText(R.id.warning_text));
    }

    @Test
    public void aSideLoadedFileIsWhatIsSent() throws Exception {
        start();
        tap(R.id.categoryList, "空调");
        tap(R.id.pinnedList, "格力");
        // Once the first index has been taken, a side-loaded file replaces it on the UCON.
        answerLoading(R.string.hint_try_bin);
        sideLoad();
    }

    @Test
    public void aBrandWithNoIndexTakesASideLoadedFileButNoSave() throws Exception {
        start();
        tap(R.id.categoryList, "空调");
        // This brand has no index in the backend, so the list of indexes comes back empty.
        tap(R.id.pinnedList, "美的");
        // a long press before and after the empty index list came shows nothing
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.channel_setting_button).performLongClick();
        sideLoad();
        answerLoading(R.string.hint_try_bin);
        activity.findViewById(R.id.channel_setting_button).performLongClick();
        // Even after a side-loaded file was taken, saving is refused and no remote reaches the
        // backend.
        click(R.id.save);
        assertEquals(activity.getString(R.string.hint_save_not_allowed), dialogText(R.id.warning_text));
        assertTrue(backend.collection("remotes").isEmpty());
    }

    /** Side-loads a file of the phone's storage and waits for the UCON to take it. */
    private void sideLoad() throws Exception {
        // Five bytes that match no resource, so a command carrying them can only have come from
        // this file.
        byte[] mine = {0x11, 0x22, 0x33, 0x44, 0x55};
        File file = new File(Environment.getExternalStorageDirectory(), "mine.bin");
        // The storage directory may not exist yet, so it is made before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), mine);
        click(R.id.title_right_btn);
        // The picker's list is found by walking the dialog's view tree, since it is looked up by
        // no id.
        ListView files = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // Each row's item is a map whose name entry holds the file name.
            if ("mine.bin".equals(((Map<?, ?>) files.getAdapter().getItem(i)).get("name"))) {
                files.performItemClick(null, i, 0);
            }
        }
        awaitCommand(UserProtocolHelper.CMD_REMOTE_BIN_CHECKSUM, mine);
    }

    private static ListView findList(View view) {
        // Searches depth-first and returns the first ListView it meets, or null when the tree has
        // none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void aSetTopBoxFoundByProvinceAndCityTakesCustomChannelsToTheSave() throws Exception {
        start();
        tap(R.id.categoryList, "机顶盒");
        // the covered cities are the popular group, so titled in the list and its pinned header
        waitFor(() -> find(R.id.pinnedList, "上海") >= 0);
        ListView cities = (ListView) activity.findViewById(R.id.pinnedList);
        // A pinned header is inflated and filled for position 0 the way the list fills its own.
        View header = View.inflate(activity, R.layout.item_pinned_header, null);
        ((CityAdapter) cities.getAdapter()).configurePinnedHeader(header, 0, 255);
        // The first row and the header must both carry the popular-city title.
        for (View title : new View[] {cities.getAdapter().getView(0, null, cities), header}) {
            assertEquals(activity.getString(R.string.popular_city), ((TextView) title.findViewById(R.id.groupName)).getText().toString());
        }
        tap(R.id.pinnedList, activity.getString(R.string.more_city));
        // The same text is tapped twice, first as the province and then as the city inside it.
        tap(R.id.pinnedList, "上海");
        tap(R.id.pinnedList, "上海");
        UCONDevice.Command sent = awaitCommand(UserProtocolHelper.CMD_REMOTE_BIN_CHECKSUM, bin("ykir_stb1_301"));
        // (2 << 5) | 3 = 67, with 3 in the low five bits and 2 above them.
        assertEquals((2 << 5) | 3, sent.category);
        answerLoading(R.string.hint_try_bin);

        // Channels 1 and 3 are typed and channel 2 is left empty.
        click(R.id.channel_setting_button);
        Dialog channels = ShadowDialog.getLatestDialog();
        ((EditText) channels.findViewById(R.id.channel1)).setText("12");
        ((EditText) channels.findViewById(R.id.channel3)).setText("345");
        channels.findViewById(R.id.confirm).performClick();
        saveAs("Box");
        // An empty channel reaches the UCON as 0xFFFF, so 12, empty and 345 become 12, 0xFFFF and
        // 345.
        assertArrayEquals(new int[] {12, 0xFFFF, 345}, ucon.channels());
        // The saved remote keeps the chosen city's code.
        assertEquals("310000", backend.collection("remotes").get(0).get("cityCode").getAsString());
    }

    @Test
    public void aRadioTypeOneIndexIsTriedOnThePeripheralThenSentWithItsAddress() throws Exception {
        // A second device under its own name and address serves a GATT service and characteristic
        // by these UUIDs, so the wizard can find it and write to it.
        UCONDevice fan = device("FAN-BLE", "00:11:22:33:44:F1");
        fan.servePeripheral("0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb");
        start();
        tap(R.id.categoryList, "电风扇");
        tap(R.id.pinnedList, "艾美特");
        // Waits for the peripheral test dialog and for its scan to list at least one device.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BLETargetPeripheralTestDialog
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.peripheral_list)).getCount() > 0);
        Dialog test = ShadowDialog.getLatestDialog();
        ((ListView) test.findViewById(R.id.peripheral_list)).performItemClick(null, 0, 0);
        test.findViewById(R.id.test).performClick();
        // The test write is done once the peripheral holds data and the wizard's link is closed
        // again.
        waitFor(() -> fan.lastData() != null && BLEManager.getInstance(app).getBluetoothGatt() == null);
        assertArrayEquals(new byte[] {(byte) 0xA1, 0x01, 0x01}, fan.lastData());
        assertEquals(activity.getString(R.string.peripheral_test_sent), dialogText(R.id.peripheral_status));

        // Confirming sends the bin with the peripheral command, and the peripheral's address goes
        // along as six bytes in the order the text shows them.
        test.findViewById(R.id.confirm).performClick();
        UCONDevice.Command sent = awaitCommand(UserProtocolHelper.CMD_BLE_PERIPHERAL_BIN, bin("ykir_ble1_701"));
        assertArrayEquals(new byte[] {0x00, 0x11, 0x22, 0x33, 0x44, (byte) 0xF1}, sent.mac);
        answerLoading(R.string.hint_try_bin);
    }
}
