/*
 * An immutable holder for one loader result. A TrackInfo whose metadata is null means the track
 * was read but carried none of the three tags.
 */
package com.tormeren.ozuna_piano_music;

/**
 * What TrackInfoLoader read of a track: its metadata, or null when it has none.
 */
public class TrackInfo {
    public final TrackMetadata metadata;

    public TrackInfo(TrackMetadata metadata) {
        this.metadata = metadata;
    }
}
