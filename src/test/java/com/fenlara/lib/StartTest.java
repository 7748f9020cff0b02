/*
 * Robolectric tests of the app's start and main screen. Each test begins with TestSupport.reset,
 * so the static singletons are cleared and AsyncTasks run inline. They drive real activities: the
 * splash's timed load and hand-off, the expiry dialog under a shadowed build stamp, push
 * registration and message delivery, tab switching, the permission request, the back stack inside
 * the group, and search and suggestion intents. Screens hosted in MainActivity are read through
 * TestSupport.current, which returns the group's current child.
 */
package com.fenlara.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.ProgressBar;

import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.app.HomeActivity;
import com.fenlara.lib.app.HomeGridPager;
import com.fenlara.lib.app.MainMapActivity;
import com.fenlara.lib.app.SearchActivity;
import com.fenlara.lib.app.UpdateActivity;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.data.MainProvider;
import com.fenlara.lib.notifications.GcmUtilities;
import com.fenlara.lib.widget.TabBar;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Application app;

	@Before
	public void setUp() {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Polls up to 500 rounds of 20 ms (about 10 s) and returns the first started-activity intent,
	 * or null on timeout. TestSupport.idle also sleeps in real time, which gives the splash's
	 * background load time to progress.
	 */
	private Intent waitForStartedActivity() {
		for (int i = 0; i < 500; i++) {
			TestSupport.idle(20);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				return next;
			}
		}
		return null;
	}

	@Test
	public void splashLoadsTheDataThenOpensTheTabs() {
		// Wall-clock start, checked below against the splash's minimum duration of 3000 ms.
		long start = System.currentTimeMillis();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		assertEquals(1000, ((ProgressBar) splash.findViewById(R.id.progress)).getMax());
		Intent next = waitForStartedActivity();
		assertTrue(System.currentTimeMillis() - start >= 3000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		assertEquals(100, ((ProgressBar) splash.findViewById(R.id.progress)).getProgress());
		assertEquals("en", DataAdapter.getInstance(app).getContentLanguage());
		// The splash also starts a service; the test checks only that one was started.
		assertNotNull(shadowOf(app).getNextStartedService());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TestSupport.idle(200);
		assertTrue(((M2aApp) app).isAppRunning());
		// The group's first child after setup is the home grid pager.
		assertTrue(TestSupport.current(main) instanceof HomeGridPager);
	}

	/** The build stamp reads as 0: the build is from 1970. */
	@Implements(Resources.class)
	public static class OldBuild extends ShadowResources {
		@RealObject
		private Resources resources;

		/**
		 * Only the build-stamp integer is replaced. Every other id goes to Resources' own
		 * getInteger through the Direct reflector, because calling resources.getInteger here would
		 * route back into this shadow.
		 */
		@Implementation
		protected int getInteger(int id) {
			return id == R.integer.tsamp_build ? 0 : reflector(Direct.class, resources).getInteger(id);
		}

		@ForType(Resources.class)
		interface Direct {
			@org.robolectric.util.reflector.Direct
			int getInteger(int id);
		}
	}

	@Test
	@Config(shadows = OldBuild.class)
	public void expiredBuildStopsAtTheExpiryDialog() {
		// Built with the default intent; the dialog is expected to be up as soon as setup returns.
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.expired), shadowOf(dialog).getMessage().toString());
		// Half a second of idling shows that the splash starts nothing while the dialog is open;
		// only confirming it finishes the splash.
		TestSupport.idle(500);
		assertNull(shadowOf(app).getNextStartedActivity());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(20);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void pushedMessageShowsAsNotificationThenInTheApp() throws Exception {
		// The first register call sends a REGISTER request to the service. Once a registration id
		// has come back by broadcast, a second call starts nothing, so the id must have been kept.
		GcmUtilities.register(app);
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.setPackage(app.getPackageName()).putExtra("registration_id", "device-1"));
		TestSupport.idle(20);
		GcmUtilities.register(app);
		assertNull(shadowOf(app).getNextStartedService());

		// A RECEIVE broadcast with a message extra posts a notification; its content intent is
		// replayed into a fresh splash, which shows the same text in a dialog.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.setPackage(app.getPackageName()).putExtra("message", "Concert tonight"));
		TestSupport.idle(20);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Concert tonight", shadowOf(notification).getContentText());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();

		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, open).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Concert tonight", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(20);
		// With no main screen set up yet, confirming the dialog starts a SplashScreen again and
		// finishes this one.
		assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Once a MainActivity exists, the same intent starts nothing and only finishes the splash.
		// The clear drops the starts made by startMain, such as the permission request, so the
		// null check sees only what the splash started.
		TestSupport.startMain(new Intent());
		shadowOf(app).clearNextStartedActivities();
		splash = Robolectric.buildActivity(SplashScreen.class, open).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(20);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void tabsSwitchWithTheirOptions() throws Exception {
		MainActivity main = TestSupport.startMain(new Intent());
		TabBar tabs = (TabBar) main.findViewById(R.id.tabbar);
		// Four tabs: index 2 opens the map child and index 3 the update screen, and the selected
		// state moves with the taps.
		assertEquals(4, tabs.getChildCount());
		tabs.getChildAt(2).performClick();
		Activity map = TestSupport.current(main);
		assertTrue(map instanceof MainMapActivity);
		// The map child receives its settings as a JSON string extra, from which the view number
		// and the latitude are read as exact values.
		JSONObject options = new JSONObject(map.getIntent().getStringExtra("com.fenlara.extra.options"));
		assertEquals(2, options.getInt("view"));
		assertEquals(36.6777, options.getDouble("latitude"), 0);
		assertTrue(tabs.getChildAt(2).isSelected());
		tabs.getChildAt(3).performClick();
		assertTrue(TestSupport.current(main) instanceof UpdateActivity);
		assertFalse(tabs.getChildAt(2).isSelected());
	}

	@Test
	public void mainScreenAsksForItsGrantsAndOpensOnlyFromInside() throws Exception {
		TestSupport.startMain(new Intent());
		// The first activity that MainActivity starts is the runtime permission request, asking
		// for fine location, coarse location and notification posting, in that order.
		Intent request = shadowOf(app).getNextStartedActivity();
		assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.POST_NOTIFICATIONS),
				List.of(request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
		// The manifest keeps MainActivity unexported.
		assertFalse(app.getPackageManager().getActivityInfo(new ComponentName(app, MainActivity.class), 0).exported);
	}

	@Test
	public void itemsOpenAfterTheCurrentScreenAndBackReturns() {
		MainActivity main = TestSupport.startMain(new Intent());
		DataAdapter db = DataAdapter.getInstance(app);
		Activity home = TestSupport.current(main);
		// A category opens a HomeActivity child carrying key, title and type extras, and the
		// screen it replaced becomes getPrevious.
		main.showGenericItem(db.getCategory("museums"));
		Activity list = TestSupport.current(main);
		assertTrue(list instanceof HomeActivity);
		assertEquals("museums", list.getIntent().getStringExtra(HomeActivity.EXTRA_KEY));
		assertEquals("Museums", list.getIntent().getStringExtra(HomeActivity.EXTRA_TITLE));
		assertEquals(2, list.getIntent().getIntExtra(HomeActivity.EXTRA_TYPE, -1));
		assertSame(home, main.getPrevious());

		// An item opens an ItemTabActivity with the list as previous. Back from the group returns
		// to the list, back from the list returns home and clears previous, and back on the home
		// screen finishes the main activity.
		main.showGenericItem(db.getItem("museum_art"));
		assertTrue(TestSupport.current(main) instanceof ItemTabActivity);
		assertSame(list, main.getPrevious());
		main.onBackPressed();
		assertSame(list, TestSupport.current(main));
		list.onBackPressed();
		assertSame(home, TestSupport.current(main));
		assertNull(main.getPrevious());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void searchAndSuggestionIntentsOpenTheirScreens() {
		// ACTION_SEARCH at start opens SearchActivity and passes the query on as EXTRA_SEARCH.
		MainActivity main = TestSupport.startMain(new Intent(Intent.ACTION_SEARCH)
				.putExtra(SearchManager.QUERY, "park"));
		Activity search = TestSupport.current(main);
		assertTrue(search instanceof SearchActivity);
		assertEquals("park", search.getIntent().getStringExtra(SearchActivity.EXTRA_SEARCH));

		// A suggestion URI of the form content URI + item/<key>, delivered through onNewIntent,
		// opens that item's tab activity.
		Uri suggestion = Uri.withAppendedPath(MainProvider.getContentUri(app), "item/park_river");
		main.onNewIntent(new Intent(Intent.ACTION_VIEW, suggestion));
		Activity item = TestSupport.current(main);
		assertTrue(item instanceof ItemTabActivity);
		assertEquals("park_river", ((ItemTabActivity) item).getItem().key);
	}
}
