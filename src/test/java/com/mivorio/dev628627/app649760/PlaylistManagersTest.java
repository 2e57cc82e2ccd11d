/*
 * Runs one load, expand, save and cancel sequence against each of eight station playlist managers.
 * Each manager is found by class name and given intents built from its station's action prefix.
 * handle passes an intent to onHandleIntent on the test thread and returns the last new broadcast,
 * or null if none was sent. The manager's static currentPlaylist field is set and read by
 * reflection to seed and inspect state between steps. The station's resource arrays are looked up
 * by name.
 */
package com.mivorio.dev628627.app649760;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each station's playlist manager, started by intent the way its screen starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extra keys share one prefix for every station, while action and broadcast names carry the
     * station in theirs.
     */
    private static final String EXTRA = "com.mivorio.dev628627.app649760.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        // Eight stations, named Radio184077 through Radio184084.
        Object[][] stations = new Object[8][];
        for (int i = 0; i < 8; i++) {
            stations[i] = new Object[] {"Radio1840" + (77 + i)};
        }
        return Arrays.asList(stations);
    }

    private final String station;
    private final Application app = RuntimeEnvironment.getApplication();
    private IntentService manager;

    public PlaylistManagersTest(String station) {
        this.station = station;
    }

    private Intent send(String action, String... extras) {
        Intent intent = new Intent("com.mivorio.dev628627.app649760." + station + ".PlaylistManager.action." + action);
        // Extras come as key and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** Hands the intent to onHandleIntent as the service's worker thread does; returns the last broadcast. */
    private Intent handle(Intent intent) throws Exception {
        int before = shadowOf(app).getBroadcastIntents().size();
        AppHost.handle(manager, intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // If handling sent two broadcasts, the second is returned; if it sent none, null.
        return sent.size() > before ? sent.get(sent.size() - 1) : null;
    }

    private Field currentPlaylist() throws Exception {
        // getDeclaredField looks only at the manager's own class, and the null target used with it
        // marks the field as static.
        Field field = manager.getClass().getDeclaredField("currentPlaylist");
        field.setAccessible(true);
        return field;
    }

    private int array(String name) {
        return app.getResources().getIdentifier(station + "_" + name, "array", app.getPackageName());
    }

    private String broadcast(String name) {
        return "com.mivorio.dev628627.app649760." + station + ".PlaylistManager.broadcast." + name;
    }

    @Test
    public void loadExpandSaveAndCancel() throws Exception {
        Class<?> type = Class.forName("com.mivorio.dev628627.app649760." + station + "_PlaylistManager");
        LocalRadioServer.start();
        manager = (IntentService) org.robolectric.Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
        String file = station + "_playlist.json";

        // Before anything is saved, LOAD reports NOT_FOUND.
        Intent result = handle(send("LOAD", "FILENAME", file));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));

        // The seed playlist holds only an id; EXPAND fills it from the station's four resource
        // arrays.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.playlistId = station + "/key";
        currentPlaylist().set(null, seed.build());
        Intent expand = send("EXPAND", "FILENAME", file)
                .putExtra(EXTRA + "FILES_RES_ID", array("track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("track_types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // An EXPAND that also saves sends PLAYLIST_EXPANDED first and PLAYLIST_SAVED last. The
        // count taken before handling is the index of the first new broadcast.
        int before = shadowOf(app).getBroadcastIntents().size();
        assertEquals(broadcast("PLAYLIST_SAVED"), handle(expand).getAction());
        Intent expanded = shadowOf(app).getBroadcastIntents().get(before);
        assertEquals(broadcast("PLAYLIST_EXPANDED"), expanded.getAction());
        assertEquals(station + "/key", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));

        // Clearing the field makes the next LOAD read the saved file rather than reuse the
        // playlist in memory.
        currentPlaylist().set(null, null);
        assertEquals(broadcast("PLAYLIST_LOADED"), handle(send("LOAD", "FILENAME", file)).getAction());
        Playlist loaded = (Playlist) currentPlaylist().get(null);
        assertEquals(5, loaded.size()); // the station's list expands into two tracks
        assertEquals(app.getResources().getStringArray(array("track_files"))[2], loaded.getItem(2).url);
        // The fourth track is the first entry from the station's expanded list, served on the
        // local radio server.
        assertEquals("http://127.0.0.1:8631/files/chime.wav", loaded.getItem(3).url);

        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(5);
        result = handle(send("LOAD", "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), result.getAction());
        assertEquals("STALE", result.getStringExtra(EXTRA + "STATUS"));

        // LOAD without a FILENAME ends in ERROR with ERROR_LOADING.
        result = handle(send("LOAD"));
        assertEquals(broadcast("ERROR"), result.getAction());
        assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));

        // The cancel goes through onStartCommand, outside the worker's queue, so the next LOAD
        // already sees it and reports CANCELLED_LOADING.
        manager.onStartCommand(send("CANCEL"), 0, 1);
        result = handle(send("LOAD", "FILENAME", file));
        assertNotNull(result);
        assertEquals(broadcast("ERROR"), result.getAction());
        assertEquals("CANCELLED_LOADING", result.getStringExtra(EXTRA + "STATUS"));

        // An expand that the cancel reached before it began is reported once, as cancelled.
        currentPlaylist().set(null, seed.build());
        before = shadowOf(app).getBroadcastIntents().size();
        result = handle(expand);
        // Exactly one broadcast is sent.
        assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("CANCELLED_EXPANDING", result.getStringExtra(EXTRA + "STATUS"));
    }

}
