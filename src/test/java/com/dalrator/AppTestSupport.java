package com.dalrator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.dalrator.service.BLEService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * What the tests need beside the stand-ins.
 */
public class AppTestSupport {

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Does what Android does for the app's start and Robolectric does not: the BLEService that
     * the application started is created, and the connections bound to it are connected.
     */
    public static BLEService connectBLEService(Application app) {
        Intent intent = new Intent(app, BLEService.class);
        BLEService service = Robolectric.buildService(BLEService.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(new ComponentName(app, BLEService.class), binder);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }
}
