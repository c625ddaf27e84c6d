/*
 * Checks the audio cache service and the file downloader against a local HTTP server on the
 * loopback address. Every local broadcast from either component is logged in order as a short
 * name, and the intent is kept at the same index, so tests can check both the order of events and
 * their extras. Requests go in as started-service intents. The service host delivers them and
 * idles the main thread, and waitFor polls for work that finishes on other threads. A latch holds
 * back the slow response until a test or the teardown releases it.
 */
package com.gallenix.pjmilenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test gets a fresh server on a free port, a fresh receiver and a fresh service host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String EXTRA = "com.gallenix.pjmilenia.extra.";
    /**
     * BIG is 3 * 1024 * 1024 = 3145728 bytes, which is enough for the downloader to report
     * progress at least once.
     */
    private static final int BIG = 3 * 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /** The broadcasts, as "AudioCache.DOWNLOADED", "FileDownloader.PROGRESS" and so on. */
    private final List<String> events = new ArrayList<>();
    /**
     * Holds the intent for each entry in events at the same index, so intents.get(i) carries the
     * extras of events.get(i).
     */
    private final List<Intent> intents = new ArrayList<>();
    /**
     * Counted down once, either by the cancel test or in tearDown, so a paused response never
     * holds the server after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/tone.wav", "audio/wav", 200, 4000, 0);
        serve("/big.wav", "audio/wav", 200, BIG, 0);
        // The slow body is 6 MiB, and it stops after its first 2200000 bytes until the latch is
        // released.
        serve("/slow.wav", "audio/wav", 200, 2 * BIG, 2200000);
        serve("/page", "text/html", 200, 100, 0);
        // A 404 with a text body, for checking that HTTP errors are reported.
        serve("/missing.wav", "text/plain", 404, 10, 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"ERROR", "SAVED", "LOADED", "DELETED", "CANCELLED", "DOWNLOADED",
                "DOWNLOADING", "ALREADY_IN_CACHE"}) {
            filter.addAction("com.gallenix.pjmilenia.AudioCache.broadcast." + name);
        }
        for (String name : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.gallenix.pjmilenia.FileDownloader.broadcast." + name);
        }
        // The filter lists CATEGORY_DEFAULT so that broadcasts carrying that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions are shortened here, so
                // "com.gallenix.pjmilenia.AudioCache.broadcast.DOWNLOADED" is logged as
                // "AudioCache.DOWNLOADED".
                events.add(intent.getAction().replace("com.gallenix.pjmilenia.", "").replace(".broadcast", ""));
                intents.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.destroyAll();
        // The latch is released before the server stops so that a handler waiting on it can
        // finish.
        release.countDown();
        server.stop(0);
    }

    /** A body of the given length; with a pause, the rest waits for the release latch. */
    private void serve(String path, String type, int code, int length, int pauseAfter) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The fixed length is declared up front, so the client knows the full size even while
            // the body is held back.
            exchange.sendResponseHeaders(code, length);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] body = new byte[length];
                if (pauseAfter > 0) {
                    out.write(body, 0, pauseAfter);
                    out.flush();
                    // await gives up after 20 seconds, and the rest of the body is then written
                    // anyway.
                    release.await(20, TimeUnit.SECONDS);
                    out.write(body, pauseAfter, length - pauseAfter);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
    }

    /**
     * Fails after 20 seconds. Between checks it idles the main thread, so that callbacks posted
     * from worker threads are run.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            ServiceHost.idleMain();
            Thread.sleep(5);
        }
    }

    /**
     * Builds an explicit intent for the cache service with the given action suffix and the
     * FROM_URI extra.
     */
    private Intent cacheIntent(String action, String uri) {
        return new Intent("com.gallenix.pjmilenia.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri);
    }

    /** Downloads /tone.wav as the screen asks for it, and returns the running cache service. */
    private AudioCacheService downloaded() {
        // With AUTOPLAY false the download only fills the cache.
        app.startService(cacheIntent("DOWNLOAD", base + "/tone.wav").putExtra(EXTRA + "AUTOPLAY", false));
        host.deliverStarted();
        return host.service(AudioCacheService.class);
    }

    @Test
    public void downloadEndsInTheCacheFolder() {
        AudioCacheService cache = downloaded();
        String uri = base + "/tone.wav";
        // containsAll checks only that both events are present, not their order or whether other
        // events came too.
        assertTrue(events.containsAll(List.of("AudioCache.DOWNLOADING", "AudioCache.DOWNLOADED")));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(uri).status);
        File file = new File(cache.getCachePath(uri));
        // Cached files live in an "audio" folder under the app's cache directory, and their length
        // matches the 4000 served bytes.
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertEquals(4000, file.length());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadOfACachedItemIsAlreadyInCache() {
        AudioCacheService cache = downloaded();
        events.clear();
        app.startService(cacheIntent("DOWNLOAD", base + "/tone.wav"));
        host.deliverStarted();
        // A second download of a cached uri must give this one event and start no new download.
        assertEquals(List.of("AudioCache.ALREADY_IN_CACHE"), events);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws InterruptedException {
        AudioCacheService cache = downloaded();
        String uri = base + "/tone.wav";
        File file = new File(cache.getCachePath(uri));
        app.startService(cacheIntent("DELETE", uri));
        host.deliverStarted();
        // The deletion finishes after the delivered command returns, so the test waits for its
        // broadcast.
        waitFor(() -> events.contains("AudioCache.DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isInCache(uri));
        // The entry stays known after deletion, now with READY status, while the file is gone.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(uri).status);
    }

    @Test
    public void savedCacheLoadsInANewService() {
        String uri = base + "/tone.wav";
        AudioCacheService first = host.service(AudioCacheService.class);
        first.switchCache("saved_cache.dat");
        host.deliverStarted();
        // The saved file does not exist yet, so switching to it reports ERROR.
        assertTrue(events.contains("AudioCache.ERROR"));
        first.downloadFile(uri);
        host.deliverStarted();
        app.startService(new Intent("com.gallenix.pjmilenia.AudioCache.action.SAVE_CACHE", null, app,
                AudioCacheService.class));
        host.deliverStarted();
        assertTrue(events.contains("AudioCache.SAVED"));

        host.destroy(AudioCacheService.class);
        // Clearing the static entry for the file makes the load read it back from storage.
        AudioCacheService.putCache("saved_cache.dat", null);
        app.startService(new Intent("com.gallenix.pjmilenia.AudioCache.action.LOAD_CACHE", null, app,
                AudioCacheService.class).putExtra(EXTRA + "FILENAME", "saved_cache.dat"));
        host.deliverStarted();
        assertTrue(AudioCacheService.getCache("saved_cache.dat").isInCache(uri));
        AudioCacheService second = host.service(AudioCacheService.class);
        second.switchCache("saved_cache.dat");
        assertTrue(second.isInCache(uri));
        assertTrue(new File(second.getCachePath(uri)).exists());
    }

    @Test
    public void aSaveUnderWayKeepsLaterChangesAndHoldsBackALoadOfItsFile() throws InterruptedException {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.switchCache("busy_cache.dat");
        host.deliverStarted();
        Intent save = new Intent("com.gallenix.pjmilenia.AudioCache.action.SAVE_CACHE", null, app,
                AudioCacheService.class);
        // Calling onStartCommand directly starts the save without the host delivering it, and the
        // change made 2 ms later lands while that save may still be under way.
        cache.onStartCommand(save, 0, 1);
        Thread.sleep(2);
        cache.setStatus(base + "/tone.wav", CacheItem.Status.READY);
        host.deliverStarted();
        assertTrue(events.contains("AudioCache.SAVED"));
        // A save that runs only when something changed must still see the status set during the
        // first save. The started-service count stays at 1 after it and after the load.
        cache.onStartCommand(new Intent(save).putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertEquals(1, shadowOf(app).getAllStartedServices().size());

        events.clear();
        cache.onStartCommand(new Intent("com.gallenix.pjmilenia.AudioCache.action.LOAD_CACHE", null, app,
                AudioCacheService.class).putExtra(EXTRA + "FILENAME", "busy_cache.dat"), 0, 3);
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        host.deliverStarted();
        // After the log is cleared, the conditional save's SAVED comes before LOADED, so the load
        // of the same file waits for the save to finish.
        assertEquals(List.of("AudioCache.SAVED", "AudioCache.LOADED"), events);
    }

    @Test
    public void mergeFoldsAnOldCacheFileIntoTheCurrentOne() throws IOException, InterruptedException {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFileName("http://old/a.wav", "a.wav");
        old.setDownloaded("http://old/a.wav", true);
        File oldFile = app.getFileStreamPath("old_cache.dat");
        // The old file holds a.wav marked as downloaded and is written in the map's own format so
        // that merging can read it.
        old.writeTo(oldFile);

        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.switchCache("current_cache.dat");
        host.deliverStarted();
        cache.setStatus("http://new/b.wav", CacheItem.Status.READY);
        cache.mergeAndDelete("old_cache.dat");
        host.deliverStarted();
        // Entries from both maps must survive the merge, with the old one still counted as cached
        // and the current one still READY.
        assertTrue(cache.isInCache("http://old/a.wav"));
        assertTrue(cache.isReady("http://new/b.wav"));
        // The old file is deleted off the main thread, so the test polls until it is gone.
        waitFor(() -> !oldFile.exists());

        cache.mergeAndDelete("old_cache.dat");
        // A second merge, with the old file gone, must not start any service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    private Intent download(String path, File to) {
        // Pages served as text/html are refused, and OVERWRITE false leaves any existing target in
        // place.
        ArrayList<String> unacceptable = new ArrayList<>(List.of("text/html"));
        return new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + path)
                .putExtra(EXTRA + "TO_PATH", to.getAbsolutePath()).putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                .putExtra(EXTRA + "OVERWRITE", false)
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", unacceptable);
    }

    @Test
    public void downloaderRefusesHtmlAndHttpErrors() {
        File to = new File(app.getCacheDir(), "refused.wav");
        app.startService(download("/page", to));
        app.startService(download("/missing.wav", to));
        host.deliverStarted();
        // The two downloads run in turn, each giving DOWNLOADING and then ERROR, so the error
        // intents sit at indexes 1 and 3.
        assertEquals(List.of("FileDownloader.DOWNLOADING", "FileDownloader.ERROR",
                "FileDownloader.DOWNLOADING", "FileDownloader.ERROR"), events);
        assertTrue(intents.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(intents.get(3).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // Neither failure may leave a file behind.
        assertFalse(to.exists());
    }

    @Test
    public void downloaderReportsProgress() {
        File to = new File(app.getCacheDir(), "big.wav");
        app.startService(download("/big.wav", to));
        host.deliverStarted();
        assertEquals(List.of("FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS", "FileDownloader.DOWNLOADED"),
                events);
        // The single progress event lands about 2 MiB (2097152 bytes) into the 3 MiB body, within
        // 8192 bytes, and it also carries the full total.
        assertEquals(2097152, intents.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0), 8192);
        assertEquals(BIG, intents.get(1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(BIG, to.length());
    }

    @Test
    public void downloaderStopsOnCancel() throws InterruptedException {
        File to = new File(app.getCacheDir(), "slow.wav");
        // The service is built directly so the test can pass start ids, and can later check which
        // start id the service stopped itself with.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(download("/slow.wav", to), 0, 1);
        // Progress is reported once about 2 MiB has arrived, which the server sends before its
        // pause at 2200000 bytes.
        waitFor(() -> events.contains("FileDownloader.PROGRESS"));
        downloader.onStartCommand(new Intent("com.gallenix.pjmilenia.FileDownloader.action.CANCEL", null, app,
                FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + "/slow.wav"), 0, 2);
        // Releasing the held body lets the blocked read return, so the downloader can act on the
        // cancel.
        release.countDown();
        // Stopping with start id 2, the cancel request's id, shows that the service finished its
        // work.
        waitFor(() -> shadowOf(downloader).getStopSelfId() == 2);
        ServiceHost.idleMain();
        assertFalse(events.contains("FileDownloader.DOWNLOADED"));
        assertFalse(events.contains("FileDownloader.ERROR"));
        assertTrue(events.contains("FileDownloader.CANCELLED"));
        // A cancelled download sends CANCELLED only, and leaves no partial file.
        assertFalse(to.exists());

        events.clear();
        // A cancel without FROM_URI still sends a CANCELLED broadcast.
        downloader.onStartCommand(new Intent("com.gallenix.pjmilenia.FileDownloader.action.CANCEL", null, app,
                FileDownloader.class), 0, 3);
        ServiceHost.idleMain();
        assertEquals(List.of("FileDownloader.CANCELLED"), events);
    }
}
