package com.dalrator;

import static com.dalrator.AppTestSupport.waitFor;

import android.location.Location;
import android.location.LocationManager;

import com.dalrator.stub.BackendServer;
import com.dalrator.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the app under Robolectric with the stand-ins and prints what it did. Run it with
 * mvn test -Dtest=StartApp (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer backend = new BackendServer().start();
        try {
            UCONApplication app = (UCONApplication) RuntimeEnvironment.getApplication();
            System.out.println("UCON " + Constants.USER_AGENT + " started, backend " + Constants.URL_BASE);
            waitFor(() -> !backend.collection("user_mobiles").isEmpty());
            System.out.println("mobile bound to user: " + backend.collection("user_mobiles"));
            AppTestSupport.connectBLEService(app);
            System.out.println("BLE service bound: " + (app.getBLEServiceBinder() != null));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(31.23);
            fix.setLongitude(121.47);
            Shadows.shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            waitFor(() -> !backend.collection("mobiles").isEmpty());
            System.out.println("mobile reported: " + backend.collection("mobiles"));
        } finally {
            backend.stop();
        }
    }
}
