/*
 * Drives AudioCacheService under Robolectric against a real HTTP server on loopback with three
 * paths: a 200 KiB audio body, a small HTML page, and a slow body that stalls after 1 KiB until
 * the release latch opens. Each test sends commands through onStartCommand or the service's public
 * methods, then lets Host run the services it started, such as the downloader, saver and loader.
 * The shared receiver records the last word of every cache broadcast, in order. Assertions then
 * look at files on disk, entries in the service's map, the foreground state and the notification.
 */
package com.tormeren.ozuna_piano_music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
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
import org.robolectric.android.controller.ServiceController;

/** AudioCacheService's jobs as Android runs it, with downloads from a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.tormeren.ozuna_piano_music.AudioCache.action.";
    private static final String EXTRA = "com.tormeren.ozuna_piano_music.extra.";
    /**
     * 200 KiB, filled in setUp with the pattern i mod 256 from the byte cast, so the downloaded
     * file can be compared byte for byte.
     */
    private static final byte[] SONG = new byte[200 * 1024];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Holds the slow response after its first 1024 bytes; tearDown counts it down so a handler
     * thread still waiting is let go.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            broadcasts.add(action.substring(action.lastIndexOf('.') + 1));
        }
    };

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        // Answers 200 with an HTML content type and body; the download test expects this URL to
        // end in ERROR with no cache file.
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<p/>".getBytes("UTF-8"));
            }
        });
        // Sends 1024 bytes and flushes them so the client sees the transfer begin, then waits up
        // to 10 seconds for release before sending the remaining 203776 bytes; errors from a
        // client that has gone away are swallowed.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 1024);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(SONG, 1024, SONG.length - 1024);
            } catch (InterruptedException | java.io.IOException e) {
                // The client went away.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // Every cache broadcast name any test looks for; the receiver keeps only the part after
        // the last dot.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction("com.tormeren.ozuna_piano_music.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() runs onCreate only; commands are delivered by calling onStartCommand directly
        // through command.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /** The broadcast manager outlives a test: what a test registers there goes with it. */
    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        release.countDown();
        server.stop(0);
    }

    private void command(Intent intent) {
        // No flags and start id 1; because this call does not go through the application,
        // Host.runStartedServices sees only what the service itself starts.
        service.onStartCommand(intent, 0, 1);
    }

    private Intent action(String name) {
        // Explicit intent for AudioCacheService, e.g. action("DOWNLOAD") gives the action
        // com.tormeren.ozuna_piano_music.AudioCache.action.DOWNLOAD.
        return new Intent(ACTION + name, null, app, AudioCacheService.class);
    }

    /** A cache file on disk holding one downloaded entry. */
    private void writeCacheFile(String filename, String url) throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setCached(url, true);
        map.setState(url, CacheItem.CacheItemState.DOWNLOADED);
        // Written to the app's files directory under the given name, the same place the tests
        // point readFrom at.
        map.writeTo(app.getFileStreamPath(filename));
    }

    @Test
    public void downloadFetchesIntoTheCache() throws Exception {
        String url = base + "/song.mp3";
        // An immutable broadcast PendingIntent handed over with AUTOPLAY; the first part of the
        // test ends by checking that it was sent.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        command(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The service shows a foreground notification as soon as the command is handled, before
        // the downloader has run.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Runs the downloader that the service started, and anything that starts in turn, to
        // completion.
        Host.runStartedServices(app);

        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getCachePath(url)).toPath()));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getCacheItem(url).state);
        // Order matters: DOWNLOADING comes first, then DOWNLOADED.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), broadcasts);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Once the download ends, the download notification is gone as well as the foreground
        // state.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        broadcasts.clear();
        // A URL already in the cache returns true, and an empty URL returns false.
        assertTrue(service.download(url));
        assertFalse(service.download(""));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first recorded broadcast is pinned down: the cached URL answers
        // ALREADY_IN_CACHE.
        assertEquals(List.of("ALREADY_IN_CACHE"), broadcasts.subList(0, 1));
        // Nothing is started for a URL already in the cache, and the service stays out of the
        // foreground.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        String page = base + "/page.html";
        service.download(page);
        Host.runStartedServices(app);
        // The HTML page fails: its entry is ERROR, the last broadcast is ERROR and no cache file
        // remains.
        assertEquals(CacheItem.CacheItemState.ERROR, service.getCacheItem(page).state);
        assertEquals("ERROR", broadcasts.get(broadcasts.size() - 1));
        assertFalse(new File(service.getCachePath(page)).exists());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        String url = base + "/slow.mp3";
        service.download(url);
        // The downloader's intent is taken and run by hand on its own thread, because the slow
        // response keeps onHandleIntent busy until release is counted down.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request)
                .create().get();
        Thread worker = new Thread(() -> Host.onHandleIntent(downloader, request));
        worker.start();
        // Waits until the first kilobyte has arrived and the entry shows DOWNLOADING.
        Host.await(() -> service.getCacheItem(url).state == CacheItem.CacheItemState.DOWNLOADING);

        // cancelDownload starts the downloader with another intent, which is handed to the running
        // instance with start id 2 while the worker is still inside onHandleIntent.
        service.cancelDownload(url);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the server send the rest so the worker can return, with the join bounded at 10
        // seconds.
        release.countDown();
        worker.join(10000);
        Host.await(() -> service.getCacheItem(url).state == CacheItem.CacheItemState.CANCELLED);
        // Neither the finished file nor the partial file with PARTIAL_SUFFIX is left behind, and
        // the entry is not cached.
        assertFalse(new File(service.getCachePath(url)).exists());
        assertFalse(new File(service.getCachePath(url) + FileDownloader.PARTIAL_SUFFIX).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = base + "/song.mp3";
        service.download(url);
        Host.runStartedServices(app);
        File file = new File(service.getCachePath(url));
        assertTrue(file.exists());

        // DELETE arrives as a command, and the test waits for the DELETED broadcast before
        // checking the file.
        command(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
        Host.await(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void saveWritesTheCacheFileOnlyIfChangedWhenAsked() throws Exception {
        // Setting a filename starts work that Host runs here, so the queue is empty before the
        // first SAVE_CACHE.
        service.setMostRecentFilename("save.cache");
        Host.runStartedServices(app);
        service.setState(base + "/a.mp3", CacheItem.CacheItemState.QUEUED);
        command(action("SAVE_CACHE"));
        Host.runStartedServices(app);
        assertTrue(broadcasts.contains("SAVED"));
        AudioCacheMap saved = new AudioCacheMap(8, null);
        // The saved file is read back independently of the service to show the QUEUED entry
        // reached the disk.
        saved.readFrom(app.getFileStreamPath("save.cache"));
        assertTrue(saved.hasItem(base + "/a.mp3"));

        // Nothing has changed since SAVED, so ONLY_IF_CHANGED starts no saver.
        command(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).getNextStartedService());
        // The pause keeps the next change from falling in the same millisecond as the save before
        // it.
        Thread.sleep(2);
        service.setState(base + "/b.mp3", CacheItem.CacheItemState.QUEUED);
        command(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        Intent save = shadowOf(app).getNextStartedService();
        assertNotNull(save);
        // The saver is run by hand without idling the main looper, so its SAVED broadcast is still
        // pending when c.mp3 is set.
        Host.onHandleIntent(Robolectric.buildService(AudioCacheSaver.class, save).create().get(),
                save);
        // A change made before SAVED arrives is not in the file the saver wrote.
        Thread.sleep(2);
        service.setState(base + "/c.mp3", CacheItem.CacheItemState.QUEUED);
        // SAVED is delivered only now, yet the c.mp3 change made before it still counts as
        // unsaved, so another saver is started.
        shadowOf(Looper.getMainLooper()).idle();
        command(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadMergesTheFileWithWhatWasAddedMeanwhile() throws Exception {
        service.setMostRecentFilename("load.cache");
        Host.runStartedServices(app);
        // Before any file exists, loading the chosen name ends in ERROR.
        assertEquals(List.of("ERROR"), broadcasts);

        // The file is written and new.mp3 is added in memory before LOAD_CACHE; both are present
        // afterwards, so the load merges rather than replaces.
        writeCacheFile("load.cache", base + "/saved.mp3");
        service.setState(base + "/new.mp3", CacheItem.CacheItemState.QUEUED);
        command(action("LOAD_CACHE"));
        Host.runStartedServices(app);
        assertEquals("LOADED", broadcasts.get(broadcasts.size() - 1));
        assertTrue(service.isCached(base + "/saved.mp3"));
        assertTrue(service.hasCacheItem(base + "/new.mp3"));
    }

    @Test
    public void switchingFilesSavesTheOldAndLoadsTheNew() throws Exception {
        service.setMostRecentFilename("first.cache");
        Host.runStartedServices(app);
        service.setState(base + "/first.mp3", CacheItem.CacheItemState.QUEUED);
        writeCacheFile("second.cache", base + "/second.mp3");

        // Switching names saves first.cache with first.mp3 in it and loads second.cache in its
        // place, so first.mp3 then exists only in the old file.
        service.setMostRecentFilename("second.cache");
        Host.runStartedServices(app);
        assertTrue(service.isCached(base + "/second.mp3"));
        assertFalse(service.hasCacheItem(base + "/first.mp3"));
        AudioCacheMap first = new AudioCacheMap(8, null);
        first.readFrom(app.getFileStreamPath("first.cache"));
        assertTrue(first.hasItem(base + "/first.mp3"));
    }

    @Test
    public void mergeLoaderJoinsAnotherFileAndDeletesIt() throws Exception {
        service.setMostRecentFilename("main.cache");
        Host.runStartedServices(app);
        service.setState(base + "/main.mp3", CacheItem.CacheItemState.QUEUED);
        writeCacheFile("other.cache", base + "/other.mp3");

        // Merges other.cache into the current map and keeps main.mp3.
        service.startMergeLoader("other.cache");
        Host.runStartedServices(app);
        assertTrue(service.hasCacheItem(base + "/main.mp3"));
        assertTrue(service.isCached(base + "/other.mp3"));
        // The merged file is deleted afterwards, and asking again for a file that no longer exists
        // starts nothing.
        Host.await(() -> !app.getFileStreamPath("other.cache").exists());
        service.startMergeLoader("other.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFinishedAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        service.setMostRecentFilename("asked.cache");
        Host.runStartedServices(app);
        String url = base + "/song.mp3";
        // Both downloads are requested while asked.cache is current, and the file is switched
        // before either runs.
        service.download(url);
        service.download(base + "/page.html");
        service.setMostRecentFilename("later.cache");
        Host.runStartedServices(app);

        // The song is recorded as cached and DOWNLOADED in asked.cache, the file current when it
        // was requested, and is absent from the new map.
        AudioCacheMap asked = new AudioCacheMap(8, null);
        asked.readFrom(app.getFileStreamPath("asked.cache"));
        assertTrue(asked.isCached(url));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, asked.getState(url));
        assertFalse(service.hasCacheItem(url));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundServiceAnswersAboutAnEntry() throws Exception {
        // onBind returns a ServiceBinder, and its getService gives the AudioCacheApi that clients
        // call.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(
                new Intent(app, AudioCacheService.class))).getService();
        String url = base + "/song.mp3";
        assertFalse(api.isCached(url));
        api.download(url);
        Host.runStartedServices(app);
        assertTrue(api.isCached(url));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, api.getCacheItem(url).state);
        String path = api.getCachePath(url);
        // The cache path is the cache directory and the relative path joined with the platform
        // separator.
        assertEquals(path, api.getCacheDirectory() + File.separator
                + api.getCacheRelativePath(url));
        assertTrue(new File(path).exists());
    }
}
