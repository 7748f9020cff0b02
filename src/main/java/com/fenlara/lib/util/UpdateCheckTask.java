package com.fenlara.lib.util;

import android.app.Activity;
import android.os.AsyncTask;

import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.data.ConfigManager;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Asks the update address (R.string.update_url) for the latest version code and compares it with
 * the installed one; an address that can't be reached counts as no update. The answer is kept in
 * ConfigManager.updatesAvailable and handed to onUpdate or onNoUpdate on the UI thread.
 */
public abstract class UpdateCheckTask<T extends Activity> extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "UpdateCheck";

	private final JSONObject json;
	/**
	 * Not final, so a new activity can take over after a configuration change. doInBackground uses
	 * whichever one is set when it reads it.
	 */
	private T context;

	public UpdateCheckTask(JSONObject options, T context) {
		this.json = options;
		this.context = context;
	}

	public T getContext() {
		return context;
	}

	/** Hands the running task to a new instance of the activity. */
	public void setContext(T context) {
		this.context = context;
	}

	/** The options of the screen that runs the check. */
	public JSONObject getJson() {
		return json;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			int installed = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode;
			InputStream in = AssetHelper.openUrl(context.getString(R.string.update_url));
			try {
				// The answer's first token must be an integer. Anything else, or an empty answer,
				// throws and counts as no update.
				int latest = new Scanner(in, "UTF-8").nextInt();
				Log.d(TAG, "Latest version " + latest + ", installed " + installed);
				// Equal versions mean no update.
				return latest > installed;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Update check failed: " + e.getMessage());
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean update) {
		// Runs on the UI thread. The answer is stored before the hooks run, so they can read it.
		ConfigManager.getInstance().updatesAvailable = update;
		if (update) {
			onUpdate();
		} else {
			onNoUpdate();
		}
	}

	protected abstract void onUpdate();

	protected abstract void onNoUpdate();
}
