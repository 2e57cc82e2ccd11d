package com.mivorio.dev628627.app649760;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which cannot be had here: it loads no ad, leaves the banner
 * layout empty, and answers as a finished ad would.
 */
public final class AdManager {
    private static final String TAG = "AdManager";

    public static void loadBanner(Activity activity, LinearLayout bannerLayout) {
        Log.i(TAG, "no banner for " + activity.getClass().getSimpleName());
    }

    public static void resume() {
        Log.i(TAG, "resume");
    }

    public static void onActivityStop(Activity activity) {
        Log.i(TAG, "stop " + activity.getClass().getSimpleName());
    }

    public static void onInterstitialFinished() {
        Log.i(TAG, "interstitial finished");
    }
}
