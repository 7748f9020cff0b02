/*
 * Carries one media record of an item between a database row and the media table: the Cursor
 * constructor reads the same nine columns that insert writes. Equality and hashing use only key,
 * type and url, so two records that differ only in caption, thumb or duration still count as the
 * same media.
 */
package com.fenlara.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * An image, audio or video of an item; key is the item's key.
 */
public class Media {

	public String key;
	public String caption;
	/** "image", "audio" or "video" */
	public String type;
	public String contentType;
	public String extension;
	public String url;
	public String thumb;
	public String source;
	public int duration;

	public Media() {
	}

	/**
	 * Expects a cursor already positioned on a row that holds every column read here; text columns
	 * go through BaseItem.getString.
	 */
	public Media(Cursor c) {
		key = BaseItem.getString(c, "key");
		caption = BaseItem.getString(c, "caption");
		type = BaseItem.getString(c, "type");
		contentType = BaseItem.getString(c, "contentType");
		extension = BaseItem.getString(c, "extension");
		url = BaseItem.getString(c, "url");
		thumb = BaseItem.getString(c, "thumb");
		source = BaseItem.getString(c, "source");
		duration = c.getInt(c.getColumnIndex("duration"));
	}

	public void insert(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("caption", caption);
		values.put("type", type);
		values.put("contentType", contentType);
		values.put("extension", extension);
		values.put("url", url);
		values.put("thumb", thumb);
		values.put("source", source);
		values.put("duration", duration);
		db.insert(DbAdapter.TABLE_MEDIA, null, values);
	}

	/** The same media: the same item, kind and address. */
	@Override
	public boolean equals(Object o) {
		// Also gives false for null, since null is never an instance of Media.
		if (!(o instanceof Media)) {
			return false;
		}
		Media other = (Media) o;
		return TextUtils.equals(key, other.key) && TextUtils.equals(type, other.type)
				&& TextUtils.equals(url, other.url);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the three fields equals compares, so equal records always share a hash.
		return Arrays.hashCode(new Object[] { key, type, url });
	}
}
