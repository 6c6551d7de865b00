/*
 * Checks RemoteRequest against a local BackendServer. The first test creates a remote instance for
 * a mobile ID, lists it, fetches the remote indexes, creates a remote on the first index, moves it
 * to the second with updateRemote and lists it back. Each step feeds ids from the previous
 * callback into the next call. The second test shows that refused writes answer null or false and
 * that list calls to a stopped server answer null.
 */
package com.dalrator.request;

import static com.dalrator.AppTestSupport.await;
import static com.dalrator.AppTestSupport.recorder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalrator.bean.Remote;
import com.dalrator.bean.RemoteIndex;
import com.dalrator.bean.UCON;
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

@RunWith(RobolectricTestRunner.class)
public class RemoteRequestTest {
    private BackendServer backend;
    private final Map<String, Object> calls = new HashMap<>();
    private RemoteRequest request;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer().start();
        request = new RemoteRequest(RuntimeEnvironment.getApplication(),
                recorder(RemoteRequest.RemoteRequestCallback.class, calls));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void createdInstanceAndRemoteAreListedAndUpdated() throws Exception {
        UCON ucon = new UCON();
        ucon.name = "Living room";
        ucon.rsn = "rsn-1";
        ucon.mobileId = "mobile-1";
        ucon.macAddress = "AA:BB:CC:DD:EE:01";
        request.createRemoteInstance(ucon);
        UCON created = await(calls, "onRemoteInstanceCreated");
        request.getRemoteInstances("mobile-1");
        List<UCON> instances = await(calls, "onRemoteInstanceObtained");
        assertEquals(1, instances.size());
        // isInList is static and matches with the MAC in lower case although the instance was
        // created with it in upper case.
        assertTrue(RemoteRequest.isInList("mobile-1", "aa:bb:cc:dd:ee:01"));

        request.getRemoteIndexList(1, 1, "", "V1.4.1", "");
        List<RemoteIndex> indexes = await(calls, "onRemoteIndexObtained");
        // With these arguments the backend offers two indexes, the first with protocol ac1; the
        // remote below is moved from that one to the second.
        assertEquals(2, indexes.size());
        assertEquals("ac1", indexes.get(0).protocol);

        Remote remote = new Remote();
        remote.name = "AC";
        remote.categoryId = 1;
        remote.remoteInstanceId = created.id;
        remote.remoteIndexId = indexes.get(0).id;
        request.createRemote(remote);
        Remote kept = await(calls, "onRemoteCreated");
        remote.remoteIndexId = indexes.get(1).id;
        // updateRemote takes the remoteId the server gave at creation; the list below shows one
        // remote, so the update changed it in place rather than adding another.
        request.updateRemote(remote, kept.remoteId);
        assertEquals(true, await(calls, "onRemoteUpdated"));

        request.getRemoteList(created.id);
        List<Remote> remotes = await(calls, "onRemoteObtained");
        assertEquals(1, remotes.size());
        assertEquals(kept.remoteId, remotes.get(0).remoteId);
        assertEquals(indexes.get(1).id, remotes.get(0).remoteIndexId);
    }

    @Test
    public void refusedOrUnansweredCallsGiveNullOrFalse() throws Exception {
        Remote remote = new Remote();
        // No instance 99 was created in this test, so creating, then updating, a remote on it is
        // refused.
        remote.remoteInstanceId = 99;
        request.createRemote(remote);
        assertNull(await(calls, "onRemoteCreated"));
        request.updateRemote(remote, 99);
        assertEquals(false, await(calls, "onRemoteUpdated"));
        // A UCON with no fields set is refused as well.
        request.createRemoteInstance(new UCON());
        assertNull(await(calls, "onRemoteInstanceCreated"));

        backend.stop();
        request.getRemoteList(1);
        assertNull(await(calls, "onRemoteObtained"));
        request.getRemoteIndexList(1, 1, "", "V1.4.1", "");
        assertNull(await(calls, "onRemoteIndexObtained"));
    }
}
