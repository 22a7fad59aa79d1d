/*
 * Opt-out is kept in private shared preferences and empties the queue when set; it is only
 * consulted while MivorioApplication.getInstance() is not null, and only logView and trackEnd
 * flush at once.
 */
package com.mivorio.dev295341.app341407;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service. Events are queued and written to the log (tag "Analytics")
 * when flushed; nothing is sent anywhere. While the user has opted out, events are dropped.
 */
public final class Analytics {
    private static final String TAG = "Analytics";
    private static final String PREFS = "com.mivorio.dev295341.app341407.Analytics";
    private static final List<String> pending = new ArrayList<String>();

    private Analytics() {
    }

    public static void setOptOut(Context context, boolean optOut) {
        prefs(context).edit().putBoolean("OPT_OUT", optOut).apply();
        if (optOut) {
            synchronized (pending) {
                pending.clear();
            }
        }
    }

    public static void logEvent(String category) {
        logEvent(category, null, null);
    }

    public static void logEvent(String category, String action, String label) {
        record("event", category, action, label);
    }

    public static void logAction(String category, String action, String label) {
        record("action", category, action, label);
    }

    public static void logView(String screen) {
        record("view", screen, null, null);
        flush();
    }

    public static void trackEnd(String category) {
        record("end", category, null, null);
        flush();
    }

    public static void flush() {
        synchronized (pending) {
            for (String event : pending) {
                Log.i(TAG, event);
            }
            pending.clear();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void record(String kind, String category, String action, String label) {
        Context context = MivorioApplication.getInstance();
        if (context != null && prefs(context).getBoolean("OPT_OUT", false)) {
            return;
        }
        StringBuilder event = new StringBuilder(kind).append(": ").append(category);
        if (action != null) {
            event.append(" / ").append(action);
        }
        if (label != null) {
            event.append(" / ").append(label);
        }
        synchronized (pending) {
            pending.add(event.toString());
        }
    }
}
