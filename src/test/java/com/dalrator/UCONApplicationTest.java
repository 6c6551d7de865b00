/*
 * Checks the application's start against a local backend and how it chooses a server. The first
 * test waits for the phone's user bind, connects the BLE service by hand, feeds in a GPS fix and
 * reads back the mobile record the app reported. The other two tests check how the debug switch
 * and the server type rewrite the app's static URLs. The backend runs once for the whole class,
 * and any test that moves the URLs leaves the mainland ones for the tests after it.
 */
package com.dalrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.dalrator.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.dalrator.ble.implementable.IBLEServiceMessageReceiver;
import com.dalrator.stub.BackendServer;
import com.dalrator.utils.Constants;
import com.dalrator.utils.SystemUtils;
import com.dalrator.utils.URL;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UCONApplicationTest {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new BackendServer().start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void startBindsMobileToUserReportsLocationAndBindsBLEService() throws Exception {
        UCONApplication app = (UCONApplication) RuntimeEnvironment.getApplication();
        String mobileId = SystemUtils.getMobileId(app);

        // The application sends the bind at start, so the test only waits for it; the record
        // carries the phone's id under mobile_id.
        waitFor(() -> !backend.collection("user_mobiles").isEmpty());
        assertEquals(mobileId, backend.collection("user_mobiles").get(0).get("mobile_id").getAsString());
        // Robolectric does not create the bound service, so the helper creates it and connects the
        // application's bound connections.
        AppTestSupport.connectBLEService(app);
        assertNotNull(app.getBLEServiceBinder());
        // the bind found no receiver, so the first one set is told of it
        Map<String, Object> calls = new HashMap<String, Object>();
        // The recorder stores each call under its method name, so the bound callback can be
        // checked right after the receiver is set.
        app.setBLEServiceMessageReceiver(AppTestSupport.recorder(IBLEServiceMessageReceiver.class, calls));
        assertTrue(calls.containsKey("onBLEServiceBound"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The report arrives later, so the test waits for the mobiles record before reading it.
        waitFor(() -> !backend.collection("mobiles").isEmpty());

        JsonObject mobile = backend.collection("mobiles").get(0);
        assertEquals(mobileId, mobile.get("mobileID").getAsString());
        assertEquals("2.4.0", mobile.get("appVersion").getAsString());
        assertEquals(121.47, mobile.get("longitude").getAsDouble(), 1e-9);
        assertEquals(31.23, mobile.get("latitude").getAsDouble(), 1e-9);
        // Only checked to be non-empty; the test pins no value for it.
        assertFalse(mobile.get("conversationID").getAsString().isEmpty());
    }

    /** Starts with the debug switch on and the test server at this machine. */
    public static class DebugApplication extends UCONApplication {
        @Override
        public void onCreate() {
            // The switch is on only during super.onCreate, so start builds the debug URLs, while
            // later code and tests see the switch off again.
            Constants.FORCE_DEBUG = true;
            Constants.URL_TEST = "http://127.0.0.1:8200";
            super.onCreate();
            Constants.FORCE_DEBUG = false;
        }
    }

    @Test
    @Config(application = DebugApplication.class)
    public void aDebugStartTakesTheTestServer() {
        UCONApplication app = (UCONApplication) RuntimeEnvironment.getApplication();
        // Both values are read before the next call, which rebuilds the tables and would replace
        // them.
        String updateMobile = URL.URL_UPDATE_MOBILE;
        String download = Constants.REMOTE_PROTOCOL_DOWNLOAD_URL_II;
        app.getDefaultServer(); // the mainland table again, for the tests that follow
        assertEquals("http://127.0.0.1:8200/dalrator/mobile/update_mobile", updateMobile);
        // The debug download base does not follow URL_TEST, unlike the update URL above.
        assertEquals("http://ir-code-debug.example/ykir_", download);
    }

    @Test
    public void serverTypeSwitchesTheURLTableAndIsKept() {
        UCONApplication app = (UCONApplication) RuntimeEnvironment.getApplication();

        // A single call rewrites both the app's URL table and the code download base from
        // URL_INTERNATIONAL.
        app.setDefaultServer(Constants.SERVER_TYPE_INTERNATIONAL);
        assertEquals(Constants.URL_INTERNATIONAL + "/dalrator/mobile/update_mobile", URL.URL_UPDATE_MOBILE);
        assertEquals(Constants.URL_INTERNATIONAL + "/rbc/ykir_", Constants.REMOTE_PROTOCOL_DOWNLOAD_URL_II);
        // The type read back is the one just set, which shows the choice is kept.
        assertEquals(Constants.SERVER_TYPE_INTERNATIONAL, app.getDefaultServer());

        // Switching back also leaves the mainland URLs in place for the tests that follow.
        app.setDefaultServer(Constants.SERVER_TYPE_MAINLAND);
        assertEquals(Constants.SERVER_TYPE_MAINLAND, app.getDefaultServer());
        assertEquals(Constants.URL_MAINLAND + "/dalrator/user/bind_mobile_to_user", URL.URL_USER_BIND_MOBILE);
    }
}
