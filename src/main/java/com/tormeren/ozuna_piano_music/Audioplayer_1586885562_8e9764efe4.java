/*
 * A player screen that plugs its own callback, listener and task classes into AudioplayerActivity
 * through four factory methods. Each object is built around this activity, and the track-based
 * ones also around the AudioItem they were asked for.
 */
package com.tormeren.ozuna_piano_music;

/**
 * The player screen, with the track info run through this screen's own callbacks.
 */
public class Audioplayer_1586885562_8e9764efe4 extends AudioplayerActivity {
    @Override
    TrackInfoLoader.TrackCallback trackCallback(AudioItem item) {
        return new Audioplayer_1586885562_8e9764efe4_TrackCallback(this, item);
    }

    @Override
    TrackInfoListener metadataListener(AudioItem item) {
        return new Audioplayer_1586885562_8e9764efe4_MetadataListener(this, item);
    }

    @Override
    Runnable noMetadataTask(AudioItem item) {
        return new Audioplayer_1586885562_8e9764efe4_NoMetadataTask(this, item);
    }

    @Override
    Runnable failureTask() {
        // The failure task takes no item: it only closes dialog 3 and shows a toast.
        return new Audioplayer_1586885562_8e9764efe4_FailureTask(this);
    }
}
