/*
 * Runs the app once under Robolectric and prints what each stage produced instead of asserting it.
 * The application starts with the BLE binder already registered, binds the phone to a user and,
 * once a GPS fix arrives, reports the phone; both show up as records in the backend's collections.
 * The launcher screen then loads one remote, and its visible texts and drawn pixels are captured.
 * Last, the decode service turns downloaded AC and TV files into IR patterns.
 */
package com.dalrator;

import static com.dalrator.AppTestSupport.waitFor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.dalrator.activity.YKMainActivity;
import com.dalrator.bean.jnibean.JNIACStatus;
import com.dalrator.bean.jnibean.JNITemperatureRange;
import com.dalrator.request.FetchRemoteBinRequest;
import com.dalrator.service.BLEService;
import com.dalrator.service.DecodeService;
import com.dalrator.stub.BackendServer;
import com.dalrator.utils.Constants;
import com.dalrator.utils.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric with the backend stand-in, opens the launcher, prints the
 * texts it shows and saves a picture of it as target/YKMainActivity.png; then decodes an AC and a
 * TV IR code from the backend through DecodeService. Run it with mvn test -Dtest=StartApp (see
 * README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApp.BLEBoundApplication.class)
public class StartApp {

    /**
     * The app as Android starts it: Robolectric holds BLEService's binder before
     * UCONApplication.onCreate binds the service, so the bind hands it over as Android would.
     */
    public static class BLEBoundApplication extends UCONApplication {
        @Override
        public void onCreate() {
            Intent intent = new Intent(this, BLEService.class);
            // The service is created and asked for its binder here, because Robolectric does not
            // create a service for a bindService call by itself.
            IBinder binder = Robolectric.buildService(BLEService.class, intent).create().get().onBind(intent);
            // Registering the binder under BLEService's component name makes a later bindService
            // for that component connect with it.
            Shadows.shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, BLEService.class), binder);
            // This has to come after the registration, because super.onCreate is where the service
            // gets bound.
            super.onCreate();
        }
    }

    private static BackendServer backend;

    /** Before the application starts, which binds the mobile at once. */
    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new BackendServer().start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void start() throws Exception {
        UCONApplication app = (UCONApplication) RuntimeEnvironment.getApplication();
        System.out.println("UCON " + Constants.USER_AGENT + " started, backend " + Constants.URL_BASE);
        // Nothing in the test triggers the user bind, because the application sends it at start. A
        // record in user_mobiles shows it arrived; waitFor stops after about 10 s without failing.
        waitFor(() -> !backend.collection("user_mobiles").isEmpty());
        System.out.println("mobile bound to user: " + backend.collection("user_mobiles"));
        System.out.println("BLE service bound: " + (app.getBLEServiceBinder() != null));
        // The fix is fed through the location manager's shadow. The app answers it by reporting
        // the phone, which then appears in the mobiles collection.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        Shadows.shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        waitFor(() -> !backend.collection("mobiles").isEmpty());
        System.out.println("mobile reported: " + backend.collection("mobiles"));

        showMainScreen(app);
        decodeIR();
    }

    /** Opens the launcher on a phone for which the backend keeps one UCON remote. */
    private void showMainScreen(UCONApplication app) throws Exception {
        // The mobileId field ties this record to the phone, so the main screen's request for this
        // phone's remotes returns it.
        JsonObject ucon = new JsonObject();
        ucon.addProperty("id", 1);
        ucon.addProperty("name", "Living room");
        ucon.addProperty("mobileId", SystemUtils.getMobileId(app));
        backend.collection("remote_instances").add(ucon);
        System.out.println("the backend keeps the UCON remote " + ucon + " for this phone");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start, post-create, resume and visible, so the window has a laid-out
        // view tree to read and draw.
        Activity main = Robolectric.buildActivity(YKMainActivity.class, launch).setup().get();
        ListView ucons = (ListView) main.findViewById(R.id.ucon_list);
        // Rows appear only once the backend's answer reaches the list, so the text capture and the
        // picture both wait for the first row.
        waitFor(() -> ucons.getChildCount() > 0);
        View screen = main.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        System.out.println("main screen (" + main.getClass().getSimpleName() + ") shows: " + texts);

        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes drawing into
        // the canvas produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target", main.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot (" + bitmap.getWidth() + "x" + bitmap.getHeight() + "): " + png);
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Buttons and EditTexts are TextViews too, so their labels and contents are gathered as
        // well; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Downloads an AC and a TV IR code from the backend and has the native decoder use them. */
    private void decodeIR() throws Exception {
        // The service is created directly and its LocalBinder hands back the service object, so
        // the decoder is called without any bind.
        DecodeService decode = ((DecodeService.LocalBinder) Robolectric.buildService(DecodeService.class)
                .create().get().onBind(new Intent())).getServerInstance();

        // download returns null when the request fails, and then the next line throws.
        File ac = download("ac1", "101");
        decode.acLibOpen(ac.getPath());
        int modes = decode.acGetSupportedMode();
        // The supported modes come as a bit mask and the lowest set bit is taken, e.g. mask 0x6
        // gives mode 1; a mask of 0 would give 32.
        int mode = Integer.numberOfTrailingZeros(modes);
        JNITemperatureRange range = decode.acGetTemperatureRange(mode);
        JNIACStatus status = new JNIACStatus();
        status.acPower = 1;
        status.acMode = mode;
        status.acTemp = range.tempMin;
        int[] acPattern = decode.acLibControl(status, 0);
        decode.acLibClose();
        System.out.println("IR decode, AC " + ac.getName() + " (" + ac.length() + " bytes): mode mask 0x"
                + Integer.toHexString(modes) + ", mode " + mode + " takes " + range.tempMin + "-" + range.tempMax
                + " °C, on at " + range.tempMin + " °C is a pattern of " + acPattern.length + " durations");

        File tv = download("tv1", "201");
        decode.tvLibOpen(tv.getPath());
        int[] power = decode.tvLibControl(Constants.KEY.POWER);
        int[] mute = decode.tvLibControl(Constants.KEY.MUTE);
        decode.tvLibClose();
        System.out.println("IR decode, TV " + tv.getName() + " (" + tv.length() + " bytes): power is a pattern of "
                + power.length + " durations, mute of " + mute.length);
    }

    private static File download(String protocol, String remote) throws Exception {
        // One-element arrays let the anonymous callback hand back its result. done is set on
        // failure too, so the wait ends and null is returned.
        File[] result = new File[1];
        boolean[] done = new boolean[1];
        new FetchRemoteBinRequest(0, remote, protocol, "V1.6.1", new FetchRemoteBinRequest.DownloadRequestCallback() {
            @Override
            public void onSuccess(File file) {
                result[0] = file;
                done[0] = true;
            }

            @Override
            public void onFailure(String url) {
                done[0] = true;
                System.out.println("download failed: " + url);
            }
        }).execute("");
        // waitFor idles the main looper between checks, so callbacks posted there can run; after a
        // time-out result is still null.
        waitFor(() -> done[0]);
        return result[0];
    }
}
