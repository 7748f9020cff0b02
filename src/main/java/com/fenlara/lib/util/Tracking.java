/*
 * Sends one timing in category loading named dbgen, setting the tracker's context before the
 * tracker is fetched.
 */
package com.fenlara.lib.util;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Timings sent to the analytics service.
 */
public class Tracking {

	public static void timingDbGen(long time, Context context) {
		EasyTracker.getInstance().setContext(context);
		EasyTracker.getTracker().sendTiming("loading", time, "dbgen", null);
	}
}
