/*
 * Checks the updates tab: asking a GuideServer for its version and reacting to the answer, opening
 * the store once an update is known, and the badge on the tab. setUp starts MainActivity and keeps
 * the tab's TextView; the badge is that view's right compound drawable. check runs the server only
 * while the check button is clicked and the app idles, so each test gets its own answer.
 */
package com.fenlara.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.MainActivity;
import com.fenlara.lib.TestSupport;
import com.fenlara.lib.data.ConfigManager;
import com.fenlara.lib.widget.TabBar;
import com.fenlara.stubs.GuideServer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	/**
	 * Index of the updates tab among the TabBar's children.
	 */
	private static final int UPDATE_TAB = 3;
	private Application app;
	private MainActivity main;
	private TextView tab;

	@Before
	public void setUp() {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		main = TestSupport.startMain(new Intent());
		tab = (TextView) ((TabBar) main.findViewById(R.id.tabbar)).getChildAt(UPDATE_TAB);
	}

	private Activity openUpdates() {
		tab.performClick();
		return TestSupport.current(main);
	}

	/** Taps "check now" with the update server answering latest, or with no server when latest is 0. */
	private Activity check(int latest) throws Exception {
		Activity updates = openUpdates();
		// As the tests below assert, a server answering 1 counts as no newer version, and one
		// answering 2 counts as newer.
		GuideServer server = latest == 0 ? null : new GuideServer(8765, latest, new File("stubs/content"));
		try {
			updates.findViewById(R.id.checknow).performClick();
			TestSupport.idle(50);
		} finally {
			if (server != null) {
				server.stop();
			}
		}
		return updates;
	}

	private void assertNoUpdateDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.update_nodownload), shadowOf(dialog).getMessage().toString());
		// Index 2 of getCompoundDrawables is the right-hand drawable, where the badge shows.
		assertNull(tab.getCompoundDrawables()[2]);
		assertFalse(ConfigManager.getInstance().updatesAvailable);
	}

	@Test
	public void noNewerVersionShowsTheDialogAndClearsTheBadge() throws Exception {
		((TabBar) main.findViewById(R.id.tabbar)).showBadge(UPDATE_TAB);
		// The badge is shown first so that its clearing can be seen.
		assertNotNull(tab.getCompoundDrawables()[2]);
		check(1);
		assertNoUpdateDialog();
	}

	@Test
	public void newerVersionOffersTheUpdateAndBadgesTheTab() throws Exception {
		Activity updates = check(2);
		assertEquals(app.getString(R.string.update_available),
				((TextView) updates.findViewById(R.id.update_text)).getText().toString());
		assertEquals("Update now", ((Button) updates.findViewById(R.id.checknow)).getText().toString());
		assertNotNull(tab.getCompoundDrawables()[2]);
		assertTrue(ConfigManager.getInstance().updatesAvailable);
		// A newer version changes the screen's text and button instead of showing a dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void updateNowOpensTheStoreOrSaysThereIsNone() {
		// Setting the flag directly puts the screen in its update-known state without a server.
		ConfigManager.getInstance().updatesAvailable = true;
		Activity updates = openUpdates();
		updates.findViewById(R.id.checknow).performClick();
		assertEquals("market://details?id=" + app.getPackageName(),
				shadowOf(app).getNextStartedActivity().getDataString());

		// With checking on, starting an intent that no registered activity handles fails. The
		// screen then shows the update_error dialog instead.
		shadowOf(app).checkActivities(true);
		updates.findViewById(R.id.checknow).performClick();
		assertEquals(app.getString(R.string.update_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void unreachableServerEndsAsNoUpdate() throws Exception {
		// With no server the check fails, and it ends exactly like an answer with no newer
		// version.
		check(0);
		assertNoUpdateDialog();
	}
}
