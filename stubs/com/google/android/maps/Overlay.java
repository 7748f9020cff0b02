// Stand-in for com.google.android.maps.Overlay of the old Google Maps on-device library.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** True when the tap was handled; the overlays below then do not get it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
