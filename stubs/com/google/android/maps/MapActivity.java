// Stand-in for com.google.android.maps.MapActivity of the old Google Maps on-device library.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
