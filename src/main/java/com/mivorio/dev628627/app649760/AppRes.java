package com.mivorio.dev628627.app649760;

/**
 * Holds the styleable attribute arrays that the app's custom views read.
 */
public final class AppRes {
    public static final class Styleables {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
