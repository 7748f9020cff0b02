/*
 * Adapts a BaseItemList to a list view. getView reuses the row view it is given, or inflates
 * list_item when there is none, and fills it with the item at that position. The row id is the
 * position itself, so ids change when the list is sorted or edited.
 */
package com.fenlara.lib.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.util.AssetHelper;

/**
 * Shows a list of items as rows with icon, title and summary.
 */
public class BaseItemAdapter extends BaseAdapter {

	private final Context context;
	private final BaseItemList list;

	public BaseItemAdapter(Context context, BaseItemList list) {
		this.context = context;
		this.list = list;
	}

	public BaseItemList getList() {
		return list;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
		}
		BaseItem item = list.get(position);
		((TextView) convertView.findViewById(R.id.title)).setText(item.title);
		((TextView) convertView.findViewById(R.id.summary)).setText(item.summary);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		// The placeholder is set first, so a reused row does not keep the previous item's icon
		// while AssetHelper loads this one.
		icon.setImageResource(R.drawable.icon);
		AssetHelper.getInstance(context).loadImage(item.iconSquare, icon);
		return convertView;
	}
}
