/*
 * Checks that FetchRemoteBinRequest stores a binary served by a local BackendServer under
 * FileUtils.UCON_BIN_PATH and reports the File through onSuccess. A missing binary, an older UCON
 * version or a stopped server each end in onFailure, which carries the URL for the first two.
 */
package com.dalrator.request;

import static com.dalrator.AppTestSupport.await;
import static com.dalrator.AppTestSupport.recorder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrator.stub.BackendServer;
import com.dalrator.utils.Constants;
import com.dalrator.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FetchRemoteBinRequestTest {
    private BackendServer backend;
    private final Map<String, Object> calls = new HashMap<>();

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer().start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * execute("") starts the download; its result lands in calls under onSuccess or onFailure.
     */
    private void fetch(String protocol, String remote, String version) {
        new FetchRemoteBinRequest(1, remote, protocol, version,
                recorder(FetchRemoteBinRequest.DownloadRequestCallback.class, calls)).execute("");
    }

    @Test
    public void binaryIsDownloadedIntoTheBinaryFolder() throws Exception {
        fetch("ac1", "101", "V1.4.1");
        File file = await(calls, "onSuccess");
        // The stored name is "ykir_", the protocol, "_" and the remote: ac1 and 101 give
        // ykir_ac1_101.
        assertEquals(new File(FileUtils.UCON_BIN_PATH, "ykir_ac1_101"), file);
        byte[] served = BackendServer.class.getClassLoader().getResourceAsStream("rbc/ykir_ac1_101").readAllBytes();
        assertArrayEquals(served, FileUtils.getByteArrayFromFile(file.getPath()));
    }

    @Test
    public void missingBinaryOlderUCONOrNoServerFail() throws Exception {
        fetch("ac1", "999", "V1.4.1");
        assertEquals(Constants.REMOTE_PROTOCOL_DOWNLOAD_URL_II + "ac1_999", await(calls, "onFailure"));
        fetch("ac1", "101", "V1.3.0");
        String olderUrl = await(calls, "onFailure");
        // V1.3.0 takes the REMOTE_PROTOCOL_DOWNLOAD_URL base where V1.4.1 above took
        // REMOTE_PROTOCOL_DOWNLOAD_URL_II, so the version picks the path.
        assertTrue(olderUrl.startsWith(Constants.REMOTE_PROTOCOL_DOWNLOAD_URL));

        backend.stop();
        fetch("ac1", "101", "V1.4.1");
        await(calls, "onFailure");
    }
}
