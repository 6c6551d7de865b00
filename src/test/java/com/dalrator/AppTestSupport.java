package com.dalrator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.dalrator.ble.BLEManager;
import com.dalrator.service.BLEService;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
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
     * A callback of the given interface that puts each call's first argument (null for none) in
     * calls, under the method's name.
     */
    public static <T> T recorder(Class<T> type, Map<String, Object> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> calls.put(method.getName(), args == null ? null : args[0])));
    }

    /** Waits for the call that recorder keeps under the name and takes its argument. */
    @SuppressWarnings("unchecked")
    public static <T> T await(Map<String, Object> calls, String name) throws InterruptedException {
        waitFor(() -> calls.containsKey(name));
        Assert.assertTrue(name + " was not called", calls.containsKey(name));
        return (T) calls.remove(name);
    }

    /**
     * Bluetooth on, with the permissions a user grants, and the app's BLE service connected.
     */
    public static BLEService bluetoothOn(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BLEManager.mBTOn = true;
        return connectBLEService(app);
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
