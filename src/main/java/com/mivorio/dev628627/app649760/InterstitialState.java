package com.mivorio.dev628627.app649760;

/**
 * When an interstitial's callback runs: before the ad shows, once it shows, once it is closed, or
 * once it is closed or has failed.
 */
public final class InterstitialState {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int AFTER_CLOSE = 2;
    public static final int AFTER_CLOSE_OR_FAIL = 3;
}
