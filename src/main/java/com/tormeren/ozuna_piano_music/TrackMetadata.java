/*
 * Immutable tag values in which null inputs become empty strings, so readers never see null. For
 * example, new TrackMetadata("A", null, null) has an empty album and genre.
 */
package com.tormeren.ozuna_piano_music;

/**
 * What a track's file tells of it beyond its title and path; a tag that the file lacks is empty.
 */
public class TrackMetadata {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackMetadata(String artist, String album, String genre) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.genre = genre != null ? genre : "";
    }
}
