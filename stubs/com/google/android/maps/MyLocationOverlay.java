// Stand-in for com.google.android.maps.MyLocationOverlay of the old Google Maps on-device library.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;


/**
 * Follows the device's position through the LocationManager and draws a dot there.
 */
public class MyLocationOverlay extends Overlay {

	private static final String TAG = "MyLocationOverlay";

	private final LocationManager locationManager;
	private final MapView mapView;
	private Location fix;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			fix = location;
			mapView.invalidate();
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Asks every enabled provider for updates and takes the newest last known fix at once. */
	public void enableMyLocation() {
		// The library's version returns whether a provider was enabled, while this one returns
		// nothing.
		try {
			for (String provider : locationManager.getProviders(true)) {
				locationManager.requestLocationUpdates(provider, 1000, 0, listener);
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && (fix == null || last.getTime() > fix.getTime())) {
					fix = last;
				}
			}
		} catch (SecurityException e) {
			Log.e(TAG, "No location permission: " + e.getMessage());
		}
	}

	/** Stops the updates that enableMyLocation asked for. */
	public void disableMyLocation() {
		locationManager.removeUpdates(listener);
	}

	/** The newest fix, or null when there is none. */
	public GeoPoint getMyLocation() {
		if (fix == null) {
			return null;
		}
		return new GeoPoint((int) Math.round(fix.getLatitude() * 1E6),
				(int) Math.round(fix.getLongitude() * 1E6));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint p = getMyLocation();
		if (p != null) {
			Point at = mapView.getProjection().toPixels(p, new Point());
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLUE);
			canvas.drawCircle(at.x, at.y, 8 * mapView.getResources().getDisplayMetrics().density,
					paint);
		}
	}
}
