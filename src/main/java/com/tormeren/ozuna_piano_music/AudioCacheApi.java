/*
 * Declares what a bound client may ask of the audio cache: start, cancel or delete downloads by
 * URL, query entries by key, and resolve file paths and the cache directory.
 */
package com.tormeren.ozuna_piano_music;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService can ask of the audio cache.
 */
public interface AudioCacheApi {
    /** Told of each change of an entry's state. */
    interface StatusListener {
        /**
         * AudioCacheMap.setState calls this after the new state is stored and after the map's lock
         * is released.
         */
        void onStatusChanged(String key, CacheItem.CacheItemState state);
    }

    boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent piAutoplay);

    boolean download(String url);

    void cancelDownload(String url);

    boolean deleteFromCache(String url);

    CacheItem getCacheItem(String key);

    boolean hasCacheItem(String key);

    boolean isCached(String key);

    String getCachePath(String key);

    String getCacheRelativePath(String key);

    String getCacheDirectory();

    void setMostRecentFilename(String filename);

    void startMergeLoader(String key);
}
