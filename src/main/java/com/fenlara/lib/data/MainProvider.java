/*
 * Backs the search dialog's suggestions: query takes the typed text from the URI and asks
 * DataAdapter for matching items in the five suggestion columns. insert, delete and update throw,
 * so the provider only reads.
 */
package com.fenlara.lib.data;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Answers the search dialog's suggestions from the lookup table.
 */
public class MainProvider extends ContentProvider {

	private static final String[] SUGGEST_COLUMNS = { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };

	public static Uri getContentUri(Context context) {
		// The authority is the package name followed by .MainProvider, so the provider's declared
		// authority must match it.
		return Uri.parse("content://" + context.getPackageName() + ".MainProvider/");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/** The query text is the last segment of search_suggest_query/<text>. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String query = uri.getLastPathSegment();
		// A URI that ends in the suggest path itself carries no text, so no cursor is returned.
		if (query == null || SearchManager.SUGGEST_URI_PATH_QUERY.equals(query)) {
			return null;
		}
		return DataAdapter.getInstance(getContext()).getItemMatches(query, SUGGEST_COLUMNS);
	}

	@Override
	public String getType(Uri uri) {
		return SearchManager.SUGGEST_MIME_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
