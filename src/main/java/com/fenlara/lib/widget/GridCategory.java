/*
 * A vertical, horizontally centred cell that inflates its layout into itself. setItem keeps the
 * item and writes its title, so getItem can read back from the cell which item it shows; getItem
 * returns null before the first setItem.
 */
package com.fenlara.lib.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.data.BaseItem;

/**
 * A cell of the home grid: the item's icon (ImageView icon) above its title.
 */
public class GridCategory extends LinearLayout {

	private BaseItem item;

	public GridCategory(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.grid_category, this);
	}

	public void setItem(BaseItem item) {
		this.item = item;
		((TextView) findViewById(R.id.title)).setText(item.title);
	}

	public BaseItem getItem() {
		return item;
	}
}
