/*
 * Creates two Google Analytics trackers when the application starts and sends every screen view or
 * event through both of them. The send methods use the trackers without checking them, so they
 * depend on onCreate having run first, and Android runs it before any activity is created.
 */
package com.zalnero.clo1.activities;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

/**
 * The application. Every hit goes to both Google Analytics trackers, the app's and the global one.
 */
public class MyApp extends Application {

    static final String APP_TRACKER_ID = "YOUR_APP_TRACKER_ID";
    static final String GLOBAL_TRACKER_ID = "YOUR_GLOBAL_TRACKER_ID";

    Tracker appTracker;
    Tracker globalTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        appTracker = analytics.newTracker(APP_TRACKER_ID);
        globalTracker = analytics.newTracker(GLOBAL_TRACKER_ID);
    }

    public void sendBothAnalyticsScreen(String screenName) {
        // One hit map is built and sent to both trackers. The screen name is set on each tracker
        // rather than in the hit, so it also stays for that tracker's later hits.
        Map<String, String> hit = new HitBuilders.ScreenViewBuilder().build();
        for (Tracker tracker : new Tracker[]{appTracker, globalTracker}) {
            tracker.setScreenName(screenName);
            tracker.send(hit);
        }
    }

    /**
     * screenNames[0] is for the app tracker and screenNames[1] for the global one. A null name
     * leaves that tracker's screen as it was.
     */
    public void sendBothAnalyticsEvent(String[] screenNames, HitBuilders.EventBuilder event) {
        Map<String, String> hit = event.build();
        Tracker[] trackers = {appTracker, globalTracker};
        // screenNames needs at least two entries, one per tracker, or the indexing throws.
        for (int i = 0; i < trackers.length; i++) {
            if (screenNames[i] != null) {
                trackers[i].setScreenName(screenNames[i]);
            }
            trackers[i].send(hit);
        }
    }
}
