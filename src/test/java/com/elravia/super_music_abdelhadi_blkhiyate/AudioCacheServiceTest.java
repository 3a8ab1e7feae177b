/*
 * Tests AudioCacheService against a local HTTP server on a free loopback port. Robolectric only
 * records intents for started services, so the test itself creates each helper service the cache
 * service starts and passes the intent to its onStartCommand. Broadcasts sent through
 * LocalBroadcastManager are reduced to "ACTION file" strings in heard. await repeats rounds of
 * starting services, idling the main looper and checking a condition. setUp waits for a fresh
 * service's first ERROR broadcast and clears heard; tearDown releases any held slow response and
 * destroys the services.
 */
package com.elravia.super_music_abdelhadi_blkhiyate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elravia.super_music_abdelhadi_blkhiyate.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Drives AudioCacheService with the helper services it starts run the way the system runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix used to build every action, broadcast and extra name below.
     */
    private static final String X = "com.elravia.super_music_abdelhadi_blkhiyate.";
    /**
     * Body served for both tracks. setUp fills it, and serve sends half of it (24000 bytes) before
     * the slow track pauses.
     */
    private static final byte[] TRACK = new byte[48000];

    /**
     * Holds the slow response halfway. Tests count it down to let the rest through, and tearDown
     * does so as well so a held server thread is not left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Keyed by class name, so each service class gets one instance. The cache service itself is
     * put in, so intents started for it reach the same object.
     */
    private final Map<String, Service> helpers = new HashMap<>();
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the AudioCache broadcast prefix, so a DOWNLOADED broadcast with no FILE extra
            // is kept as "DOWNLOADED null". AudioCacheLoader actions do not match the prefix and
            // keep their full name, as anotherCacheFileLoadedOnRequestCanBeLoadedAgain expects.
            heard.add(intent.getAction().replace(X + "AudioCache.broadcast.", "") + " " + intent.getStringExtra(X + "extra.FILE"));
        }
    };
    private Application app;
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both cache file names are registered with null before a service is created.
        // theCacheFileIsSavedAndLoadedBack makes the first call again before starting its second
        // service.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio586756_cache.dat", null);
        // Fills i × 7 cut to a byte, a pattern that repeats only every 256 bytes. For example,
        // byte 37 is 259 cut to 3. A shifted or reordered copy then fails assertArrayEquals.
        for (int i = 0; i < TRACK.length; i++) TRACK[i] = (byte) (i * 7);

        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> serve(exchange, false));
        // Only these two paths have handlers. Any other path, such as /missing.mp3, gets the
        // server's 404, which aFailedDownloadIsReportedAndLeavesNoFile relies on.
        server.createContext("/slow.mp3", exchange -> serve(exchange, true));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        filter.addAction(X + "AudioCacheLoader.broadcast.LOADED");
        // The filter carries the default category, so broadcasts sent with that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);

        service = startCacheService();
        // The new service's first ERROR broadcast must arrive before any test starts. Clearing
        // heard afterwards means each test sees only its own broadcasts.
        await(() -> heard.contains("ERROR "));
        heard.clear();
    }

    @After
    public void tearDown() {
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        // Every service was built directly rather than by the system, so each one is destroyed
        // here.
        service.onDestroy();
        for (Service helper : helpers.values()) helper.onDestroy();
        // Stops the server with no delay for open exchanges.
        server.stop(0);
    }

    /** Sends the track; the slow one stops halfway until the test releases it. */
    private void serve(HttpExchange exchange, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // The full length is declared up front. The client therefore knows the total, 48000,
        // before any data arrives, and downloadShowsProgressKeepsTheFileAndPlays checks it as the
        // progress maximum.
        exchange.sendResponseHeaders(200, TRACK.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(TRACK, 0, TRACK.length / 2);
            // Flushing the first half makes it reach the client while the slow response waits, so
            // progress can show above 0.
            out.flush();
            // The wait ends after five seconds even if the latch is never counted down, so the
            // response still completes.
            if (slow) release.await(5, TimeUnit.SECONDS);
            out.write(TRACK, TRACK.length / 2, TRACK.length - TRACK.length / 2);
        } catch (InterruptedException e) {
            // An interrupt during the wait is rethrown as IOException, the only checked exception
            // the handler may throw.
            throw new IOException(e);
        }
    }

    /** A new service taking the shared cache file, as the screens do. */
    private AudioCacheService startCacheService() {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        // Every service made here takes the shared file name, as the screens do, before any intent
        // reaches it.
        created.setCurrentFile("audio_cache.dat");
        helpers.put(AudioCacheService.class.getName(), created);
        return created;
    }

    /** Runs the services started so far, as the system would, and the main looper, until done. */
    private void await(BooleanSupplier done) {
        // Runs at most 500 rounds with a 10 ms sleep each, about five seconds, before failing.
        for (int i = 0; i < 500; i++) {
            for (Intent started; null != (started = shadowOf(app).getNextStartedService()); ) {
                // Drains every recorded start, creating a helper the first time its class appears.
                // The round number is passed as the start id.
                helpers.computeIfAbsent(started.getComponent().getClassName(), this::create).onStartCommand(started, 0, i);
            }
            // Idling runs work posted to the main thread, including local broadcast delivery,
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    private Service create(String className) {
        try {
            return Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private int shownProgress() {
        Notification notification = downloadNotification();
        // Returns 0 while no download notification is shown, so await(() -> shownProgress() > 0)
        // waits for the first progress update.
        return null == notification ? 0 : notification.extras.getInt(Notification.EXTRA_PROGRESS);
    }

    private void startAction(String action, String uri) {
        // Sends the action straight to the test's service with start id 1, skipping the
        // recorded-start path.
        service.onStartCommand(new Intent(X + "AudioCache.action." + action).putExtra(X + "extra.FROM_URI", uri), 0, 1);
    }

    private String download(String uri) {
        startAction("DOWNLOAD", uri);
        // Waits for both the downloaded flag and the notification's removal, so the next step
        // begins with no download running.
        await(() -> service.isDownloaded(uri) && null == downloadNotification());
        return service.getLocalPath(uri);
    }

    @Test
    public void downloadShowsProgressKeepsTheFileAndPlays() throws IOException {
        String uri = base + "/slow.mp3";
        // A broadcast PendingIntent lets the test see, through the recorded global broadcasts,
        // when autoplay fires after the download.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        service.onStartCommand(new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(X + "extra.FROM_URI", uri)
                .putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", play), 0, 1);
        // The state is already QUEUED when onStartCommand returns, before any helper runs.
        assertEquals(CacheState.QUEUED, service.getCacheItem(uri).state);

        // The slow response stops at 24000 bytes, so the notification shows progress while the
        // state is DOWNLOADING.
        await(() -> shownProgress() > 0);
        assertEquals(CacheState.DOWNLOADING, service.getCacheItem(uri).state);
        assertEquals(TRACK.length, downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // No global broadcast has been sent yet, so autoplay waits for the download to finish.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        release.countDown();
        await(() -> service.isDownloaded(uri) && null == downloadNotification());
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getLocalPath(uri)).toPath()));
        // Once the rest is released and saved, the autoplay intent is sent as the first global
        // broadcast.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aDownloadAskedThroughTheBindingKeepsTheServiceStartedUntilItEnds() {
        String uri = base + "/track.mp3";
        // A direct method call, as a bound client would make, must still record a start of the
        // service itself.
        service.downloadFile(uri);
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(started -> AudioCacheService.class.getName().equals(started.getComponent().getClassName())));
        await(() -> service.isDownloaded(uri) && null == downloadNotification());
        // When the download ends, the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aCachedFileIsNotFetchedAgain() {
        String uri = base + "/track.mp3";
        String path = download(uri);
        heard.clear();

        startAction("DOWNLOAD", uri);
        await(() -> heard.contains("ALREADY_IN_CACHE null"));
        assertEquals(CacheState.READY, service.getCacheItem(uri).state);
        // No helper is started and no notification appears; the service only reports
        // ALREADY_IN_CACHE.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(downloadNotification());
        assertTrue(new File(path).exists());
    }

    @Test
    public void cancelStopsTheDownloadAndDropsThePart() {
        String uri = base + "/slow.mp3";
        service.downloadFile(uri);
        await(() -> shownProgress() > 0);

        service.cancelDownload(uri);
        // One round with a true condition delivers the cancel while the server is still holding
        // the response.
        await(() -> true);
        // Releasing the response lets the server thread finish; the download must still end
        // CANCELLED with its partial file removed.
        release.countDown();
        await(() -> CacheState.CANCELLED == service.getCacheItem(uri).state && null == downloadNotification());
        assertFalse(service.isDownloaded(uri));
        assertFalse(new File(service.getLocalPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = base + "/track.mp3";
        String path = download(uri);

        startAction("DELETE", uri);
        await(() -> heard.contains("DELETED null"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
        // After a delete the entry stays known, with state READY and no file.
        assertEquals(CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void tracksWhoseAddressesEndAlikeKeepFilesOfTheirOwn() {
        download(base + "/track.mp3");
        // This address differs from the first only by its query. Deleting the first must leave
        // this file in place.
        String other = download(base + "/track.mp3?take=2");

        startAction("DELETE", base + "/track.mp3");
        await(() -> heard.contains("DELETED null"));
        assertTrue(new File(other).exists());
    }

    @Test
    public void aFailedDownloadIsReportedAndLeavesNoFile() {
        String uri = base + "/missing.mp3";
        service.downloadFile(uri);
        await(() -> CacheState.ERROR == service.getCacheItem(uri).state && null == downloadNotification());
        // heard is passed as the assertion message, so a failure shows every broadcast received.
        assertTrue(heard.toString(), heard.get(0).startsWith("ERROR HTTP 404"));
        assertFalse(new File(service.getLocalPath(uri)).exists());
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedNext() throws Exception {
        String uri = base + "/track.mp3";
        download(uri);
        await(() -> heard.contains("SAVED null"));
        heard.clear();

        service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE"), 0, 1);
        // The save helper's start is taken and run by hand, so the test controls when it begins.
        Intent save = shadowOf(app).getNextStartedService();
        helpers.computeIfAbsent(save.getComponent().getClassName(), this::create).onStartCommand(save, 0, 1);
        while (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(1);
        Thread.sleep(5);
        // The state change lands while the save is running; the next save asked only if changed
        // must still write it.
        service.setItemState(uri, CacheState.PLAYING);
        await(() -> heard.contains("SAVED null"));
        heard.clear();

        service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true), 0, 2);
        await(() -> heard.contains("SAVED null"));
        File saved = app.getFileStreamPath("audio_cache.dat");
        // The first field of a saved line is the state, so the file must start with PLAYING.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).startsWith("PLAYING"));
    }

    @Test
    public void anotherCacheFileLoadedOnRequestCanBeLoadedAgain() throws IOException {
        Files.write(app.getFileStreamPath("other_cache.dat").toPath(),
                ("DOWNLOADED\ttrue\t1200\told.mp3\t" + base + "/old.mp3\n").getBytes(StandardCharsets.UTF_8));
        Intent load = new Intent(X + "AudioCache.action.LOAD_CACHE").putExtra(X + "extra.FILENAME", "other_cache.dat");
        service.onStartCommand(load, 0, 1);
        await(() -> heard.contains(X + "AudioCacheLoader.broadcast.LOADED null"));

        service.onStartCommand(load, 0, 2);
        // A second load of the same file starts the loader again rather than being skipped.
        assertEquals("other_cache.dat", shadowOf(app).getNextStartedService().getStringExtra(X + "extra.FILENAME"));
    }

    @Test
    public void theCacheFileIsSavedAndLoadedBack() {
        String uri = base + "/track.mp3";
        String path = download(uri);
        await(() -> heard.contains("SAVED null"));
        service.onDestroy();
        // The name is registered again, as in setUp, before a second service takes the shared file
        // and loads it.
        AudioCacheService.registerCache("audio_cache.dat", null);

        service = startCacheService();
        await(() -> heard.contains("LOADED null"));
        assertTrue(service.isDownloaded(uri));
        assertEquals(path, service.getLocalPath(uri));
    }

    @Test
    public void aScreensOwnFileIsMergedIntoTheSharedOneAndDeleted() throws IOException {
        String uri = base + "/old.mp3";
        File own = app.getFileStreamPath("Audio586756_cache.dat");
        Files.write(own.toPath(), ("DOWNLOADED\ttrue\t1200\told.mp3\t" + uri + "\n").getBytes(StandardCharsets.UTF_8));

        service.mergeFile("Audio586756_cache.dat");
        // Merging loads the screen's own file and then deletes it; the entry becomes known as
        // downloaded.
        await(() -> heard.contains("LOADED null") && !own.exists());
        assertTrue(service.isDownloaded(uri));

        service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true), 0, 1);
        await(() -> heard.contains("SAVED null"));
        File shared = app.getFileStreamPath("audio_cache.dat");
        // A save asked only if changed still writes the merged entry into the shared file.
        assertTrue(new String(Files.readAllBytes(shared.toPath()), StandardCharsets.UTF_8).contains(uri));
    }
}
