package com.fenlara.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A category of the guide, with its row of the category table.
 */
public class Category extends BaseItem {
	private static final long serialVersionUID = 1L;

	public String description;
	/** address of the RSS feed of an RSS category */
	public String url;
	public String banner;
	/** address of the KML itinerary */
	public String itinerary;

	public Category() {
	}

	public Category(Cursor c) {
		super(c);
		// The cursor must also hold the category table's columns as well as the lookup ones.
		description = getString(c, "description");
		url = getString(c, "url");
		banner = getString(c, "banner");
		itinerary = getString(c, "itinerary");
	}

	@Override
	public void insert(SQLiteDatabase db) {
		// The lookup row goes first, then the category row under the same key.
		super.insert(db);
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("description", description);
		values.put("url", url);
		values.put("banner", banner);
		values.put("itinerary", itinerary);
		db.insert(DbAdapter.TABLE_CATEGORY, null, values);
	}
}
