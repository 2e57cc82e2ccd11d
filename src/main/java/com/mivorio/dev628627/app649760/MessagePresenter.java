package com.mivorio.dev628627.app649760;

import android.app.Activity;
import android.provider.Settings;

/**
 * Where in-app messages appear, and whether they may animate.
 */
public final class MessagePresenter {
    public static final class Position {
        public static final int TOP = 0;
        public static final int BOTTOM = 1;
    }

    public static final class Animations {
        /** Animations run unless the user turned them off in the system settings. */
        public static boolean isEnabled(Activity activity) {
            return Settings.Global.getFloat(activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
        }
    }
}
