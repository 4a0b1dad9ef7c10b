/*
 * Keeps download records per URL, each with state, cached flag, progress, final path and partial
 * path, in an insertion-ordered LinkedHashMap whose removeEldestEntry enforces the capacity. The
 * setters create a missing entry through item(), so any write can evict an entry, while the
 * readers never create one. The items are only touched under this object's lock. The listeners are
 * told outside it. readFrom and writeTo move the whole map to and from a cache file;
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater use them.
 */
package com.tormeren.ozuna_piano_music;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The audio cache's entries, keyed by URL, eldest first. Past its capacity the eldest entry goes
 * and its file is deleted. The files live in Android's public Music folder; a map is stored in a
 * cache file as properties: "count", then "N.key", "N.state", "N.cached", "N.progress", "N.path"
 * and "N.tempPath" for entry N.
 */
public class AudioCacheMap {
    /** Told when the file of an entry that left the map has been deleted, or could not be. */
    public interface FileDelete {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /** Stands for no cache at all; nothing is kept in it. */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Both listener fields are read once into a local before use, so a clear from another thread
     * between the null check and the call cannot cause a NullPointerException.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile FileDelete fileDeleteListener;
    private final Map<String, CacheItem> items;

    /**
     * LinkedHashMap calls removeEldestEntry after a new key goes in: with capacity 2, a third key
     * makes size 3 > 2, so the first-inserted entry is dropped and its file deleted. Putting a key
     * that is already present keeps its place, so "eldest" means first inserted, not least used.
     */
    public AudioCacheMap(final int capacity, FileDelete listener) {
        fileDeleteListener = listener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Only entries that are cached with a non-empty path have a file to delete. The key and path
     * are captured now because the entry leaves the map as soon as removeEldestEntry returns; the
     * listener is read when the task reports back.
     */
    private void deleteFile(final String key, CacheItem item) {
        final String path = item.path;
        if (item.cached && path != null && path.length() > 0) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    FileDelete listener = fileDeleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Returns the live entry, inserting one with the default path if the key is absent; that
     * insertion may evict. Every caller holds the map's lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(defaultPath(key));
            items.put(key, item);
        }
        return item;
    }

    /** The URL's file in the cache directory, named after it and led by its hash. */
    private String defaultPath(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return getDirectory() + File.separator + Integer.toHexString(url.hashCode()) + "_"
                + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** Takes in the other map's entries; where both hold a URL, the other's entry stays. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == this) {
            return;
        }
        // Entries are gathered under the other map's lock and inserted under this one's, so the
        // two locks are never held together. New keys may evict this map's eldest entries and
        // delete their files.
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copy.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemState getState(String key) {
        return getCacheItem(key).state;
    }

    public void setState(String key, CacheItem.CacheItemState state) {
        synchronized (this) {
            item(key).state = state;
        }
        // The listener runs after the lock is released, so its code never holds the map's monitor.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public void setProgress(String key, int percent, CacheItem.CacheItemState state) {
        setProgress(key, percent);
        setState(key, state);
    }

    public synchronized void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    /**
     * For an unknown key it returns the path an entry would be created with, without inserting
     * one.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : defaultPath(key);
    }

    synchronized void setFilePath(String key, String path) {
        item(key).path = path;
    }

    /** The file's path under the cache directory. */
    public String getRelativePath(String key) {
        String path = getFilePath(key);
        String directory = getDirectory() + File.separator;
        // With directory D, "D/ab_x.mp3" gives "ab_x.mp3", and a path outside D comes back whole;
        // the trailing separator keeps a path like "DX/f" from being treated as inside D.
        return path.startsWith(directory) ? path.substring(directory.length()) : path;
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                .getAbsolutePath();
    }

    /** Where FileDownloader writes the URL's file until it is whole. */
    public String createTempPath(String key) {
        return getFilePath(key) + FileDownloader.PARTIAL_SUFFIX;
    }

    public synchronized void setTempPath(String key, String path) {
        item(key).tempPath = path;
    }

    /** Reads a cache file's entries into this map. */
    public void readFrom(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
            // A missing count reads as 0. Entries are put in index order, which restores the saved
            // eldest-first order; past capacity, early entries are evicted, and their files
            // deleted, as later ones arrive.
            int count = Integer.parseInt(properties.getProperty("count", "0"));
            synchronized (this) {
                for (int i = 0; i < count; i++) {
                    CacheItem item = new CacheItem(properties.getProperty(i + ".path", ""));
                    item.state = CacheItem.CacheItemState.valueOf(
                            properties.getProperty(i + ".state"));
                    item.cached = Boolean.parseBoolean(properties.getProperty(i + ".cached"));
                    item.progress = Integer.parseInt(properties.getProperty(i + ".progress"));
                    item.tempPath = properties.getProperty(i + ".tempPath", "");
                    items.put(properties.getProperty(i + ".key"), item);
                }
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            // A missing or unknown state or a bad progress ends here; entries read before it stay
            // in the map. FileNotFoundException is not caught, so callers can tell a missing file
            // from a bad one.
            throw new IOException("Not a cache file: " + file, e);
        }
    }

    /** Writes the entries to a cache file, which is replaced only once the whole map is written. */
    public void writeTo(File file) throws IOException {
        Properties properties = new Properties();
        synchronized (this) {
            // The properties are filled under the lock and the file is written after it is
            // released; three entries give keys 0 to 2 and count "3".
            int i = 0;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                properties.setProperty(i + ".key", entry.getKey());
                properties.setProperty(i + ".state", item.state.name());
                properties.setProperty(i + ".cached", Boolean.toString(item.cached));
                properties.setProperty(i + ".progress", Integer.toString(item.progress));
                properties.setProperty(i + ".path", item.path);
                properties.setProperty(i + ".tempPath", item.tempPath);
                i++;
            }
            properties.setProperty("count", Integer.toString(i));
        }
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            properties.store(out, null);
        }
        // Writing goes to file.tmp first, so a write that fails leaves the old cache file as it
        // was; when the rename fails, the temp file is removed and an IOException is thrown.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
