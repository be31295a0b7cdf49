/*
 * Robolectric tests that drive AudioCacheService against a loopback HTTP server, which serves
 * audio for any path containing /songs/, an HTML page for .html paths and a 404 for the rest.
 * Every broadcast the service sends through LocalBroadcastManager lands in one list, which tests
 * filter by action. A test reaches the service in two ways: through start commands on the
 * controller, and through direct calls on the instance taken from its binder. runUntil stands in
 * for the system: it runs any service the code under test started, sleeps so background work can
 * move on, and drains the main looper until a condition holds. setUp gives each test a fresh
 * server, receiver and service, and tearDown takes them all down again.
 */
package com.fenmeno.songs.ikhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private HttpServer server;
    private String base;
    private Application app;
    /**
     * Every matching broadcast, in arrival order. It is filled only while the main looper is
     * idled, and download() clears it before each download.
     */
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Raised before each command, so the first command gets id 1 and no two commands share an id.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 asks for the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is the line repeated 2000 times; for /songs/first.mp3 the line has 8 + 16 +
            // 1 = 25 characters, which gives 50,000 bytes.
            byte[] body = ("song at " + path + "\n").repeat(2000).getBytes("UTF-8");
            // For example, /other/songs/first.mp3 gets 200, /songs/page.html gets 200, and both
            // /missing.mp3 and /late.mp3 get 404.
            int code = path.contains("/songs/") || path.endsWith(".html") ? 200 : 404;
            // An .html path answers 200 but as text/html, so the service receives a successful
            // reply that must still count as an error.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The port is read back from the server because it was chosen at bind time.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_DOWNLOADING,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADYINCACHE, AudioCacheService.BROADCAST_LOADED,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_STATUS_CHANGE}) {
            filter.addAction(action);
        }
        // Adding the category lets a broadcast that carries CATEGORY_DEFAULT still match, since
        // every category on an intent must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startService();
    }

    /** The device's network, which a test turns off. */
    @Implements(NetworkChecker.class)
    public static class ShadowNetworkChecker {
        /**
         * Static, so the shadow's static method can read it; the test that sets it also sets it
         * back to false.
         */
        static boolean offline;

        @Implementation
        protected static boolean isAvailable() {
            return !offline;
        }
    }

    /** LocalBroadcastManager outlives a test: the receivers of this one go with it. */
    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** A fresh AudioCacheService, reached as a bound client reaches it. */
    @SuppressWarnings("unchecked")
    private void startService() {
        // create() runs only onCreate; start commands are sent later through this same controller.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder's type argument is erased at runtime, hence the unchecked cast.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private void command(String action, String extra, String value) {
        // Sends the intent through onStartCommand with flags 0 and the next start id.
        controller.withIntent(new Intent(action).putExtra(extra, value)).startCommand(0, ++startId);
    }

    /** Plays the system's part: runs each service that was started, then idles until the condition holds. */
    private void runUntil(Callable<Boolean> condition) throws Exception {
        // A 10-second deadline; past it the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Robolectric records startService calls instead of running them; this takes the next
            // recorded one off the queue.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                // Each started service runs as a new instance with start id 1, resolved from the
                // component class named in the intent.
                Robolectric.buildService(cls, started).create().startCommand(0, 1);
            }
            // The sleep gives background threads time, and idle() runs the work posted to the main
            // looper, including the delivery of local broadcasts.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void runUntilReceived(String action, int count) throws Exception {
        // Uses at least, not exactly, so extra broadcasts of the same action do not stall the
        // wait.
        runUntil(() -> received(action).size() >= count);
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private String download(String url) throws Exception {
        // Cleared first, so a DOWNLOADED or ERROR left over from an earlier download cannot end
        // this wait at once.
        received.clear();
        command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url);
        // Ends on either outcome; the caller decides which one it expected.
        runUntil(() -> !received(AudioCacheService.BROADCAST_DOWNLOADED).isEmpty() || !received(AudioCacheService.BROADCAST_ERROR).isEmpty());
        // Returns the path even when the download failed, so a caller can check that no file was
        // left behind.
        return service.getFilePath(url);
    }

    @Test
    public void downloadsSongsIntoTheCacheAndSendsAutoplay() throws Exception {
        String first = base + "/songs/first.mp3";
        // Both URLs end in first.mp3, so the second must get a different local file name,
        // first_1.mp3.
        String second = base + "/other/songs/first.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The first URL goes through a start command that carries the autoplay extras; the second
        // is queued directly through the binder instance.
        controller.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, first)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay)).startCommand(0, 1);
        assertTrue(service.queueDownload(second));
        // runUntil runs the services started for both downloads until two DOWNLOADED broadcasts
        // arrive.
        runUntilReceived(AudioCacheService.BROADCAST_DOWNLOADED, 2);
        assertEquals(2, received(AudioCacheService.BROADCAST_DOWNLOADING).size());

        assertTrue(service.isInCache(first));
        assertTrue(service.isInCache(second));
        assertEquals("first.mp3", service.getFileName(first));
        assertEquals("first_1.mp3", service.getFileName(second));
        assertEquals(new File(service.getCachePath(), "first_1.mp3").getAbsolutePath(), service.getFilePath(second));
        // 2000 lines of 25 characters each, so the file holds the whole 50,000-byte body.
        assertEquals(2000 * "song at /songs/first.mp3\n".length(), new File(service.getFilePath(first)).length());
        assertTrue(new File(service.getFilePath(second)).exists());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(first).status);
        // The autoplay PendingIntent was sent, and its broadcast is the first one recorded on the
        // app.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        received.clear();
        // Queueing a URL that is already cached still returns true, but it only sends
        // ALREADYINCACHE on the main looper.
        assertTrue(service.queueDownload(first));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received(AudioCacheService.BROADCAST_ALREADYINCACHE).size());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // No service was started for the cached URL.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void anHtmlPageOrAFailedRequestIsAnError() throws Exception {
        for (String url : new String[]{base + "/songs/page.html", base + "/missing.mp3"}) {
            // download() clears the list on each pass, so get(0) below is this URL's own error.
            String path = download(url);
            Intent error = received(AudioCacheService.BROADCAST_ERROR).get(0);
            // The message doubles as the assertion text and must not be empty.
            assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE), error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).length() > 0);
            // The failing URL comes back under the FILE extra.
            assertEquals(url, error.getStringExtra("com.fenmeno.songs.ikhits.extra.FILE"));
            assertFalse(new File(path).exists());
            assertFalse(service.isInCache(url));
            // The failed item stays in the map with ERROR status, although it does not count as
            // cached.
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
        }
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    @Config(shadows = ShadowNetworkChecker.class, instrumentedPackages = "com.fenmeno.songs.ikhits.NetworkChecker")
    public void deleteRemovesTheSongFileEvenAfterTheServiceEnded() throws Exception {
        String url = base + "/songs/gone.mp3";
        String path = download(url);
        assertTrue(new File(path).exists());

        // The shadowed checker now reports no network.
        ShadowNetworkChecker.offline = true; // a cached song is deleted offline too
        command(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, url);
        runUntilReceived(AudioCacheService.BROADCAST_DELETED, 1);
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(url));
        // The delete removes the file but keeps the entry, so the item still exists while it no
        // longer counts as in the cache.
        assertTrue(service.hasItem(url));
        // The network is turned back on before the second download.
        ShadowNetworkChecker.offline = false;

        // The delete's callback runs after onDestroy has let go of the current map.
        String other = base + "/songs/other.mp3";
        String otherPath = download(other);
        // deleteCache is called directly through the binder, and the service is destroyed before
        // any main-looper work has run.
        assertTrue(service.deleteCache(other));
        controller.destroy();
        // download() cleared the list, so this DELETED can only come from the delete sent after
        // destroy.
        runUntilReceived(AudioCacheService.BROADCAST_DELETED, 1);
        assertFalse(new File(otherPath).exists());
    }

    @Test
    public void aSavedCacheLoadsBackIntoAFreshService() throws Exception {
        String first = base + "/songs/one.mp3";
        String second = base + "/songs/two.mp3";
        // State is set directly on the service, with no network involved: the first URL is flagged
        // and complete, the second is at 40 and cancelled.
        service.setItemFlag(first, true);
        service.setProgressStatus(first, 100, CacheItem.Status.DOWNLOADED);
        service.setProgress(second, 40);
        service.setStatus(second, CacheItem.Status.CANCELLED);
        command(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "saved.cache");
        runUntilReceived(AudioCacheService.BROADCAST_SAVED, 1);
        // Exactly two status changes were broadcast, the later one carrying the status as the name
        // string "CANCELLED".
        assertEquals(2, received(AudioCacheService.BROADCAST_STATUS_CHANGE).size());
        assertEquals("CANCELLED", received(AudioCacheService.BROADCAST_STATUS_CHANGE).get(1).getStringExtra(AudioCacheService.EXTRA_STATUS));
        // Nothing has changed since: ONLY_IF_CHANGED starts no saver.
        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved.cache")
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true)).startCommand(0, ++startId);
        // No saver service was queued for an unchanged cache.
        assertEquals(null, shadowOf(app).getNextStartedService());

        controller.destroy();
        // The file name is registered before the new service switches to it.
        AudioCacheService.registerCache("saved.cache", null);
        startService();
        // The new service switches to the saved file, and runUntil runs the load until LOADED
        // arrives.
        service.switchCache("saved.cache", false);
        runUntilReceived(AudioCacheService.BROADCAST_LOADED, 1);
        assertTrue(service.isInCache(first));
        assertEquals(100, service.getCacheItem(first).progress);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(first).status);
        // The second URL was never flagged, so it is restored but does not count as cached, with
        // its progress and status kept.
        assertFalse(service.isInCache(second));
        assertEquals(40, service.getCacheItem(second).progress);
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(second).status);
        // Only the saved entries come back, and nothing else.
        assertFalse(service.hasItem(base + "/songs/three.mp3"));
    }

    @Test
    public void loadingAMissingCacheFileIsAnError() throws Exception {
        // The file was never written, so the load reports ERROR and never sends LOADED.
        command(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "missing.cache");
        runUntilReceived(AudioCacheService.BROADCAST_ERROR, 1);
        assertTrue(received(AudioCacheService.BROADCAST_LOADED).isEmpty());
    }

    @Test
    public void anOldCacheFileIsMergedIntoTheCurrentMapAndDeleted() throws Exception {
        String oldSong = base + "/songs/old.mp3";
        String both = base + "/songs/both.mp3";
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setDownloaded(oldSong, true);
        old.setFileName(oldSong, "old.mp3");
        old.setStatus(both, CacheItem.Status.QUEUED);
        // The old cache file is written directly into the app's files, bypassing the service.
        old.write(app, "old.cache");
        // The current map already holds "both", with a different status from the one in the old
        // file.
        service.setStatus(both, CacheItem.Status.ERROR);

        // The loader is started directly with merge-and-delete, and runUntil runs it as the system
        // would.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "old.cache")
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));
        // Waits until the old file is gone, which happens once the merge has finished.
        runUntil(() -> !app.getFileStreamPath("old.cache").exists());
        assertEquals(1, received(AudioCacheService.BROADCAST_LOADED).size());
        assertTrue(service.isInCache(oldSong));
        assertEquals("old.mp3", service.getFileName(oldSong));
        // On a key present in both maps, the current map's status wins over the old file's QUEUED.
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(both).status);
        // The old file's name is no longer registered once it is deleted.
        assertEquals(null, AudioCacheService.getCache("old.cache"));
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        String url = base + "/songs/late.mp3";
        String missing = base + "/late.mp3";
        // Both downloads are queued while a.cache is current, then b.cache becomes current before
        // either one finishes.
        service.switchCache("a.cache", false);
        assertTrue(service.queueDownload(url));
        assertTrue(service.queueDownload(missing));
        service.switchCache("b.cache", false);
        // The failed one is reported, and lets go of the foreground too.
        runUntil(() -> !received(AudioCacheService.BROADCAST_DOWNLOADED).isEmpty() && received(AudioCacheService.BROADCAST_ERROR).stream()
                .anyMatch(error -> missing.equals(error.getStringExtra("com.fenmeno.songs.ikhits.extra.FILE"))));
        // The failed download is not left in b.cache's map.
        assertFalse(service.hasItem(missing));

        AudioCacheMap saved = new AudioCacheMap(10, null);
        // A separate map reads a.cache back from disk to see what was recorded there.
        saved.read(app, "a.cache");
        assertTrue(saved.isDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(url).status);
        assertTrue(new File(saved.getPath(url)).exists());
        // The late download landed only in a.cache and not in the map now current.
        assertFalse(service.hasItem(url));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void theLeastRecentlyUsedEntryBeyondCapacityIsDroppedWithItsFile() throws Exception {
        String url = base + "/songs/oldest.mp3";
        // download() also clears the list, so only eviction broadcasts can follow.
        String path = download(url);
        service.setStatus("kept", CacheItem.Status.READY);
        // Touching url makes "kept" the least recently used entry.
        service.getCacheItem(url); // used after "kept": "kept" goes first
        // With capacity N, this loop adds N - 2 keys, so url plus "kept" plus key2 to key(N-1)
        // fill the map to exactly N entries.
        for (int i = 2; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setStatus("key" + i, CacheItem.Status.READY);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // At capacity nothing is evicted yet.
        assertTrue(received(AudioCacheService.BROADCAST_DELETED).isEmpty());

        // Entry N + 1 evicts "kept", which has no file, so no DELETED is sent.
        service.setStatus("last", CacheItem.Status.READY);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.hasItem("kept"));
        assertTrue(received(AudioCacheService.BROADCAST_DELETED).isEmpty());
        // The next entry evicts url, now the oldest; its file is deleted, and the DELETED
        // broadcast carries url as EXTRA_FROM_URI.
        service.setStatus("one more", CacheItem.Status.READY);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.hasItem(url));
        assertFalse(new File(path).exists());
        assertEquals(url, received(AudioCacheService.BROADCAST_DELETED).get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }
}
