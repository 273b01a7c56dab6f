/*
 * Exercises the download path of AudioCacheService against a local HTTP server that serves a fixed
 * 100000-byte payload. Each test first selects its own cache file, then queues downloads and
 * drives the service through Host.until, judging the result by recorded broadcasts, item status,
 * stored bytes and the saved cache file. Paths ending in .mp3 are served as audio/mpeg, others as
 * HTML, /missing.mp3 as a 404, and /slow paths pause after 1000 bytes until the test releases
 * them, coordinated through two latches shared with the server thread.
 */
package com.veldetro.mylenefarmermusique;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final byte[] AUDIO = new byte[100000];

    private Host host;
    private HttpServer server;
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Sets one byte so the stored copies are compared against content that is not all zero.
        AUDIO[7] = 7;
        // Port 0 lets the system pick a free port; url() reads the chosen port back, so tests
        // never hard-code it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // The full payload length is declared even for /slow, so the client expects 100000
            // bytes while the handler is paused midway.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                    // Signals the test that the transfer has started, so it can stop the service
                    // while the download is still in progress.
                    firstPartSent.countDown();
                    // Waits at most 10 s, so a test that never releases cannot hold the server
                    // thread forever.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, 1000, AUDIO.length - 1000);
                } else {
                    out.write(AUDIO);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, so the server's thread still
                // sees it.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        // Releases any paused /slow handler before the service and server stop, so the server
        // thread is not left waiting out its 10 s.
        release.countDown();
        host.stop();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void select(String fileName) throws Exception {
        // switchToFile answers with one ERROR broadcast, so the wait is for the count to grow by
        // exactly one over what was seen before.
        final int answers = host.seen("ERROR").size() + 1;
        host.service.switchToFile(fileName, false);
        assertTrue(host.until(() -> host.seen("ERROR").size() == answers));
    }

    @Test
    public void downloadsAreStoredAndTheLastOneSavesAndLeavesTheForeground() throws Exception {
        select("two.cache");
        // Its broadcast action is what the test later looks for to confirm that autoPlay was
        // fired.
        final PendingIntent autoPlay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        final AudioCacheController controller = host.bind();

        assertTrue(controller.download(url("/a.mp3"), false, true, autoPlay));
        assertTrue(controller.queueDownload(url("/b.mp3")));
        // While b is still queued behind it, a is expected to show QUEUED rather than being
        // finished at once.
        assertEquals(CacheItem.CacheStatus.QUEUED, controller.getItem(url("/a.mp3")).status);
        assertFalse(shadowOf(host.service).isForegroundStopped());

        // Only one SAVED is expected for two downloads: the cache is saved once, when the last
        // running download ends.
        assertTrue(host.until(() -> host.seen("DOWNLOADED").size() == 2 && host.seen("SAVED").size() == 1));
        for (String key : new String[] {url("/a.mp3"), url("/b.mp3")}) {
            assertTrue(controller.isStored(key));
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, controller.getItem(key).status);
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(controller.getCachePath(key)).toPath()));
        }
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        final String saved = new String(Files.readAllBytes(host.app.getFileStreamPath("two.cache").toPath()));
        // Each saved line begins with the URL, then a tab-separated stored flag.
        assertTrue(saved.contains(url("/a.mp3") + "\ttrue\t") && saved.contains(url("/b.mp3") + "\ttrue\t"));

        // Asked again, a stored URL is already in the cache, and download(url, true, ...) fetches it again
        assertTrue(controller.queueDownload(url("/a.mp3")));
        assertTrue(host.until(() -> host.seen("ALREADY_IN_CACHE").size() == 1));
        assertTrue(controller.download(url("/a.mp3"), true, false, null));
        assertTrue(host.until(() -> host.seen("DOWNLOADED").size() == 3));
    }

    @Test
    public void downloadsThatDoNotStartLeaveTheCountAtZero() throws Exception {
        select("count.cache");
        final File stored = new File(host.app.getFilesDir(), "stored.mp3");
        Files.write(stored.toPath(), AUDIO);
        // Marks the URL as stored and points it at a file already on disk, so queueDownload should
        // answer without fetching.
        host.service.setItemFlag(url("/s.mp3"), true);
        host.service.currentMap.setPath(url("/s.mp3"), stored.getPath());

        assertTrue(host.service.queueDownload(url("/s.mp3")));
        assertTrue(host.until(() -> host.seen("ALREADY_IN_CACHE").size() == 1));
        assertEquals(url("/s.mp3"), host.seen("ALREADY_IN_CACHE").get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        final ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        final NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, and for an empty URL, queueDownload is expected to return false
        // and never enter the foreground.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(host.service.queueDownload(url("/a.mp3")));
        assertFalse(host.service.queueDownload(""));
        assertNull(shadowOf(host.service).getLastForegroundNotification());

        // The next download that ends brings the count back to zero: the cache is saved
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The save and the foreground stop only follow if the two refused downloads left the
        // running count at zero.
        assertTrue(host.service.queueDownload(url("/a.mp3")));
        assertTrue(host.until(() -> host.seen("SAVED").size() == 1));
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerOrAnHttpErrorEndsInAnErrorWithAMessage() throws Exception {
        select("html.cache");
        assertTrue(host.service.queueDownload(url("/page")));
        assertTrue(host.service.queueDownload(url("/missing.mp3")));
        // Three ERROR broadcasts: index 0 is from select, and 1 and 2 are the two failed
        // downloads.
        assertTrue(host.until(() -> host.seen("ERROR").size() == 3));
        // The two messages are joined so the check holds whichever download fails first.
        final String messages = host.seen("ERROR").get(1).getStringExtra(AudioCacheService.EXTRA_FILE) + host.seen("ERROR").get(2).getStringExtra(AudioCacheService.EXTRA_FILE);
        assertTrue(messages.contains("text/html") && messages.contains("404"));
        for (String key : new String[] {url("/page"), url("/missing.mp3")}) {
            assertFalse(host.service.isStored(key));
            assertEquals(CacheItem.CacheStatus.ERROR, host.service.getItem(key).status);
            assertFalse(new File(host.service.getCachePath(key)).exists());
        }
    }

    @Test
    public void aDownloadForACacheFileNotLoadedUpdatesThatFile() throws Exception {
        select("first.cache");
        assertTrue(host.service.queueDownload(url("/a.mp3")));
        // Switching files while the download runs makes its result belong to a cache file that is
        // no longer loaded.
        host.service.switchToFile("second.cache", false);

        assertTrue(host.until(() -> host.seen("DOWNLOADED").size() == 1 && host.seen("SAVED").size() == 1));
        assertFalse(host.service.hasItem(url("/a.mp3")));
        assertTrue(AudioCacheService.getCacheMap("first.cache").isStored(url("/a.mp3")));
        final String updated = new String(Files.readAllBytes(host.app.getFileStreamPath("first.cache").toPath()));
        // The downloaded entry is written back into first.cache with its stored flag and
        // DOWNLOADED status.
        assertTrue(updated.startsWith(url("/a.mp3") + "\ttrue\tDOWNLOADED\t"));
    }

    @Test
    public void aStoppedDownloadEndsCancelled() throws Exception {
        select("stop.cache");
        assertTrue(host.service.queueDownload(url("/slow.mp3")));
        assertTrue(host.until(() -> firstPartSent.getCount() == 0));

        // The last service started through until is taken as the one running the download, and
        // destroying it mid-transfer is what should cancel it.
        host.started.get(host.started.size() - 1).destroy();
        // Lets the paused server finish writing, so the client's blocked read returns and the
        // cancellation can be seen.
        release.countDown();
        assertTrue(host.until(() -> host.service.getItem(url("/slow.mp3")).status == CacheItem.CacheStatus.CANCELLED));
        assertFalse(host.service.isStored(url("/slow.mp3")));
        assertFalse(new File(host.service.getCachePath(url("/slow.mp3"))).exists());
    }
}
