/*
 * Holds one track's four strings, all final and fixed at construction; the player screen shows the
 * title in the grid and passes the path to the track info loader and the info dialog.
 */
package com.tormeren.ozuna_piano_music;

/**
 * One track of a playlist: where its audio is (a file or a URL) and what the player shows of it.
 */
public class AudioItem {
    public final String title;
    public final String path;
    public final String description;
    public final String trackType;

    public AudioItem(String title, String path, String description, String trackType) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.trackType = trackType;
    }
}
