package com.fenlara.lib;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.app.HomeActivity;
import com.fenlara.lib.app.SearchActivity;
import com.fenlara.lib.data.BaseItem;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.util.Log;
import com.fenlara.lib.widget.TabBar;

import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main screen: the tab bar built from the tabs of assets/config.json, above it the current
 * screen, a child activity. Screens opened from a screen are shown after it; back returns to the
 * screen shown before. It is also the app's searchable activity.
 */
public class MainActivity extends ActivityGroup {

	private static final String TAG = "Main";
	private static final String EXTRA_OPTIONS = "com.fenlara.extra.options";
	private static final String SCREEN_PACKAGE = "com.fenlara.lib.app.";

	private FrameLayout content;
	private TabBar tabBar;
	/**
	 * Stays empty if config.json can't be read. showTab(0) then fails inside its own catch and
	 * only logs.
	 */
	private JSONArray tabs = new JSONArray();
	/** ids of the screens shown, the current one last */
	private final ArrayList<String> history = new ArrayList<String>();
	/**
	 * This counter only grows, so every show starts a new child under a new id instead of reusing
	 * an old one.
	 */
	private int screenCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		((M2aApp) getApplication()).setAppRunning(true);
		// granted at run time: location for the map (API 23+), notifications for pushed messages (33+)
		if (savedInstanceState == null && Build.VERSION.SDK_INT >= 23) {
			String fine = Manifest.permission.ACCESS_FINE_LOCATION, coarse = Manifest.permission.ACCESS_COARSE_LOCATION;
			requestPermissions(Build.VERSION.SDK_INT < 33 ? new String[] { fine, coarse }
					: new String[] { fine, coarse, Manifest.permission.POST_NOTIFICATIONS }, 0);
		}
		content = (FrameLayout) findViewById(R.id.content);
		tabBar = (TabBar) findViewById(R.id.tabbar);
		try {
			Scanner scanner = new Scanner(getAssets().open("config.json"), "UTF-8");
			// With "\A" as the delimiter, the whole file is one token.
			tabs = new JSONObject(scanner.useDelimiter("\\A").next()).getJSONArray("tabs");
			scanner.close();
			for (int i = 0; i < tabs.length(); i++) {
				final int index = i;
				tabBar.addTab(tabs.getJSONObject(i).getString("title"), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showTab(index);
					}
				});
			}
		} catch (Exception e) {
			Log.e(TAG, "Error reading config.json: " + e.getMessage());
		}
		// The first tab is shown before the intent is handled, so a search or suggestion opens on
		// top of it and back returns to tab 0.
		showTab(0);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onDestroy() {
		((M2aApp) getApplication()).setAppRunning(false);
		super.onDestroy();
	}

	/** A search opens its results; a suggestion (content://.../item/<key>) opens its item. */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			show(new Intent(this, SearchActivity.class).putExtra(SearchActivity.EXTRA_SEARCH,
					intent.getStringExtra(SearchManager.QUERY)));
		} else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			// The last path segment of the suggestion's data is the item key. A cursor already
			// after its last row means no item has that key.
			Cursor c = DataAdapter.getInstance(this).getBaseItem(intent.getData().getLastPathSegment());
			if (c != null) {
				if (!c.isAfterLast()) {
					showGenericItem(new BaseItem(c));
				}
				c.close();
			}
		}
	}

	/** Shows the screen of the tab at index, with the tab's options and its index as "view". */
	public void showTab(int index) {
		try {
			JSONObject tab = tabs.getJSONObject(index);
			JSONObject options = tab.optJSONObject("options");
			if (options == null) {
				options = new JSONObject();
			}
			// Any "view" in the tab's own options is overwritten by the index.
			options.put("view", index);
			// "screen" is a simple class name in com.fenlara.lib.app. An unknown name throws
			// before select, so the tab bar keeps its old selection.
			Intent intent = new Intent(this, Class.forName(SCREEN_PACKAGE + tab.getString("screen")));
			tabBar.select(index);
			show(intent.putExtra(EXTRA_OPTIONS, options.toString()));
		} catch (Exception e) {
			Log.e(TAG, "Error opening tab " + index + ": " + e.getMessage());
		}
	}

	/** A category (types 0-5) opens as a list, anything else as an item page. */
	public void showGenericItem(BaseItem item) {
		Intent intent;
		// Types 0-5, including RSS (1) and the list types 2-5, open as lists.
		if (item.type <= 5) {
			intent = new Intent(this, HomeActivity.class)
					.putExtra(HomeActivity.EXTRA_KEY, item.key)
					.putExtra(HomeActivity.EXTRA_TITLE, item.title)
					.putExtra(HomeActivity.EXTRA_TYPE, item.type);
		} else {
			intent = new Intent(this, ItemTabActivity.class).putExtra(ItemTabActivity.EXTRA_KEY, item.key);
		}
		show(intent);
	}

	/** Starts a screen and shows it after the current one. */
	public void show(Intent intent) {
		// The id is added to history before the child starts, so getPrevious called from the new
		// screen's onCreate already sees the screen before it.
		String id = "screen" + screenCount++;
		history.add(id);
		setCurrentView(getLocalActivityManager().startActivity(id, intent).getDecorView());
	}

	/** The screen shown before the current one, or null. */
	public Activity getPrevious() {
		if (history.size() < 2) {
			return null;
		}
		return getLocalActivityManager().getActivity(history.get(history.size() - 2));
	}

	@Override
	public void onBackPressed() {
		// With one screen left, back leaves the activity.
		if (history.size() < 2) {
			super.onBackPressed();
			return;
		}
		String current = history.remove(history.size() - 1);
		String previous = history.get(history.size() - 1);
		// Starting the previous id with its own intent brings back the activity already living
		// under that id.
		Intent intent = getLocalActivityManager().getActivity(previous).getIntent();
		setCurrentView(getLocalActivityManager().startActivity(previous, intent).getDecorView());
		// The current screen is destroyed only after the previous one's view has replaced it.
		getLocalActivityManager().destroyActivity(current, true);
	}

	/** A screen that finishes goes back to the one before it. */
	@Override
	public void finishFromChild(Activity child) {
		// With a single screen this finishes MainActivity itself.
		onBackPressed();
	}

	private void setCurrentView(View view) {
		// Only one screen's view is in the content at a time.
		content.removeAllViews();
		content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
