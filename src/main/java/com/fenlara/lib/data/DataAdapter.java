package com.fenlara.lib.data;

import android.content.Context;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.util.Log;

/**
 * The app's one database access point: loads the bundled data and answers the screens' queries.
 */
public class DataAdapter extends DbAdapter {

	private static final String TAG = "DataAdapter";
	private static final String[] TABLES = { TABLE_LOOKUP, TABLE_CATEGORY, TABLE_ITEM, TABLE_MEDIA,
			TABLE_ITINERARY, TABLE_ITINERARY_POINTS };

	private static DataAdapter instance;
	private final Context context;

	private DataAdapter(Context context) {
		super(context);
		this.context = context;
	}

	/** The database as it is. */
	public static DataAdapter getInstance(Context context) {
		return getInstance(context, false);
	}

	/**
	 * With forceRefresh the tables are emptied and filled again from the bundled data, in the
	 * device's language or, when the data doesn't hold it, in the data's default language.
	 */
	public static synchronized DataAdapter getInstance(Context context, boolean forceRefresh) {
		if (instance == null) {
			// The application context is kept so that the single instance doesn't hold an
			// activity.
			instance = new DataAdapter(context.getApplicationContext());
		}
		if (forceRefresh) {
			// The system locale is used, not the app's resources, because M2aApp.setLanguage
			// changes the app's locale to the content language.
			String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
			if (!instance.load(context, lang)) {
				lang = context.getString(R.string.default_content_language);
				// The result of the second load isn't checked, and currentlang is set to the
				// default language either way.
				instance.load(context, lang);
			}
			instance.mOpenHelper.setPref("currentlang", lang);
		}
		return instance;
	}

	/** Empties the tables and loads the data in lang; true when something was loaded. */
	private boolean load(Context context, String lang) {
		SQLiteDatabase db = getWritableDatabase();
		for (String table : TABLES) {
			// Every table is emptied before each attempt, so a failed load in the device language
			// leaves nothing behind for the fallback.
			db.delete(table, null, null);
		}
		try {
			DbGenerator.generate(context, lang, db);
		} catch (DbGenerator.UnsupportedLanguageException e) {
			Log.e(TAG, e.getMessage());
		}
		// The data counts as loaded when the lookup table has any row.
		return DatabaseUtils.queryNumEntries(db, TABLE_LOOKUP) > 0;
	}

	/** The category's items, expired ones left out, sorted; with null the top-level items. */
	public BaseItemList getList(Category category) {
		// Expiration is in milliseconds, so now in seconds is multiplied by 1000 before comparing.
		BaseItemList list = category == null ? getListByQuery("l.depth = 0 AND (l.expiration IS NULL"
				+ " OR l.expiration >= strftime('%s', 'now') * 1000)") : getUnsortedList(category.key);
		// The order is set in Java by position, whatever order the query returned.
		list.sort(context, BaseItemList.SORT_POSITION);
		return list;
	}

	public BaseItemList search(String query) {
		BaseItemList list = unsortedSearch(query);
		list.sort(context, BaseItemList.SORT_POSITION);
		return list;
	}
}
