/*
 * A horizontal bar that builds its tabs in code. Each addTab appends an equal-weight TextView, so
 * tab indexes for select and the badge calls follow the order of adding. select leaves exactly one
 * child selected, or none if the index is out of range.
 */
package com.fenlara.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;

/**
 * The row of tabs at the bottom of the main screen; a tab can carry a badge.
 */
public class TabBar extends LinearLayout {

	public TabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addTab(CharSequence title, View.OnClickListener listener) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setTextColor(getResources().getColor(R.color.bar_text));
		tab.setBackgroundResource(R.drawable.bar_button);
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		tab.setPadding(0, padding, 0, padding);
		tab.setOnClickListener(listener);
		// Width 0 with weight 1 gives each tab an equal share of the bar, e.g. a quarter each for
		// four tabs.
		addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	/** Marks the tab at index as the current one. */
	public void select(int index) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == index);
		}
	}

	public void showBadge(int index) {
		setBadge(index, R.drawable.badge);
	}

	public void hideBadge(int index) {
		setBadge(index, 0);
	}

	private void setBadge(int index, int resId) {
		TextView tab = (TextView) getChildAt(index);
		if (tab != null) {
			// getChildAt gives null for an out-of-range index, which is skipped. Resource id 0
			// clears the right drawable, which is how hideBadge removes the badge.
			tab.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
		}
	}
}
