/*
 * Checks the map tab under Robolectric: the markers and itineraries it shows for the screen opened
 * before it, where it centres and zooms, marker balloons, the map type dialog, location updates
 * across pause and resume, and the category picker's result. setUp resets TestSupport, copies the
 * museums KML into the asset cache so the itinerary is there without a server, and starts
 * MainActivity. openMapAfter shows an item by key first, then switches to tab 2 and returns the
 * map. The helpers below read its MapView and filter its overlays by class.
 */
package com.fenlara.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.ItemTabActivity;
import com.fenlara.lib.MainActivity;
import com.fenlara.lib.TestSupport;
import com.fenlara.lib.data.BaseItemList;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.map.ItineraryOverlay;
import com.fenlara.lib.map.MainItemizedOverlay;
import com.fenlara.lib.util.AssetHelper;
import com.fenlara.stubs.GuideServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	private Application app;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		String kml = "http://localhost:8765/kml/museums.kml";
		Files.copy(new File("stubs/content/kml/museums.kml").toPath(),
				AssetHelper.getInstance(app).getCacheFile(kml, "kml").toPath());
		main = TestSupport.startMain(new Intent());
	}

	/**
	 * With a key, the item's row is read through a cursor, turned into a BaseItem and shown before
	 * the map tab opens. The cursor is closed once the BaseItem is built. With null, the map opens
	 * with nothing shown before it.
	 */
	private MainMapActivity openMapAfter(String key) {
		if (key != null) {
			DataAdapter db = DataAdapter.getInstance(app);
			android.database.Cursor c = db.getBaseItem(key);
			main.showGenericItem(new com.fenlara.lib.data.BaseItem(c));
			c.close();
			TestSupport.idle(50);
		}
		main.showTab(2);
		TestSupport.idle(100);
		return (MainMapActivity) TestSupport.current(main);
	}

	private static MapView mapView(MainMapActivity map) {
		return (MapView) map.findViewById(R.id.mapview);
	}

	/**
	 * Keeps the overlays that are instances of type, in the MapView's order.
	 */
	private static List<Overlay> overlays(MainMapActivity map, Class<?> type) {
		List<Overlay> found = new ArrayList<Overlay>();
		for (Overlay overlay : mapView(map).getOverlays()) {
			if (type.isInstance(overlay)) {
				found.add(overlay);
			}
		}
		return found;
	}

	@Test
	public void mapShowsThePlacesAndItinerariesOfTheScreenBefore() {
		MainMapActivity map = openMapAfter("museums");
		// There is one MainItemizedOverlay per museum, two in all, plus the museums' single
		// itinerary.
		assertEquals(2, overlays(map, MainItemizedOverlay.class).size());
		assertEquals(1, overlays(map, ItineraryOverlay.class).size());
		GeoPoint center = mapView(map).getMapCenter();
		// The centre is the midpoint of the two museum latitudes: (36677700 + 36681200) / 2 =
		// 36679450, allowing 1 microdegree of slack.
		assertEquals((36677700 + 36681200) / 2, center.getLatitudeE6(), 1);
		assertTrue(mapView(map).getZoomLevel() > 13);

		// Going back leaves the map, so another item can be shown before reopening it. park_river
		// alone gives one marker overlay.
		main.onBackPressed();
		map = openMapAfter("park_river");
		assertEquals(1, overlays(map, MainItemizedOverlay.class).size());
	}

	@Test
	public void markersDownloadNoIconOnTheUiThread() throws Exception {
		// The server can answer every request while the map opens, so a missing cache entry
		// afterwards shows that opening the map fetched no marker icon.
		GuideServer server = new GuideServer(8765, 1, new File("stubs/content"));
		try {
			assertEquals(2, overlays(openMapAfter("museums"), MainItemizedOverlay.class).size());
		} finally {
			server.stop();
		}
		assertFalse(AssetHelper.getInstance(app).cacheExists("http://localhost:8765/img/marker.png", "image"));
	}

	@Test
	public void mapWithNothingToShowUsesTheConfiguredCentre() {
		MainMapActivity map = openMapAfter(null);
		// With nothing shown before, the map uses the configured centre 36677700, -121655500 and
		// zoom 13, and has no markers.
		assertEquals(new GeoPoint(36677700, -121655500).getLatitudeE6(), mapView(map).getMapCenter().getLatitudeE6());
		assertEquals(-121655500, mapView(map).getMapCenter().getLongitudeE6());
		assertEquals(13, mapView(map).getZoomLevel());
		assertTrue(overlays(map, MainItemizedOverlay.class).isEmpty());
	}

	/**
	 * Sends a down and an up at the same spot 50 ms apart, which the view takes as a tap.
	 */
	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void tappedMarkerShowsItsBalloonWhichOpensTheItem() {
		MainMapActivity map = openMapAfter("museum_history");
		MapView mapView = mapView(map);
		// Finds the pixel position of museum_history's point.
		Point at = mapView.getProjection().toPixels(new GeoPoint(36681200, -121649000), new Point());
		// The tap lands 5 px above the point. When a marker's bounds come from boundCenterBottom,
		// they run from its height above the point down to y 0. Rect.contains leaves out that
		// bottom edge, so a tap exactly on the point would miss.
		tap(mapView, at.x, at.y - 5);
		// The balloon is added as the MapView's only child. A tap at (2, 2), away from the marker,
		// removes it again.
		assertEquals(1, mapView.getChildCount());
		View balloon = mapView.getChildAt(0);
		assertEquals("City History Museum", ((TextView) balloon.findViewById(R.id.title)).getText().toString());
		tap(mapView, 2, 2);
		assertEquals(0, mapView.getChildCount());

		// A fresh tap shows the balloon again, and clicking it opens the item.
		tap(mapView, at.x, at.y - 5);
		mapView.getChildAt(0).performClick();
		TestSupport.idle(50);
		assertEquals("museum_history", ((ItemTabActivity) TestSupport.current(main)).getItem().key);
	}

	@Test
	public void typeButtonSwitchesMapAndSatellite() {
		MainMapActivity map = openMapAfter(null);
		map.findViewById(R.id.typebtn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Position 0 is the map type and position 1 is Satellite; each choice sets the MapView's
		// satellite flag.
		assertEquals("Satellite", dialog.getListView().getAdapter().getItem(1));
		shadowOf(dialog).clickOnItem(1);
		assertTrue(mapView(map).isSatellite());
		map.findViewById(R.id.typebtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertFalse(mapView(map).isSatellite());
	}

	@Test
	public void myLocationCentresOnTheKnownFixAndStopsWhilePaused() {
		// Location access must be granted and GPS enabled before the map can register for updates.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainMapActivity map = openMapAfter(null);
		LocationManager manager = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// what ActivityGroup does when the app is left and opened again, twice
		for (int i = 0; i < 2; i++) {
			main.getLocalActivityManager().dispatchPause(false);
			// Each pause must remove the map's listener and each resume must add exactly one, so
			// repeated cycles never stack listeners.
			assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
			main.getLocalActivityManager().dispatchResume();
			assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
		}
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(36.70);
		fix.setLongitude(-121.60);
		shadowOf(manager).simulateLocation(fix);
		map.findViewById(R.id.leftbtn).performClick();
		// Once the simulated location is in, the left button centres on it: 36.70 and -121.60
		// degrees become 36700000 and -121600000 microdegrees.
		assertEquals(36700000, mapView(map).getMapCenter().getLatitudeE6());
		assertEquals(-121600000, mapView(map).getMapCenter().getLongitudeE6());
	}

	/**
	 * The right button only starts the picker's intent, which Robolectric records instead of
	 * running. The picker is therefore built from that intent and set up here.
	 * getNextStartedActivity removes the intent from the queue, so each call sees the next one.
	 */
	private CategoryPickerActivity openPicker(MainMapActivity map) {
		map.findViewById(R.id.rightbtn).performClick();
		Intent request = shadowOf(app).getNextStartedActivity();
		CategoryPickerActivity picker = Robolectric.buildActivity(CategoryPickerActivity.class, request)
				.setup().get();
		TestSupport.idle(50);
		return picker;
	}

	@Test
	public void pickerReturnsTheCheckedListsToTheMap() {
		MainMapActivity map = openMapAfter(null);
		CategoryPickerActivity picker = openPicker(map);
		ListView list = picker.getListView();
		// The picker lists seven entries, with museums at position 0 and food at 2.
		assertEquals(7, list.getCount());
		assertEquals("museums", ((com.fenlara.lib.data.BaseItem) list.getItemAtPosition(0)).key);
		assertEquals("food", ((com.fenlara.lib.data.BaseItem) list.getItemAtPosition(2)).key);
		// Checking positions 0 and 1 and confirming returns the items of both lists in
		// EXTRA_MAPCONTENT, four in all.
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(1), 1, 1);
		picker.findViewById(R.id.okbtn).performClick();
		assertEquals(CategoryPickerActivity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(4, ((BaseItemList) result.getSerializableExtra(MainMapActivity.EXTRA_MAPCONTENT)).size());

		// what ActivityGroup.dispatchActivityResult does for the child that asked
		map.onActivityResult(0, shadowOf(picker).getResultCode(), result);
		// Passing the result on gives one marker overlay per returned item, four in all, and one
		// itinerary.
		assertEquals(4, overlays(map, MainItemizedOverlay.class).size());
		assertEquals(1, overlays(map, ItineraryOverlay.class).size());

		picker = openPicker(map);
		picker.findViewById(R.id.cancelbtn).performClick();
		assertEquals(CategoryPickerActivity.RESULT_CANCEL, shadowOf(picker).getResultCode());
		// Cancel returns RESULT_CANCEL with a result intent that carries no extras.
		assertNull(shadowOf(picker).getResultIntent().getExtras());
	}
}
