package com.cydevia.laguhijaudaun;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service (an outside service that cannot be had here): it writes each
 * event to the log and keeps it in memory instead of sending it.
 */
final class Analytics {
    static final List<String> events = new ArrayList<>();

    private Analytics() {
    }

    static void logEvent(String category, String action, String label) {
        String event = category + "/" + action + "/" + label;
        Log.i("Analytics", event);
        events.add(event);
    }
}
