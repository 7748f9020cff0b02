package com.fenlara.lib.data;

import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.fenlara.lib.util.AssetHelper;
import com.fenlara.lib.util.Log;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Keeps an RSS category's children in step with its feed: each entry of the feed becomes a link
 * under the category.
 */
public class RSSAdapter {

	private static final String TAG = "RSSAdapter";

	/**
	 * Downloads the category's feed and stores its entries as the category's children. When the
	 * feed can't be had, what is stored stays.
	 */
	public static void refreshIfNeeded(Category category, SQLiteDatabase db) {
		if (category.url == null) {
			return;
		}
		BaseItemList entries = new BaseItemList();
		try {
			InputStream in = AssetHelper.openUrl(category.url);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				Item entry = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
						event = parser.next()) {
					if (event != XmlPullParser.START_TAG) {
						continue;
					}
					String name = parser.getName();
					if (name.equals("item")) {
						entry = new Item();
						entry.type = BaseItem.TYPE_LINK;
						entry.parent = category.key;
						entry.depth = category.depth + 1;
						// Positions count from 1 in feed order, and the key is built from them.
						// For example, the second entry of category "c7" gets the key "c7_rss2",
						// so keys repeat from one refresh to the next.
						entry.position = entries.size() + 1;
						entry.key = category.key + "_rss" + entry.position;
						entries.add(entry);
					} else if (entry != null && name.equals("title")) {
						entry.title = parser.nextText();
					} else if (entry != null && name.equals("description")) {
						entry.summary = parser.nextText();
					} else if (entry != null && name.equals("link")) {
						entry.url = parser.nextText();
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Feed not refreshed: " + category.url + ": " + e.getMessage());
			return;
		}
		// Reached only once the whole feed has parsed. Any failure above returns before the stored
		// children are touched.
		String[] args = { category.key };
		db.beginTransaction();
		try {
			// Items go before their lookup rows, since this query finds them through those rows.
			// The transaction keeps the old children if any step throws.
			db.delete(DbAdapter.TABLE_ITEM, "key IN (SELECT key FROM " + DbAdapter.TABLE_LOOKUP
					+ " WHERE parentkey=?)", args);
			db.delete(DbAdapter.TABLE_LOOKUP, "parentkey=?", args);
			for (BaseItem entry : entries) {
				entry.insert(db);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
