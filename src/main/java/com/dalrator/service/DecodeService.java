/*
 * Exposes routines from the native "uconDecode" library to clients in the same process through a
 * bound Android service. A client binds, casts the returned IBinder to LocalBinder and calls
 * getServerInstance to reach this object. It then calls the public wrappers, each of which logs
 * its own name through the package's Log class and passes its arguments straight to a private
 * native method. The wrappers form three groups, AC, TV and BLE central, and each group has an
 * open call that takes a file name, some query or control calls, and a close call.
 */
package com.dalrator.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dalrator.UCONApplication;
import com.dalrator.bean.jnibean.JNIACStatus;
import com.dalrator.bean.jnibean.JNIBCCommands;
import com.dalrator.bean.jnibean.JNITemperatureRange;

public class DecodeService extends Service {
	private static final String TAG = DecodeService.class.getSimpleName();

	/**
	 * One binder instance is created with the service, and every onBind call returns that same
	 * instance.
	 */
	IBinder mBinder = new LocalBinder();
	private UCONApplication mApp;

	/**
	 * Hands callers a direct reference to the running service rather than a cross-process proxy,
	 * so the cast to LocalBinder only works for clients in the same process.
	 */
	public class LocalBinder extends Binder {
		public DecodeService getServerInstance() {
			return DecodeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		// This Log is com.dalrator.service.Log from the same package, not android.util.Log.
		Log.d(TAG, "onCreate");
		super.onCreate();
		// The cast throws ClassCastException unless the manifest's application class is
		// UCONApplication or a subclass of it.
		mApp = (UCONApplication) getApplication();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The value 0 equals Service.START_STICKY_COMPATIBILITY; the intent is ignored.
		return 0;
	}

	/**
	 * Returns what the native open returns, 0 when the file was opened.
	 */
	public int acLibOpen(String fileName) {
		Log.d(TAG, "acLibOpen");
		return irdaACLibOpen(fileName);
	}

	/**
	 * Passes the status object and limit unchanged and returns the int array built on the native
	 * side.
	 */
	public int[] acLibControl(JNIACStatus status, int limit) {
		Log.d(TAG, "acLibControl");
		return irdaACControl(status, limit);
	}

	/**
	 * Returns the object that the native code constructs for the given mode value.
	 */
	public JNITemperatureRange acGetTemperatureRange(int mode) {
		Log.d(TAG, "acGetTemperatureRange");
		return irdaACGetTemperatureRange(mode);
	}

	public int acGetSupportedMode() {
		Log.d(TAG, "acGetSupportedMode");
		return irdaACGetSupportedMode();
	}

	public int acGetSupportedWindSpeed(int mode) {
		Log.d(TAG, "acGetSupportedWindSpeed");
		return irdaACGetSupportedWindSpeed(mode);
	}

	public int acGetSupportedSwing(int mode) {
		Log.d(TAG, "acGetSupportedSwing");
		return irdaACGetSupportedSwing(mode);
	}

	public void acLibClose() {
		Log.d(TAG, "acLibClose");
		irdaACLibClose();
	}

	public int tvLibOpen(String fileName) {
		Log.d(TAG, "tvLibOpen");
		return irdaTVLibOpen(fileName);
	}

	/**
	 * Like acLibControl, this returns the native int array for a single key value.
	 */
	public int[] tvLibControl(int key) {
		Log.d(TAG, "tvLibControl");
		return irdaTVControl(key);
	}

	public void tvLibClose() {
		Log.d(TAG, "tvLibClose");
		irdaTVLibClose();
	}

	public int bleCentralLibOpen(String fileName) {
		Log.d(TAG, "bleCentralLibOpen");
		return bcLibOpen(fileName);
	}

	public JNIBCCommands bleCentralGetConnAck() {
		Log.d(TAG, "bleCentralGetConnAck");
		return bcGetConnAck();
	}

	/**
	 * The key is passed through unchanged to bcGetCommand.
	 */
	public JNIBCCommands bleCentralGetCommand(int key) {
		Log.d(TAG, "bleCentralGetCommand");
		return bcGetCommand(key);
	}

	public void bleCentralLibClose() {
		Log.d(TAG, "bleCentralLibClose");
		bcLibClose();
	}

	// ========================for AC=======================
	private native int irdaACLibOpen(String file); // AC open context

	private native int[] irdaACControl(JNIACStatus status, int limit);

	private native JNITemperatureRange irdaACGetTemperatureRange(int mode);

	private native void irdaACLibClose();// Closecontext

	private native int irdaACGetSupportedMode();

	private native int irdaACGetSupportedWindSpeed(int mode);

	private native int irdaACGetSupportedSwing(int mode);

	// =========================for TV===========================
	private native int irdaTVLibOpen(String filename);

	private native int[] irdaTVControl(int key);

	private native void irdaTVLibClose();

	// ========================for BLE central======================
	private native int bcLibOpen(String DBFileName);

	private native JNIBCCommands bcGetConnAck();

	private native JNIBCCommands bcGetCommand(int integer);

	private native void bcLibClose();

	private native String bcGetDeviceName();

	private native int bcGetNeedConnAck();

	private native int[] bcGetValidKeys();

	// JNI Load
	static {
		// Runs when the class is initialized, before any native method here can be invoked; if the
		// library cannot be found, loading fails with UnsatisfiedLinkError.
		System.loadLibrary("uconDecode");
	}

}
