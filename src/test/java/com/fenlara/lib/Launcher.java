package com.fenlara.lib;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here, with Robolectric as its host (mvn -q test -Dtest=Launcher): the launcher
 * intent opens the splash, the load runs, the splash opens the main screen; a PNG of each screen
 * lands in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Before
	public void setUp() {
		// Each run starts from fresh static state, as a new process would.
		TestSupport.reset();
	}

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() runs create, start and resume before the snapshot is taken.
		Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		System.out.println("Splash: " + TestSupport.snapshot(splash, "1-splash"));
		Intent next = null;
		// Waits up to 1500 × 20 ms = 30 s, stopping as soon as the splash starts an activity.
		for (int i = 0; i < 1500 && next == null; i++) {
			TestSupport.idle(20);
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// One second of idling lets the main screen's first tab and its images appear before the
		// snapshot.
		TestSupport.idle(1000);
		System.out.println("Main screen: " + TestSupport.snapshot(main, "2-main"));
	}
}
