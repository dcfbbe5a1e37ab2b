// Stand-in for Google Play services analytics: a tracker whose send logs the hit.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * This is ignored here; the real tracker turns advertising id collection on or off.
	 */
	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<String, String>(hit);
		if (screenName != null) {
			sent.put("&cd", screenName);
		}
		Log.i("Tracker", trackingId + " " + sent);
	}
}
