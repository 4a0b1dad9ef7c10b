/*
 * Holds an immutable playlist and two helpers that produce one. PlaylistFile parses or writes the
 * properties format, and PlaylistBuilder assembles tracks from side-by-side arrays. Both keep a
 * volatile state that another thread can set to CANCELLED, which is checked between steps.
 * PlaylistFile's finish keeps CANCELLED from being overwritten. Callers read the result
 * afterwards: through toPlaylist and the state checks for a file, through build's return value for
 * the builder.
 */
package com.tormeren.ozuna_piano_music;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its metadata and its tracks. PlaylistFile stores one in the app's files folder and
 * PlaylistBuilder makes one from the track arrays.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String description;
    public final String author;
    public final String artwork;
    public final String category;
    public final List<AudioItem> tracks;

    Playlist(String id, String title, String description, String author, String artwork,
             String category, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.author = author;
        this.artwork = artwork;
        this.category = category;
        // The list is wrapped, not copied, so later changes to the list passed in still show
        // through.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * A playlist in a properties file: the metadata under their own names, the save time under
     * "timestamp" and track N under "track.N.title", "track.N.path", "track.N.description" and
     * "track.N.trackType". A null value has no key.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * load sets this from the file, and save sets it to the save time in milliseconds since
         * the epoch.
         */
        public volatile long timestamp;
        /**
         * It is public and volatile, so a CANCELLED set from another thread is seen by the thread
         * running load or save.
         */
        public volatile FileState state = FileState.PENDING;
        /**
         * This stays null until load succeeds, unless the constructor was given a playlist.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it can't
         * be read; content that can't be parsed leaves the file in ERROR.
         */
        public void load(Context context, String name) throws IOException {
            // A cancel before loading starts leaves the state CANCELLED and reads nothing.
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;
            Properties properties = new Properties();
            // A missing file throws from here, before the try, so the state stays RUNNING.
            InputStream in = new FileInputStream(context.getFileStreamPath(name));
            try {
                properties.load(in);
            } catch (IllegalArgumentException e) {
                finish(FileState.ERROR);
                return;
            } finally {
                in.close();
            }
            String id = properties.getProperty("id");
            String stamp = properties.getProperty("timestamp");
            // Only id and timestamp are required; every other key may be missing.
            if (id == null || stamp == null) {
                finish(FileState.ERROR);
                return;
            }
            List<AudioItem> tracks = new ArrayList<>();
            try {
                timestamp = Long.parseLong(stamp);
                // A missing count means zero tracks; tracks=2 reads track.0.* and track.1.*.
                int count = Integer.parseInt(properties.getProperty("tracks", "0"));
                // A cancel mid-loop stops the reading, but the partial playlist is still built.
                // finish then keeps CANCELLED, so toPlaylist returns the tracks read so far.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    String key = "track." + i + ".";
                    // A missing track key gives a null field in that AudioItem.
                    tracks.add(new AudioItem(properties.getProperty(key + "title"),
                            properties.getProperty(key + "path"),
                            properties.getProperty(key + "description"),
                            properties.getProperty(key + "trackType")));
                }
            } catch (NumberFormatException e) {
                // A non-numeric timestamp or count ends in ERROR and leaves playlist as it was.
                finish(FileState.ERROR);
                return;
            }
            playlist = new Playlist(id, properties.getProperty("title"),
                    properties.getProperty("description"), properties.getProperty("author"),
                    properties.getProperty("artwork"), properties.getProperty("category"), tracks);
            finish(FileState.DONE);
        }

        /**
         * Returns null when neither load nor the constructor set a playlist.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the time of saving, replacing any earlier file. */
        public void save(Context context, String name) throws IOException {
            // RUNNING is set unconditionally here, replacing any earlier state, CANCELLED
            // included.
            state = FileState.RUNNING;
            Properties properties = new Properties();
            // The stored value matches the field, so a later load reads back the same timestamp.
            timestamp = System.currentTimeMillis();
            put(properties, "timestamp", Long.toString(timestamp));
            put(properties, "id", playlist.id);
            put(properties, "title", playlist.title);
            put(properties, "description", playlist.description);
            put(properties, "author", playlist.author);
            put(properties, "artwork", playlist.artwork);
            put(properties, "category", playlist.category);
            // The count tells load how many track.N entries to read.
            put(properties, "tracks", Integer.toString(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                AudioItem track = playlist.tracks.get(i);
                String key = "track." + i + ".";
                put(properties, key + "title", track.title);
                put(properties, key + "path", track.path);
                put(properties, key + "description", track.description);
                put(properties, key + "trackType", track.trackType);
            }
            // The file goes in the app's files folder, where load's getFileStreamPath finds it
            // under the same name.
            OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                // Properties.store escapes keys and values and writes a date comment line, which
                // load ignores.
                properties.store(out, null);
            } finally {
                // The stream is closed even if store fails; the exception then skips finish,
                // leaving the state RUNNING.
                out.close();
            }
            finish(FileState.DONE);
        }

        private static void put(Properties properties, String key, String value) {
            // Skipping nulls matters because Properties rejects null values; load then reads the
            // missing key back as null.
            if (value != null) {
                properties.setProperty(key, value);
            }
        }

        /** A cancel that came in while running stays. */
        private void finish(FileState end) {
            if (!isCancelled()) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasError() {
            return state == FileState.ERROR;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }
    }

    /**
     * Builds a playlist from the metadata set on it and the tracks given to addTracks. A cancel
     * while building makes build return null.
     */
    public static class PlaylistBuilder {
        public String description;
        public String author;
        public String artwork;
        public String category;
        private final String id;
        private final String title;
        /**
         * Starts empty, so build without addTracks gives a playlist with no tracks.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        /**
         * Volatile, so a cancel from another thread stops a build that is in progress.
         */
        private volatile PlaylistFile.FileState state = PlaylistFile.FileState.PENDING;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** The four arrays are read side by side, one track per file. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            // The arrays are kept, not copied, and files alone sets the track count.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistFile.FileState.RUNNING;
            List<AudioItem> tracks = new ArrayList<>();
            // There is one track per file. Shorter side arrays give null for the missing entries:
            // 3 files with 2 titles give track 2 a null title.
            for (int i = 0; i < files.length; i++) {
                // Checked before each track, so a cancel mid-build returns null and leaves the
                // state CANCELLED.
                if (isCancelled()) {
                    return null;
                }
                tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i),
                        at(trackTypes, i)));
            }
            state = PlaylistFile.FileState.DONE;
            // The public metadata fields are read only now, so they must be set before build.
            return new Playlist(id, title, description, author, artwork, category, tracks);
        }

        private static String at(String[] values, int index) {
            // Entries past files.length are never read.
            return index < values.length ? values[index] : null;
        }

        public void cancel() {
            // This only has an effect while build is running or before it runs; after a finished
            // build it just turns DONE into CANCELLED.
            state = PlaylistFile.FileState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.FileState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.FileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.FileState.RUNNING;
        }
    }
}
