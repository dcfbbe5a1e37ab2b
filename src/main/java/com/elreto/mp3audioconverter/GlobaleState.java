/*
 * Lazily creates one Google Analytics tracker for each TrackerName and caches it in mTrackers, so
 * the activity's repeated calls for a name return the same object. The app tracker is built from
 * the property ID string, the global tracker from one XML resource, and the e-commerce tracker
 * from another.
 */
package com.elreto.mp3audioconverter;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * This is a subclass of {@link android.app.Application} used to provide shared
 * objects for this app, such as the {@link Tracker}.
 */
public class GlobaleState extends Application {

    public static int GENERAL_TRACKER = 0;

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    //YOUR ANALYTICS TRACKING ID
    private static final String PROPERTY_ID = "UA-00000000-0";

    public HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    public GlobaleState() {
        super();
    }

    /**
     * Synchronized, so two callers cannot both miss the cache and build two trackers for one name.
     * The first call builds and stores the tracker, and later calls only read the map.
     */
    synchronized public Tracker getTracker(TrackerName appTracker) {
        if (!mTrackers.containsKey(appTracker)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;

            if (appTracker == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(PROPERTY_ID);

            } else if (appTracker == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            mTrackers.put(appTracker, t);

        }
        return mTrackers.get(appTracker);
    }

}
