/*
 * Checks DataAdapter over the bundled guide data: content language, lists and their order, media,
 * the queries the screens use, search and suggestions, favourites, and what the load fetches or
 * reads from cache. Each test resets TestSupport and gets the adapter from TestSupport.load. The
 * download test runs a GuideServer only during the load. The cache test fills the KML cache file
 * first, so the load can go on without a server. The last test calls DbGenerator's URL helpers
 * directly.
 */
package com.fenlara.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import com.fenlara.lib.TestSupport;
import com.fenlara.lib.util.AssetHelper;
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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DataAdapterTest {

	/**
	 * The museums category's itinerary address; the cache test copies the KML file into this URL's
	 * cache file.
	 */
	private static final String KML = "http://localhost:8765/kml/museums.kml";
	private Application app;

	@Before
	public void setUp() {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Maps items to their keys in order, so lists can be compared with List.of.
	 */
	private static List<String> keys(List<BaseItem> items) {
		List<String> keys = new ArrayList<String>();
		for (BaseItem item : items) {
			keys.add(item.key);
		}
		return keys;
	}

	@Test
	public void loadsTheBundledDataInTheDevicesLanguage() {
		DataAdapter db = TestSupport.load();
		assertEquals("en", db.getContentLanguage());
		assertEquals(List.of("sights", "food", "shopping", "news", "link_site", "info_point", "town_hall"),
				keys(db.getList(null)));
		Category museums = db.getCategory("museums");
		assertEquals("Museums", museums.title);
		assertEquals(2, museums.type);
		// The category's itinerary field holds the KML address itself.
		assertEquals(KML, museums.itinerary);
		Item art = db.getItem("museum_art");
		assertEquals("Museum of Modern Art", art.title);
		assertEquals("00100", art.zip);
		assertEquals(36.6777, art.latitude, 1e-5);
		// A point of interest, with two images and one audio counted on the item.
		assertTrue(art.isPoi());
		assertEquals(2, art.nimages);
		assertEquals(1, art.naudios);
		assertEquals(BaseItem.TYPE_LINK, db.getItem("link_site").type);
		assertTrue(BaseItem.isRss(db.getCategory("news").type));
	}

	@Test
	@Config(qualifiers = "fr")
	public void fallsBackToTheDefaultLanguage() {
		DataAdapter db = TestSupport.load();
		assertEquals("en", db.getContentLanguage());
		assertEquals("Museums", db.getCategory("museums").title);
	}

	@Test
	public void listsSortedChildrenWithoutExpiredOnes() {
		DataAdapter db = TestSupport.load();
		assertEquals(List.of("museum_art", "museum_history"), keys(db.getList(db.getCategory("museums"))));
		assertEquals(List.of("event_festival"), keys(db.getList(db.getCategory("events"))));
		// A direct query returns both children of events, while getList drops one of them. Sorting
		// by title puts Old Fair first.
		BaseItemList all = db.getListByQuery("l.parentkey='events'");
		assertEquals(2, all.size());
		all.sort(app, BaseItemList.SORT_TITLE);
		assertEquals("Old Fair", all.get(0).title);
		// The end index 9 is past the size of 2, and the test expects the list to be cut at its
		// end rather than an error.
		assertEquals(List.of("event_festival"), keys(all.subList(1, 9)));
		// carnival_past is in the table, but getList(null) leaves it out.
		assertEquals(1, db.getListByQuery("l.key='carnival_past'").size());
		assertFalse(keys(db.getList(null)).contains("carnival_past"));
	}

	@Test
	public void listsAnItemsMediaOnceWhenTheLoadStoresThemAgain() {
		DataAdapter db = TestSupport.load();
		// Storing each media row again must add no rows, so the counts stay at two images and one
		// audio.
		for (Media media : db.getMedia("museum_art", "image")) {
			media.insert(db.getWritableDatabase());
		}
		db.getMedia("museum_art", "audio").get(0).insert(db.getWritableDatabase());
		assertEquals(2, db.getMedia("museum_art", "image").size());
		assertEquals(1, db.getMedia("museum_art", "audio").size());
	}

	@Test
	public void answersTheScreensQueries() {
		DataAdapter db = TestSupport.load();
		// new BaseItem reads the cursor's current row, so getBaseItem returns a cursor already on
		// it.
		Cursor c = db.getBaseItem("park_river");
		assertEquals("River Park", new BaseItem(c).title);
		c.close();
		// Only the four depth-0 categories come back, not the top-level items.
		c = db.getCatPickerList("l.depth = 0");
		assertEquals(List.of("sights", "food", "shopping", "news"), keys(new BaseItemList(c)));
		c.close();
		List<Media> images = db.getMedia("museum_art", "image");
		assertEquals("Main hall", images.get(0).caption);
		assertEquals("http://localhost:8765/img/garden.png", images.get(1).url);
		assertEquals("audio/wav", db.getMedia("museum_art", "audio").get(0).contentType);
		c = db.getAllImages();
		List<String> urls = new ArrayList<String>();
		// The loop starts from the cursor's current position without moveToFirst, relying on
		// getAllImages to return it on its first row. The image, marker and category addresses
		// must all be among the results.
		for (; !c.isAfterLast(); c.moveToNext()) {
			urls.add(c.getString(0));
		}
		c.close();
		assertTrue(urls.containsAll(List.of("http://localhost:8765/img/hall.png",
				"http://localhost:8765/img/marker.png", "http://localhost:8765/img/category.png")));
	}

	@Test
	public void searchesTitlesByWordStart() {
		DataAdapter db = TestSupport.load();
		assertEquals(List.of("museums", "museum_art", "museum_history"), keys(db.search("mus")));
		// Matching is on the start of a word, so "useum", which falls inside "museum", finds
		// nothing.
		assertTrue(db.search("useum").isEmpty());
		// The typed text is appended to the provider's search_suggest_query path. The single match
		// carries its title as text 1 and its key as intent data id.
		Cursor c = app.getContentResolver().query(Uri.withAppendedPath(MainProvider.getContentUri(app),
				SearchManager.SUGGEST_URI_PATH_QUERY + "/harb"), null, null, null, null);
		assertEquals(1, c.getCount());
		assertEquals("Harbour Fish", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		assertEquals("rest_fish", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
		c.close();
	}

	@Test
	public void keepsFavourites() {
		DataAdapter db = TestSupport.load();
		assertTrue(db.getFaves().isEmpty());
		// Setting rest_pasta and then clearing it leaves only park_central.
		db.setFave("park_central", true);
		db.setFave("rest_pasta", true);
		db.setFave("rest_pasta", false);
		assertEquals(List.of("park_central"), keys(db.getFaves()));
	}

	@Test
	public void downloadsMediaItinerariesAndFeedsDuringTheLoad() throws Exception {
		// The server runs only during the load; the feed refresh below runs after it stops.
		GuideServer server = new GuideServer(8765, 1, new File("stubs/content"));
		DataAdapter db;
		try {
			db = TestSupport.load();
		} finally {
			server.stop();
		}
		AssetHelper assets = AssetHelper.getInstance(app);
		assertTrue(assets.cacheExists("http://localhost:8765/img/hall.png", "image"));
		assertTrue(assets.getAudioFileFromUrl("http://localhost:8765/audio/tour.wav").length() > 1000);
		Itinerary walk = db.getItinerariesOfCategory("museums").get(0);
		assertEquals(5, walk.thickness);
		// Alpha 0x7f is 127 out of 255.
		assertEquals(0x7f, walk.alpha);
		assertEquals(3, walk.getGeoPointList().size());
		assertEquals(36677700, walk.getGeoPointList().get(0).getLatitudeE6());
		// museums holds the only itinerary, so the OR query still finds one.
		assertEquals(1, db.getItinerariesByQuery("i.parentkey='museums' OR i.parentkey='parks'").size());
		BaseItemList news = db.getList(db.getCategory("news"));
		assertEquals(3, news.size());
		// The feed gave three entries, the first stored as a link item.
		assertEquals(BaseItem.TYPE_LINK, news.get(0).type);

		// the feed can't be had now: what is stored stays
		RSSAdapter.refreshIfNeeded(db.getCategory("news"), db.getWritableDatabase());
		// With the server stopped, the refresh cannot fetch anything, and the three stored entries
		// stay.
		assertEquals(3, db.getList(db.getCategory("news")).size());
	}

	@Test
	public void readsACachedItineraryAndGoesOnWithoutTheServer() throws Exception {
		File cached = AssetHelper.getInstance(app).getCacheFile(KML, "kml");
		// Files.copy fails if the target exists, so this needs a cache without this URL's file.
		// With the file in place, the load reads the itinerary without a server.
		Files.copy(new File("stubs/content/kml/museums.kml").toPath(), cached.toPath());
		DataAdapter db = TestSupport.load();
		assertEquals(1, db.getItinerariesOfCategory("museums").size());
		// Without a server the feed stays empty and no image is cached, yet the load goes on and
		// parks still gets its two items.
		assertTrue(db.getList(db.getCategory("news")).isEmpty());
		assertFalse(AssetHelper.getInstance(app).cacheExists("http://localhost:8765/img/hall.png", "image"));
		assertEquals(2, db.getList(db.getCategory("parks")).size());
	}

	@Test
	public void sizesImageServiceAddresses() {
		// For a ggpht address the surrounding spaces are trimmed, and the size suffix s150 becomes
		// the full size, s640 here.
		assertEquals("https://lh3.ggpht.com/abc=s640",
				DbGenerator.fullImageSizeAwareUrl(app, " https://lh3.ggpht.com/abc=s150 "));
		// Given a size and a format, s150.jpg becomes s72.png.
		assertEquals("https://lh4.googleusercontent.com/abc=s72.png",
				DbGenerator.sizeAwareUrl(app, "https://lh4.googleusercontent.com/abc=s150.jpg", 72, "png"));
		// An address on another host comes back unchanged.
		assertEquals("http://localhost:8765/img/hall.png",
				DbGenerator.fullImageSizeAwareUrl(app, "http://localhost:8765/img/hall.png"));
		// An address without a size suffix is left as is, and the format is not appended.
		assertEquals("https://lh3.ggpht.com/abc", DbGenerator.sizeAwareUrl(app, "https://lh3.ggpht.com/abc", 72, "gif"));
		// A null address gives null back.
		assertNull(DbGenerator.fullImageSizeAwareUrl(app, null));
	}
}
