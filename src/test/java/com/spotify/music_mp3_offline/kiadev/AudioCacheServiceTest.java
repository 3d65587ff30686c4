/*
 * Robolectric tests that drive AudioCacheService and FileDownloader against a local HttpServer.
 * The server serves a fixed random song, an HTML page under an .mp3 name, and a slow answer that
 * stalls halfway until released. One in-process receiver records every AudioCache broadcast in
 * order, and on each FileDownloader PROGRESS it captures the foreground notification shown at that
 * moment. Assertions read the broadcast list, the service's cache items and the files on disk; the
 * last test checks AudioCacheMap eviction on its own.
 */
package com.spotify.music_mp3_offline.kiadev;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Full action, broadcast and extra names are built from these prefixes plus a short name;
     * EXTRA is the same prefix FileDownloader's extras use.
     */
    private static final String ACTION = "com.spotify.music_mp3_offline.kiadev.AudioCache.action.";
    private static final String BROADCAST = "com.spotify.music_mp3_offline.kiadev.AudioCache.broadcast.";
    private static final String EXTRA = "com.spotify.music_mp3_offline.kiadev.extra.";
    private static final String CACHE_FILE = "audio_cache";

    /**
     * 40000 bytes, seeded by Random(1) in setUp so every run serves the same data, span at least
     * three 16384-byte reads in the downloader.
     */
    private final byte[] song = new byte[40000];
    private final List<Intent> broadcasts = new ArrayList<>();
    /** The slow answer has sent its first half; it sends the rest once released. */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Counted down in tearDown too, so a stalled server thread never waits out its full timeout
     * after a test ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Host host;
    private AudioCacheService cache;
    private HttpServer server;
    /**
     * Set on each PROGRESS, so after a download it holds the notification for the final chunk.
     */
    private Notification progressNotification;

    @Before
    public void setUp() throws IOException {
        new Random(1).nextBytes(song);
        host = new Host();
        cache = host.service(AudioCacheService.class);
        // No context matches /missing.mp3, so the server answers it with 404.
        server = Host.serve(Map.of("/song.mp3", Host.answer("audio/mpeg", song),
                "/page.mp3", Host.answer("text/html; charset=utf-8", "<html></html>".getBytes()),
                "/slow.mp3", this::answerSlowly));
        // CATEGORY_DEFAULT is added to the filter because FileDownloader's broadcasts carry that
        // category, and an intent's categories must all appear in the filter for it to match.
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PREFIX + "PROGRESS");
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "DELETED", "LOADED", "SAVED", "ERROR", "CANCELLED"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The only other action the filter admits is FileDownloader's PROGRESS.
                if (intent.getAction().startsWith(BROADCAST)) {
                    broadcasts.add(intent);
                } else {
                    // the service, whose receiver was registered first, has shown this progress
                    progressNotification = shadowOf(notifications).getNotification(shadowOf(cache).getLastForegroundNotificationId());
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Released before stopping so that answerSlowly finishes its body instead of blocking the
        // shutdown.
        release.countDown();
        server.stop(0);
    }

    private void answerSlowly(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // The full length is declared up front, so the downloader's total is song.length even
        // though only half arrives before the release.
        exchange.sendResponseHeaders(200, song.length);
        OutputStream body = exchange.getResponseBody();
        body.write(song, 0, song.length / 2);
        body.flush();
        halfSent.countDown();
        try {
            // The wait is bounded so that a test which never releases cannot leave this thread
            // blocked forever.
            release.await(10, SECONDS);
            body.write(song, song.length / 2, song.length - song.length / 2);
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent request(String action, String extra, String value) {
        // An explicit intent to AudioCacheService carrying one string extra.
        return new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + extra, value);
    }

    /** The names of the broadcasts so far, status changes left out. */
    private List<String> results() {
        // STATUS_CHANGE is dropped so the assertions compare only the sequence of outcomes.
        return broadcasts.stream().map(i -> i.getAction().substring(BROADCAST.length()))
                .filter(name -> !name.equals("STATUS_CHANGE")).collect(Collectors.toList());
    }

    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // The latest matching broadcast wins; the result is null when none arrived.
            found = intent.getAction().equals(BROADCAST + name) ? intent : found;
        }
        return found;
    }

    @Test
    public void downloadsAUriOnceThenFindsItInTheCache() throws IOException {
        String uri = uri("/song.mp3");
        // Online, startDownload reports true; withoutAConnectionNothingIsDownloaded shows false
        // when offline.
        assertTrue(cache.startDownload(uri, false, false, null));
        host.run();

        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), results());
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        // Progress and maximum both equal 40000, which shows the final PROGRESS carried done equal
        // to total.
        assertEquals(song.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(song.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        String path = cache.getFilePath(uri);
        assertEquals(new File(path).getName(), progressNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.getCacheItem(uri).status);
        assertTrue(cache.isCached(uri));

        host.start(request("DOWNLOAD", "FROM_URI", uri));
        host.run();
        // A repeat request without OVERWRITE yields only ALREADY_IN_CACHE, with no new
        // DOWNLOADING.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), results());
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // an overwrite fetches what the server now serves
        new Random(2).nextBytes(song);
        host.start(request("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "OVERWRITE", true));
        host.run();
        // The file now holds the Random(2) bytes, so it was replaced rather than kept.
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void aRefusedContentTypeOrAnHttpErrorEndsInError() {
        String page = uri("/page.mp3");
        String missing = uri("/missing.mp3");
        // The page is served as text/html, and the missing path gets a 404; both must end in
        // ERROR.
        assertTrue(cache.startDownload(page, false, false, null));
        assertTrue(cache.startDownload(missing, false, false, null));
        host.run();

        assertEquals(2, Collections.frequency(results(), "ERROR"));
        for (String uri : List.of(page, missing)) {
            assertEquals(CacheItem.ItemStatus.ERROR, cache.getCacheItem(uri).status);
            assertFalse(cache.isCached(uri));
            // Neither the target nor the temporary file may remain after a failed download.
            assertFalse(new File(cache.getFilePath(uri)).exists());
            assertFalse(new File(cache.getTempPath(uri)).exists());
        }
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws InterruptedException {
        String uri = uri("/slow.mp3");
        assertTrue(cache.startDownload(uri, false, false, null));
        // Takes the FileDownloader intent that startDownload issued, so it can run on its own
        // thread.
        Intent download = shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = host.service(FileDownloader.class);
        // Run off the test thread, so the test can cancel while the download is blocked on the
        // stalled body.
        Thread worker = new Thread(() -> host.start(download));
        worker.start();
        // Once half is sent, the downloader has begun reading, so the cancel lands mid-stream.
        assertTrue(halfSent.await(10, SECONDS));

        cache.cancelDownload(uri);
        // The cancel is taken on the main thread while the worker is busy, as the system would.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 100);
        // Releasing the rest lets the blocked read return, after which the loop re-checks the
        // cancel and deletes the temp file.
        release.countDown();
        worker.join(10000);
        host.run();

        assertEquals(CacheItem.ItemStatus.CANCELLED, cache.getCacheItem(uri).status);
        // No outcome broadcast such as DOWNLOADED follows; the cancel shows only in the item's
        // status.
        assertEquals(List.of("DOWNLOADING"), results());
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(new File(cache.getTempPath(uri)).exists());
    }

    /** Sets the device offline. */
    private void disconnect() {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    @Test
    public void deleteRemovesTheCachedFileEvenOffline() {
        String uri = uri("/song.mp3");
        cache.startDownload(uri, false, false, null);
        host.run();
        File file = new File(cache.getFilePath(uri));

        disconnect();
        host.start(request("DELETE", "FROM_URI", uri));
        // The deletion finishes after start returns, so the test polls for DELETED.
        Host.waitFor(() -> results().contains("DELETED"));

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(uri, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void withoutAConnectionNothingIsDownloaded() {
        disconnect();
        String uri = uri("/song.mp3");

        // Offline, no downloader is started, the URI is not tracked and no foreground notification
        // appears.
        assertFalse(cache.startDownload(uri, false, false, null));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertFalse(cache.isTracked(uri));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void aSavedCacheLoadsIntoAFreshService() {
        String uri = uri("/song.mp3");
        cache.setFlag(uri, true);
        // Save writes the cache under CACHE_FILE; a fresh Host then loads it into a new service
        // instance.
        host.start(request("SAVE_CACHE", "FILENAME", CACHE_FILE));
        host.run();
        assertEquals(List.of("SAVED"), results());

        Host fresh = new Host();
        fresh.start(request("LOAD_CACHE", "FILENAME", CACHE_FILE));
        fresh.run();
        AudioCacheService loaded = fresh.service(AudioCacheService.class);
        assertNotSame(cache, loaded);
        // The load was for no current file, so it waits in the registry for the file to be set.
        loaded.setCurrentFile(CACHE_FILE);
        assertTrue(loaded.isCached(uri));
    }

    @Test
    public void setCurrentFileMergesTheUnnamedMapIntoTheSavedOne() throws IOException {
        // A map written straight to CACHE_FILE, with no eviction listener, stands for a previously
        // saved cache.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getCapacity(), null);
        saved.setDownloaded("http://example.com/saved.mp3", true);
        AudioCacheSaver.save(host.app, CACHE_FILE, saved);
        cache.setFlag("http://example.com/unnamed.mp3", true);

        // Naming the current file loads the saved map, and the entry flagged beforehand must
        // survive alongside it.
        cache.setCurrentFile(CACHE_FILE);
        host.run();

        assertEquals(List.of("LOADED"), results());
        assertTrue(cache.isCached("http://example.com/saved.mp3"));
        assertTrue(cache.isCached("http://example.com/unnamed.mp3"));
    }

    @Test
    public void pastItsCapacityTheMapDropsTheLeastRecentlyUsedEntryAndItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, and each eviction is recorded as "key path success".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        File[] files = new File[3];
        for (int i = 0; i < files.length; i++) {
            files[i] = new File(host.app.getFilesDir(), "track" + i);
            Files.write(files[i].toPath(), song);
        }
        map.setPath("a", files[0].getPath());
        map.setPath("b", files[1].getPath());
        // Reading "a" marks it as recently used, which leaves "b" as the least recently used
        // entry.
        map.getCacheItem("a");
        // A third entry exceeds the capacity, so "b" is evicted and its file deleted, with success
        // true.
        map.setPath("c", files[2].getPath());

        assertEquals(List.of("b " + files[1].getPath() + " true"), deleted);
        assertEquals(Set.of("a", "c"), map.keySet());
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && files[2].exists());
    }
}
