/*
 * Keeps the playlist in one static field: loaded and expanded playlists both replace it.
 */
package com.tormeren.ozuna_piano_music;

/**
 * Where the playlist managers hand the player its playlist. It keeps the last playlist it is
 * handed; playback itself is not part of this app's code.
 */
public final class AudioService {
    /**
     * Volatile, so a playlist stored from a worker thread is seen by readers on any thread.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
