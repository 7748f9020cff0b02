/*
 * A list row that inflates its layout into itself and passes every Checkable call to the inner
 * CheckBox. A ListView in multiple-choice mode checks its rows through Checkable, so the list's
 * choice state drives the box directly; setItem only fills the title.
 */
package com.fenlara.lib.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.data.BaseItem;

/**
 * A list row of the category picker: icon, title and a check box that the list's multiple choice
 * checks.
 */
public class CategoryPickerItem extends LinearLayout implements Checkable {

	private final TextView title;
	private final CheckBox check;

	public CategoryPickerItem(Context context) {
		super(context);
		setGravity(Gravity.CENTER_VERTICAL);
		// Inflating with this as root attaches the layout's views as children, so the findViewById
		// calls below must come after it or they return null.
		LayoutInflater.from(context).inflate(R.layout.category_picker_item, this);
		title = (TextView) findViewById(R.id.title);
		check = (CheckBox) findViewById(R.id.check);
	}

	public void setItem(BaseItem item) {
		title.setText(item.title);
	}

	@Override
	public boolean isChecked() {
		return check.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		check.setChecked(checked);
	}

	@Override
	public void toggle() {
		check.toggle();
	}
}
