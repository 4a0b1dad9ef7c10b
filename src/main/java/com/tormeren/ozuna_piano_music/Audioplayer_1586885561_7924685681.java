/*
 * Inherits the base screen's layout, playlist handling and dialogs and overrides only the four
 * factory hooks. showTrackInfo and handleTrackInfoResult therefore build this screen's callback,
 * listener and tasks. The base class's MANAGER action prefix carries this class's name.
 */
package com.tormeren.ozuna_piano_music;

/**
 * The player screen, with the track info run through this screen's own callbacks.
 */
public class Audioplayer_1586885561_7924685681 extends AudioplayerActivity {
    @Override
    TrackInfoLoader.TrackCallback trackCallback(AudioItem item) {
        return new Audioplayer_1586885561_7924685681_TrackCallback(this, item);
    }

    @Override
    TrackInfoListener metadataListener(AudioItem item) {
        return new Audioplayer_1586885561_7924685681_MetadataListener(this, item);
    }

    @Override
    Runnable noMetadataTask(AudioItem item) {
        return new Audioplayer_1586885561_7924685681_NoMetadataTask(this, item);
    }

    @Override
    Runnable failureTask() {
        return new Audioplayer_1586885561_7924685681_FailureTask(this);
    }
}
