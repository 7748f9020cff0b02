/*
 * Lists the items that match a search pattern taken from the launching intent. The pattern appears
 * in the top bar title after a localized prefix, and the query runs in the background through the
 * list task inherited from GenericListActivity.
 */
package com.fenlara.lib.app;

import android.content.Intent;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;
import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.data.BaseItemList;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.util.Log;
import com.fenlara.lib.widget.GenericListActivity;

public class SearchActivity extends GenericListActivity {
	private static final String TAG = "Search";
	
	public static final String EXTRA_SEARCH = "com.fenlara.extra.search";

	@Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		final String pattern = extras.getString(EXTRA_SEARCH);
		topBar.setTitle(getContext().getResources()
			.getString(R.string.search_title_prefix) + pattern);

    	Log.d(TAG, "Searching: "+pattern);

    	// The pattern is passed as the single task parameter and read back as params[0].
    	new SearchTask().execute(pattern);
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

    /**
     * Runs the search for the given pattern in the background.
     */
    public class SearchTask extends DbListTask {
    	
    	/**
    	 * The adapter is obtained when the task is constructed, on the calling thread; only the
    	 * search itself runs in doInBackground.
    	 */
    	DataAdapter dataAdapter = DataAdapter.getInstance(getContext());

		@Override
		protected BaseItemList doInBackground(Object... params) {
			final String pattern = (String) params[0];
			return dataAdapter.search(pattern);
		}
    	
    }
	
}
