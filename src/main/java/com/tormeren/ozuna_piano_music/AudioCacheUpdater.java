/*
 * Marks a download as finished in a cache map and saves that map to its file. It prefers the live
 * map that AudioCacheService has registered under the file name, so its holders see the change,
 * and otherwise builds a map from the file, or an empty one when no file exists. The result is a
 * local broadcast carrying KEY. SAVED also passes back the path and the autoplay flag and
 * PendingIntent it was given.
 */
package com.tormeren.ozuna_piano_music;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the entry of KEY is
 * marked cached and downloaded at PATH, in the map registered for the file or else in the file's
 * own entries, and the file is saved. Broadcasts SAVED (with the AUTOPLAY extras it was given),
 * ERROR, or CANCELLED when it is stopped before saving.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED =
            "com.tormeren.ozuna_piano_music.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.tormeren.ozuna_piano_music.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.tormeren.ozuna_piano_music.extra.";

    /**
     * Written by onDestroy on the main thread and read on the worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.startInForeground(this);
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        // ERROR is the default action; an IOException from readFrom or writeTo leaves it
        // unchanged.
        Intent result = new Intent(BROADCAST + "ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            File file = getFileStreamPath(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) {
                    map.readFrom(file);
                }
            }
            // setState comes last, so a status listener on a registered map is told DOWNLOADED
            // only after the path and the cached flag are stored. Each setter may insert the key
            // and evict the eldest entry.
            map.setFilePath(key, path);
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            // The in-memory changes are already made by now, so a cancelled run on a registered
            // map still leaves the entry marked downloaded; only the file write is skipped.
            if (stopped) {
                result.setAction(BROADCAST + "CANCELLED");
            } else {
                map.writeTo(file);
                result.setAction(BROADCAST + "SAVED").putExtra(EXTRA + "PATH", path)
                        .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                        .putExtra(EXTRA + "AUTOPLAY_INTENT",
                                (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "KEY", key));
    }
}
