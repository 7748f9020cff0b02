package com.fenlara.lib;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fenlara.lib.data.ConfigManager;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.util.AssetHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** What the tests and the launcher share: a fresh app state, the loaded data, the main screen. */
public final class TestSupport {

	private TestSupport() {
	}

	/** For a @Before: the app's static state starts as in a new process, AsyncTasks run at once. */
	public static void reset() {
		// The flag must be off before any ActivityGroup launches its children.
		SdkSandboxFlagFix.apply();
		// The previous test's database is closed before the singleton is dropped.
		DataAdapter previous = ReflectionHelpers.getStaticField(DataAdapter.class, "instance");
		if (previous != null) {
			((SQLiteOpenHelper) ReflectionHelpers.getField(previous, "mOpenHelper")).close();
		}
		ReflectionHelpers.setStaticField(DataAdapter.class, "instance", null);
		ReflectionHelpers.setStaticField(AssetHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(ConfigManager.class, "instance", null);
		// Cleared, so the splash starts its load again.
		ReflectionHelpers.setStaticField(SplashScreen.class, "appInitializing", false);
		// doInBackground runs at once on the calling thread; onPostExecute still waits for the
		// main looper to be idled.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	/** Loads the bundled data as the splash does. */
	public static DataAdapter load() {
		return DataAdapter.getInstance(RuntimeEnvironment.getApplication(), true);
	}

	/** Runs the UI thread while background work (image loads, the splash's load) goes on. */
	public static void idle(long millis) {
		// Steps of 20 ms round up: idle(50) runs 3 steps, or 60 ms. Each step advances the looper
		// clock and also sleeps in real time, so real background threads can progress.
		for (long waited = 0; waited < millis; waited += 20) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** MainActivity on its first tab, with the data loaded. */
	public static MainActivity startMain(Intent intent) {
		// The data is loaded before the activity is built, so the first tab finds it.
		load();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// 200 ms lets the first tab start inside the host.
		idle(200);
		return main;
	}

	public static Activity current(MainActivity main) {
		// This is the screen currently shown inside MainActivity's tab host.
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** Draws the activity's window into target/screens/<name>.png. */
	public static File snapshot(Activity activity, String name) throws Exception {
		View view = activity.getWindow().getDecorView();
		// The decor view must already be laid out, since createBitmap rejects a width or height of
		// 0.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// target/screens is created if absent, and a file of the same name is overwritten.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
