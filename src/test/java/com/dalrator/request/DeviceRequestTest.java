/*
 * Checks DeviceRequest against a local BackendServer that each test starts fresh and stops
 * afterwards. Every callback is recorded by method name into calls and read back through await.
 * The first test follows one center from unknown, a null lookup, to registered. It then names the
 * center through updateDevice, reads that name back through ReserveRequest's device list, and asks
 * VersionRequest for the newest firmware. The second test shows that an unknown center and a
 * stopped server give null, and that a version query with first argument 9 gives no callback at
 * all.
 */
package com.dalrator.request;

import static com.dalrator.AppTestSupport.await;
import static com.dalrator.AppTestSupport.recorder;
import static com.dalrator.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.dalrator.bean.DeviceInstance;
import com.dalrator.bean.UCON;
import com.dalrator.bean.Version;
import com.dalrator.stub.BackendServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A UCON center: registered, polled, named, listed, and its latest firmware.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRequestTest {
    private BackendServer backend;
    /**
     * Shared by all recorders of a test, so DeviceRequest, ReserveRequest and VersionRequest
     * callbacks land in one map keyed by method name.
     */
    private final Map<String, Object> calls = new HashMap<>();
    private DeviceRequest request;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer().start();
        request = new DeviceRequest(RuntimeEnvironment.getApplication(),
                recorder(DeviceRequest.DeviceRequestCallback.class, calls));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void centerIsFoundOnceRegisteredThenNamedListedAndVersioned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        request.getDeviceInstance("PDSN-1");
        // Nothing is registered yet, so the lookup answers with null rather than an error
        // callback.
        assertNull(await(calls, "onGetDeviceByPDSN"));

        backend.registerDevice("PDSN-1", "V1.5.9", "V1.2.0");
        request.getDeviceInstance("PDSN-1");
        DeviceInstance instance = await(calls, "onGetDeviceByPDSN");
        assertEquals("V1.5.9", instance.getVersion());
        assertEquals("V1.2.0", instance.getComVersion());

        UCON named = new UCON();
        named.name = "Bedroom";
        request.updateDevice("PDSN-1", "mobile-1", "", named);
        DeviceInstance updated = await(calls, "onUpdateDeviceInstance");
        assertEquals("PDSN-1", updated.getPdsn());
        new ReserveRequest(app, recorder(ReserveRequest.ReserveRequestCallback.class, calls))
                .getBaseDeviceList("mobile-1", 0, 10);
        List<UCON> centers = await(calls, "onGetDeviceList");
        assertEquals("Bedroom", centers.get(0).name);

        new VersionRequest(app, recorder(VersionRequest.VersionRequestCallback.class, calls))
                .getLatestVersion(0, 0, 0, 4);
        Version latest = await(calls, "onVersionGet");
        // These values come from the backend's version data, not from the V1.5.9 registered above.
        assertEquals("V1.6.1", latest.devWlanVer);
        assertEquals("V1.3.0", latest.devBleVer);
    }

    @Test
    public void unknownCenterOrVersionAndNoServerGiveNothing() throws Exception {
        // This call is made first and never awaited; the check at the end, after the other calls
        // and a pause, shows that no late onVersionGet came.
        new VersionRequest(RuntimeEnvironment.getApplication(),
                recorder(VersionRequest.VersionRequestCallback.class, calls)).getLatestVersion(9, 0, 0, 4);
        request.updateDevice("PDSN-2", "mobile-1", "", new UCON());
        assertNull(await(calls, "onUpdateDeviceInstance"));

        backend.registerDevice("PDSN-2", "V1.6.1", "V1.3.0");
        // The center is registered but unreachable, so the lookup below gives null because the
        // server is down, not because the PDSN is unknown.
        backend.stop();
        request.getDeviceInstance("PDSN-2");
        assertNull(await(calls, "onGetDeviceByPDSN"));
        Thread.sleep(200);
        waitFor(() -> true);
        assertFalse(calls.containsKey("onVersionGet"));
    }
}
