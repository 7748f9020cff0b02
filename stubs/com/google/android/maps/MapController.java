// Stand-in for com.google.android.maps.MapController of the old Google Maps on-device library.
package com.google.android.maps;

public class MapController {

	private final MapView mapView;
	/** A span asked for before the view had a size; 0 when none waits. */
	private int pendingLatSpanE6, pendingLonSpanE6;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setZoom(int zoom) {
		pendingLatSpanE6 = 0;
		mapView.setView(mapView.getMapCenter(), zoom);
	}

	/** Moves the centre at once. */
	public void animateTo(GeoPoint point) {
		// Unlike this stub, the library animates the move.
		mapView.setView(point, mapView.getZoomLevel());
	}

	/**
	 * Zooms as far in as the span still fits the view, measured around the map's centre.
	 * Without a size yet, the span is applied when the view gets one.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int w = mapView.getWidth();
		int h = mapView.getHeight();
		if (w == 0 || h == 0) {
			pendingLatSpanE6 = latSpanE6;
			pendingLonSpanE6 = lonSpanE6;
			return;
		}
		pendingLatSpanE6 = 0;
		int lat = mapView.getMapCenter().getLatitudeE6();
		double x = lonSpanE6 / 360E6;
		double y = Projection.y(lat - latSpanE6 / 2) - Projection.y(lat + latSpanE6 / 2);
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM
				&& (x * Projection.worldSize(zoom) > w || y * Projection.worldSize(zoom) > h)) {
			zoom--;
		}
		mapView.setView(mapView.getMapCenter(), zoom);
	}

	void applyPendingSpan() {
		if (pendingLatSpanE6 != 0) {
			zoomToSpan(pendingLatSpanE6, pendingLonSpanE6);
		}
	}
}
