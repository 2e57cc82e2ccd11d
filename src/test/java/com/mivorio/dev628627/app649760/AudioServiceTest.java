/*
 * Tests the playback service and its soundboard subclass under Robolectric's media player shadow,
 * where every source lasts 1000 ms and one url fails to load. Simulated playback time moves only
 * as the tests idle the main looper, so idle(ms) advances the player by that much; this is how
 * tests reach track ends, auto-advance and repeat modes. Each service is created and bound once to
 * receive a three-track playlist. It is then driven with onStartCommand intents and checked
 * through its getters and recorded broadcasts.
 */
package com.mivorio.dev628627.app649760;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String EXTRA = "com.mivorio.dev628627.app649760.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;

    @Before
    public void setUp() {
        // The device's part: every source decodes as one second of audio, but for a broken url.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Setting this url as a data source throws an IOException, making the third track
        // unplayable.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/broken.mp3"), new java.io.IOException("broken"));
        // Four parallel arrays give the three tracks: index 0 an asset, 1 a file url and 2 the
        // broken url, titled A, B and Broken.
        playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(
                new String[] {"radio/tone_a.wav", "http://127.0.0.1/b.mp3", "http://127.0.0.1/broken.mp3"},
                new String[] {"A", "B", "Broken"}, new String[] {"", "", ""},
                new String[] {"asset", "file", "file"}).build();
    }

    /**
     * Creates the service, binds with ACTION_START and sets the playlist on the service the
     * binder's serviceRef points to.
     */
    private <T extends AudioService> T bound(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        AudioService fromBinder = (AudioService) ((ServiceBinder<?>) service.onBind(new Intent(AudioService.ACTION_START))).serviceRef.get();
        fromBinder.setPlaylist(playlist);
        return service;
    }

    private static void start(AudioService service, String action, int index) {
        // Every command carries the track index and a player type of 3, with flags 0 and start id
        // 1.
        service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 3), 0, 1);
    }

    /**
     * Returns the STATE extra of each STATE_CHANGED broadcast, in send order.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    private static void idle(int millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playsPausesResumesAdvancesAndStops() {
        AudioService service = bound(AudioService.class);
        start(service, service.getPlayAction(), 0);
        // 400 ms into a 1000 ms track, so A is playing with a position above 0.
        idle(400);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("A", service.getNowPlayingText());
        assertTrue(service.getPosition() > 0);

        start(service, service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        start(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals("A", service.getCurrentItem().title);

        idle(1000); // the end of the first track moves to the second
        // After pause, resume and 1000 more ms, A has run out and playback has moved to B on its
        // own.
        assertEquals("B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // Previous from B returns to A and next goes back to B; each 10 ms idle lets the switch
        // run.
        start(service, service.getPreviousAction(), 0);
        idle(10);
        assertEquals("A", service.getCurrentItem().title);
        start(service, service.getNextAction(), 0);
        idle(10);
        assertEquals("B", service.getCurrentItem().title);

        start(service, service.getStopAction(), 0);
        assertTrue(service.isStopped());
        // Stopping resets the position to 0.
        assertEquals(0, service.getPosition());
        assertTrue(states().containsAll(java.util.Arrays.asList("Preparing", "Playing", "Paused", "Stopped")));
        // At least one POSITION_CHANGED broadcast must have carried a positive seek position.
        boolean positions = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            positions |= intent.getAction().endsWith("POSITION_CHANGED") && intent.getIntExtra(EXTRA + "SEEK_POSITION", 0) > 0;
        }
        assertTrue(positions);
    }

    @Test
    public void anUnplayableItemIsReportedAsAnError() {
        AudioService service = bound(AudioService.class);
        // Index 2 is the broken url.
        start(service, service.getPlayAction(), 2);
        idle(100);
        // The last broadcast must be the error, with the track's title formatted into its message,
        // and the service must be stopped.
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.mivorio.dev628627.app649760.broadcast.ERROR", last.getAction());
        assertEquals(app.getString(R.string.unable_to_play_track, "Broken"), last.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void theEndOfTheListRepeatsAsTheRepeatModeSays() {
        AudioService service = bound(AudioService.class);
        // With ONE_TRACK, 1500 ms is enough for B to end once and start again, so B is still
        // current and playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        start(service, service.getPlayAction(), 1);
        idle(1500);
        assertEquals("B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS and the broken track removed, B is last, so its end wraps back to A.
        playlist.items.remove(2);
        idle(1000);
        assertEquals("A", service.getCurrentItem().title);

        // With OFF, 2500 ms covers what is left of A and all of B; the end of the list then stops
        // the service.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(2500);
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardRestartsAPlayingSoundOnPlay() {
        SoundboardService service = bound(SoundboardService.class);
        start(service, SoundboardService.ACTION_PLAY, 0);
        idle(600);
        // The soundboard's now-playing text is the title followed by the playing string in
        // parentheses.
        assertEquals("A (" + app.getString(R.string.audio_notification_playing) + ")", service.getNowPlayingText());
        assertTrue(service.getPosition() >= 500);
        // Play on a sound that is already playing restarts it: 10 ms later the position is under
        // 100.
        start(service, SoundboardService.ACTION_PLAY, 0);
        idle(10);
        assertTrue(service.getPosition() < 100);
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardReplaysASoundThatEndedAndResumesAPausedOne() {
        SoundboardService service = bound(SoundboardService.class);
        start(service, SoundboardService.ACTION_PLAY, 0);
        idle(1200); // the sound ends; the soundboard stays on it
        assertTrue(!service.audioPlayer.isPlaying());
        // Play after the sound ended replays it from the start, so 300 ms later the position lies
        // between 200 and 500.
        start(service, SoundboardService.ACTION_PLAY, 0);
        idle(300);
        assertTrue(service.audioPlayer.isPlaying());
        assertTrue(service.getPosition() >= 200 && service.getPosition() < 500);

        // Pause and play resume the sound rather than restart it: 100 ms later the position is at
        // least 350.
        start(service, SoundboardService.ACTION_PAUSE, 0);
        start(service, SoundboardService.ACTION_PLAY, 0);
        idle(100);
        assertTrue(service.getPosition() >= 350);
    }
}
