/*
 * Drives the guide's list screens under Robolectric: the home grid pager, a category list with its
 * banner, a sub-category with itineraries, and search results. Each test runs TestSupport.reset,
 * starts MainActivity through TestSupport, then checks the views, adapters, intents or dialogs of
 * whatever activity TestSupport.current returns for it. One test runs a GuideServer on port 8765
 * around startup. The category-list test instead copies the museums KML straight into the asset
 * cache.
 */
package com.fenlara.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.MainActivity;
import com.fenlara.lib.TestSupport;
import com.fenlara.lib.data.BaseItem;
import com.fenlara.lib.util.AssetHelper;
import com.fenlara.lib.widget.GridCategory;
import com.fenlara.stubs.GuideServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

	private Application app;

	@Before
	public void setUp() {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Collects the GridView of each page the pager holds as a child, in child order. A page the
	 * pager has not attached is not counted.
	 */
	private static List<GridView> pages(Activity grid) {
		ViewPager pager = (ViewPager) grid.findViewById(R.id.pager);
		List<GridView> pages = new ArrayList<GridView>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			pages.add((GridView) pager.getChildAt(i).findViewById(R.id.gridview));
		}
		return pages;
	}

	/**
	 * Shared by the grid and category tests. The info button must be shown, and clicking it must
	 * open a dialog whose about_author text matches this wording exactly.
	 */
	private static void assertInfoDialog(Activity screen) {
		View info = screen.findViewById(R.id.rightbtn);
		assertEquals(View.VISIBLE, info.getVisibility());
		info.performClick();
		// getLatestDialog gives the most recently shown dialog, so this reads the one the click
		// just opened.
		TextView author = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.about_author);
		assertEquals("Content by the city guide team", author.getText().toString());
	}

	@Test
	public void gridShowsTheTopLevelItemsInPages() throws Exception {
		// Stopping in finally frees port 8765 even if startup throws, so later tests can bind it
		// again. The assertions below run with the server already down.
		GuideServer server = new GuideServer(8765, 1, new File("stubs/content"));
		MainActivity main;
		try {
			main = TestSupport.startMain(new Intent());
			TestSupport.idle(500);
		} finally {
			server.stop();
		}
		Activity grid = TestSupport.current(main);
		assertTrue(grid instanceof HomeGridPager);
		List<GridView> pages = pages(grid);
		// Seven top-level items at six per page give two pages: the first is full, and the second
		// holds only town_hall, the last key.
		assertEquals(2, pages.size());
		assertEquals(6, pages.get(0).getAdapter().getCount());
		assertEquals(1, pages.get(1).getAdapter().getCount());
		assertEquals("town_hall", ((BaseItem) pages.get(1).getAdapter().getItem(0)).key);
		assertEquals(View.VISIBLE, grid.findViewById(R.id.indicator).getVisibility());
		assertNotNull(((ImageView) grid.findViewById(R.id.grid_background_image)).getDrawable());
		assertNotNull(((ImageView) pages.get(0).getChildAt(0).findViewById(R.id.icon)).getDrawable());
		assertInfoDialog(grid);
	}

	@Test
	public void gridHidesTheNavBarForTheHiddenStyle() {
		MainActivity main = TestSupport.startMain(new Intent());
		// The options extra is a JSON string. With styleId hiddennavbar the top bar is gone. The
		// food list fits on one page, and both the page indicator and the info button are hidden.
		main.show(new Intent(main, HomeGridPager.class)
				.putExtra("com.fenlara.extra.options", "{\"styleId\": \"hiddennavbar\", \"ref\": \"food\"}"));
		TestSupport.idle(100);
		Activity grid = TestSupport.current(main);
		assertEquals(View.GONE, grid.findViewById(R.id.topbar).getVisibility());
		assertEquals(1, pages(grid).size());
		assertEquals(View.GONE, grid.findViewById(R.id.indicator).getVisibility());
		assertEquals(View.GONE, grid.findViewById(R.id.rightbtn).getVisibility());
	}

	@Test
	public void tappedIconOpensItsCategoryOrItem() {
		MainActivity main = TestSupport.startMain(new Intent());
		// Position 0 on the first page is Sights and position 5 is info_point, following the order
		// of the top-level keys.
		GridView page = pages(TestSupport.current(main)).get(0);
		View sights = page.getChildAt(0);
		assertEquals("Sights", ((GridCategory) sights).getItem().title);
		// A category opens a HomeActivity carrying its key, while an item opens an
		// ItemTabActivity.
		page.performItemClick(sights, 0, 0);
		Activity list = TestSupport.current(main);
		assertTrue(list instanceof HomeActivity);
		assertEquals("sights", list.getIntent().getStringExtra(HomeActivity.EXTRA_KEY));
		// Going back returns to the grid, so the same page view can take a second click.
		main.onBackPressed();
		page.performItemClick(page.getChildAt(5), 5, 5);
		assertEquals("info_point", ((com.fenlara.lib.ItemTabActivity) TestSupport.current(main)).getItem().key);
	}

	@Test
	public void listShowsACategoryWithBannerInfoAndItineraries() throws Exception {
		String kml = "http://localhost:8765/kml/museums.kml";
		// Files.copy without REPLACE_EXISTING fails if the target exists, so this needs a cache
		// that does not yet hold the file for this URL. With the file in place, the category's
		// itinerary is there without a server.
		Files.copy(new File("stubs/content/kml/museums.kml").toPath(),
				AssetHelper.getInstance(app).getCacheFile(kml, "kml").toPath());
		MainActivity main = TestSupport.startMain(new Intent());
		// Tab 1 opens the sights category list.
		main.showTab(1);
		TestSupport.idle(100);
		HomeActivity sights = (HomeActivity) TestSupport.current(main);
		ListView list = sights.getListView();
		// The single header is the banner at position 0, so the categories begin at position 1.
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals("Museums", ((BaseItem) list.getItemAtPosition(1)).title);
		assertEquals("Parks", ((BaseItem) list.getItemAtPosition(2)).title);

		list.getChildAt(0).performClick();
		// getNextStartedActivity takes the intent the banner click queued. Its address carries the
		// utm tracking parameters, with spaces written as plus signs.
		Intent banner = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, banner.getAction());
		assertEquals("http://localhost:8765/?utm_source=mobile&utm_medium=android&utm_campaign=native+app"
				+ "&utm_term=banner&utm_content=City+Guide", banner.getDataString());
		assertInfoDialog(sights);

		// Position 1 is Museums, the first row under the banner.
		list.performItemClick(list.getChildAt(1), 1, 0);
		TestSupport.idle(100);
		HomeActivity museums = (HomeActivity) TestSupport.current(main);
		assertEquals("Museums", ((TextView) museums.findViewById(R.id.navtitle)).getText().toString());
		// Museums holds two places and one itinerary, and its screen hides the info button.
		assertEquals(2, museums.getList().size());
		assertEquals(1, museums.getItineraries().size());
		assertEquals(View.GONE, museums.findViewById(R.id.rightbtn).getVisibility());
	}

	@Test
	public void searchShowsItsTitleAndTheMatches() {
		// An ACTION_SEARCH intent with QUERY "mus" takes MainActivity straight to SearchActivity.
		MainActivity main = TestSupport.startMain(new Intent(Intent.ACTION_SEARCH)
				.putExtra(SearchManager.QUERY, "mus"));
		SearchActivity search = (SearchActivity) TestSupport.current(main);
		assertEquals("Search: mus", ((TextView) search.findViewById(R.id.navtitle)).getText().toString());
		// Three results match the word start "mus". The one at position 1 is titled Museum of
		// Modern Art.
		assertEquals(3, search.getListView().getCount());
		assertEquals("Museum of Modern Art", ((BaseItem) search.getListView().getItemAtPosition(1)).title);
	}
}
