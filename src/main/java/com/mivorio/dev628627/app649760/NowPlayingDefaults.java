package com.mivorio.dev628627.app649760;

import android.content.Context;

/**
 * What a screen shares as "listening to" when no track is known: the app's name.
 */
public final class NowPlayingDefaults {
    /** The string resource of the default text. */
    public static int getDefaultStation(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getDefaultText(Context context, int station) {
        return context.getString(station);
    }
}
