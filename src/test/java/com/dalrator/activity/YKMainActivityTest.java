/*
 * Drives the main screen under Robolectric against a local backend stub. Each test seeds the
 * stub's collections with JSON records, launches the screen from the launcher intent, then clicks
 * views and checks three things: what the screen shows, which activities it starts and what the
 * stub keeps. Setup starts the stub and the screen and waits until the device list has loaded.
 * Teardown stops the stub and restores the static UCON name that launching changes. Dialogs are
 * read through Robolectric's latest-dialog shadow, so a helper waits until the expected type is
 * showing before a test touches it. Started activities are read off the application's shadow in
 * the order they were started.
 */
package com.dalrator.activity;

import static com.dalrator.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.dalrator.R;
import com.dalrator.UCONApplication;
import com.dalrator.activity.views.IndicationDialog;
import com.dalrator.activity.views.LoadingDialog;
import com.dalrator.activity.views.RestartWarningDialog;
import com.dalrator.activity.views.ShareDialog;
import com.dalrator.activity.views.WarningDialog;
import com.dalrator.activity.views.WeixinHintDialog;
import com.dalrator.bean.Subscription;
import com.dalrator.bean.UCON;
import com.dalrator.stub.BackendServer;
import com.dalrator.utils.Constants;
import com.dalrator.utils.SystemUtils;
import com.dalrator.utils.URL;
import com.dalrator.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class YKMainActivityTest {
    /**
     * A fresh stub backend is started for each test; its named collections hold the records the
     * screen reads and writes.
     */
    private BackendServer backend;
    private UCONApplication app;
    private ActivityController<YKMainActivity> controller;
    private YKMainActivity activity;
    /**
     * Captured when the test instance is built, before setup runs, so teardown can restore the
     * static value that the launch overwrites.
     */
    private final String uconName = Constants.UCON_NAME;

    @Before
    public void openMainScreen() throws Exception {
        app = (UCONApplication) RuntimeEnvironment.getApplication();
        backend = new BackendServer().start();
        // Two UCONs carry this phone's mobile id and one carries another id, so the setup's wait
        // for two rows also checks that only this phone's UCONs are listed.
        ucon(3, "Living room", SystemUtils.getMobileId(app));
        ucon(4, "Bedroom", SystemUtils.getMobileId(app));
        ucon(5, "Elsewhere", "another phone");
        // an online parameter that the start applies
        app.getSharedPreferences("umeng_online_config", 0).edit().putString(Constants.UCON_NAME_KEY, "UCON_HOME").commit();
        // Launching through the package's launcher intent, rather than naming the class, also
        // checks which activity the manifest starts.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(YKMainActivity.class, launch).setup();
        activity = controller.get();
        // Tests start only after the list has loaded, so positions 0 and 1 are this phone's two
        // UCONs in seeding order.
        waitFor(() -> list(R.id.ucon_list).getCount() == 2);
    }

    @After
    public void stopBackend() {
        backend.stop();
        // Constants.UCON_NAME is static and outlives this test instance; resetting it keeps the
        // next test from starting with the changed name.
        Constants.UCON_NAME = uconName;
    }

    /**
     * Adds a UCON record to the stub's remote_instances collection; only records whose mobileId
     * matches this phone show in the list.
     */
    private void ucon(int id, String name, String mobileId) {
        JsonObject ucon = new JsonObject();
        ucon.addProperty("id", id);
        ucon.addProperty("name", name);
        ucon.addProperty("mobileId", mobileId);
        backend.collection("remote_instances").add(ucon);
    }

    /**
     * Adds a remote kept for the UCON at the given slot number, named after that number.
     */
    private void remote(int uconId, int remoteNumber) {
        JsonObject remote = new JsonObject();
        remote.addProperty("remoteInstanceId", uconId);
        remote.addProperty("remoteNumber", remoteNumber);
        remote.addProperty("name", "Remote " + remoteNumber);
        backend.collection("remotes").add(remote);
    }

    private ListView list(int id) {
        return (ListView) activity.findViewById(id);
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper until idle after the click, so work the click posts has run before the
     * test asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    /**
     * Takes the oldest activity start not yet read, so each call moves on to the next started
     * intent.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits for a dialog of the type to show and gives it. */
    private <T extends Dialog> T dialog(Class<T> type) throws Exception {
        // The latest dialog must be both of the type and showing, because a dismissed dialog can
        // still be the latest one.
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        // Gives a failure message that names the expected dialog type.
        assertTrue(type.getSimpleName() + " is not showing", type.isInstance(ShadowDialog.getLatestDialog()));
        return type.cast(ShadowDialog.getLatestDialog());
    }

    @Test
    public void launcherOpensWithThreeTabsAndTheUCONsOfThisPhone() throws Exception {
        assertEquals(YKMainActivity.class.getName(), activity.getIntent().getComponent().getClassName());
        assertEquals("Devices", text(R.id.tab_device));
        assertEquals("Subscription", text(R.id.tab_reserve));
        assertEquals("Me", text(R.id.tab_me));
        assertEquals("UCON_HOME", Constants.UCON_NAME);
        assertTrue(activity.mDeviceFragment.isVisible());
        // The device tab is shown at start; the other two fragments exist but are hidden.
        assertTrue(activity.mReserveFragment.isHidden() && activity.mMeFragment.isHidden());

        assertEquals("Living room", list(R.id.ucon_list).getItemAtPosition(0));
        assertEquals("Bedroom", list(R.id.ucon_list).getItemAtPosition(1));
        // The first UCON is selected by default; clicking row 1 moves the device fragment to
        // Bedroom, id 4.
        assertEquals(3, activity.mDeviceFragment.mUCON.id);
        list(R.id.ucon_list).performItemClick(null, 1, 1);
        assertEquals(4, activity.mDeviceFragment.mUCON.id);

        click(R.id.add_device);
        assertEquals(YKUnbindActivity.class.getName(), nextStarted().getComponent().getClassName());
        // a new remote takes the first slot that no remote kept for the UCON holds
        remote(4, 0);
        // Worked case: UCON 4, selected above, holds slots 0 and 2, and slot 1 is held only by
        // UCON 3, so a new remote for UCON 4 gets slot 1.
        remote(4, 2);
        remote(3, 1);
        click(R.id.configure_remote);
        // the UCON keeps remotes: "New remote" or one of them
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Item 0 is the new-remote entry; the kept remotes follow it.
        assertEquals(app.getString(R.string.new_remote), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The activity starts after the dialog click is handled, so the test waits for it before
        // reading.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent configure = nextStarted();
        assertEquals(YKConfigureActivity.class.getName(), configure.getComponent().getClassName());
        assertEquals(4, ((UCON) configure.getSerializableExtra(YKConfigureActivity.EXTRA_UCON)).id);
        assertEquals(1, configure.getIntExtra(YKConfigureActivity.EXTRA_REMOTE_NUMBER, -1));
        // Config type 0 is what the new-remote entry passes.
        assertEquals(0, configure.getIntExtra(YKConfigureActivity.EXTRA_CONFIG_TYPE, -1));

        click(R.id.tab_me);
        assertTrue(activity.mMeFragment.isVisible() && activity.mDeviceFragment.isHidden());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void meTabSignsInWithWeChatAndOut() throws Exception {
        click(R.id.tab_me);
        click(R.id.weixinLoginLayout);
        assertEquals(app.getString(R.string.pulling_up_weixin), dialog(LoadingDialog.class).getLoadingTitle());
        Intent request = nextStarted();
        // The auth request goes to the WeChat package and asks for the user-info scope.
        assertEquals("com.tencent.mm", request.getPackage());
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));

        // the user cancels in WeChat: the sign-in ends, the tab stays signed out
        SendAuth.Resp resp = new SendAuth.Resp();
        // With errCode -2 the loading dialog closes, the login prompt stays visible and no
        // response code is left on the application.
        resp.errCode = -2;
        weChatAnswers(resp);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wxLoginTv).getVisibility());
        assertEquals(null, app.getRespCode());

        // the WeChat app answers with the user's consent
        click(R.id.weixinLoginLayout);
        // The same response object is reused with errCode 0 and a code; the stub answers with the
        // account checked below, so the test waits for the nickname to be set.
        resp.errCode = 0;
        resp.code = "wx-code-1";
        weChatAnswers(resp);
        waitFor(() -> app.getNickname() != null);

        assertEquals("o-ucon-user-1", app.getWeixinID());
        assertEquals("小明", app.getNickname());
        assertTrue(app.getAvatar().endsWith("/web/avatar/o-ucon-user-1.png"));
        // The response code is cleared once it has been used.
        assertEquals(null, app.getRespCode());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.wxLoginTv).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signout).getVisibility());
        // the circle shows the backend's picture (green), not the placeholder
        ImageView circle = (ImageView) activity.findViewById(R.id.weixinCircleView);
        // The bitmap and the view's layout are both 64 by 64, so pixel (32, 32) is the centre of
        // the drawn view.
        Bitmap drawn = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        circle.layout(0, 0, 64, 64);
        // The picture loads asynchronously, so the view is redrawn until the centre pixel matches.
        waitFor(() -> {
            circle.draw(new Canvas(drawn));
            return drawn.getPixel(32, 32) == 0xFF2EA05A;
        });
        assertEquals(0xFF2EA05A, drawn.getPixel(32, 32));
        // a long press saves the WeChat icon to the gallery and shows its hint
        activity.findViewById(R.id.weixinIcon).performLongClick();
        dialog(WeixinHintDialog.class);
        // Exactly one image is in the media store after the long press.
        try (Cursor images = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, images.getCount());
        }

        // Signing out asks for confirmation; confirming clears the WeChat id, shows the login
        // prompt again and hides the sign-out row.
        click(R.id.signoutText);
        dialog(IndicationDialog.class).findViewById(R.id.confirm).performClick();
        assertEquals("", app.getWeixinID());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wxLoginTv).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.signout).getVisibility());
    }

    /** WeChat starts the app's WXEntryActivity with its answer; the main screen comes back. */
    private void weChatAnswers(SendAuth.Resp resp) {
        // Packs the response into extras the way the SDK serialises it, so WXEntryActivity reads
        // it as it would read an answer from WeChat.
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        // The entry activity must have finished itself after handling the answer.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(answer)).setup().get().isFinishing());
        // Pausing and resuming the main activity plays the return from WeChat, so its resume-time
        // handling of the answer runs.
        controller.pause().resume();
    }

    @Test
    public void shareSendsTheBackendWordingAndTheShareURLToWeChat() throws Exception {
        // Signs in by setting the account on the application directly, without the WeChat round
        // trip.
        app.setWeixinID("o-ucon-user-1");
        app.setNickname("小明");
        click(R.id.tab_me);
        click(R.id.shareToWeixinText);
        dialog(ShareDialog.class).findViewById(R.id.toFriendsLayout).performClick();

        Intent share = nextStarted();
        assertEquals("com.tencent.mm", share.getPackage());
        // The shared link carries this phone's mobile id, the language and the user's open id as
        // query parameters.
        assertEquals(URL.URL_SHARE + "?mobile_id=" + SystemUtils.getMobileId(app) + "&lang=en&user_open_id=o-ucon-user-1",
                share.getStringExtra("_wxwebpageobject_webpageUrl"));
        // The title is built from the nickname; the description is whatever the stub's first share
        // wording holds.
        assertEquals("小明 shares UCON with you", share.getStringExtra("_wxobject_title"));
        assertEquals(backend.collection("share_wordings").get(0).get("description").getAsString(),
                share.getStringExtra("_wxobject_description"));
        // Scene 0 is what the friends entry sends.
        assertEquals(0, share.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
    }

    @Test
    public void helpOpensTheHelpPageAndTheUpdateCheckShowsBothAnswers() throws Exception {
        click(R.id.tab_me);
        click(R.id.settingHelpPanel);
        Intent help = nextStarted();
        assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
        // The help URL carries the mobile id, the app version as Android_V2.4.0 and the language.
        assertEquals(URL.URL_HELP + "?mobile_id=" + SystemUtils.getMobileId(app) + "&version=Android_V2.4.0&lang=en",
                help.getStringExtra(WebActivity.INTENT_KEY_URL));
        assertEquals("Help", help.getStringExtra(WebActivity.INTENT_KEY_TITLE));

        // With the stub's first release as seeded, the check offers an update; cancel closes that
        // dialog.
        click(R.id.textCheckAppVer);
        IndicationDialog update = dialog(IndicationDialog.class);
        assertEquals(app.getString(R.string.generic_update_notify), text(update.getWindow().getDecorView(), R.id.indication_text));
        update.findViewById(R.id.cancel).performClick();

        // Setting the release version to 2.4.0, the version the help URL carries, makes the same
        // check answer that there is no update.
        backend.collection("app_releases").get(0).addProperty("versionName", "2.4.0");
        click(R.id.textCheckAppVer);
        assertEquals(app.getString(R.string.generic_no_update),
                text(dialog(WarningDialog.class).getWindow().getDecorView(), R.id.warning_text));
    }

    @Test
    public void serverChangeIsRevertedOnDismissingAndKeptWithARestartOnConfirming() throws Exception {
        click(R.id.tab_me);
        click(R.id.settingServerPanel);
        // Picking international changes the label at once, before the restart warning is answered.
        ShadowDialog.getLatestDialog().findViewById(R.id.TV_ServerInternational).performClick();
        assertEquals(app.getString(R.string.server_international), text(R.id.text_CurrentServer));
        // Dismissing the warning instead of confirming it puts mainland back in the label and in
        // the saved setting, and the process is not killed.
        dialog(RestartWarningDialog.class).dismiss();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(app.getString(R.string.server_mainland), text(R.id.text_CurrentServer));
        assertEquals(Constants.SERVER_TYPE_MAINLAND, app.getDefaultServerType());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        click(R.id.settingServerPanel);
        ShadowDialog.getLatestDialog().findViewById(R.id.TV_ServerInternational).performClick();
        // Confirming keeps international, saves it as the default server type and kills the
        // process.
        dialog(RestartWarningDialog.class).findViewById(R.id.confirm).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(app.getString(R.string.server_international), text(R.id.text_CurrentServer));
        assertEquals(Constants.SERVER_TYPE_INTERNATIONAL, app.getDefaultServerType());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // The restart goes through an alarm whose pending intent reopens the main screen with a
        // cleared task.
        Intent relaunch = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation)
                .getSavedIntent();
        assertEquals(YKMainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void subscriptionTabListsEditsAndDeletes() throws Exception {
        // Both records belong to this phone and UCON 3; the second has category 2 and a two-part
        // key string.
        subscription(5, 1, "Hall AC", "0,10,0,2,1");
        subscription(6, 2, "TV", "power,1");
        click(R.id.tab_reserve);
        ListView history = list(R.id.reserve_list);
        waitFor(() -> history.getCount() == 2);
        // A null convert view makes the adapter build a fresh row, so the row reflects its current
        // state.
        View row = history.getAdapter().getView(0, null, history);
        assertEquals("2030-01-01 08:30", text(row, R.id.reserve_time));
        assertEquals("Hall AC", text(row, R.id.remote_name));
        // Worked case: keys 0,10,0,2,1 show as On,26°C,Cool, and power,1 on the category-2 row
        // shows as Off.
        assertEquals("On,26°C,Cool", text(row, R.id.remote_status));
        assertEquals("Off", text(history.getAdapter().getView(1, null, history), R.id.remote_status));

        // Clicking a row opens its menu; the row is built again after the click so that it shows
        // the open menu.
        history.performItemClick(null, 0, 0);
        row = history.getAdapter().getView(0, null, history);
        assertEquals(View.VISIBLE, row.findViewById(R.id.menu_layout).getVisibility());
        row.findViewById(R.id.edit_layout).performClick();
        shadowOf(activity.getMainLooper()).idle();
        Intent edit = nextStarted();
        assertEquals(YKReserveActivity.class.getName(), edit.getComponent().getClassName());
        // Editing marks the start as not a create and passes the UCON id and the subscription
        // record.
        assertFalse(edit.getBooleanExtra(YKReserveActivity.IS_CREATE, true));
        assertEquals(3, edit.getIntExtra(YKReserveActivity.UCON_ID, 0));
        assertEquals(5, ((Subscription) edit.getSerializableExtra(YKReserveActivity.SUBSCRIPTION)).getId());

        // Deleting row 1 removes subscription 6 from the stub and leaves 5; the list shrinks once
        // the stub has answered.
        history.getAdapter().getView(1, null, history).findViewById(R.id.delete_layout).performClick();
        waitFor(() -> history.getCount() == 1);
        assertEquals(1, backend.collection("subscriptions").size());
        assertEquals(5, backend.collection("subscriptions").get(0).get("id").getAsInt());

        // The right title button of the subscription fragment starts a create for UCON 3.
        activity.mReserveFragment.getView().findViewById(R.id.title_right_btn).performClick();
        Intent create = nextStarted();
        assertTrue(create.getBooleanExtra(YKReserveActivity.IS_CREATE, false));
        assertEquals(3, create.getIntExtra(YKReserveActivity.UCON_ID, 0));
    }

    /**
     * Seeds a subscription on this phone for UCON 3 at a fixed future time, with the given
     * category, remote name and key string.
     */
    private void subscription(int id, int categoryId, String remoteName, String keys) {
        JsonObject kept = new JsonObject();
        kept.addProperty("id", id);
        kept.addProperty("mobile_id", SystemUtils.getMobileId(app));
        kept.addProperty("remote_instance_id", "3");
        kept.addProperty("category_id", categoryId);
        kept.addProperty("remote_name", remoteName);
        kept.addProperty("sub_time", "2030-01-01 08:30");
        kept.addProperty("remote_keys", keys);
        backend.collection("subscriptions").add(kept);
    }
}
