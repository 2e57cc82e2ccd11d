/*
 * Unit tests of Playlist. One saves a playlist through PlaylistLoader and reads every field back.
 * Another checks that opening a missing file throws FileNotFoundException. Another checks that
 * next and previous follow the repeat mode. The last expands a track of type "playlist" into the
 * entries of an M3U list fetched from a local server. twoTracks builds the shared two-track
 * fixture.
 */
package com.mivorio.dev628627.app649760;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist twoTracks() {
        // The arrays run in parallel: urls, titles, descriptions and types, one entry per track.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        return builder.addTracks(new String[] {"a.wav", "http://h/b.mp3"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"asset", "file"}).build();
    }

    @Test
    public void savedPlaylistReadsBackWithEveryField() throws Exception {
        Playlist playlist = twoTracks();
        playlist.description = "d";
        playlist.author = "au";
        playlist.imageUrl = "img";
        playlist.link = "ln";
        playlist.folder = "radio";
        playlist.source = Playlist.PlaylistSource.AUTOMATIC;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.getItem(1).artist = "ar";
        playlist.getItem(1).album = "al";
        playlist.getItem(1).year = "1999";
        // The time taken before save lets the test prove that the loader's timestamp was written
        // at save time.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open must run before readPlaylist, since it opens the file and sets timestamp.
        loader.open(context, "round.json");
        assertTrue(loader.timestamp >= before);
        Playlist read = loader.readPlaylist(context);
        assertEquals("id", read.id);
        assertEquals("name", read.name);
        assertEquals("d", read.description);
        assertEquals("au", read.author);
        assertEquals("img", read.imageUrl);
        assertEquals("ln", read.link);
        assertEquals("radio", read.folder);
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, read.source);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(1, read.getCurrentIndex());
        AudioItem item = read.getItem(1);
        assertTrue(item.isSameItem(playlist.getItem(1)));
        assertEquals("second", item.description);
        assertEquals(AudioItem.MediaType.FILE, item.type);
        assertEquals("ar", item.artist);
        assertEquals("al", item.album);
        assertEquals("1999", item.year);
        // The "asset" type reads back as an asset, and "file" reads back as MediaType.FILE.
        assertTrue(read.getItem(0).isAsset());
    }

    @Test(expected = java.io.FileNotFoundException.class)
    public void openingAMissingFileThrowsNotFound() throws Exception {
        new Playlist.PlaylistLoader().open(context, "missing.json");
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = twoTracks();
        // A first MANUAL next lands on index 0, and END_OF_TRACK moves to 1. At the last track
        // another END_OF_TRACK returns false and stays on 1 under the default repeat mode.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertFalse(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current track, so the index stays 1.
        assertTrue(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last track to 0, and previous from 0 wraps back to 1; index 2
        // is out of range and gives null.
        assertTrue(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
        assertNull(playlist.getItem(2));
    }

    @Test
    public void aPlaylistEntryExpandsIntoTheTracksOfItsList() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The body holds a header, an EXTINF line naming the next entry "Named", a relative
            // one.mp3, a blank line and an absolute url. The relative entry resolves against the
            // list's url, and the blank line adds no track, which makes two tracks.
            byte[] body = "#EXTM3U\n#EXTINF:1,Named\none.mp3\n\nhttp://other/two.mp3\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String[] types = {"playlist"};
            Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(new String[] {base + "/list.m3u"},
                    new String[] {"List"}, new String[] {"desc"}, types).build();
            assertEquals(2, playlist.size());
            assertEquals(base + "/one.mp3", playlist.getItem(0).url);
            assertEquals("Named", playlist.getItem(0).title);
            assertEquals("http://other/two.mp3", playlist.getItem(1).url);
            assertTrue(playlist.getItem(1).isDownloadable());

            // No handler exists for gone.m3u, so the server answers 404 and build returns null for
            // a list it cannot fetch.
            assertNull(new Playlist.PlaylistBuilder("id", "name").addTracks(new String[] {base + "/gone.m3u"},
                    new String[] {"List"}, new String[] {"desc"}, types).build());
        } finally {
            server.stop(0);
        }
    }
}
