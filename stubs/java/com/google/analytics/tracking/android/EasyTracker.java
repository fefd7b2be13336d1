package com.google.analytics.tracking.android;

import android.app.Activity;

/*
 * Stand-in for Google Analytics' EasyTracker (v2 SDK): does nothing. The app keeps analytics
 * switched off.
 */
public class EasyTracker {

	public static EasyTracker getInstance() {
		return new EasyTracker();
	}

	public void activityStop(Activity activity) {
	}
}
