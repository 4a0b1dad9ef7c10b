/*
 * A mutable record of one cached URL's file, with public fields set by whatever drives the
 * download. The copy constructor takes a field-by-field snapshot.
 */
package com.tormeren.ozuna_piano_music;

/**
 * One cached URL's entry: where its file is, whether that file is downloaded, and how far its
 * download has come.
 */
public class CacheItem {
    public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * A new entry starts READY, not cached, with progress 0.
     */
    public CacheItemState state = CacheItemState.READY;
    public boolean cached;
    public int progress;
    /** The file's absolute path. */
    public String path;
    /** Where the file is written while it downloads. */
    public String tempPath = "";

    CacheItem(String path) {
        this.path = path;
    }

    CacheItem(CacheItem other) {
        // Every field is copied, so changing the copy leaves the original alone; the strings are
        // shared but immutable.
        this(other.path);
        state = other.state;
        cached = other.cached;
        progress = other.progress;
        tempPath = other.tempPath;
    }

    /** The entry of a URL that the cache doesn't hold. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
