// Stand-in for Google Play services analytics: makes trackers that log their hits instead of
// sending them; a tracker from an XML resource takes its id from the ga_trackingId entry.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

public final class GoogleAnalytics {

	private final Context context;

	private GoogleAnalytics(Context context) {
		this.context = context;
	}

	public static GoogleAnalytics getInstance(Context context) {
		// A new instance on each call, unlike the real one, which returns a singleton.
		return new GoogleAnalytics(context);
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public Tracker newTracker(int configResId) {
		String trackingId = null;
		try (XmlResourceParser parser = context.getResources().getXml(configResId)) {
			for (int event = parser.next(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlResourceParser.START_TAG
						&& "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
					trackingId = parser.nextText();
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("tracker config " + configResId, e);
		}
		return new Tracker(trackingId);
	}
}
