/*
 * Drives the UCON settings screen against a local backend, started and stopped around each test,
 * that holds remote instance 7 with one remote in it. The rename is seen in the backend's own
 * instance record. The reset, once confirmed in its dialog, empties the remotes and ends with the
 * saved toast.
 */
package com.dalrator.activity;

import static com.dalrator.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.dalrator.R;
import com.dalrator.bean.UCON;
import com.dalrator.stub.BackendServer;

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
public class UCONSettingsActivityTest {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer().start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void renameAndResetReachTheBackend() throws Exception {
        // The backend record, its remote and the UCON in the intent all share id 7, which is how
        // the screen's calls reach that record.
        JsonObject kept = new JsonObject();
        kept.addProperty("id", 7);
        kept.addProperty("name", "UCON");
        backend.collection("remote_instances").add(kept);
        JsonObject remote = new JsonObject();
        remote.addProperty("remoteId", 1);
        remote.addProperty("remoteInstanceId", 7);
        backend.collection("remotes").add(remote);
        UCON ucon = new UCON();
        ucon.id = 7;
        ucon.name = "UCON";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UCONSettingsActivity.class)
                .putExtra(UCONSettingsActivity.INTENT_KEY_UCON, ucon);
        UCONSettingsActivity activity = Robolectric.buildActivity(UCONSettingsActivity.class, intent).setup().get();

        ((EditText) activity.findViewById(R.id.ucon_name)).setText("Bedroom");
        activity.findViewById(R.id.rename_btn).performClick();
        // The backend changes the same JsonObject the test added, so polling its name field sees
        // the rename.
        waitFor(() -> "Bedroom".equals(kept.get("name").getAsString()));
        assertEquals("Bedroom", kept.get("name").getAsString());

        activity.findViewById(R.id.reset_btn).performClick();
        // The latest dialog is the reset confirmation, and its confirm button is what sends the
        // reset.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        waitFor(() -> backend.collection("remotes").isEmpty());
        assertTrue(backend.collection("remotes").isEmpty());
        // Checked after the remotes emptied, so the latest toast is the one shown for the reset.
        assertEquals(activity.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
    }
}
