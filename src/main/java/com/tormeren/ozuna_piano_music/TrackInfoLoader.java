/*
 * Each loader reads one path. start spawns a new thread that runs read and hands its result to
 * onTrackInfo. A failure first calls onStatus with a negative code and then delivers null. A
 * readable track with no artist, album or genre delivers a TrackInfo with null metadata. Both
 * callbacks run on the loader thread, not the main thread.
 */
package com.tormeren.ozuna_piano_music;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's metadata from its file or URL with MediaMetadataRetriever on a thread of its
 * own, and reports to its TrackCallback from that thread.
 */
public class TrackInfoLoader {
    /** The track's file or URL can't be opened. */
    public static final int ERROR_UNREADABLE = -1;
    /** The track has no path to read. */
    public static final int ERROR_NO_PATH = -3;

    public interface TrackCallback {
        /** The track's info, or null when the track can't be read. */
        void onTrackInfo(TrackInfo trackInfo);

        /** A message on the loading; a negative code is a failure. */
        void onStatus(String message, int code);
    }

    private final String path;
    private final TrackCallback callback;

    public TrackInfoLoader(String path, TrackCallback callback) {
        this.path = path;
        this.callback = callback;
    }

    public void start() {
        // Every call starts another thread and another read, so two starts can overlap.
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onTrackInfo(read());
            }
        }, "TrackInfoLoader").start();
    }

    private TrackInfo read() {
        // An empty path is handled the same as a null one.
        if (path == null || path.length() == 0) {
            callback.onStatus("No track path", ERROR_NO_PATH);
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource throws IllegalArgumentException for a path it can't open, and the
            // RuntimeException catch turns that into ERROR_UNREADABLE.
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // All three tags missing gives null metadata. Any one present gives a TrackMetadata in
            // which the others are empty strings.
            boolean none = artist == null && album == null && genre == null;
            return new TrackInfo(none ? null : new TrackMetadata(artist, album, genre));
        } catch (RuntimeException e) {
            callback.onStatus("Unable to read " + path + ": " + e.getMessage(), ERROR_UNREADABLE);
            return null;
        } finally {
            try {
                // release can throw IOException, so both that and runtime failures are caught here
                // and never reach the callback.
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // Nothing is left to free.
            }
        }
    }
}
