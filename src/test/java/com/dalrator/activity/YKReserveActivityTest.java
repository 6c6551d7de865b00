/*
 * Tests the subscription editor under Robolectric against a local backend stub seeded with two
 * devices of this phone and remotes spread over UCONs 3 to 5. Each test opens the screen with an
 * intent for a UCON, an optional subscription and BLE target extras. It waits until either the
 * settings fragment is in place or the loading dialog shows one of three failure titles. It then
 * picks devices and remotes from list dialogs, sets the controls and saves. Results are read from
 * the latest toast and from the stub's subscriptions collection, which setup leaves empty.
 */
package com.dalrator.activity;

import static com.dalrator.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dalrator.R;
import com.dalrator.activity.views.LoadingDialog;
import com.dalrator.bean.Subscription;
import com.dalrator.stub.BackendServer;
import com.dalrator.utils.SystemUtils;
import com.dalrator.utils.VeDate;

import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YKReserveActivityTest {
    private BackendServer backend;
    private Application app;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new BackendServer().start();
        // Device order fixes the list positions: 0 is Living room, 1 is Bedroom.
        device("PDSN-1", "Living room");
        device("PDSN-2", "Bedroom");
        // UCON 3: two air conditioners, a TV and an unknown category; UCON 4: unknown only
        remote(7, 3, 1, "Hall AC", 1);
        remote(8, 3, 1, "Study AC", 2);
        remote(9, 4, 0, "Unknown", 1);
        remote(10, 5, 2, "TV", 3);
        // UCON 6 gets no remote here, which the failure tests rely on.
        remote(11, 3, 0, "Unknown", 1);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private void device(String pdsn, String name) {
        // The stub registers the device first; its record, the last in the collection, then gets a
        // name and this phone's mobile id so it is listed for this phone.
        backend.registerDevice(pdsn, "V1.6.1", "V1.3.0");
        JsonObject device = backend.collection("devices").get(backend.collection("devices").size() - 1);
        device.addProperty("name", name);
        device.addProperty("mobileId", SystemUtils.getMobileId(app));
    }

    /**
     * remoteId is what a saved subscription stores as remote_no; the failure test gives the
     * remotes it adds remoteIndexId 99.
     */
    private void remote(int remoteId, int uconId, int categoryId, String name, int remoteIndexId) {
        JsonObject remote = new JsonObject();
        remote.addProperty("remoteId", remoteId);
        remote.addProperty("remoteInstanceId", uconId);
        remote.addProperty("categoryId", categoryId);
        remote.addProperty("name", name);
        remote.addProperty("remoteIndexId", remoteIndexId);
        remote.addProperty("binaryVersion", "1");
        backend.collection("remotes").add(remote);
    }

    /** Opens the screen for the UCON and waits until its loading has ended. */
    private YKReserveActivity open(int uconId, Subscription subscription, int radioType) throws Exception {
        // A null subscription makes the start a create; the BLE extras are always passed, and
        // under radioType 1 the edit test sees the AC settings hidden.
        Intent intent = new Intent(app, YKReserveActivity.class)
                .putExtra(YKReserveActivity.UCON_ID, uconId)
                .putExtra(YKReserveActivity.IS_CREATE, subscription == null)
                .putExtra(YKReserveActivity.SUBSCRIPTION, subscription)
                .putExtra(YKReserveActivity.BLE_TAG104, 1)
                .putExtra(YKReserveActivity.BLE_TARGET_MAC, "AA:BB:CC:DD:EE:FF")
                .putExtra(YKReserveActivity.BLE_TARGET_NAME, "FAN-BLE")
                .putExtra(YKReserveActivity.BLE_RADIO_TYPE, radioType);
        YKReserveActivity activity = Robolectric.buildActivity(YKReserveActivity.class, intent).setup().get();
        // Loading has ended once the switch view exists or the loading dialog shows one of the
        // three failure titles; each test then asserts which case it got.
        waitFor(() -> activity.findViewById(R.id.reserve_switch) != null
                || loadingTitle().equals(app.getString(R.string.no_remote_tip))
                || loadingTitle().equals(app.getString(R.string.get_remote_failure_tip))
                || loadingTitle().equals(app.getString(R.string.get_device_error)));
        return activity;
    }

    private static String loadingTitle() {
        // Gives an empty string when the latest dialog is not a loading dialog, so the comparisons
        // in the wait never see null.
        return ShadowDialog.getLatestDialog() instanceof LoadingDialog
                ? ((LoadingDialog) ShadowDialog.getLatestDialog()).getLoadingTitle() : "";
    }

    private static void save(YKReserveActivity activity) throws Exception {
        // Waits for the activity to finish, which happens on an accepted save; a refused save
        // leaves it open, so only saves that should succeed go through this helper.
        activity.findViewById(R.id.title_right_btn).performClick();
        waitFor(activity::isFinishing);
    }

    /** Opens the device or remote list and picks the item at the position. */
    private static void pick(YKReserveActivity activity, int id, int position) {
        activity.findViewById(id).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ListView) dialog.findViewById(R.id.dataLV)).performItemClick(null, position, position);
        // The list dialog must close once an item is picked.
        assertFalse(dialog.isShowing());
    }

    private static String text(YKReserveActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void acSubscriptionIsCreatedThroughTheScreen() throws Exception {
        YKReserveActivity activity = open(3, null, 0);
        assertEquals("Living room", text(activity, R.id.tbtn_reserve_center));
        assertEquals("Hall AC", text(activity, R.id.tbtn_reserve_remote));
        // Position 1 is Bedroom; the remote pick then replaces the settings fragment, so the test
        // waits until the fragment differs from the one held before.
        pick(activity, R.id.tbtn_reserve_center, 1);
        Fragment first = activity.getSupportFragmentManager().findFragmentById(R.id.reserve_activity_fragment);
        pick(activity, R.id.tbtn_reserve_remote, 1);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.reserve_activity_fragment) != first);
        assertEquals("Bedroom", text(activity, R.id.tbtn_reserve_center));
        assertEquals("Study AC", text(activity, R.id.tbtn_reserve_remote));

        // Confirming the time alone is not enough: with the switch unset, saving is refused with
        // the missing-parameter toast.
        activity.findViewById(R.id.confirmTv).performClick();
        activity.findViewById(R.id.title_right_btn).performClick();
        assertEquals(app.getString(R.string.reserve_param_less), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.reserve_switch_on).performClick();
        ((SeekBar) activity.findViewById(R.id.reserve_temperature_bar)).setProgress(8);
        assertEquals("24°C", text(activity, R.id.reserve_temperature));
        ((Spinner) activity.findViewById(R.id.reserve_mode)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.reserve_wind)).setSelection(3);
        activity.findViewById(R.id.reserve_swing).performClick();
        save(activity);

        assertEquals(app.getString(R.string.create_reserve_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(1, backend.collection("subscriptions").size());
        JsonObject kept = backend.collection("subscriptions").get(0);
        assertEquals("0,8,1,3,1", kept.get("remote_keys").getAsString());
        String subTime = kept.get("sub_time").getAsString();
        // the picker starts at most five minutes ahead
        assertTrue(subTime, subTime.matches(VeDate.dateToStr(new Date(System.currentTimeMillis() + 5 * 60 * 1000)) + " \\d\\d:\\d\\d"));
        assertEquals(subTime, text(activity, R.id.reserve_sub_time));
        // The device, remote number, category and UCON come from the picks; the MAC is stored
        // without its colons.
        assertEquals("PDSN-2", kept.get("device_pdsn").getAsString());
        assertEquals("8", kept.get("remote_no").getAsString());
        assertEquals("1", kept.get("category_id").getAsString());
        assertEquals("ykir_ac1_102", kept.get("remote_id").getAsString());
        assertEquals("3", kept.get("remote_instance_id").getAsString());
        assertEquals("AABBCCDDEEFF", kept.get("ble_target_mac").getAsString());
        assertEquals(SystemUtils.getMobileId(app), kept.get("mobile_id").getAsString());
    }

    @Test
    public void editShowsTheKeptSettingsOnItsDeviceAndRemoteAndUpdatesThem() throws Exception {
        JsonObject kept = new JsonObject();
        kept.addProperty("id", 5);
        kept.addProperty("device_pdsn", "PDSN-2");
        kept.addProperty("remote_no", "8");
        kept.addProperty("category_id", 1);
        kept.addProperty("sub_time", "2030-01-01 08:30");
        kept.addProperty("remote_keys", "0,10,4,2,1");
        backend.collection("subscriptions").add(kept);

        // a BLE peripheral is only switched: the other settings are hidden and kept as they were
        YKReserveActivity activity = open(3, new Gson().fromJson(kept, Subscription.class), 1);
        assertEquals("Bedroom", text(activity, R.id.tbtn_reserve_center));
        assertEquals("Study AC", text(activity, R.id.tbtn_reserve_remote));
        // Under radio type 1 the AC settings panel is hidden, even though the kept remote is an
        // air conditioner.
        assertEquals(View.GONE, activity.findViewById(R.id.reserve_ac_settings).getVisibility());
        assertEquals("2030-01-01 08:30", text(activity, R.id.reserve_sub_time));

        // Switching off changes only the first key field, from 0 to 1; the other fields and the
        // time stay as kept.
        activity.findViewById(R.id.reserve_switch_off).performClick();
        save(activity);

        assertEquals(app.getString(R.string.update_reserve_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(1, backend.collection("subscriptions").size());
        JsonObject updated = backend.collection("subscriptions").get(0);
        assertEquals(5, updated.get("id").getAsInt());
        assertEquals("1,10,4,2,1", updated.get("remote_keys").getAsString());
        assertEquals("2030-01-01 08:30", updated.get("sub_time").getAsString());
        assertEquals("PDSN-2", updated.get("device_pdsn").getAsString());
        assertEquals("8", updated.get("remote_no").getAsString());
        // The radio type from the intent is saved with the update.
        assertEquals(1, updated.get("radio_type").getAsInt());

        // a subscription whose UCON and remote are gone opens on the first of each
        JsonObject orphan = kept.deepCopy();
        orphan.addProperty("device_pdsn", "PDSN-9");
        orphan.addProperty("remote_no", "99");
        activity = open(3, new Gson().fromJson(orphan, Subscription.class), 0);
        assertEquals("Living room", text(activity, R.id.tbtn_reserve_center));
        assertEquals("Hall AC", text(activity, R.id.tbtn_reserve_remote));
    }

    @Test
    public void aRemoteWhoseInfoFailsCannotBeSaved() throws Exception {
        // Remote 12 gives UCON 6 its only remote and remote 13 adds one to UCON 3; both use index
        // 99.
        remote(12, 6, 2, "Den TV", 99);
        remote(13, 3, 2, "Den TV", 99);
        // the settings of the remote shown before are not saved for the new one
        YKReserveActivity activity = open(3, null, 0);
        activity.findViewById(R.id.reserve_switch_on).performClick();
        activity.findViewById(R.id.confirmTv).performClick();
        // The pick replaces the first remote after its switch was set and its time confirmed; the
        // loading dialog then shows the device error, and saving is refused with the
        // missing-parameter toast, so nothing reaches the stub.
        pick(activity, R.id.tbtn_reserve_remote, 2);
        waitFor(() -> loadingTitle().equals(app.getString(R.string.get_device_error)));
        activity.findViewById(R.id.title_right_btn).performClick();
        assertEquals(app.getString(R.string.reserve_param_less), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.collection("subscriptions").isEmpty());

        // UCON 6 now has a remote, so opening it ends in the device error rather than the remote
        // failure; saving there also shows a toast, the second in this test.
        activity = open(6, null, 0);
        assertEquals(app.getString(R.string.get_device_error), loadingTitle());
        activity.findViewById(R.id.title_right_btn).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void tvSubscriptionIsRefusedWithoutTimeThenSaved() throws Exception {
        // at 23:57 the time picker starts at 00:00 of the next day
        TimeZone zone = TimeZone.getDefault();
        long day = 24 * 3600 * 1000L;
        // offset is the zone shift that makes the current local time of day 23:57.
        long offset = (23 * 60 + 57) * 60 * 1000L - System.currentTimeMillis() % day;
        // Adding half a day, taking the remainder by a day and subtracting half a day keeps the
        // raw offset within twelve hours of UTC; worked case: at 10:00 UTC the offset is 13:57,
        // which becomes -10:03, so local time is 23:57 of the previous day.
        TimeZone.setDefault(new SimpleTimeZone((int) ((offset + day / 2) % day - day / 2), "UCON"));
        try {
            YKReserveActivity activity = open(5, null, 0);
            // Switching off without confirming the time is refused.
            activity.findViewById(R.id.reserve_switch_off).performClick();
            activity.findViewById(R.id.title_right_btn).performClick();
            assertEquals(app.getString(R.string.reserve_param_less), ShadowToast.getTextOfLatestToast());
            assertTrue(backend.collection("subscriptions").isEmpty());

            activity.findViewById(R.id.confirmTv).performClick();
            save(activity);
            JsonObject kept = backend.collection("subscriptions").get(0);
            // A TV subscription keeps its two-part key string instead of the five-field AC form.
            assertEquals("power,1", kept.get("remote_keys").getAsString());
            // Half a day past 23:57 local time falls on the next day, so this gives the date to
            // pair with 00:00.
            assertEquals(VeDate.dateToStr(new Date(System.currentTimeMillis() + day / 2)) + " 00:00",
                    kept.get("sub_time").getAsString());
        } finally {
            // The default zone is process-wide; restoring it keeps later tests on the real zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void uconWithoutUsableRemoteShowsTheFailureNote() throws Exception {
        // UCON 4 holds only a category-0 remote, which gives the no-remote tip, shows the failure
        // note and hides the settings panel and the save button.
        YKReserveActivity activity = open(4, null, 0);
        assertEquals(app.getString(R.string.no_remote_tip), loadingTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.failure_note).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.function_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.title_right_btn).getVisibility());

        // UCON 6 has no remote at all here and gets the remote-failure tip instead, also without a
        // save button.
        activity = open(6, null, 0);
        assertEquals(app.getString(R.string.get_remote_failure_tip), loadingTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.title_right_btn).getVisibility());
    }
}
