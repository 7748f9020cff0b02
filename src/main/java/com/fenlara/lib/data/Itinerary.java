/*
 * Holds a map line for a category, with its colour, alpha, thickness and points. insert writes the
 * line, takes the row id the database gives it, and stores each point under that id. The cursor
 * constructor reads only the line's own columns, so its points stay empty until setPointList is
 * called.
 */
package com.fenlara.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.maps.GeoPoint;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A line drawn on the map for a category, read from its KML file.
 */
public class Itinerary implements Serializable {
	private static final long serialVersionUID = 1L;

	public long id;
	/** key of the category */
	public String parent;
	/** RGB colour, without alpha */
	public int color;
	public int alpha;
	public int thickness;
	private ArrayList<Coord> points = new ArrayList<Coord>();

	public Itinerary() {
	}

	public Itinerary(Cursor c) {
		id = c.getLong(c.getColumnIndex("_id"));
		parent = BaseItem.getString(c, "parentkey");
		color = c.getInt(c.getColumnIndex("color"));
		alpha = c.getInt(c.getColumnIndex("alpha"));
		thickness = c.getInt(c.getColumnIndex("thickness"));
	}

	public void setPointList(ArrayList<Coord> points) {
		// The list is kept as given, not copied.
		this.points = points;
	}

	public ArrayList<GeoPoint> getGeoPointList() {
		ArrayList<GeoPoint> list = new ArrayList<GeoPoint>();
		for (Coord point : points) {
			// GeoPoint takes microdegrees, the units Coord holds, so no conversion is needed.
			list.add(new GeoPoint(point.latitudeE6, point.longitudeE6));
		}
		return list;
	}

	/**
	 * Stores the itinerary, then its points under the id it got.
	 */
	public void insert(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("parentkey", parent);
		values.put("color", color);
		values.put("alpha", alpha);
		values.put("thickness", thickness);
		// The new row id becomes this itinerary's id and links the point rows written below to it.
		id = db.insert(DbAdapter.TABLE_ITINERARY, null, values);
		for (Coord point : points) {
			ContentValues row = new ContentValues();
			row.put("key", id);
			row.put("latitude", point.latitudeE6);
			row.put("longitude", point.longitudeE6);
			db.insert(DbAdapter.TABLE_ITINERARY_POINTS, null, row);
		}
	}
}
