/*
 * Handles two push-service broadcasts. A registration answer has its id saved in the preferences
 * that GcmUtilities checks before registering again; an incoming message becomes a notification
 * that opens SplashScreen with the text as an extra. Any other action, or a message without text,
 * is ignored.
 */
package com.fenlara.lib.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.SplashScreen;
import com.fenlara.lib.util.Log;

/**
 * Receives the push service's registration id, which it stores, and pushed messages, which it
 * shows as notifications that open the splash screen with the message.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "GcmReceiver";
	private static final String CHANNEL = "messages";

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			String id = intent.getStringExtra("registration_id");
			Log.d(TAG, "Registered: " + id);
			// An answer without an id is only logged, leaving any stored id in place; commit
			// writes synchronously.
			if (id != null) {
				GcmUtilities.getPrefs(context).edit()
						.putString(GcmUtilities.PREF_REGISTRATION_ID, id).commit();
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			String message = intent.getStringExtra("message");
			if (message != null) {
				notify(context, message);
			}
		}
	}

	private void notify(Context context, String message) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = new Intent(context, SplashScreen.class)
				.putExtra("com.fenlara.extra.message", message)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
		// message extra, so a tap opens the latest text.
		PendingIntent pending = PendingIntent.getActivity(context, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder;
		// Channels exist from API 26 on; creating one that already exists changes nothing, so
		// doing it for each message is harmless.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setContentIntent(pending)
				.setAutoCancel(true);
		// The same id 0 for every message, so a new one replaces the shown notification instead of
		// stacking.
		manager.notify(0, builder.getNotification());
	}
}
