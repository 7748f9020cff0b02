package com.fenlara.lib.imageutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

/**
 * Memory cache of loaded images, sized as a share of the app's memory.
 */
public class ImageCache {

	private final LruCache<String, Drawable> memoryCache;

	public ImageCache(ImageCacheParams params) {
		// The budget is in kilobytes. For example, 0.1 of a 64 MB heap is about 6553 KB.
		int kilobytes = (int) (params.memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
		// At least 1, because LruCache rejects a size of 0 or less, e.g. when the percent is 0.
		memoryCache = new LruCache<String, Drawable>(Math.max(1, kilobytes)) {
			@Override
			protected int sizeOf(String key, Drawable value) {
				Bitmap bitmap = value instanceof BitmapDrawable ? ((BitmapDrawable) value).getBitmap() : null;
				// Sizes are in KB to match the budget. Non-bitmap drawables and bitmaps under 1 KB
				// weigh 1, so every entry counts.
				return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	public Drawable get(String url) {
		return memoryCache.get(url);
	}

	public void put(String url, Drawable image) {
		memoryCache.put(url, image);
	}

	public static class ImageCacheParams {
		private float memCacheSizePercent = 0.1f;

		/** uniqueName named a disk cache; images are kept on disk by AssetHelper. */
		public ImageCacheParams(Context context, String uniqueName) {
		}

		public void setMemCacheSizePercent(float percent) {
			memCacheSizePercent = percent;
		}
	}
}
