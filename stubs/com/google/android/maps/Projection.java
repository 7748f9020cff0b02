// Stand-in for com.google.android.maps.Projection of the old Google Maps on-device library.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Web Mercator: the world is 256 pixels wide at zoom 0, doubling at each level; the map's centre
 * is at the middle of the view.
 */
public class Projection {

	private static final double MAX_LATITUDE = 85.05112878;

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		GeoPoint c = mapView.getMapCenter();
		double world = worldSize(mapView.getZoomLevel());
		out.x = (int) Math.round((x(in.getLongitudeE6()) - x(c.getLongitudeE6())) * world
				+ mapView.getWidth() / 2);
		out.y = (int) Math.round((y(in.getLatitudeE6()) - y(c.getLatitudeE6())) * world
				+ mapView.getHeight() / 2);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mapView.getMapCenter();
		double world = worldSize(mapView.getZoomLevel());
		double wx = x(c.getLongitudeE6()) + (x - mapView.getWidth() / 2) / world;
		double wy = y(c.getLatitudeE6()) + (y - mapView.getHeight() / 2) / world;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round((wx - 0.5) * 360E6));
	}

	static double worldSize(int zoom) {
		return 256.0 * (1 << zoom);
	}

	/** Share of the world's width, west to east. */
	static double x(int lonE6) {
		return lonE6 / 360E6 + 0.5;
	}

	/** Share of the world's height, north to south. */
	static double y(int latE6) {
		double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latE6 / 1E6)));
		return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
	}
}
