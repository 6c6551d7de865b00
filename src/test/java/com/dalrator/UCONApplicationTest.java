package com.dalrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static com.dalrator.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.dalrator.stub.BackendServer;
import com.dalrator.utils.Constants;
import com.dalrator.utils.SystemUtils;
import com.dalrator.utils.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

        waitFor(() -> !backend.collection("user_mobiles").isEmpty());
        assertEquals(mobileId, backend.collection("user_mobiles").get(0).get("mobile_id").getAsString());
        AppTestSupport.connectBLEService(app);
        assertNotNull(app.getBLEServiceBinder());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        waitFor(() -> !backend.collection("mobiles").isEmpty());

        JsonObject mobile = backend.collection("mobiles").get(0);
        assertEquals(mobileId, mobile.get("mobileID").getAsString());
        assertEquals("2.4.0", mobile.get("appVersion").getAsString());
        assertEquals(121.47, mobile.get("longitude").getAsDouble(), 1e-9);
        assertEquals(31.23, mobile.get("latitude").getAsDouble(), 1e-9);
        assertFalse(mobile.get("conversationID").getAsString().isEmpty());
    }

    @Test
    public void serverTypeSwitchesTheURLTableAndIsKept() {
        UCONApplication app = (UCONApplication) RuntimeEnvironment.getApplication();

        app.setDefaultServer(Constants.SERVER_TYPE_INTERNATIONAL);
        assertEquals(Constants.URL_INTERNATIONAL + "/dalrator/mobile/update_mobile", URL.URL_UPDATE_MOBILE);
        assertEquals(Constants.URL_INTERNATIONAL + "/rbc/ykir_", Constants.REMOTE_PROTOCOL_DOWNLOAD_URL_II);
        assertEquals(Constants.SERVER_TYPE_INTERNATIONAL, app.getDefaultServer());

        app.setDefaultServer(Constants.SERVER_TYPE_MAINLAND);
        assertEquals(Constants.SERVER_TYPE_MAINLAND, app.getDefaultServer());
        assertEquals(Constants.URL_MAINLAND + "/dalrator/user/bind_mobile_to_user", URL.URL_USER_BIND_MOBILE);
    }
}
