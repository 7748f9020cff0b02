/*
 * A picker row that inflates the category_picker_divider layout into itself and shows only the
 * title of the item it is given.
 */
package com.fenlara.lib.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.data.BaseItem;

/**
 * A row of the category picker heading the lists of a category.
 */
public class CategoryPickerDivider extends LinearLayout {

	private final TextView title;

	public CategoryPickerDivider(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.category_picker_divider, this);
		title = (TextView) findViewById(R.id.title);
	}

	public void setItem(BaseItem item) {
		// No other field of the item is shown; item must not be null.
		title.setText(item.title);
	}
}
