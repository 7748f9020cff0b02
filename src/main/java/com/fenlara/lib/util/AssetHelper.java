package com.fenlara.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;

import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the guide's images, audio and itineraries into the app's cache and loads them from
 * there.
 */
public class AssetHelper {

	private static final String TAG = "AssetHelper";
	private static final int TIMEOUT = 10000;

	private static AssetHelper instance;
	private final Context context;

	/** Receives a fetched image on the UI thread. */
	public interface ImageSetter {
		void setImage(ImageView view, Drawable img);
	}

	private static final ImageSetter SET_DRAWABLE = new ImageSetter() {
		@Override
		public void setImage(ImageView view, Drawable img) {
			view.setImageDrawable(img);
		}
	};

	private AssetHelper(Context context) {
		this.context = context;
	}

	public static synchronized AssetHelper getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context, so the singleton holds no activity alive.
			instance = new AssetHelper(context.getApplicationContext());
		}
		return instance;
	}

	/** Where the cached copy of url is kept; type is "image", "audio" or "kml". */
	public File getCacheFile(String url, String type) {
		File dir = new File(context.getCacheDir(), type);
		// The mkdirs result is ignored; it is false when the directory already exists.
		dir.mkdirs();
		// Named by the hex of url.hashCode(). For example, "a" (hash 97) is stored as "61".
		// Addresses with the same hash share a file.
		return new File(dir, Integer.toHexString(url.hashCode()));
	}

	public boolean cacheExists(String url, String type) {
		return getCacheFile(url, type).exists();
	}

	/** Downloads url into the cache unless it is there; false when it can't be had. */
	public boolean cacheMedia(String url, String type) {
		File file = getCacheFile(url, type);
		if (file.exists()) {
			return true;
		}
		// Downloads into ".part" and renames only when complete. A file under the final name is
		// always whole.
		File part = new File(file.getPath() + ".part");
		try {
			InputStream in = openUrl(url);
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				// read returns -1 at the end of the stream, which ends the loop.
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			// False when the rename fails.
			return part.renameTo(file);
		} catch (IOException e) {
			Log.e(TAG, "Can't cache " + url + ": " + e.getMessage());
			// Removes the partial file so the next call downloads anew.
			part.delete();
			return false;
		}
	}

	/** Opens the address for reading, giving up after TIMEOUT ms without an answer. */
	public static InputStream openUrl(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection.getInputStream();
	}

	/** The KML file at url, from the cache or downloaded; null when it can't be had. */
	public static InputStream getItinerary(Context context, String url) {
		AssetHelper helper = getInstance(context);
		try {
			// FileNotFoundException is an IOException, so a vanished file gives null.
			return helper.cacheMedia(url, "kml")
					? new FileInputStream(helper.getCacheFile(url, "kml")) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** True for image-service addresses that take a =s<size> suffix. */
	public boolean isUrlDensityAware(String url) {
		return url.matches("https?://[^/]*(ggpht\\.com|googleusercontent\\.com)/.*");
	}

	public void loadImage(String url, ImageView view) {
		fetchBitmapOnThread(context, url, view, SET_DRAWABLE);
	}

	/**
	 * Fetches the image off the UI thread and hands it to setter on the UI thread once the view is
	 * attached (so it has its size), unless the view was given another address meanwhile; nothing
	 * is set when the image can't be had.
	 */
	public void fetchBitmapOnThread(Context context, final String url, final ImageView view,
			final ImageSetter setter) {
		// The tag is set before the null check, so a null address also stops earlier pending
		// results for this view.
		view.setTag(url);
		if (url == null) {
			return;
		}
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Drawable img = loadDrawable(url);
				// A failed image posts nothing; the view keeps what it shows.
				if (img != null) {
					view.post(new Runnable() {
						@Override
						public void run() {
							if (url.equals(view.getTag())) {
								setter.setImage(view, img);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * The image at url, or the placeholder marker when it can't be had; on the UI thread only the
	 * cached copy is used, as no download may run there.
	 */
	public Drawable fetchBitmap(Context context, String url) {
		boolean uiThread = Looper.myLooper() == Looper.getMainLooper();
		// On the UI thread an uncached image is not downloaded, and the placeholder is returned. A
		// cached one is decoded here even on the UI thread. A null address also ends in the
		// placeholder.
		Drawable img = uiThread && url != null && !cacheExists(url, "image") ? null : loadDrawable(url);
		return img != null ? img : context.getResources().getDrawable(R.drawable.marker);
	}

	private Drawable loadDrawable(String url) {
		if (url == null || !cacheMedia(url, "image")) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(getCacheFile(url, "image").getPath());
		// decodeFile gives null for a file that is not an image.
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Only the path; nothing is downloaded.
	 */
	public File getAudioFileFromUrl(String url) {
		return getCacheFile(url, "audio");
	}
}
