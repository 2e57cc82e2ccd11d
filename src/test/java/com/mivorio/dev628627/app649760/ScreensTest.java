/*
 * Runs the same player checks against each of the seven screens that screens() names, launching
 * each one by class name from its launcher entry through AppHost. The tests cover the rows,
 * playback with its title, time and blinking label, next and previous, shuffle and repeat, binding
 * across stop and restart, refresh, sharing, track info, cancelling a fetch, and the preferences
 * screen. Every test calls launch() itself, so host and activity stay null until then and no
 * helper may run before it. host.play is given milliseconds to let playback run, and host.settle
 * runs work that is still pending before the assertions read the views.
 */
package com.mivorio.dev628627.app649760;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import java.util.Collection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each player screen, started from its launcher entry as a user starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The "{0}" name makes each run report the screen's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Radio184083 is not in this list because Radio184083Test covers it.
        return Arrays.asList(new Object[][] {{"Radio184077"}, {"Radio184078"}, {"Radio184079"}, {"Radio184080"}, {"Radio184081"}, {"Radio184082"}, {"Radio184084"}});
    }

    private final String screen;
    private AppHost host;
    /**
     * The wildcard is needed because the class is only known by name when the test runs.
     */
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity activity;

    public ScreensTest(String screen) {
        this.screen = screen;
    }

    private void launch() throws Exception {
        host = new AppHost();
        assertTrue(host.launcherActivities().contains("com.mivorio.dev628627.app649760." + screen));
        // asSubclass throws ClassCastException if the named class is not a MivorioActivity.
        controller = host.launch(Class.forName("com.mivorio.dev628627.app649760." + screen).asSubclass(MivorioActivity.class));
        activity = controller.get();
    }

    private RecyclerView list() {
        return AppHost.list(activity);
    }

    private String row(int position) {
        // As with the list helper, the position counts laid-out children, so it holds only for
        // rows that are on screen.
        return ((TextView) list().getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // Settling after the click lets the work the click posts finish before any assertion reads
        // the state.
        activity.findViewById(id).performClick();
        host.settle();
    }

    /** The paused time label shows and hides in turn as time passes. */
    private void assertBlinks(View time) {
        // The label is read after each of two 500 ms steps, and any change between the two
        // readings counts as a blink; a label that stays shown or stays hidden fails.
        host.play(500);
        int first = time.getVisibility();
        host.play(500);
        assertTrue(first != time.getVisibility());
    }

    private void menu(int id) {
        // clickMenuItem sends the item to the activity's options-menu handler, and the settle lets
        // its effects land.
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    private void contextMenu(int position, int entry) {
        host.contextMenu(list(), position, activity.getString(entry));
    }

    private TextView dialogText(int id) throws InterruptedException {
        return host.dialogText(id);
    }

    @Test
    public void showsTheStationsTracks() throws Exception {
        launch();
        // The array is found by the resource name screen + "_track_titles", so every screen needs
        // an array with that name; getIdentifier gives 0 for a missing name and getStringArray
        // then throws Resources.NotFoundException.
        String[] titles = activity.getResources().getStringArray(activity.getResources()
                .getIdentifier(screen + "_track_titles", "array", activity.getPackageName()));
        // With four titles the adapter holds five rows, which is the count the refresh test
        // asserts.
        assertEquals(titles.length + 1, list().getAdapter().getItemCount()); // the list expands into two
        assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string",
                activity.getPackageName())), activity.getTitle().toString());
        assertEquals(titles[1], row(1));
        // Row 3 is "Chime" on every screen.
        assertEquals("Chime", row(3));
    }

    @Test
    public void tappingARowPlaysItAndTheTitleAndTimeFollow() throws Exception {
        launch();
        list().getChildAt(2).performClick();
        // After 2100 ms the label shows whole seconds, so it reads 0:02.
        host.play(2100);
        assertTrue(host.audio.isPlaying());
        assertEquals(row(2), text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        // The play button is gone while a track plays.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
        launch();
        list().getChildAt(2).performClick();
        // A short play first, so the track has really started before it is paused.
        host.play(100);
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        View time = activity.findViewById(R.id.time_current);
        assertBlinks(time);
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        // After resuming, the label must be visible and not left hidden halfway through a blink.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void stopResetsTheTime() throws Exception {
        launch();
        list().getChildAt(2).performClick();
        host.play(2100);
        click(R.id.stop);
        // Stopping clears the title to an empty string and resets the time label to 0:00.
        assertTrue(host.audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousMoveTheTrack() throws Exception {
        launch();
        // Starting at row 0 gives next a row 1 to move to, and gives prev row 0 to return to; each
        // step plays 100 ms before the current item is read.
        list().getChildAt(0).performClick();
        host.play(100);
        click(R.id.next);
        host.play(100);
        assertEquals(row(1), host.audio.getCurrentItem().title);
        click(R.id.prev);
        host.play(100);
        assertEquals(row(0), host.audio.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatActAndTellTheUser() throws Exception {
        launch();
        list().getChildAt(0).performClick();
        host.play(100);
        // The menu entries set the mode directly, while the indicator toggles it and shows a toast
        // with the new state.
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        // A third click turns shuffle back on, and the relaunch at the end expects that mode.
        click(R.id.indicator_shuffle);

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        // Starting from ALL_TRACKS, the indicator moves to OFF and then to ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getPlaylist().repeatMode);
        // With ONE_TRACK set, a further second of play stays on row 0.
        host.play(1000);
        assertEquals(row(0), host.audio.getCurrentItem().title);

        // The next start of the app builds its list in the shuffle order that was chosen.
        controller.pause().stop().destroy();
        // launch() builds a new AppHost, so SHUFFLE being back means the mode outlived the
        // destroyed activity.
        launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
    }

    @Test
    public void leavingTheScreenLetsGoOfTheServiceAndTheBlinkAndComingBackPicksThemUp() throws Exception {
        launch();
        list().getChildAt(2).performClick();
        host.play(100);
        click(R.id.pause);
        controller.pause().stop();
        View time = activity.findViewById(R.id.time_current);
        // The label is read once the screen is stopped, and it must not change during the 1.5 s
        // that follow, so the blink does not run while the screen is away.
        int away = time.getVisibility();
        host.play(1500);
        assertEquals(away, time.getVisibility());
        // Restarting and resuming must start the blink again.
        controller.restart().resume();
        assertBlinks(time);

        // Left again before the service answered the bind: that bind is let go as well.
        controller.pause().stop().restart();
        controller.stop();
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        // Even after the bind that was left half done, coming back must start the blink again.
        controller.restart();
        assertBlinks(time);
    }

    @Test
    public void refreshExpandsThePlaylistAgainBehindASpinner() throws Exception {
        launch();
        // There is no settle after this click, so the spinner is still in place as the action view
        // while the refresh is pending; the settle then removes it.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
        host.settle();
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
        // The refresh rebuilds the same five rows.
        assertEquals(5, list().getAdapter().getItemCount());
        // Share is not an options-menu entry on these screens; it is reached through the row's
        // context menu.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
    }

    @Test
    public void thePlayingRowStaysMarkedAfterRefresh() throws Exception {
        launch();
        list().getChildAt(2).performClick();
        host.play(100);
        menu(R.id.refresh);
        // The refresh keeps index 2 current and that row selected, and next still moves on to row
        // 3.
        assertEquals(2, host.audio.getPlaylist().getCurrentIndex());
        assertTrue(list().getChildAt(2).isSelected());
        click(R.id.next);
        host.play(100);
        assertEquals(row(3), host.audio.getCurrentItem().title);
    }

    @Test
    public void shareSendsTheTracksText() throws Exception {
        launch();
        contextMenu(3, R.string.audio_context_menu_share);
        host.settle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // A chooser carries the send intent in EXTRA_INTENT; when there is none, the text is read
        // from the started intent itself.
        String text = (send != null ? send : chooser).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Chime") && text.contains("http://127.0.0.1:8631/files/chime.wav"));
    }

    @Test
    public void trackInfoOfAnAssetShowsItAndSurvivesRecreation() throws Exception {
        launch();
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertTrue(dialogText(R.id.title_text).getText().toString().contains("Morning Tone"));
        TextView artist = dialogText(R.id.artist_text);
        // Either a hidden artist field or the tagged artist passes, since the screens differ in
        // this.
        assertTrue(artist.getVisibility() == View.GONE || artist.getText().toString().equals("Mivorio Tones"));

        // The activity is replaced, so activity is read again, and the dialog must come back after
        // the settle with the same title.
        controller.recreate();
        activity = controller.get();
        host.settle();
        assertTrue(dialogText(R.id.title_text).getText().toString().contains("Morning Tone"));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsListenersAndBitrate() throws Exception {
        launch();
        contextMenu(2, R.string.audio_context_menu_track_info);
        String stream = dialogText(R.id.shoutcast_text).getText().toString();
        assertTrue(stream, stream.contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(stream, stream.contains(activity.getString(R.string.metadata_bitrate, 64)));
        assertTrue(dialogText(R.id.title_text).getText().toString().contains("Tone of"));
    }

    @Test
    public void cancellingTheWaitDialogCancelsTheFetch() throws Exception {
        launch();
        // A PausedExecutorService holds queued work until runAll, so the fetch cannot finish
        // before the cancel.
        org.robolectric.android.util.concurrent.PausedExecutorService fetches =
                new org.robolectric.android.util.concurrent.PausedExecutorService();
        // From here on, AsyncTasks run on that paused executor.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(fetches);
        contextMenu(2, R.string.audio_context_menu_track_info);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof android.app.ProgressDialog);
        wait.cancel();
        host.settle();
        fetches.runAll(); // the fetch gets to run only after the user cancelled
        host.settle();
        // The fetch that finishes late opens no new dialog: the latest one is still the cancelled
        // wait dialog, and it is not showing.
        assertEquals(wait, ShadowDialog.getLatestDialog());
        assertTrue(!wait.isShowing());
    }

    @Test
    public void preferencesOpenFromTheMenuAndKeepThePlayMode() throws Exception {
        launch();
        menu(R.id.preferences);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The preferences activity is built from the very intent that the screen started.
        PodcastPreferences preferences = org.robolectric.Robolectric.buildActivity(PodcastPreferences.class, opened).setup().get();
        assertEquals(activity.getString(R.string.options_menu_preferences),
                ((android.support.v7.widget.Toolbar) preferences.findViewById(R.id.toolbar)).getTitle().toString());
        android.support.v7.preference.PreferenceFragmentCompat fragment = (android.support.v7.preference.PreferenceFragmentCompat)
                preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        android.support.v7.preference.ListPreference mode = (android.support.v7.preference.ListPreference)
                fragment.findPreference("DEFAULT_PLAY_MODE");
        // The default play mode reads "Stream"; after DOWNLOAD is set, both the summary and
        // getDefaultPlayMode follow it.
        assertEquals("Stream", mode.getSummary().toString());
        mode.setValue("DOWNLOAD");
        assertEquals("Download first", mode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        // The home button finishes the preferences activity.
        shadowOf(preferences).clickMenuItem(android.R.id.home);
        assertTrue(preferences.isFinishing());
    }

    @Test
    public void trackInfoOfAnUnreadableTrackShowsWhatTheItemSaysOrTellsTheUser() throws Exception {
        launch();
        contextMenu(4, R.string.audio_context_menu_track_info);
        // Polls at most 100 times, 20 ms apart, until either a toast or an AlertDialog appears.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null && !(ShadowDialog.getLatestDialog() instanceof
                android.support.v7.app.AlertDialog); i++) {
            Thread.sleep(20);
            host.settle();
        }
        // Either ending passes: a toast must be one of the two error strings, and otherwise the
        // dialog must hide the stream and artist fields.
        if (ShadowToast.getLatestToast() != null) {
            String toast = ShadowToast.getTextOfLatestToast();
            assertTrue(toast, toast.equals(activity.getString(R.string.unable_to_get_track_info))
                    || toast.equals(activity.getString(R.string.error_could_not_get_track_info)));
        } else {
            assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
            assertEquals(View.GONE, dialogText(R.id.artist_text).getVisibility());
        }
    }
}
