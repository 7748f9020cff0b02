/*
 * Loads an address's image into an ImageView. A memory-cache hit is shown at once; otherwise a
 * pool thread waits while work is paused, fetches the image through AssetHelper, shrinks it,
 * caches it and posts it back to the view. The view's tag holds the address it last asked for, so
 * a late result for a reused view is dropped. setExitTasksEarly also lifts the pause, so waiting
 * threads wake and quit.
 */
package com.fenlara.lib.imageutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.fenlara.lib.util.AssetHelper;

/**
 * Loads images into ImageViews off the UI thread, through AssetHelper's cache and a memory cache,
 * scaled down to the fetcher's size. Work can be paused (while a list flings) or told to end
 * early (while the screen is hidden).
 */
public class ImageFetcher {

	private final Context context;
	private final int imageSize;
	private ImageCache imageCache;
	private final Object pauseWorkLock = new Object();
	private boolean pauseWork = false;
	private volatile boolean exitTasksEarly = false;

	public ImageFetcher(Context context, int imageSize) {
		this.context = context;
		this.imageSize = imageSize;
	}

	/** The fragment manager would keep the cache across configuration changes; it isn't used. */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams params) {
		imageCache = new ImageCache(params);
	}

	public void loadImage(final String url, final ImageView imageView) {
		// Tagging first means any earlier request still running for this view will find a
		// different tag and not overwrite it.
		imageView.setTag(url);
		Drawable cached = url == null || imageCache == null ? null : imageCache.get(url);
		if (cached != null) {
			imageView.setImageDrawable(cached);
			return;
		}
		if (url == null) {
			return;
		}
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (pauseWorkLock) {
					// Loops because wait can return without a notify; an early exit ends the wait
					// even while paused.
					while (pauseWork && !exitTasksEarly) {
						try {
							pauseWorkLock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				if (exitTasksEarly) {
					return;
				}
				// Runs off the UI thread, so fetchBitmap may download; when the image can't be had
				// it falls back to the marker drawable rather than null.
				final Drawable image = scale(AssetHelper.getInstance(context).fetchBitmap(context, url));
				if (imageCache != null) {
					imageCache.put(url, image);
				}
				imageView.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageView.getTag())) {
							imageView.setImageDrawable(image);
						}
					}
				});
			}
		});
	}

	private Drawable scale(Drawable image) {
		if (!(image instanceof BitmapDrawable)) {
			return image;
		}
		Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
		int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longest <= imageSize) {
			return image;
		}
		// Keeps the aspect ratio with the longest side at imageSize: 800x600 with imageSize 200
		// gives 200x150.
		return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap,
				bitmap.getWidth() * imageSize / longest, bitmap.getHeight() * imageSize / longest, true));
	}

	public void setPauseWork(boolean pause) {
		synchronized (pauseWorkLock) {
			pauseWork = pause;
			if (!pause) {
				pauseWorkLock.notifyAll();
			}
		}
	}

	public void setExitTasksEarly(boolean exit) {
		exitTasksEarly = exit;
		setPauseWork(false);
	}
}
