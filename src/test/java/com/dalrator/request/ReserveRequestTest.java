/*
 * Checks ReserveRequest against a local BackendServer on which PDSN-1 is registered before each
 * test. The first test puts a remote record straight into the server's remotes collection and
 * reads its protocol and remote back. It then takes a subscription through its whole life:
 * created, listed by mobile ID, given a new time and deleted. The second test shows that refused
 * calls, and calls to a stopped server, each report through their own error callback rather than a
 * null result.
 */
package com.dalrator.request;

import static com.dalrator.AppTestSupport.await;
import static com.dalrator.AppTestSupport.recorder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.dalrator.bean.RemoteInfo;
import com.dalrator.bean.Subscription;
import com.dalrator.stub.BackendServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReserveRequestTest {
    private BackendServer backend;
    private final Map<String, Object> calls = new HashMap<>();
    private ReserveRequest request;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer().start();
        // The subscriptions name this PDSN; PDSN-UNKNOWN, which is never registered, is refused in
        // the second test.
        backend.registerDevice("PDSN-1", "V1.6.1", "V1.3.0");
        request = new ReserveRequest(RuntimeEnvironment.getApplication(),
                recorder(ReserveRequest.ReserveRequestCallback.class, calls));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** A subscription as YKReserveActivity and its settings fragments build it. */
    private static JSONObject subscription(String time) throws Exception {
        // Every value goes in as a string; the history hands category_id back as the number 1 and
        // remote_no as "7".
        return new JSONObject().put("sub_time", time).put("remote_keys", "0,10,1,0,0")
                .put("category_id", "1").put("remote_name", "AC").put("remote_no", "7")
                .put("mobile_id", "mobile-1").put("device_pdsn", "PDSN-1");
    }

    @Test
    public void subscriptionIsCreatedListedUpdatedAndDeleted() throws Exception {
        JsonObject remote = new JsonObject();
        remote.addProperty("remoteId", 7);
        remote.addProperty("remoteIndexId", 2);
        backend.collection("remotes").add(remote);
        request.getGetRemoteInfo(7, "2");
        RemoteInfo info = await(calls, "onGetRemoteInfo");
        // Remote record 7 on index 2 reads back as protocol ac1 and remote 102, the same naming
        // FetchRemoteBinRequest gives its stored binary.
        assertEquals("ykir_ac1_102", "ykir_" + info.getProtocol() + "_" + info.getRemote());

        request.createReserve("PDSN-1", "tokentmp", subscription("08:30"));
        await(calls, "onCreateReserve");
        request.getReserveHistory("mobile-1");
        List<Subscription> history = await(calls, "onGetReserveHistory");
        Subscription kept = history.get(0);
        assertEquals(1, kept.getCategory_id());
        assertEquals("7", kept.getRemote_no());
        assertEquals("PDSN-1", kept.getDevice_pdsn());

        // The id comes from the history, since createReserve's callback is only awaited, not read.
        request.updateSubscription(kept.getId(), subscription("21:00"));
        await(calls, "onUpdateReserve");
        request.getReserveHistory("mobile-1");
        history = await(calls, "onGetReserveHistory");
        assertEquals("21:00", history.get(0).getSub_time());

        request.deleteSubscription(kept.getId());
        await(calls, "onDeleteSubscription");
        request.getReserveHistory("mobile-1");
        // After the delete the history is an empty list, not null or an error.
        assertTrue(((List<?>) await(calls, "onGetReserveHistory")).isEmpty());
    }

    @Test
    public void refusedOrUnansweredCallsReportErrors() throws Exception {
        request.createReserve("PDSN-UNKNOWN", "tokentmp", subscription("08:30"));
        await(calls, "onCreateReserveError");
        request.updateSubscription(99, subscription("08:30"));
        await(calls, "onUpdateReserveError");
        request.deleteSubscription(99);
        await(calls, "onDeleteSubscriptionError");
        request.getGetRemoteInfo(99, "2");
        await(calls, "onGetRemoteInfoError");

        backend.stop();
        request.getBaseDeviceList("mobile-1", 0, 10);
        await(calls, "onGetBaseDeviceError");
        request.getReserveHistory("mobile-1");
        await(calls, "onGetReserveHistoryError");
    }
}
