package com.google.analytics.tracking.android;

/*
 * Stand-in for Google Analytics' Tracker (v2 SDK): sends nothing. The app keeps analytics
 * switched off.
 */
public class Tracker {

	public void sendView(String screenName) {
	}

	public void sendEvent(String category, String action, String label, Long value) {
	}
}
