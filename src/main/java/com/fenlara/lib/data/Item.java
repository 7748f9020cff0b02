/*
 * Holds an object of the guide: the shared lookup fields from BaseItem plus the details of the
 * item table. It is read from a cursor that carries both sets of columns, or written to both
 * tables under one key. The zip field maps to the zipcode column in both directions.
 */
package com.fenlara.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * An object of the guide (place, event, link or item), with its row of the item table.
 */
public class Item extends BaseItem {
	private static final long serialVersionUID = 1L;

	public String description;
	public String banner;
	public String email;
	public String telephone;
	public String price;
	public String hours;
	public String url;
	public String street;
	public String city;
	public String country;
	public String zip;
	public String more;

	public Item() {
	}

	public Item(Cursor c) {
		super(c);
		description = getString(c, "description");
		banner = getString(c, "banner");
		email = getString(c, "email");
		telephone = getString(c, "telephone");
		price = getString(c, "price");
		hours = getString(c, "hours");
		url = getString(c, "url");
		street = getString(c, "street");
		city = getString(c, "city");
		country = getString(c, "country");
		zip = getString(c, "zipcode");
		more = getString(c, "more");
	}

	@Override
	public void insert(SQLiteDatabase db) {
		// The lookup row goes in first, then the detail row under the same key.
		super.insert(db);
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("description", description);
		values.put("banner", banner);
		values.put("email", email);
		values.put("telephone", telephone);
		values.put("price", price);
		values.put("hours", hours);
		values.put("url", url);
		values.put("street", street);
		values.put("city", city);
		values.put("country", country);
		values.put("zipcode", zip);
		values.put("more", more);
		db.insert(DbAdapter.TABLE_ITEM, null, values);
	}
}
