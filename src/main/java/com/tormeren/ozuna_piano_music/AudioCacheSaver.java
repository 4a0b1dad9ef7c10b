/*
 * Saves one in-memory cache map back to its file on a background thread. It looks the map up with
 * AudioCacheService.getCacheMap under the given file name and writes it with AudioCacheMap.writeTo
 * into the app's private file of that name. While it works it runs in the foreground on Android 8
 * and later, and it leaves the foreground before broadcasting. startInForeground is shared with
 * AudioCacheUpdater.
 */
package com.tormeren.ozuna_piano_music;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService has registered under a cache file's name to that file,
 * and broadcasts SAVED, ERROR, or CANCELLED when it is stopped before writing.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.tormeren.ozuna_piano_music.AudioCacheSaver.broadcast.";

    /**
     * Written by onDestroy on the main thread and read on the worker thread; it is checked only
     * before writing, so a write already under way runs to its end.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, a service must be in the foreground on Android 8+
     * while it works.
     */
    static void startInForeground(Service service) {
        // Below Android 8 nothing is done and the service works without a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .build());
        }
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
        startInForeground(this);
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays the result when no map is registered under the name or when writeTo throws;
        // the stack trace is the only other trace of the cause.
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // true removes the notification along with leaving the foreground.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheLoader.EXTRA_FILENAME, filename));
    }
}
