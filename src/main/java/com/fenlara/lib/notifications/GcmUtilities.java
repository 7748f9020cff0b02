/*
 * Sends the C2DM register intent to the push service, skipped while a registration id is stored;
 * GcmBroadcastReceiver writes that id into the preferences this class opens.
 */
package com.fenlara.lib.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.util.Log;

/**
 * Registration with the push service; GcmBroadcastReceiver receives the answer and the messages.
 */
public class GcmUtilities {

	private static final String TAG = "Gcm";
	static final String PREFS = "gcm";
	static final String PREF_REGISTRATION_ID = "registration_id";

	/** Asks the push service for a registration, unless one is stored. */
	public static void register(Context context) {
		if (getPrefs(context).getString(PREF_REGISTRATION_ID, null) != null) {
			return;
		}
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		// The app extra is a broadcast pending intent that identifies this package to the push
		// service; sender comes from the gcm_sender_id resource.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(),
				PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("sender", context.getString(R.string.gcm_sender_id));
		try {
			// startService can throw, for instance a SecurityException; the error is only logged.
			context.startService(intent);
		} catch (RuntimeException e) {
			Log.e(TAG, "No push service: " + e.getMessage());
		}
	}

	/**
	 * Private preferences file shared with GcmBroadcastReceiver.
	 */
	static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
