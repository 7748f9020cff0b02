/*
 * Shows thumbnails of one item's image media in a grid and opens ImageDetailActivity at the tapped
 * index. onCreate takes the item from the intent and loads its "image" media from DataAdapter on
 * the UI thread. It also builds an ImageFetcher whose memory cache is sized at 10% of app memory;
 * GalleryAdapter asks that fetcher for each thumbnail. Scroll and lifecycle callbacks pause the
 * fetcher during flings and while the activity is paused. DbItineraryTask loads the itineraries of
 * the item's parent category in the background into a field exposed through getItineraries.
 */
package com.fenlara.lib.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.data.Item;
import com.fenlara.lib.data.Itinerary;
import com.fenlara.lib.data.Media;
import com.fenlara.lib.imageutil.ImageCache;
import com.fenlara.lib.imageutil.ImageFetcher;
import com.fenlara.lib.util.Log;
import com.fenlara.lib.widget.NavBar;

import java.util.ArrayList;
import java.util.List;

public class ImageGrid extends Activity implements
		AbsListView.OnScrollListener {
	private static final String TAG = "ImageGrid";
	private int imageThumbSize;
	private List<Media> imageList;
	private GalleryAdapter adapter;
	private ImageFetcher imageFetcher;
	private Item item = null;
	private NavBar topBar;
	public static final String EXTRA_ITEM = "com.fenlara.extra.galleryitem";
	private ArrayList<Itinerary> itineraries = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_gallery);
		if(getIntent() != null){
			if(getIntent().getExtras() != null){
				// The rest of onCreate reads the item's title, parent and key, so the intent is
				// expected to carry EXTRA_ITEM.
				item = (Item) getIntent().getExtras().getSerializable(EXTRA_ITEM);
			}
		}
		setContentView(R.layout.image_grid);
		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setOnScrollListener(this);
		topBar = (NavBar) findViewById(R.id.topbar);
		topBar.setTitle(item.title);
		
		// The item's parent is passed as the category key whose itineraries are loaded.
		new DbItineraryTask().execute(item.parent);
		
		final DataAdapter db = DataAdapter.getInstance(this);
		// Only media of type "image" are listed; the query runs on the UI thread before the
		// adapter is built.
		imageList = db.getMedia(item.key, "image");
		
		Log.d(TAG, "Media: "+ imageList.size());
		adapter = new GalleryAdapter();
		grid.setAdapter(adapter);
		
		final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, null);
		cacheParams.setMemCacheSizePercent(0.1f); // Set memory cache to 10% of app memory

		// The ImageFetcher takes care of loading images into our ImageView
		// children
		// asynchronously
		imageFetcher = new ImageFetcher(this, imageThumbSize);
		// The fetcher is created after setAdapter, which works because the grid calls getView only
		// during layout, after onCreate returns.
		imageFetcher.addImageCache(null, cacheParams);
	}
	
	public ArrayList<Itinerary> getItineraries() {
		return itineraries;
	}

	public void setItinerary(ArrayList<Itinerary> itineraries) {
		this.itineraries = itineraries;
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
	public void onResume() {
		super.onResume();
		// Lets loads run again after a pause and rebinds the grid, so thumbnails dropped while
		// paused are requested again.
		imageFetcher.setExitTasksEarly(false);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears any fling pause before leaving, and tells the fetcher to end pending loads early
		// while the activity is not in front.
		imageFetcher.setPauseWork(false);
		imageFetcher.setExitTasksEarly(true);
	}

	/**
	 * The main adapter that backs the GridView, showing a thumbnail per image.
	 */
	private class GalleryAdapter extends BaseAdapter {

		@Override
		public View getView(final int position, View convertView, ViewGroup container) {
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(ImageGrid.this);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				imageView = (ImageView) convertView;
			}

			// The click listener is set again on every bind so a recycled view opens its current
			// position, not the one it showed before.
			imageFetcher.loadImage(imageList.get(position).thumb, imageView);
			imageView.setOnClickListener(new ImageIndexListener(position));
			return imageView;
		}

		@Override
		public final int getCount() {
			return imageList.size();
		}

		@Override
		public final Object getItem(int position) {
			return imageList.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}
		
	}

	/**
	 * The same string serves as both the preferences file name and the key inside it.
	 */
	private static final String PREF_GRIDINDEX = "com.fenlara.lib.ImageGrid.index";
	
	private class ImageIndexListener implements View.OnClickListener {
		private int position;

		public ImageIndexListener(int position){
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			// set position in prefs
			SharedPreferences indexPrefs = getSharedPreferences(PREF_GRIDINDEX, 0);
			SharedPreferences.Editor indexEditor = indexPrefs.edit();
			indexEditor.putInt(PREF_GRIDINDEX, position);
			indexEditor.commit();
			Intent intent = new Intent(ImageGrid.this, ImageDetailActivity.class);
			intent.putExtra(EXTRA_ITEM, item);
			// The position is also sent directly in the intent alongside the item.
			intent.putExtra("com.fenlara.extra.galleryposition", position);
			startActivity(intent);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Pause fetcher to ensure smoother scrolling when flinging
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			// Image work is held back during a fling and resumed in any other scroll state.
			imageFetcher.setPauseWork(true);
		} else {
			imageFetcher.setPauseWork(false);
		}
		
	}


	public Item getItem() {
		return item;
	}


	public class DbItineraryTask extends AsyncTask<Object, Void, ArrayList<Itinerary>> {
		DataAdapter dataAdapter = DataAdapter.getInstance(ImageGrid.this);
		
		@Override
        protected void onPreExecute() {
			topBar.showProgress(true);
        }

		@Override
		protected ArrayList<Itinerary> doInBackground(Object... params) {
			String catKey = (String) params[0];
			// Returns the itineraries of the given category key; onPostExecute stores them on the
			// UI thread.
			return dataAdapter.getItinerariesOfCategory(catKey);
		}
		
		@Override
		protected void onPostExecute(ArrayList<Itinerary> result) {
			setItinerary(result);
			topBar.showProgress(false);
		}
	}
}
