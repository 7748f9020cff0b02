/*
 * Shows top-level categories and their POI lists as a multi-select list and returns the chosen
 * lists' content to the caller. `onCreate` sets up the buttons and the image fetcher, then starts
 * `ListTask`. That task walks the category tree through `DataAdapter` and keeps only branches that
 * contain POI lists. `onPostExecute` installs `ItemListAdapter` and stores the result in `list`.
 * The OK listener reads the checked positions back out of `list`, builds SQL filters on their
 * keys, and puts the matching items and itineraries into the result intent.
 */
package com.fenlara.lib.app;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.data.BaseItem;
import com.fenlara.lib.data.BaseItemList;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.data.Itinerary;
import com.fenlara.lib.imageutil.ImageCache;
import com.fenlara.lib.imageutil.ImageFetcher;
import com.fenlara.lib.util.Log;
import com.fenlara.lib.widget.CategoryPickerDivider;
import com.fenlara.lib.widget.CategoryPickerItem;
import com.fenlara.lib.widget.NavBar;

import java.util.ArrayList;

public class CategoryPickerActivity extends ListActivity {

	/**
	 * These values hide Activity's RESULT_OK (-1) and RESULT_CANCELED (0) inside this class, so
	 * callers must compare against these constants, not the platform ones.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_CANCEL = 2;

	private static final String TAG = "CategoryPicker";
	private NavBar topBar;
	private BaseAdapter itemListAdapter;
	/**
	 * Stays null until ListTask.onPostExecute runs, so the OK listener can only index into it once
	 * the list has loaded.
	 */
	protected BaseItemList list = null;
	
