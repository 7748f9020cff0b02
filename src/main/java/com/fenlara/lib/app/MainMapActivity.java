/*
 * Shows points of interest and itineraries on a Google Maps view hosted inside a MainActivity
 * parent. onCreate picks the content in this order: from the parent's previously shown list, item
 * or image grid activity, and failing that from the launching intent's serializable extras.
 * storeToIntent writes content found the first way back into the intent. onResume empties the
 * overlay list and redraws it from the baseItemList and itineraries fields, adds a fresh location
 * overlay, and fits the viewport through resetViewportBounds. A result from the category picker
 * replaces the fields in onActivityResult and refits the view.
 */
package com.fenlara.lib.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.ItemTabActivity;
import com.fenlara.lib.MainActivity;
import com.fenlara.lib.data.BaseItem;
import com.fenlara.lib.data.BaseItemList;
import com.fenlara.lib.data.DbGenerator;
import com.fenlara.lib.data.Item;
import com.fenlara.lib.data.Itinerary;
import com.fenlara.lib.imageutil.ImageCache;
import com.fenlara.lib.imageutil.ImageFetcher;
import com.fenlara.lib.map.GenericItemizedOverlay;
import com.fenlara.lib.map.ItineraryOverlay;
import com.fenlara.lib.map.MainItemizedOverlay;
import com.fenlara.lib.map.MainOverlayItem;
import com.fenlara.lib.util.AssetHelper;
import com.fenlara.lib.util.LocationHelper;
import com.fenlara.lib.util.Log;
import com.fenlara.lib.widget.GenericListActivity;
import com.fenlara.lib.widget.NavBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMapActivity extends MapActivity {

	/**
	 * Intent extra keys, also read from the picker's result: a serialized BaseItemList and a
	 * serialized ArrayList of Itinerary.
	 */
	public static final String EXTRA_MAPCONTENT = "com.fenlara.extra.mapcontent";
	public static final String EXTRA_ITINERARY = "com.fenlara.extra.itinerary";

	private static final String TAG = "Map";
	/**
	 * These double as indexes into the map_types string array, so that array must list the plain
	 * map at index 0 and satellite at index 1.
	 */
	private static final int STYLE_MAP = 0;
	private static final int STYLE_SATELLITE = 1;

	private MapView mapView;
	private MyLocationOverlay myLocationOverlay;

	private AssetHelper assetHelper;
	private Drawable drawable;

	/**
	 * Bounding box in microdegrees (degrees times 1E6), reset and rebuilt on every
	 * resetViewportBounds call.
	 */
	private int minLatitude, maxLatitude, minLongitude, maxLongitude;
	/**
	 * Current content, kept in fields so onResume can redraw it after the overlay list is cleared.
	 */
	private BaseItemList baseItemList = null;
	private ArrayList<Itinerary> itineraries = null;
	private ImageFetcher imageFetcher;
	/**
	 * Request code for the category picker; it is not assigned in this class, so the value passed
	 * is 0.
	 */
	private int requestCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Map onCreate, savedState: " + savedInstanceState);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_map);

		assetHelper = AssetHelper.getInstance(this);

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, null);
		cacheParams.setMemCacheSizePercent(0.1f); // Set memory cache to 10% of app memory

		// The ImageFetcher loads images in a background thread
		imageFetcher = new ImageFetcher(this, getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_gallery));
		imageFetcher.addImageCache(null, cacheParams);

        NavBar topBar = (NavBar) findViewById(R.id.topbar);
        topBar.setLeftBtnAction(myLocationClickListener);
        topBar.setRightBtnAction(pickCategoryClickListener);

		// Check config for hidden topbar
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The options arrive as a JSON string and only styleId is read here; a parse error is
		// logged and the top bar stays visible.
		if (extras != null && extras.containsKey("com.fenlara.extra.options")) {
			try {
				JSONObject json = new JSONObject(extras.getString("com.fenlara.extra.options"));
				Log.d(TAG, "Got options: " + json.toString(2));
				String styleId = json.optString("styleId");
				if (styleId.equals(getResources().getString(R.string.layout_hiddennavbar_style_id))) {
					topBar.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				Log.e(TAG, "Error parsing tabs config.json: " + e.getMessage());
			}
		}

		((Button) findViewById(R.id.typebtn)).setOnClickListener(mapTypeClickListener);

        mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);

		// Take the items to show from the previously shown activity, if any
		Activity previous = ((MainActivity) getParent()).getPrevious();
		// The cast requires the hosting parent to be a MainActivity; previous is null when nothing
		// was shown before this tab.
		if (previous != null) {
			Log.d(TAG, "Checking for items in previous: " + previous);
			// isAssignableFrom accepts any subclass of GenericListActivity, while the next branch
			// compares exact classes, so subclasses of ItemTabActivity or ImageGrid match neither
			// branch.
			if (GenericListActivity.class.isAssignableFrom(previous.getClass())) {
				baseItemList = ((GenericListActivity) previous).getList();
				itineraries = ((GenericListActivity) previous).getItineraries();
			} else if (ItemTabActivity.class.equals(previous.getClass()) || ImageGrid.class.equals(previous.getClass())) {
				Item item;
				if (ImageGrid.class.equals(previous.getClass())) {
					item = ((ImageGrid) previous).getItem();
					itineraries = ((ImageGrid) previous).getItineraries();
				} else {
					item = ((ItemTabActivity) previous).getItem();
					itineraries = ((ItemTabActivity) previous).getItineraries();
				}
				// A single item becomes a one-element list only when it is a point of interest;
				// otherwise baseItemList stays null and the intent extras are tried next.
				if (item.isPoi()) {
					baseItemList = new BaseItemList();
					baseItemList.add(item);
				}
				// storeToIntent writes nothing while baseItemList is null, so a non-POI item
				// leaves the intent unchanged.
				storeToIntent();
			}
		}

		// Reached only when the previous activity supplied no list; the overlays drawn here are
		// cleared and redrawn again in onResume.
		if (baseItemList == null && getIntent() != null && getIntent().getExtras() != null) {
			Log.d(TAG, "Loading items from Itent");
			baseItemList = (BaseItemList) getIntent().getExtras().getSerializable(EXTRA_MAPCONTENT);
			if (baseItemList != null) {
				addOverlayList(baseItemList);
			}
			ArrayList<Itinerary> extraItinerary = (ArrayList<Itinerary>) getIntent().getExtras()
					.getSerializable(EXTRA_ITINERARY);
			if (extraItinerary != null) {
				itineraries = extraItinerary;
			}
			if (itineraries != null) {
				addItineraryOverlay(itineraries);
			}
			// Runs even when both are null, in which case the map centers on the configured
			// default location.
			resetViewportBounds(baseItemList, itineraries);
		}
	}
	@Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
	}
	@Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "OnDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Lets pending image loads stop early while the activity is not visible.
		imageFetcher.setExitTasksEarly(true);
		// Location updates stop while paused; onResume enables a new location overlay.
		myLocationOverlay.disableMyLocation();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d(TAG, "OnResume");

		imageFetcher.setExitTasksEarly(false);

		// Starting from an empty list keeps repeated resumes from stacking duplicate markers and
		// location overlays.
		clearOverlayList();

		// Check saved data
		if (baseItemList != null) {
			addOverlayList(baseItemList);
		}
		if (itineraries != null) {
			addItineraryOverlay(itineraries);
		}

		// Created anew on each resume and added last, so it draws above the itinerary and item
		// overlays.
		myLocationOverlay = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableMyLocation();
		resetViewportBounds(baseItemList, itineraries);
	}

	public ImageFetcher getImageFetcher() {
		return imageFetcher;
	}

	/**
	 * Without options the map centers on 0,0 at zoom 3; values read before a JSONException are
	 * kept and the rest keep these defaults, e.g. a missing longitude leaves the parsed latitude,
	 * longitude 0 and zoom 3.
	 */
	private void centerOnDefaultLocation() {
		double lat = 0, lon = 0;
		int zoomLevel = 3;
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("com.fenlara.extra.options")) {
			try {
				JSONObject json = new JSONObject(extras.getString("com.fenlara.extra.options"));
				Log.d(TAG, "Got options: " + json.toString(2));
				lat = json.getDouble("latitude");
				lon = json.getDouble("longitude");

				// Extract zoom
				zoomLevel = json.getJSONObject("zoom").getInt("@text") + 2;
				if (zoomLevel < 2) {
					zoomLevel = 2;
				} else if (zoomLevel > 21) {
					zoomLevel = 21;
				}
			} catch (JSONException e) {
				Log.e(TAG, "Error getting lan,lon properties: " + e.getMessage());
			}
		}

		// GeoPoint takes integer microdegrees and the cast truncates, e.g. 12.5 degrees becomes
		// 12500000.
		GeoPoint gp = new GeoPoint((int)(lat*1E6), (int)(lon*1E6));
		MapController mc = mapView.getController();
		mc.setZoom(zoomLevel);
		mc.animateTo(gp);
	}

	/**
	 * Prefers the overlay's own fix, falls back to LocationHelper, and does nothing if both are
	 * null; the zoom level is left unchanged.
	 */
	private void centerOnMyLocation() {
		Log.d(TAG, "Centering on current location");
		MapController mc = mapView.getController();
		if (myLocationOverlay.getMyLocation() != null) {
			mc.animateTo(myLocationOverlay.getMyLocation());
		} else {
			Location current = LocationHelper.getLocation(MainMapActivity.this);

			if (current != null) {
				mc.animateTo(new GeoPoint((int) (current.getLatitude() * 1E6),
						(int) (current.getLongitude() * 1E6)));	
			}
		}
	}



	private View.OnClickListener myLocationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "Centering on current location");
			centerOnMyLocation();
		}
	};

	private View.OnClickListener mapTypeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Resources res = getResources();
			
	        // The current mode is preselected in the dialog.
	        int current = MainMapActivity.this.mapView.isSatellite()
	        	? STYLE_SATELLITE : STYLE_MAP;
			final String [] items = res.getStringArray(R.array.map_types);
	        AlertDialog.Builder builder = new AlertDialog.Builder(MainMapActivity.this);
	        builder.setTitle(res.getString(R.string.map_type_select));
	        builder.setSingleChoiceItems(
	        		items, current, new DialogInterface.OnClickListener() {
            	// item is the chosen index into map_types; any other index leaves the mode
            	// unchanged, but the dialog is still dismissed.
            	public void onClick(DialogInterface dialog, int item) {
            		if (item == STYLE_MAP) {
            			MainMapActivity.this.mapView.setSatellite(false);
            		} else if (item == STYLE_SATELLITE) {
            			MainMapActivity.this.mapView.setSatellite(true);
            		}
                    dialog.dismiss();
            	}
	        });
	        builder.show();
		}
	};

    private View.OnClickListener pickCategoryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "Firing up Category Selection");
			
	        Intent i = new Intent(MainMapActivity.this, CategoryPickerActivity.class);
			// The picker's result is handled in onActivityResult.
			startActivityForResult(i, MainMapActivity.this.requestCode);
		}
    };

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult and resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// The picker's OK result is the only one acted on; data is assumed non-null for it.
		if (resultCode == CategoryPickerActivity.RESULT_OK) {
			
			// Each extra is handled on its own: a missing list keeps the current items, and a
			// missing itinerary keeps the current itineraries.
			if(data.getSerializableExtra(EXTRA_MAPCONTENT) != null) {
				baseItemList = (BaseItemList) data.getSerializableExtra(EXTRA_MAPCONTENT);
				Log.d(TAG, "Data is ok, items: " + baseItemList.size());

				storeToIntent();
				// Clearing removes every overlay, the location and itinerary overlays included,
				// before only the items are added back here.
				clearOverlayList();
				addOverlayList(baseItemList);
			}

			if(data.getSerializableExtra(EXTRA_ITINERARY) != null) {
				itineraries = (ArrayList<Itinerary>) data.getSerializableExtra(EXTRA_ITINERARY);
				addItineraryOverlay(itineraries);
			}

			// Refits to the combined content, or to the default location when it has no
			// coordinates.
			resetViewportBounds(baseItemList, itineraries);
		}
		
	}

	/**
	 * Any open balloon is hidden before the whole overlay list is emptied.
	 */
	private void clearOverlayList() {
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay instanceof GenericItemizedOverlay) {
				((GenericItemizedOverlay<?>) overlay).hideBalloon();
			}
		}

		List<Overlay> overlays = mapView.getOverlays();
		overlays.clear();
	}

	/**
	 * Does nothing while baseItemList is null; when it runs, itineraries are written even if they
	 * are null.
	 */
	private void storeToIntent() {
		if (baseItemList != null && getIntent() != null) {
			Intent current = getIntent();
			current.putExtra(EXTRA_MAPCONTENT, baseItemList);
			current.putExtra(EXTRA_ITINERARY, itineraries);
			setIntent(current);
		}
	}

	/**
	 * Each point of interest gets its own MainItemizedOverlay; other items are skipped.
	 */
	private void addOverlayList(BaseItemList itemList) {
		for (int i=0; i < itemList.size(); i++) {
			BaseItem item = itemList.get(i);
			if (item.isPoi()) {
				Log.d(TAG, "Item: "+item.title+", "+item.latitude+"/"+item.longitude);
				addOverlayItem(item);
			}
		}
	}

	/**
	 * The box starts inverted, min at MAX_VALUE and max at MIN_VALUE, so the first coordinate sets
	 * both bounds. POI degrees are rounded to microdegrees, while itinerary GeoPoints already use
	 * that unit.
	 */
	private void resetViewportBounds(BaseItemList itemList, ArrayList<Itinerary> itineraries) {
		minLatitude = Integer.MAX_VALUE;
		maxLatitude = Integer.MIN_VALUE;
		minLongitude = Integer.MAX_VALUE;
		maxLongitude = Integer.MIN_VALUE;

		if (itemList != null) {
			for (BaseItem i : itemList) {
				if (i.isPoi()) {
					int lat = (int) Math.round(i.latitude * 1E6);
					int lon = (int) Math.round(i.longitude * 1E6);
					updateMaxMinCoord(lat, lon);
				}
			}
		}

		if (itineraries != null) {
			for(Itinerary i : itineraries) {

				final ArrayList<GeoPoint> geoPoints = i.getGeoPointList();

				for(GeoPoint geoPoint : geoPoints) {
					updateMaxMinCoord(geoPoint.getLatitudeE6(), geoPoint.getLongitudeE6());
				}
			}
		}

		// Any single update changes all four values, so this test amounts to whether at least one
		// coordinate was seen.
		if(minLatitude != Integer.MAX_VALUE && minLongitude != Integer.MAX_VALUE && maxLatitude != Integer.MIN_VALUE && maxLongitude != Integer.MIN_VALUE) {			
			MapController mc = mapView.getController();
			// Each span gets 10000 microdegrees (0.01 degree) of padding: latitudes 36500000 and
			// 36700000 give a span of 210000 and a center of 36600000.
			mc.zoomToSpan(Math.abs(maxLatitude - minLatitude) + 10000, Math.abs(maxLongitude - minLongitude) + 10000); //Some extra padding
			mc.animateTo(new GeoPoint((maxLatitude + minLatitude)/2, (maxLongitude + minLongitude)/2));
		}
		else {
			centerOnDefaultLocation();
		}
	}

	private void updateMaxMinCoord(int latE6, int lonE6) {
		maxLatitude = Math.max(latE6, maxLatitude);
		minLatitude = Math.min(latE6, minLatitude);
		maxLongitude = Math.max(lonE6, maxLongitude);
		minLongitude = Math.min(lonE6, minLongitude);
	}

	private MainOverlayItem addOverlayItem(BaseItem item) {
		// The icon is fetched for every item, and its intrinsic height becomes the balloon offset
		// so the balloon sits above the marker.
		drawable = assetHelper.fetchBitmap(this, DbGenerator.sizeAwareUrl(this, item.iconMap, DbGenerator.SIZE_ICONMAP, DbGenerator.IMG_PNG));

		MainOverlayItem overlayItem = new MainOverlayItem(item);
		MainItemizedOverlay itemizedOverlay = new MainItemizedOverlay(drawable, mapView, this);
		itemizedOverlay.addOverlay(overlayItem);
		itemizedOverlay.setBalloonBottomOffset(drawable.getIntrinsicHeight());
		mapView.getOverlays().add(itemizedOverlay);

		return overlayItem;
	}

	private ItineraryOverlay addItineraryOverlay(ArrayList<Itinerary> itineraries) {
		ItineraryOverlay itineraryOverlay = new ItineraryOverlay(itineraries);	
		mapView.getOverlays().add(0, itineraryOverlay);	// Add first in list, so it is drawn under the item overlays
		return itineraryOverlay;
	}


	/**
	 * Delegates to the hosting MainActivity to display the item.
	 */
	public void showItem(BaseItem item) {
		((MainActivity)getParent()).showGenericItem(item);
	}
}
