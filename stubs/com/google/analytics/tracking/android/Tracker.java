// Stand-in for Google Analytics' Tracker (the analytics service can't be had here): it logs the
// hits and sends nothing.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	private static final String TAG = "Tracker";

	public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
		// Only logs; the real Tracker sends the hit.
		Log.d(TAG, "timing " + category + "/" + name + ": " + intervalInMilliseconds + " ms");
	}
}
