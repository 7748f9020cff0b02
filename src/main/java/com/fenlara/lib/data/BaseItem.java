/*
 * Holds one row of the lookup table, shared by categories and objects, and moves it between a
 * cursor and the database. The cursor constructor reads each column by name, and insert writes the
 * fields back. Dates are stored as milliseconds since the epoch, or null when absent. Category and
 * Item call these first and then handle their own table's row under the same key. Static helpers
 * parse data dates and classify type codes.
 */
package com.fenlara.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One row of the lookup table: a category or an object of the guide.
 * Type codes are those of DbGenerator.compactType.
 */
public class BaseItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int TYPE_CATEGORY = 0;
	public static final int TYPE_RSS = 1;
	public static final int TYPE_LINK = 6;
	public static final int TYPE_PLACE = 7;
	public static final int TYPE_EVENT = 8;

	public String key;
	public String parent;
	public String title;
	public String summary;
	public int type;
	public String style;
	public String iconSquare;
	public String iconMap;
	public String iconFull;
	public double latitude;
	public double longitude;
	public int rating;
	public int nimages;
	public int naudios;
	public int nvideos;
	public Date startDate;
	public Date endDate;
	public Date expirationDate;
	public int position;
	public int depth;
	public boolean isfave;

	public BaseItem() {
	}

	/**
	 * Reads the column aliases of DbAdapter's lookup table queries.
	 */
	public BaseItem(Cursor c) {
		// Each column is looked up by name, so the query must select every alias read here;
		// getColumnIndex gives -1 for one that is missing.
		key = getString(c, "key");
		parent = getString(c, "parentkey");
		title = getString(c, "title");
		summary = getString(c, "summary");
		type = c.getInt(c.getColumnIndex("type"));
		style = getString(c, "style");
		iconSquare = getString(c, "iconSquare");
		iconMap = getString(c, "iconMap");
		iconFull = getString(c, "iconFull");
		latitude = c.getDouble(c.getColumnIndex("latitude"));
		longitude = c.getDouble(c.getColumnIndex("longitude"));
		rating = c.getInt(c.getColumnIndex("rating"));
		nimages = c.getInt(c.getColumnIndex("nimages"));
		naudios = c.getInt(c.getColumnIndex("naudios"));
		nvideos = c.getInt(c.getColumnIndex("nvideos"));
		startDate = getDate(c, "startdate");
		endDate = getDate(c, "enddate");
		expirationDate = getDate(c, "expiration");
		// depth is written by insert but not read here, so it stays 0 on items built from a
		// cursor.
		position = c.getInt(c.getColumnIndex("position"));
		// insert stores this as 1 or 0; any other value reads as false.
		isfave = c.getInt(c.getColumnIndex("isfave")) == 1;
	}

	protected static String getString(Cursor c, String column) {
		return c.getString(c.getColumnIndex(column));
	}

	private static Date getDate(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		// A NULL column gives a null Date instead of one built from getLong.
		return c.isNull(index) ? null : new Date(c.getLong(index));
	}

	public void insert(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("parentkey", parent);
		values.put("title", title);
		values.put("type", type);
		values.put("style", style);
		values.put("summary", summary);
		values.put("iconSquare", iconSquare);
		values.put("iconMap", iconMap);
		values.put("iconFull", iconFull);
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		values.put("rating", rating);
		values.put("nimages", nimages);
		values.put("naudios", naudios);
		values.put("nvideos", nvideos);
		// Dates go in as epoch milliseconds, the form getDate reads back and DataAdapter compares
		// with strftime('%s', 'now') * 1000.
		values.put("startdate", startDate == null ? null : startDate.getTime());
		values.put("enddate", endDate == null ? null : endDate.getTime());
		values.put("expiration", expirationDate == null ? null : expirationDate.getTime());
		values.put("position", position);
		values.put("isfave", isfave ? 1 : 0);
		values.put("depth", depth);
		// Only the lookup row is written here; Category and Item add their own row after calling
		// this.
		db.insert(DbAdapter.TABLE_LOOKUP, null, values);
	}

	/** A place or an event: it has a position on the map. */
	public boolean isPoi() {
		return type == TYPE_PLACE || type == TYPE_EVENT;
	}

	/** Dates of the data are written yyyy-MM-dd; null for empty or unparsable text. */
	public static Date parseDate(String text) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// Strict parsing rejects out-of-range fields, such as month 13, instead of rolling them
		// over into a later date.
		format.setLenient(false);
		try {
			return format.parse(text.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	public static boolean isRss(int type) {
		return type == TYPE_RSS;
	}

	/** The list categories (list types 0-3), offered by the map's category picker. */
	public static boolean isPoiList(int type) {
		// Types 2 to 5 lie between the plain and RSS categories (0 and 1) and the objects (6 and
		// up): isPoiList(1) is false and isPoiList(5) is true.
		return type >= 2 && type <= 5;
	}
}
