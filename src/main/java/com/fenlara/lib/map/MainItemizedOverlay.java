/*
 * Markers for guide items whose open balloon, when tapped, asks the map activity to show the item
 * behind the marker.
 */
package com.fenlara.lib.map;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.fenlara.lib.app.MainMapActivity;

/**
 * Item markers whose balloon opens the item's screen.
 */
public class MainItemizedOverlay extends GenericItemizedOverlay<MainOverlayItem> {

	private final MainMapActivity mainMapActivity;

	public MainItemizedOverlay(Drawable marker, MapView mapView, MainMapActivity mainMapActivity) {
		super(marker, mapView);
		this.mainMapActivity = mainMapActivity;
	}

	@Override
	protected boolean onBalloonTap(int index, MainOverlayItem item) {
		// Returning true marks the tap as handled.
		mainMapActivity.showItem(item.getItem());
		return true;
	}
}
