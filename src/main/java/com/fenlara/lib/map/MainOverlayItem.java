package com.fenlara.lib.map;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.fenlara.lib.data.BaseItem;

/**
 * A marker at an item's position, with its title and summary.
 */
public class MainOverlayItem extends OverlayItem {

	private final BaseItem item;

	public MainOverlayItem(BaseItem item) {
		// GeoPoint takes microdegrees, rounded rather than truncated. For example, latitude
		// 36.6777 becomes 36677700.
		super(new GeoPoint((int) Math.round(item.latitude * 1E6), (int) Math.round(item.longitude * 1E6)),
				item.title, item.summary);
		this.item = item;
	}

	public BaseItem getItem() {
		return item;
	}
}
