package com.fenlara.lib.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Keeps the device's position fresh for the map.
 */
public class LocationHelper {

	private static final String TAG = "LocationHelper";

	/** The fix lands in the providers' last known location; nothing else is done with it. */
	private static final LocationListener LISTENER = new LocationListener() {
		public void onLocationChanged(Location location) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	/** Asks every enabled provider for one update. */
	public static void requestLocationOnce(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			// Only enabled providers. With none, nothing is requested.
			for (String provider : manager.getProviders(true)) {
				// The main looper delivers the callback on the UI thread, whatever thread calls
				// this.
				manager.requestSingleUpdate(provider, LISTENER, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			Log.e(TAG, "No location permission: " + e.getMessage());
		}
	}

	/** The newest known fix, or null. */
	public static Location getLocation(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		try {
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				// The newest fix by getTime wins; on a tie the earlier provider's fix stays.
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			}
		} catch (SecurityException e) {
			Log.e(TAG, "No location permission: " + e.getMessage());
		}
		return newest;
	}
}
