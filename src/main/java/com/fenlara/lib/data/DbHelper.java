/*
 * Creates and opens the guide's SQLite database, defining every table when the file is first
 * created. It also offers raw queries that return positioned cursors and a small name-value
 * preference store. At version 1 onUpgrade does nothing, so a schema change here reaches only new
 * installs unless DB_VERSION and onUpgrade change with it.
 */
package com.fenlara.lib.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenlara.lib.util.Log;

/**
 * Opens the guide's database and creates its schema; lookuptable is an FTS3 table so that
 * titles can be searched with MATCH.
 */
public class DbHelper extends SQLiteOpenHelper {

	private static final String TAG = "DbHelper";
	private static final String DB_NAME = "guide.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_PREFS = "prefs";

	public DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/** Opens the database, creating the schema on the first run. */
	public void setup() {
		getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column names must match those BaseItem writes in insert and reads by name from
		// cursors.
		db.execSQL("CREATE VIRTUAL TABLE " + DbAdapter.TABLE_LOOKUP + " USING fts3(key, parentkey, "
				+ "title, type, style, summary, iconSquare, iconMap, iconFull, latitude, longitude, "
				+ "rating, nimages, naudios, nvideos, startdate, enddate, expiration, position, "
				+ "isfave, depth)");
		db.execSQL("CREATE TABLE " + DbAdapter.TABLE_CATEGORY
				+ " (key TEXT, description TEXT, url TEXT, banner TEXT, itinerary TEXT)");
		db.execSQL("CREATE TABLE " + DbAdapter.TABLE_ITEM + " (key TEXT, description TEXT, "
				+ "banner TEXT, email TEXT, telephone TEXT, price TEXT, hours TEXT, url TEXT, "
				+ "street TEXT, city TEXT, country TEXT, zipcode TEXT, more TEXT)");
		db.execSQL("CREATE TABLE " + DbAdapter.TABLE_MEDIA + " (key TEXT, caption TEXT, type TEXT, "
				+ "contentType TEXT, extension TEXT, url TEXT, thumb TEXT, source TEXT, "
				+ "duration INTEGER)");
		// _id is the integer primary key, so an insert returns it as the row id, which Itinerary
		// uses to store its points.
		db.execSQL("CREATE TABLE " + DbAdapter.TABLE_ITINERARY + " (_id INTEGER PRIMARY KEY, "
				+ "parentkey TEXT, color INTEGER, alpha INTEGER, thickness INTEGER)");
		// key here is the itinerary's _id, not a guide key.
		db.execSQL("CREATE TABLE " + DbAdapter.TABLE_ITINERARY_POINTS
				+ " (key INTEGER, latitude INTEGER, longitude INTEGER)");
		// name is the primary key, so setPref's replace overwrites any earlier value for that
		// name.
		db.execSQL("CREATE TABLE " + TABLE_PREFS + " (name TEXT PRIMARY KEY, value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Runs a query; the cursor comes back on its first row (after the last when empty), or null
	 * on error.
	 */
	public Cursor select(String sql) {
		try {
			Cursor c = getReadableDatabase().rawQuery(sql, null);
			// On an empty result moveToFirst leaves the cursor after the last row, which callers
			// check with isAfterLast.
			c.moveToFirst();
			return c;
		} catch (Exception e) {
			Log.e(TAG, "Error in query " + sql + ": " + e.getMessage());
			return null;
		}
	}

	public String getPref(String name, String defaultValue) {
		Cursor c = getReadableDatabase().query(TABLE_PREFS, new String[] { "value" }, "name=?",
				new String[] { name }, null, null, null);
		try {
			// A name with no row returns defaultValue, and the cursor is closed either way.
			return c.moveToFirst() ? c.getString(0) : defaultValue;
		} finally {
			c.close();
		}
	}

	public void setPref(String name, String value) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("value", value);
		getWritableDatabase().replace(TABLE_PREFS, null, values);
	}
}
