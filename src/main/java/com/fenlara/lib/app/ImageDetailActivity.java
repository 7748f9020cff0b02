/*
 * Shows an item's images in a ViewPager, one page each. onCreate reads the Item passed under
 * ImageGrid's extra key and loads its image media from DataAdapter. It then opens the pager at
 * EXTRA_POSITION, or at the first image when that extra is absent. Pages are built when the pager
 * asks for them and removed when it drops them.
 */
package com.fenlara.lib.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.data.Item;
import com.fenlara.lib.data.Media;
import com.fenlara.lib.util.AssetHelper;

import java.util.List;

/**
 * An item's images full size, one a page, opened at the gallery's tapped image.
 */
public class ImageDetailActivity extends Activity {

	public static final String EXTRA_POSITION = "com.fenlara.extra.galleryposition";

	private List<Media> images;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail);
		Item item = (Item) getIntent().getSerializableExtra(ImageGrid.EXTRA_ITEM);
		images = DataAdapter.getInstance(this).getMedia(item.key, "image");

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// The page count is the number of image rows loaded in onCreate; with none the
				// pager stays empty.
				return images.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is its ImageView itself, which is what instantiateItem
				// returns.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView view = new ImageView(ImageDetailActivity.this);
				// The app icon shows as a placeholder until AssetHelper loads the image into the
				// same view.
				view.setImageResource(R.drawable.icon);
				AssetHelper.getInstance(ImageDetailActivity.this).loadImage(images.get(position).url, view);
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setCurrentItem(getIntent().getIntExtra(EXTRA_POSITION, 0));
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
}
