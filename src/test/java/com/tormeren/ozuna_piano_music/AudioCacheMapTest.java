/*
 * Checks AudioCacheMap directly and through the two services that keep it on disk. A map is built
 * with a capacity and an optional listener, then filled with setCached, setState and setProgress.
 * The tests assert three things: the eldest entry is evicted together with its file, mergeFrom
 * combines two maps, and a map registered under a filename with AudioCacheService.putCacheMap
 * survives AudioCacheSaver writing it and AudioCacheLoader reading it back. The run helper reduces
 * each service's outcome to a list of one-word broadcast names.
 */
package com.tormeren.ozuna_piano_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the audio cache rests on: eviction, merging, and its file's round trip. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String A = "http://host/a.mp3";
    private static final String B = "http://host/b.mp3";
    private static final String C = "http://host/c.mp3";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pastItsCapacityTheEldestEntryGoesWithItsFile() throws Exception {
        List<String> told = new ArrayList<>();
        // Capacity 2, with a listener that records key, file name and the deleted flag for every
        // eviction it is told about.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) ->
                told.add(key + " " + new File(path).getName() + " " + deleted));
        // The cache directory may not exist yet, and createNewFile below needs its parent
        // directory.
        new File(map.getDirectory()).mkdirs();
        for (String url : new String[] {A, B}) {
            map.setCached(url, true);
            assertTrue(new File(map.getFilePath(url)).createNewFile());
        }
        File eldest = new File(map.getFilePath(A));
        // A third key in a map of capacity 2 pushes out A, the entry set first, while B stays.
        map.setState(C, CacheItem.CacheItemState.QUEUED);
        assertFalse(map.hasItem(A));
        assertTrue(map.hasItem(B) && map.hasItem(C));
        // The listener's report is waited for with Host.await rather than assumed to be in the
        // list already.
        Host.await(() -> !told.isEmpty());
        // Exactly one report: A's key, the name of its file, and true because that file was
        // deleted.
        assertEquals(List.of(A + " " + eldest.getName() + " true"), told);
        assertFalse(eldest.exists());
        assertTrue(new File(map.getFilePath(B)).exists());
    }

    @Test
    public void mergeKeepsBothSidesAndTheMergedEntryWins() {
        // Capacity 8 is never reached here, so no eviction interferes with the merge, and no
        // listener is needed.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setState(A, CacheItem.CacheItemState.QUEUED);
        map.setState(B, CacheItem.CacheItemState.QUEUED);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setCached(B, true);
        other.setState(B, CacheItem.CacheItemState.DOWNLOADED);
        other.setState(C, CacheItem.CacheItemState.ERROR);
        // A exists only in map and keeps QUEUED; B exists on both sides and takes the other map's
        // DOWNLOADED state and cached flag; C exists only in other and is added.
        map.mergeFrom(other);
        assertEquals(CacheItem.CacheItemState.QUEUED, map.getState(A));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, map.getState(B));
        assertTrue(map.isCached(B));
        assertEquals(CacheItem.CacheItemState.ERROR, map.getState(C));
    }

    /**
     * Starts the given service with the filename extra, runs it and anything it starts through
     * Host, and returns the last dot-separated word of each broadcast, e.g. an action ending in
     * .broadcast.SAVED gives SAVED.
     */
    private List<String> run(Class<?> service, String filename) throws Exception {
        List<String> sent = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"LOADED", "SAVED", "ERROR", "FILE_NOT_FOUND"}) {
            filter.addAction("com.tormeren.ozuna_piano_music." + service.getSimpleName()
                    + ".broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service starts so that no broadcast is missed, and removed
        // afterwards so a later run does not add to this list.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        app.startService(new Intent(app, service).putExtra(AudioCacheLoader.EXTRA_FILENAME,
                filename));
        Host.runStartedServices(app);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return sent;
    }

    @Test
    public void cacheFileRoundTripsThroughSaverAndLoader() throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        // A is mid-download at progress 40 with a temp path, and B is a finished cached entry, so
        // every field compared below has a value worth checking.
        map.setProgress(A, 40, CacheItem.CacheItemState.DOWNLOADING);
        map.setTempPath(A, map.createTempPath(A));
        map.setCached(B, true);
        map.setState(B, CacheItem.CacheItemState.DOWNLOADED);
        AudioCacheService.putCacheMap("round.cache", map);
        assertEquals(List.of("SAVED"), run(AudioCacheSaver.class, "round.cache"));

        // Clearing the registration makes the loader register a new map, which assertNotSame then
        // checks.
        AudioCacheService.putCacheMap("round.cache", null);
        assertEquals(List.of("LOADED"), run(AudioCacheLoader.class, "round.cache"));
        AudioCacheMap loaded = AudioCacheService.getCacheMap("round.cache");
        assertNotSame(map, loaded);
        for (String url : new String[] {A, B}) {
            CacheItem saved = map.getCacheItem(url);
            CacheItem read = loaded.getCacheItem(url);
            assertEquals(saved.state, read.state);
            assertEquals(saved.cached, read.cached);
            assertEquals(saved.progress, read.progress);
            assertEquals(saved.path, read.path);
            assertEquals(saved.tempPath, read.tempPath);
        }

        // The file declares one entry whose state is LOST, and the loader answers ERROR and
        // registers no map.
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("bad.cache"))) {
            out.write("count=1\n0.key=x\n0.state=LOST\n".getBytes("UTF-8"));
        }
        assertEquals(List.of("ERROR"), run(AudioCacheLoader.class, "bad.cache"));
        assertNull(AudioCacheService.getCacheMap("bad.cache"));
        // A missing file gives FILE_NOT_FOUND when loading, while saving a name with no registered
        // map gives ERROR.
        assertEquals(List.of("FILE_NOT_FOUND"), run(AudioCacheLoader.class, "none.cache"));
        assertEquals(List.of("ERROR"), run(AudioCacheSaver.class, "none.cache"));
    }
}
