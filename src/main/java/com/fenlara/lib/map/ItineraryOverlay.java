/*
 * Draws every itinerary as a stroked path on each map redraw, projecting its geo points to screen
 * pixels anew so the lines follow panning and zooming.
 */
package com.fenlara.lib.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.fenlara.lib.data.Itinerary;

import java.util.ArrayList;

/**
 * Draws each itinerary as a line through its points, in its colour, alpha and thickness.
 */
public class ItineraryOverlay extends Overlay {

	private final ArrayList<Itinerary> itineraries;

	public ItineraryOverlay(ArrayList<Itinerary> itineraries) {
		this.itineraries = itineraries;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		Point p = new Point();
		for (Itinerary itinerary : itineraries) {
			ArrayList<GeoPoint> points = itinerary.getGeoPointList();
			Path path = new Path();
			for (int i = 0; i < points.size(); i++) {
				mapView.getProjection().toPixels(points.get(i), p);
				// The first point starts the path and each later one extends it; a list with no
				// points gives an empty path that draws nothing.
				if (i == 0) {
					path.moveTo(p.x, p.y);
				} else {
					path.lineTo(p.x, p.y);
				}
			}
			// Packs alpha into the top byte over the RGB colour: alpha 128 with colour 0xFF0000
			// gives 0x80FF0000, half-transparent red.
			paint.setColor((itinerary.alpha & 0xFF) << 24 | (itinerary.color & 0xFFFFFF));
			paint.setStrokeWidth(itinerary.thickness);
			canvas.drawPath(path, paint);
		}
	}
}
