/*
 * A ListActivity with a NavBar on top whose left button starts a search and whose right button is
 * hidden; the activity title is copied into the bar. A row tap hands its BaseItem to the parent
 * MainActivity. Two inner AsyncTasks read from the DataAdapter singleton off the UI thread.
 * DbListTask shows the bar's progress mark, then fills the list and its adapter; DbItineraryTask
 * only stores the itineraries. Both stored results stay null until the matching task has posted.
 */
package com.fenlara.lib.widget;

import android.app.ListActivity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.MainActivity;
import com.fenlara.lib.data.BaseItem;
import com.fenlara.lib.data.BaseItemAdapter;
import com.fenlara.lib.data.BaseItemList;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.data.Itinerary;

import java.util.ArrayList;

/**
 * A screen listing items under a NavBar that shows the activity's title; a tapped row opens
 * through MainActivity.
 */
public class GenericListActivity extends ListActivity {

	protected NavBar topBar;
	/** type of the category listed */
	protected int listType;
	/** key of the category listed */
	protected String key;
	/** BaseItemList sort order */
	protected int sort;

	private BaseItemList list = null;
	private ArrayList<Itinerary> itineraries = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list);
		topBar = (NavBar) findViewById(R.id.topbar);
		topBar.setLeftBtnAction(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});
		topBar.hideRightBtn();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		// This depends on topBar having been set in onCreate; a title change that arrives before
		// that would reach a null bar.
		super.onTitleChanged(title, color);
		topBar.setTitle(title);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Object item = l.getItemAtPosition(position);
		// A row that isn't a BaseItem, or a screen not hosted in a MainActivity, makes the tap do
		// nothing.
		if (item instanceof BaseItem && getParent() instanceof MainActivity) {
			((MainActivity) getParent()).showGenericItem((BaseItem) item);
		}
	}

	public BaseItemList getList() {
		return list;
	}

	public ArrayList<Itinerary> getItineraries() {
		return itineraries;
	}

	protected Context getContext() {
		// When hosted in a group the parent activity is used, so the data singleton and the sort
		// get that context; when standalone, this activity is used.
		return getParent() != null ? getParent() : this;
	}

	/** Loads the items of the category with key params[0], sorted by params[1], into the list. */
	public class DbListTask extends AsyncTask<Object, Void, BaseItemList> {

		@Override
		protected void onPreExecute() {
			topBar.showProgress(true);
		}

		@Override
		protected BaseItemList doInBackground(Object... params) {
			DataAdapter dataAdapter = DataAdapter.getInstance(getContext());
			// params[0] must be the category key String, which is first resolved to a category;
			// params[1] must be an Integer sort order, or the casts throw.
			BaseItemList result = dataAdapter.getList(dataAdapter.getCategory((String) params[0]));
			result.sort(getContext(), (Integer) params[1]);
			return result;
		}

		@Override
		protected void onPostExecute(BaseItemList result) {
			// onPostExecute runs on the UI thread, so the field and the adapter change there, and
			// the progress mark is hidden only once the rows are set.
			list = result;
			setListAdapter(new BaseItemAdapter(GenericListActivity.this, result));
			topBar.showProgress(false);
		}
	}

	/** Loads the itineraries of the category with key params[0]. */
	public class DbItineraryTask extends AsyncTask<Object, Void, ArrayList<Itinerary>> {

		@Override
		protected ArrayList<Itinerary> doInBackground(Object... params) {
			return DataAdapter.getInstance(getContext()).getItinerariesOfCategory((String) params[0]);
		}

		@Override
		protected void onPostExecute(ArrayList<Itinerary> result) {
			itineraries = result;
		}
	}
}
