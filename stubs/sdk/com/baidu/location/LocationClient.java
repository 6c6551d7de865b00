/*
 * Stand-in for the Baidu location SDK, which no registry serves: the client over Android's
 * LocationManager. Fixes come from the GPS provider when openGps is set, else from the network
 * provider, in WGS84 whatever coordinate type is asked for. Without location permission one
 * TypeServerError location is reported.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * start subscribes the single LocationManager listener until stop, and repeated starts do nothing.
 * Each fix is tagged GPS or network by its provider. With a scanSpan below 1000, updates stop
 * before the fix is reported, so only one fix arrives. Listeners are called over a copy of the
 * list.
 */
public final class LocationClient {
	private static final String TAG = "LocationClient";

	private final LocationManager mLocationManager;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted = false;

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			int type = LocationManager.GPS_PROVIDER.equals(location.getProvider())
					? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
			if (mOption.scanSpan < 1000) {
				stop();
			}
			report(new BDLocation(type, location.getLatitude(), location.getLongitude()));
		}
	};

	public LocationClient(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		if (mStarted) {
			return;
		}
		String provider = mOption.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		try {
			mLocationManager.requestLocationUpdates(provider, Math.max(mOption.scanSpan, 0), 0,
					mLocationListener, Looper.getMainLooper());
			mStarted = true;
		} catch (SecurityException e) {
			Log.w(TAG, "no location permission");
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					report(new BDLocation(BDLocation.TypeServerError, 0, 0));
				}
			});
		}
	}

	public void stop() {
		if (mStarted) {
			mLocationManager.removeUpdates(mLocationListener);
			mStarted = false;
		}
	}

	private void report(BDLocation location) {
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
			listener.onReceiveLocation(location);
		}
	}
}
