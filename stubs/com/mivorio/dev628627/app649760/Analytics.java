package com.mivorio.dev628627.app649760;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

/**
 * Stand-in for the app's analytics service, which cannot be had here: it writes each session and
 * event to Logcat under the tag Analytics, and sends nothing anywhere.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    public static void initActivity(Activity activity) {
        Log.i(TAG, "init " + activity.getClass().getSimpleName());
    }

    public static void initFragment(Fragment fragment) {
        Log.i(TAG, "init " + fragment.getClass().getSimpleName());
    }

    public static void startSession(Activity activity, String name) {
        Log.i(TAG, "start session " + name);
    }

    public static void endSession(Activity activity) {
        Log.i(TAG, "end session " + activity.getClass().getSimpleName());
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + (label != null ? " / " + label : ""));
    }

    public static void logEvent(String name) {
        Log.i(TAG, name);
    }

    /** Sends the events logged so far; here they have all been written already. */
    public static void dispatch() {
        Log.i(TAG, "dispatch");
    }
}
