/*
 * Exercises the audio cache service and its file downloader against an HTTP server the test runs
 * on a free local port. setUp registers three endpoints that each send 20000 bytes: two audio and
 * one HTML, one of the audio ones deliberately slow. It also builds a fresh cache service. Each
 * test drives the service with start intents, lets the queued work settle through AppHost, then
 * checks the broadcasts Robolectric recorded and the cache's status queries. The slow endpoint
 * blocks halfway through its body on the shared release latch, which the cancel test and tearDown
 * count down.
 */
package com.mivorio.dev628627.app649760;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Common prefix of every extra key the services read; a key name such as FROM_URI or FILENAME
     * is appended to it.
     */
    private static final String EXTRA = "com.mivorio.dev628627.app649760.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Count of one, so a single countDown frees every slow handler waiting on it; handlers also
     * give up waiting after 5 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService cache;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the base url is built;
        // a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/tone.wav", "audio/wav", false);
        serve("/page.html", "text/html", false);
        serve("/slow.wav", "audio/wav", true);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new AppHost();
        // The service is created through Robolectric and never started by the system, so the tests
        // hand intents straight to onStartCommand.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Counting down before stopping lets a slow handler still blocked on the latch finish
        // instead of sitting out its 5-second timeout.
        release.countDown();
        server.stop(0);
    }

    /** Serves 20000 bytes; a slow body stops after its first part until the test releases it. */
    private void serve(String path, String type, boolean slow) {
        // The declared length of 20000 matches the two 10000-byte writes, so the client sees a
        // fixed Content-Length. The flush pushes the first half out before a slow handler waits,
        // so the client can start receiving while the transfer stays open.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10000]);
                out.flush();
                if (slow) {
                    // The result of await is ignored, so after 5 seconds the second half is
                    // written whether or not the latch was released.
                    release.await(5, TimeUnit.SECONDS);
                }
                out.write(new byte[10000]);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
    }

    /**
     * Returns, in send order, the action of each recorded broadcast that starts with prefix, with
     * the prefix cut off. For example "...FileDownloader.broadcast.DOWNLOADED" under the
     * downloader prefix gives "DOWNLOADED". Broadcasts with no action are skipped.
     */
    private List<String> broadcasts(String prefix) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction() != null && intent.getAction().startsWith(prefix)) {
                actions.add(intent.getAction().substring(prefix.length()));
            }
        }
        return actions;
    }

    /**
     * Every command carries the url and the index file name "index.dat", with flags 0 and start id
     * 1.
     */
    private void start(String action, String url) {
        cache.onStartCommand(new Intent("com.mivorio.dev628627.app649760.AudioCache.action." + action)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "FILENAME", "index.dat"), 0, 1);
    }

    @Test
    public void downloadsIntoTheCacheThenReportsItCachedAndDeletesIt() throws Exception {
        String url = base + "/tone.wav";
        start("DOWNLOAD", url);
        host.settle();
        List<String> sent = broadcasts("com.mivorio.dev628627.app649760.FileDownloader.broadcast.");
        // Only the first and last downloader broadcasts are checked, since progress broadcasts may
        // come between them.
        assertEquals("DOWNLOADING", sent.get(0));
        assertEquals("DOWNLOADED", sent.get(sent.size() - 1));
        File file = new File(cache.getFilePath(url));
        // 20000 bytes is the whole body, so the file holds both halves of the response.
        assertEquals(20000, file.length());
        assertTrue(file.getParent().equals(cache.getCacheDirectory()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
        assertTrue(cache.isCached(url));

        // A second DOWNLOAD of a cached url answers ALREADY_IN_CACHE on the cache's own broadcast
        // prefix. It also moves the status to READY rather than DOWNLOADED.
        start("DOWNLOAD", url);
        assertTrue(broadcasts("com.mivorio.dev628627.app649760.AudioCache.broadcast.").contains("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(url));

        start("DELETE", url);
        // Deletion finishes asynchronously. The loop polls up to 100 times at 20 ms, about 2
        // seconds, and idles the main looper each round so pending work on it runs.
        for (int i = 0; i < 100 && !broadcasts("com.mivorio.dev628627.app649760.AudioCache.broadcast.").contains("DELETED"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(broadcasts("com.mivorio.dev628627.app649760.AudioCache.broadcast.").contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void anHtmlPageIsNotTakenAsAudio() {
        // The server answers 200 with text/html and a full body, yet the cache must end in ERROR
        // and not count the url as cached.
        String url = base + "/page.html";
        start("DOWNLOAD", url);
        host.settle();
        assertTrue(broadcasts("com.mivorio.dev628627.app649760.FileDownloader.broadcast.").contains("ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(url));
        assertFalse(cache.isCached(url));
    }

    @Test
    public void cancellingARunningDownloadStopsIt() throws Exception {
        String url = base + "/slow.wav";
        // download only starts the FileDownloader service; the test picks up that intent and
        // builds and runs the downloader itself.
        cache.download(url, false, false);
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        // handle runs on its own thread because the slow body blocks on the latch, which leaves
        // the test thread free to cancel.
        Thread worker = new Thread(() -> AppHost.handle(downloader, download));
        worker.start();
        // Waits up to about 2 seconds, idling the main looper, until the cache reports
        // DOWNLOADING.
        for (int i = 0; i < 100 && cache.getStatus(url) != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The cancel is also a started-service intent. It is delivered through onStartCommand with
        // start id 2 while the worker thread is still inside handle.
        cache.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.onStartCommand(cancel, 0, 2);
        // Releasing the latch lets the server finish the body; join then waits at most 5 seconds
        // for the worker.
        release.countDown();
        worker.join(5000);
        AppHost.handle(downloader, cancel); // the cancel reaches the worker's queue as well
        shadowOf(Looper.getMainLooper()).idle();
        // The download must end CANCELLED, with neither a DOWNLOADED nor an ERROR broadcast from
        // the downloader.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(url));
        assertFalse(broadcasts("com.mivorio.dev628627.app649760.FileDownloader.broadcast.").contains("DOWNLOADED"));
        assertFalse(broadcasts("com.mivorio.dev628627.app649760.FileDownloader.broadcast.").contains("ERROR"));
    }

    @Test
    public void aSavedIndexLoadsBackWithItsItems() {
        String url = base + "/tone.wav";
        start("DOWNLOAD", url);
        host.settle();
        start("LOAD_CACHE", null); // a first load of the missing index ends in ERROR, leaving the map as it is
        host.settle();
        assertTrue(cache.isCached(url));
        // SAVE_CACHE writes the cache map to index.dat, and success is reported on the saver's own
        // broadcast prefix.
        start("SAVE_CACHE", null);
        host.settle();
        assertTrue(broadcasts("com.mivorio.dev628627.app649760.AudioCacheSaver.broadcast.").contains("SAVED"));

        // A second service starts with an empty map, so it can only learn the url by loading the
        // saved index.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(other.containsItem(url));
        other.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(EXTRA + "FILENAME", "index.dat"), 0, 1);
        host.settle();
        assertTrue(other.isCached(url));
        // Both services resolve the url to the same file path, so the index carries enough to
        // rebuild the path.
        assertEquals(cache.getFilePath(url), other.getFilePath(url));
    }

    @Test
    public void fileDownloaderAloneDownloadsToItsPathAndReportsProgress() throws Exception {
        // The downloader is used without the cache here: TO_PATH names the target file directly.
        File target = new File(app.getFilesDir(), "alone.wav");
        Intent intent = new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + "/tone.wav")
                .putExtra(EXTRA + "TO_PATH", target.getPath());
        // The handle call runs on the test thread and returns when the download is done, so the
        // file length can be checked right after.
        AppHost.handle(Robolectric.buildService(FileDownloader.class, intent).create().get(), intent);
        assertEquals(20000, target.length());
        assertTrue(broadcasts("com.mivorio.dev628627.app649760.FileDownloader.broadcast.").contains("PROGRESS"));
        assertTrue(broadcasts("com.mivorio.dev628627.app649760.FileDownloader.broadcast.").contains("DOWNLOADED"));
    }
}
