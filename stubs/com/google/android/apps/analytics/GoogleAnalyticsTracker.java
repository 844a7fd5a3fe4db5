package com.google.android.apps.analytics;

/**
 * Stand-in for the analytics tracker: it records nothing and sends nothing.
 */
public class GoogleAnalyticsTracker {

	public void stopSession() {
	}
}
