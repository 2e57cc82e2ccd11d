/*
 * Base for interstitial ad helpers: subclasses supply availability, display and a state from
 * getState that picks when the caller's callback runs, before showing, right after showAd, after
 * close, or after close or failure. show stores the callback and runs it at the chosen point;
 * subclasses call finishShow or finishFailed later for the close-based states, and each path
 * notifies AdManager.onInterstitialFinished. Static fields hold audio state fed by a broadcast
 * receiver that records the current item when playback pauses.
 */
package com.mivorio.dev628627.app649760;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    boolean enabled = true;
    static Context context;

    protected abstract boolean isAvailable();

    protected abstract boolean canShow(Activity activity);

    protected abstract int getState();

    protected abstract boolean showAd(Activity activity);

    protected void onShown(Activity activity) {}

    /**
     * Cleared after running, so each show runs its callback at most once.
     */
    private Runnable callback;

    private void runCallback() {
        if (callback != null) {
            callback.run();
            callback = null;
        }
    }

    /**
     * BEFORE_SHOW runs the callback before showAd; a false result from showAd or the AFTER_SHOW
     * state runs it right after; the close-based states leave it for finishShow or finishFailed.
     */
    public final boolean show(Activity activity, Runnable callback) {
        this.callback = callback;
        if (getState() == InterstitialState.BEFORE_SHOW) {
            runCallback();
            AdManager.onInterstitialFinished();
        }

        boolean result = showAd(activity);

        if (!result || getState() == InterstitialState.AFTER_SHOW) {
            runCallback();
            AdManager.onInterstitialFinished();
        }

        return result;
    }

    /**
     * Runs the callback only for the close-based states, but notifies AdManager in every case.
     */
    protected final void finishShow() {
        if (getState() == InterstitialState.AFTER_CLOSE || getState() == InterstitialState.AFTER_CLOSE_OR_FAIL) {
            runCallback();
        }
        AdManager.onInterstitialFinished();
    }

    /**
     * Only AFTER_CLOSE_OR_FAIL runs the callback on failure; with AFTER_CLOSE it stays pending.
     */
    protected final void finishFailed() {
        if (getState() == InterstitialState.AFTER_CLOSE_OR_FAIL) {
            runCallback();
        }
        AdManager.onInterstitialFinished();
    }

    static boolean sessionActive;
    static AudioItem currentItem;
    /**
     * One-shot request: the receiver clears it after storing the next paused item.
     */
    static boolean awaitingCurrentItem;

    private static AudioServiceReceiver receiver;

    static void registerReceiver(Context context) {
        // Registering twice is a no-op while a receiver is held.
        if (receiver!=null) return;
        // Listen for audio playback state changes
        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app649760.broadcast.STATE_CHANGED");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new AudioServiceReceiver();
        context.registerReceiver(receiver, intentFilter);
    }

    static void unregisterReceiver(Context context) {
        if (receiver!=null) {
            try{
                context.unregisterReceiver(receiver);
            } catch(IllegalArgumentException e){
                e.printStackTrace();
            }
            // Cleared even when unregistering failed, so a later registerReceiver registers again.
            receiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent!=null) {
                String action = intent.getAction();
                if ("com.mivorio.dev628627.app649760.broadcast.STATE_CHANGED".equals(action)) {
                    // valueOf throws if the state extra is missing or names no PlaybackState
                    // constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev628627.app649760.extra.STATE"));
                    switch (state) {
                        case Paused:
                            // Remember the paused item once, if requested
                            if (awaitingCurrentItem) {
                                InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.mivorio.dev628627.app649760.extra.CURRENT_ITEM");
                                awaitingCurrentItem = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