	private ImageFetcher imageFetcher;

	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_picker);
		topBar = (NavBar) findViewById(R.id.topbar);
		Log.d(TAG, "Da Picker OnCreate ");

		

		Button cancel = (Button)findViewById(R.id.cancelbtn);
		cancel.setOnClickListener(cancelClickListener);
		Button ok = (Button)findViewById(R.id.okbtn);
		ok.setOnClickListener(okClickListener);
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);


		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this,null);
		cacheParams.setMemCacheSizePercent(0.1f); // Set memory cache to 10% of app memory

		// Thumbnails are decoded at the gallery thumbnail dimension, backed by a memory cache
		// capped at a tenth of app memory.
		imageFetcher = new ImageFetcher(this,getResources().getDimensionPixelSize(R.dimen.image_thumbnail_gallery));
		imageFetcher.addImageCache(null, cacheParams);

		final ListView list = (ListView)findViewById(android.R.id.list);

		// Image loading is paused only while a fling is in progress; any other scroll state
		// resumes it.
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Pause fetcher to ensure smoother scrolling when flinging
				if ( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					imageFetcher.setPauseWork(true);
				} else {
					imageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			}
		});

		// Loads the picker rows off the UI thread; the adapter is attached only when the task
		// finishes.
		new ListTask().execute();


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
		// Re-enables image work that onPause told the fetcher to abandon.
		imageFetcher.setExitTasksEarly(false);
		if (itemListAdapter != null) {
			itemListAdapter.notifyDataSetChanged();
		}
	}





	@Override
	protected void onPause() {
		super.onPause();
		// Unpauses first so that a fling interrupted by pausing does not leave the fetcher paused,
		// then flags pending work to stop early.
		imageFetcher.setPauseWork(false);
		imageFetcher.setExitTasksEarly(true);
	}

	/**
	 * When hosted inside a parent activity, the parent is used as the context for database access.
	 */
	protected Context getContext() {
		Context context;
		if (getParent() != null) {
			context = getParent();
		} else {
			context = this;
		}
		return context;
	}




	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		
	}



	private View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			//Itinerari e tutti gli altri
			Intent in = new Intent();
			Log.d(TAG,"Ok Clicked");
			// These ids are list positions because the adapter's getItemId returns the position,
			// so they index straight into list.
			long [] viewItems = getListView().getCheckedItemIds();
			if (viewItems.length > 0) {
				int i;
				// For keys a and b the loop yields " ( OR l.parentkey='a'  OR l.parentkey='b' ";
				// removing the first " OR" and closing the parenthesis gives a valid OR filter.
				// Keys are quoted with sqlEscapeString.
				String baseListQuery = " (";
				for(i=0; i < viewItems.length;i++){
					BaseItem item = list.get((int) viewItems[i]);
					baseListQuery += " OR l.parentkey="+DatabaseUtils.sqlEscapeString(item.key)+" ";
				}
				baseListQuery = baseListQuery.replaceFirst(" OR","")+")";
				BaseItemList baseList = DataAdapter.getInstance(getContext()).getListByQuery(baseListQuery);
				in.putExtra("com.fenlara.extra.mapcontent", baseList);

				// Same filter shape as above, but on the itinerary table alias, so itineraries
				// under the chosen lists are returned as well.
				String itineraryListQuery = " (";
				for(i=0; i < viewItems.length;i++){
					BaseItem item = list.get((int) viewItems[i]);
					itineraryListQuery += " OR i.parentkey="+DatabaseUtils.sqlEscapeString(item.key)+" ";
				}
				itineraryListQuery = itineraryListQuery.replaceFirst(" OR","")+")";
				ArrayList<Itinerary> itineraryList = DataAdapter.getInstance(getContext()).getItinerariesByQuery(itineraryListQuery);
				in.putExtra("com.fenlara.extra.itinerary", itineraryList);
			}
			
			// Runs even when nothing is checked, in which case the intent carries no extras.
			setResult(RESULT_OK, in);
			finish();
		}
	};
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent in = new Intent();
			// The intent sent back is empty, so a caller must tell cancel from OK by the result
			// code.
			setResult(RESULT_CANCEL, in);
			finish();
		}
	};


	

	/**
	 * Async popolazione lista
	 */
	public class ListTask extends AsyncTask<Void, Void, BaseItemList> {
		DataAdapter dataAdapter;

		public ListTask(){
			dataAdapter = DataAdapter.getInstance(getContext());
		}

		@Override
		protected void onPreExecute() {
			topBar.showProgress(true);
		}

		@Override
		protected BaseItemList doInBackground(Void... params) {
			Thread.currentThread().setName("Async " + this.getClass().getCanonicalName());
			BaseItemList result = new BaseItemList();
			// Starts from depth-0 rows; fill then recurses by parentkey to reach deeper levels.
			Cursor c = dataAdapter.getCatPickerList(" l.depth = 0 ");
			fill(result, c);
			c.close();
			return result;
		}

		/**
		 * Walks the cursor from its current row and returns true if any POI list was added in this
		 * subtree. For example, a root category A holding P1 and P2, followed by category B
		 * holding P3, produces [P1, P2, B, P3].
		 */
		private boolean fill(BaseItemList result, Cursor c)	{

			boolean hasPoiLists = false;

			if (c == null) return false;
			while (!c.isAfterLast()){ 
				BaseItem cat = new BaseItem(c);
				if (cat.type == 0) {
					// A category is added as a divider only when something is already above it, so
					// the first category never gets a header.
					if (result.size() > 0) {
						result.add(cat);
					}

					Cursor c2 = dataAdapter.getCatPickerList("l.parentkey=" + DatabaseUtils.sqlEscapeString(cat.key));

					// adding subcategories and mark parent if there are POI Lists inside
					boolean subHasPoiLists = fill(result, c2);
					c2.close();

					if (subHasPoiLists) {
						hasPoiLists = true;
					} else {
						// drop the category without POI Lists
						if (result.contains(cat)) {
							// A category whose subtree holds no POI list is removed again, so
							// dividers only precede lists.
							result.remove(cat);
						}
					}
				}
				// This check is separate from the type-0 branch, so a row is added here whenever
				// isPoiList accepts its type.
				if (BaseItem.isPoiList(cat.type)) {
					// always add the POI Lists
					result.add(cat);
					hasPoiLists = true;
				}
				c.moveToNext();

			}
			return hasPoiLists;

		}

		@Override
		protected void onPostExecute(BaseItemList result) {
			// The adapter and the list field are given the same result object, so checked
			// positions line up with list indices.
			itemListAdapter = new ItemListAdapter(CategoryPickerActivity.this, result);
			setListAdapter(itemListAdapter);
			topBar.showProgress(false);
			CategoryPickerActivity.this.list = result;
		}
	}

	private class ItemListAdapter extends BaseAdapter {
		private BaseItemList list;
		private LayoutInflater inflater;
		private Context context;

		public ItemListAdapter(Context context, BaseItemList list) {
			this.context = context;
			this.inflater =  LayoutInflater.from(context);
			this.list = list; 
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem (int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position){
			// Position-based ids, together with hasStableIds returning true, let getCheckedItemIds
			// report positions.
			return position;
		}

		@Override
		public int getItemViewType (int position){
			BaseItem item = list.get(position);
			return item.type;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);

			BaseItem item = list.get(position);
			
			// A new view is built on every call, and convertView is ignored. Type-0 rows become
			// dividers; all other rows become picker items with an icon fetched asynchronously.
			if (type == 0) {
				// list item that defines category
				convertView = new CategoryPickerDivider(inflater.getContext());
				((CategoryPickerDivider)convertView).setItem(item);
			} else {
				Log.d(TAG,"Drawing");
				// list item that defines POI List
				convertView = new CategoryPickerItem(inflater.getContext());
				((CategoryPickerItem)convertView).setItem(item);
				
				//Fetch the image
				imageFetcher.loadImage(item.iconSquare, (ImageView) convertView.findViewById(R.id.icon));
			}	

			return convertView;
		}

		/**
		 * Reorders the shared list in place, then refreshes the views.
		 */
		public void sort(int order) {
			list.sort(context, order);
			notifyDataSetChanged();
		}

	}

}
