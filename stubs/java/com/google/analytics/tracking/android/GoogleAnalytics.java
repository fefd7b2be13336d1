package com.google.analytics.tracking.android;

import android.content.Context;

/*
 * Stand-in for Google Analytics' GoogleAnalytics (v2 SDK): hands out trackers that send nothing.
 * The app keeps analytics switched off.
 */
public class GoogleAnalytics {

	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics();
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker();
	}
}
