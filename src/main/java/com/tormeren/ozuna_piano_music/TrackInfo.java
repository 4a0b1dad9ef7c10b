package com.tormeren.ozuna_piano_music;

/**
 * What TrackInfoLoader read of a track: its path, and its metadata or null when it has none.
 */
public class TrackInfo {
    public final String path;
    public final TrackMetadata metadata;

    public TrackInfo(String path, TrackMetadata metadata) {
        this.path = path;
        this.metadata = metadata;
    }
}
