/*
 * Covers three things. An in-app message attaches a view to the screen's content layout and hides
 * it after a timed slide. The interstitial helper runs its callback at the point its state names.
 * The helper's static receiver keeps the current audio item from the audio service's pause
 * broadcast. Interstitial is a test subclass whose hooks all succeed; it records events so the
 * tests can see when the callback ran relative to the ad and to the code after show.
 */
package com.mivorio.dev628627.app649760;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MessagesAndAdsTest {

    private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aMessageShowsInTheLayoutAndSlidesOutAfterItsTime() {
        // The message can always be shown, reuses an existing layout and accepts every inflated
        // view.
        InAppMessage message = new InAppMessage() {
            @Override
            protected boolean canShow() {
                return true;
            }

            @Override
            protected int getLayoutId() {
                return R.layout.actionbar_indeterminate_progress;
            }

            @Override
            protected boolean onViewInflated(Activity activity, View view) {
                return true;
            }
        };
        // The device's setting: animations on.
        android.provider.Settings.Global.putFloat(screen.getContentResolver(), android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The shown view is the last child added to the content layout.
        assertTrue(message.show(screen, content, MessagePresenter.Position.BOTTOM));
        View shown = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, shown.getVisibility());
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
        // Still visible at 19 s, before the slide begins.
        assertEquals(View.VISIBLE, shown.getVisibility());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the slide starts at 20 s and takes 500 ms
        assertEquals(View.GONE, shown.getVisibility());
    }

    /** An interstitial whose ad the test opens, closes or fails, as an ad network would. */
    static class Interstitial extends InterstitialHelperBase {
        /**
         * state picks when the callback runs; opens is what showAd reports, that is whether the ad
         * opened.
         */
        final int state;
        final boolean opens;
        final List<String> events = new ArrayList<>();

        Interstitial(int state, boolean opens) {
            this.state = state;
            this.opens = opens;
        }

        @Override
        protected boolean isAvailable() {
            return true;
        }

        @Override
        protected boolean canShow(Activity activity) {
            return true;
        }

        @Override
        protected int getState() {
            return state;
        }

        @Override
        protected boolean showAd(Activity activity) {
            events.add("ad");
            return opens;
        }

        /**
         * close and fail expose finishShow and finishFailed, so the test can end the ad the way a
         * closed or failed ad would.
         */
        void close() {
            finishShow();
        }

        void fail() {
            finishFailed();
        }
    }

    /**
     * Events go in this order: "callback" whenever the callback runs, "ad" when showAd is called,
     * then "shown" right after show returns, then the close or failure. The activity is null
     * because none of the test's hooks use it.
     */
    private static List<String> run(int state, boolean opens, boolean fails) {
        Interstitial ad = new Interstitial(state, opens);
        ad.show(null, () -> ad.events.add("callback"));
        ad.events.add("shown");
        if (fails) {
            ad.fail();
        } else {
            ad.close();
        }
        return ad.events;
    }

    @Test
    public void theCallbackRunsWhenTheStateSays() {
        // BEFORE_SHOW runs the callback before the ad, and AFTER_SHOW runs it after the ad opens
        // but inside show. AFTER_CLOSE waits for the close, and after a failure it never runs the
        // callback, while AFTER_CLOSE_OR_FAIL does run it. An ad that does not open runs the
        // callback at once inside show.
        assertEquals(java.util.Arrays.asList("callback", "ad", "shown"), run(InterstitialState.BEFORE_SHOW, true, false));
        assertEquals(java.util.Arrays.asList("ad", "callback", "shown"), run(InterstitialState.AFTER_SHOW, true, false));
        assertEquals(java.util.Arrays.asList("ad", "shown", "callback"), run(InterstitialState.AFTER_CLOSE, true, false));
        assertEquals(java.util.Arrays.asList("ad", "shown"), run(InterstitialState.AFTER_CLOSE, true, true));
        assertEquals(java.util.Arrays.asList("ad", "shown", "callback"), run(InterstitialState.AFTER_CLOSE_OR_FAIL, true, true));
        assertEquals(java.util.Arrays.asList("ad", "callback", "shown"), run(InterstitialState.AFTER_CLOSE, false, false));
    }

    @Test
    public void thePausedItemIsKeptFromTheAudioServiceBroadcast() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.setPlaylist(new Playlist.PlaylistBuilder("id", "name").addTracks(new String[] {"radio/tone_a.wav"},
                new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build());
        // The receiver and its fields are static, so the test registers it here and unregisters it
        // at the end.
        InterstitialHelperBase.registerReceiver(screen);
        InterstitialHelperBase.awaitingCurrentItem = true;
        audio.onStartCommand(new Intent(audio.getPlayAction()), 0, 1);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // While the track is playing, no item has been kept yet.
        assertEquals(null, InterstitialHelperBase.currentItem);
        audio.onStartCommand(new Intent(audio.getPauseAction()), 0, 1);
        ShadowLooper.idleMainLooper();
        // The pause broadcast hands over the paused item, track A.
        assertEquals("A", InterstitialHelperBase.currentItem.title);
        InterstitialHelperBase.unregisterReceiver(screen);
    }
}
