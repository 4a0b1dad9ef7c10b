/*
 * Loads one cache file into memory in the background and reports how that went. The map is built
 * with AudioCacheService's default capacity and no file-delete listener, filled by
 * AudioCacheMap.readFrom, and handed to AudioCacheService.putCacheMap under the file name unless
 * the service was destroyed meanwhile. The outcome goes out as a local broadcast whose action is
 * BROADCAST plus the result word. The MERGE_AND_DELETE flag is only passed back, so whoever
 * receives the broadcast acts on it.
 */
package com.tormeren.ozuna_piano_music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new AudioCacheMap, registers it with AudioCacheService under the
 * file's name and broadcasts the outcome: LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED when it is
 * stopped while reading.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.tormeren.ozuna_piano_music.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE =
            "com.tormeren.ozuna_piano_music.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.tormeren.ozuna_piano_music.AudioCacheLoader.broadcast.";

    /**
     * Set in onDestroy on the main thread and read on the worker thread that runs onHandleIntent;
     * volatile makes the write visible there.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.readFrom(getFileStreamPath(filename));
            // The check comes after the whole file is read, so a stopped load never registers its
            // map, although evictions during readFrom may already have deleted files.
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // Receivers' filters must list CATEGORY_DEFAULT, since every category of the intent has to
        // be in the filter; the flag defaults to false when the request had none.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE,
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
