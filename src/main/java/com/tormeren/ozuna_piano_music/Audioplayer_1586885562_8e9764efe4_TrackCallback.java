/*
 * Passes one loader's outcome for a single track to this player screen. Status messages are kept
 * only for the two failure codes.
 */
package com.tormeren.ozuna_piano_music;

/**
 * Ties a track lookup to one AudioItem. Results go to handleTrackInfoResult on the player it was
 * built with.
 */
final class Audioplayer_1586885562_8e9764efe4_TrackCallback implements TrackInfoLoader.TrackCallback {

    Audioplayer_1586885562_8e9764efe4_TrackCallback(Audioplayer_1586885562_8e9764efe4 player, AudioItem item)
    {
        this$0 = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.handleTrackInfoResult(item, trackinfo);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only the messages for codes -3 and -1 are kept.
        if(code == TrackInfoLoader.ERROR_NO_PATH || code == TrackInfoLoader.ERROR_UNREADABLE)
            this$0.statusMessage = message;
    }

    final Audioplayer_1586885562_8e9764efe4 this$0;
    final AudioItem item;
}
