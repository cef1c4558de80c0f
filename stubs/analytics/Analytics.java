/*
 * Stand-in for the analytics service behind the app's analytics calls (the maker's analytics
 * library can't be had here). Same member names. It records every event and parameter, keeps them
 * readable (getEvents, getParams, getUserId) and logs them; nothing is sent anywhere.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import analyticsconfig.AnalyticsConfig;

public final class Analytics {
    private static final String TAG = "Analytics";
    private static Analytics instance;

    /** One logged event: its name and the parameters it was logged with (null for none). */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + (params == null ? "" : " " + params);
        }
    }

    private final String userId;
    private final List<Event> events = new ArrayList<>();
    private final Map<String, String> params = new LinkedHashMap<>();

    private Analytics(String userId) {
        this.userId = userId;
    }

    /** Starts the service for this app run, under the given user ID. */
    public static synchronized void init(Context context, AnalyticsConfig config, String userId) {
        instance = new Analytics(userId);
        Log.i(TAG, "init, user " + userId);
    }

    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics(null);
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        Event event = new Event(name, params == null ? null : new Bundle(params));
        events.add(event);
        Log.i(TAG, "event " + event);
    }

    public synchronized void setParam(String key, String value) {
        params.put(key, value);
        Log.i(TAG, "param " + key + "=" + value);
    }

    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    public synchronized Map<String, String> getParams() {
        return new LinkedHashMap<>(params);
    }

    public String getUserId() {
        return userId;
    }
}
