/*
 * Builds the page of one item from the key in its intent. onCreate loads the item from
 * DataAdapter, then its category's itineraries. It fills each text view, hiding empty ones, and
 * adds a gallery button and an embedded audio screen only when the item's counts show images or
 * audio. The gallery opens through the parent's show, so this screen must run inside MainActivity.
 * getItem and getItineraries return what onCreate loaded.
 */
package com.fenlara.lib;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.app.ImageGrid;
import com.fenlara.lib.app.ItemAudioActivity;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.data.Item;
import com.fenlara.lib.data.Itinerary;
import com.fenlara.lib.util.AssetHelper;
import com.fenlara.lib.widget.NavBar;

import java.util.ArrayList;

/**
 * The page of one item: its information, its audio list (ItemAudioActivity, a child) when it has
 * audio, and a button to its gallery when it has images.
 */
public class ItemTabActivity extends ActivityGroup {

	public static final String EXTRA_KEY = "com.fenlara.extra.key";

	private Item item;
	private ArrayList<Itinerary> itineraries;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_tab);
		DataAdapter db = DataAdapter.getInstance(this);
		// The item must be loaded first, because the itinerary query on the next line uses its
		// parent category key.
		item = db.getItem(getIntent().getStringExtra(EXTRA_KEY));
		itineraries = db.getItinerariesOfCategory(item.parent);

		((NavBar) findViewById(R.id.topbar)).setTitle(item.title);
		AssetHelper.getInstance(this).loadImage(item.iconSquare, (ImageView) findViewById(R.id.icon));
		showText(R.id.title, item.title);
		showText(R.id.summary, item.summary);
		// The description holds HTML and is rendered as styled text; a null description stays
		// null, so showText hides that view.
		showText(R.id.description, item.description == null ? null : Html.fromHtml(item.description));
		// The address is built from up to four parts, dropping empty ones: street "1 Main St", zip
		// "93901", city null and country "USA" give the inner join "93901", then "1 Main St,
		// 93901, USA".
		showText(R.id.address, join(", ", item.street, join(" ", item.zip, item.city), item.country));
		showText(R.id.telephone, item.telephone);
		showText(R.id.email, item.email);
		showText(R.id.url, item.url);
		showText(R.id.hours, item.hours);
		showText(R.id.price, item.price);

		// The button is made visible only here, so an item with no images leaves it as the layout
		// defines it.
		if (item.nimages > 0) {
			View gallery = findViewById(R.id.gallerybtn);
			gallery.setVisibility(View.VISIBLE);
			// The click goes through the parent's show, so the grid opens as the next screen in
			// MainActivity's history and back returns here; the cast fails if the parent is not a
			// MainActivity.
			gallery.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity) getParent()).show(new Intent(ItemTabActivity.this, ImageGrid.class)
							.putExtra(ImageGrid.EXTRA_ITEM, item));
				}
			});
		}
		// The audio screen runs as a child of this ActivityGroup under the id "audio", and its
		// window is placed inside the audio frame.
		if (item.naudios > 0) {
			((FrameLayout) findViewById(R.id.audio)).addView(getLocalActivityManager()
					.startActivity("audio", new Intent(this, ItemAudioActivity.class)).getDecorView());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	public Item getItem() {
		return item;
	}

	/** The itineraries of the item's category. */
	public ArrayList<Itinerary> getItineraries() {
		return itineraries;
	}

	private void showText(int id, CharSequence text) {
		TextView view = (TextView) findViewById(id);
		view.setText(text);
		// Null or empty text sets the view to GONE rather than INVISIBLE, so the layout closes up
		// around missing fields.
		view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}

	/** The parts that aren't empty, with separator between them. */
	private static String join(String separator, String... parts) {
		StringBuilder text = new StringBuilder();
		for (String part : parts) {
			if (part != null && part.length() > 0) {
				// A separator is written only before a part that follows text already written, so
				// none leads or trails: ("-", null, "a", "", "b") gives "a-b".
				text.append(text.length() > 0 ? separator : "").append(part);
			}
		}
		return text.toString();
	}
}
