package com.fenlara.lib.data;

import android.content.Context;
import android.database.Cursor;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * A list of items, serializable so that it can travel in intents and fragment arguments.
 */
public class BaseItemList extends ArrayList<BaseItem> {
	private static final long serialVersionUID = 1L;

	public static final int SORT_POSITION = 0;
	public static final int SORT_TITLE = 1;

	public BaseItemList() {
	}

	/** Every row from the cursor's current one. */
	public BaseItemList(Cursor c) {
		this(c, false);
	}

	/** Every row from the cursor's current one; expired items left out when asked. */
	public BaseItemList(Cursor c, boolean skipExpired) {
		Date now = new Date();
		// Reading starts at the cursor's current row and leaves the cursor after its last row. The
		// caller positions the cursor and closes it.
		while (!c.isAfterLast()) {
			BaseItem item = new BaseItem(c);
			// A null expiration never expires. An expiration equal to now is kept.
			if (!skipExpired || item.expirationDate == null || !item.expirationDate.before(now)) {
				add(item);
			}
			c.moveToNext();
		}
	}

	/** A copy of the range, with end cut to the list's size. */
	@Override
	public BaseItemList subList(int start, int end) {
		BaseItemList list = new BaseItemList();
		// Only end is clamped. For example, with 8 items subList(5, 10) gives 3 items, while a
		// start past the size still throws.
		list.addAll(super.subList(start, Math.min(end, size())));
		return list;
	}

	/** Sorts by position (SORT_POSITION) or by title in the app's language (SORT_TITLE). */
	public void sort(Context context, int order) {
		if (order == SORT_TITLE) {
			final Collator collator = Collator.getInstance(
					context.getResources().getConfiguration().locale);
			Collections.sort(this, new Comparator<BaseItem>() {
				@Override
				public int compare(BaseItem a, BaseItem b) {
					// String.valueOf turns a null title into "null" instead of throwing.
					return collator.compare(String.valueOf(a.title), String.valueOf(b.title));
				}
			});
		} else {
			Collections.sort(this, new Comparator<BaseItem>() {
				@Override
				public int compare(BaseItem a, BaseItem b) {
					// Ascending position. Collections.sort is stable, so equal positions keep
					// their order.
					return a.position - b.position;
				}
			});
		}
	}
}
