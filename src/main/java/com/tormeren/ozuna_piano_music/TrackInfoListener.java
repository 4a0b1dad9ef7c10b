/*
 * A single-method callback that receives a track's metadata, which may be null.
 */
package com.tormeren.ozuna_piano_music;

/**
 * Told on the main thread when a track's metadata has been read.
 */
public interface TrackInfoListener {
    void onMetadataLoaded(TrackMetadata trackMetadata);
}
