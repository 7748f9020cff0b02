package com.fenlara.lib.map;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;

import java.util.ArrayList;

/**
 * Markers that show a balloon with the title and snippet of the tapped one. One balloon is open on
 * the map at a time; a tap on the map beside the markers closes it.
 */
public abstract class GenericItemizedOverlay<T extends OverlayItem> extends ItemizedOverlay<T> {

	private final MapView mapView;
	private final ArrayList<T> overlays = new ArrayList<T>();
	private View balloon;
	private int balloonBottomOffset;

	public GenericItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		// Puts the bottom centre of the marker on the item's point.
		super(boundCenterBottom(defaultMarker));
		this.mapView = mapView;
	}

	public void addOverlay(T item) {
		overlays.add(item);
		// populate must follow every change to the list; ItemizedOverlay reads the items through
		// size and createItem.
		populate();
	}

	@Override
	protected T createItem(int i) {
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}

	/** Pixels the balloon is raised above the item's point, e.g. the marker's height. */
	public void setBalloonBottomOffset(int pixels) {
		balloonBottomOffset = pixels;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// super returns true when a marker was hit, and then calls onTap(int). A miss closes the
		// open balloon.
		boolean tapped = super.onTap(p, mapView);
		if (!tapped) {
			hideBalloon();
		}
		return tapped;
	}

	@Override
	protected boolean onTap(final int index) {
		// Closes the balloons of every overlay of this kind on the map, so only one stays open
		// map-wide.
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay instanceof GenericItemizedOverlay) {
				((GenericItemizedOverlay<?>) overlay).hideBalloon();
			}
		}
		final T item = getItem(index);
		// Inflated without attaching: it is added below with MapView.LayoutParams that pin it to
		// the item's point.
		balloon = LayoutInflater.from(mapView.getContext()).inflate(R.layout.balloon, mapView, false);
		((TextView) balloon.findViewById(R.id.title)).setText(item.getTitle());
		TextView snippet = (TextView) balloon.findViewById(R.id.snippet);
		snippet.setText(item.getSnippet());
		// An empty snippet is hidden so the balloon shows no blank line.
		snippet.setVisibility(TextUtils.isEmpty(item.getSnippet()) ? View.GONE : View.VISIBLE);
		// The negative translation raises the balloon above the marker instead of over it.
		balloon.setTranslationY(-balloonBottomOffset);
		balloon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Index and item are those of the marker tapped when the balloon opened.
				onBalloonTap(index, item);
			}
		});
		mapView.addView(balloon, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		return true;
	}

	/**
	 * Does nothing when no balloon is open.
	 */
	public void hideBalloon() {
		if (balloon != null) {
			mapView.removeView(balloon);
			balloon = null;
		}
	}

	/** Called when the open balloon of the item at index is tapped. */
	protected abstract boolean onBalloonTap(int index, T item);
}
