/*
 * Passes one track lookup's outcome to the player for the AudioItem it was built with. Results go
 * to handleTrackInfoResult, and failure messages are stored on the player's statusMessage.
 */
package com.tormeren.ozuna_piano_music;

/**
 * Callback that hands track info to the player. Errors only update its status message.
 */
final class Audioplayer_1586885561_7924685681_TrackCallback implements TrackInfoLoader.TrackCallback {

    private final AudioItem item;
    private final Audioplayer_1586885561_7924685681 player;

    Audioplayer_1586885561_7924685681_TrackCallback(Audioplayer_1586885561_7924685681 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The item is the one given at construction, so the result stays tied to the track that
        // was asked for.
        player.handleTrackInfoResult(item, trackInfo);
    }

    @Override
    public final void onStatus(final String errorText, final int statusCode) {
        switch (statusCode) {
            // Only codes -3 and -1 store the error text; every other code is ignored.
            case TrackInfoLoader.ERROR_NO_PATH:
            case TrackInfoLoader.ERROR_UNREADABLE:
                // TrackInfoLoader calls this on its own thread just before onTrackInfo(null) for
                // the same failure, so the message is stored before the null result arrives. A
                // later failure overwrites an earlier message.
                player.statusMessage = errorText;
                break;

            default:
                break;
        }
    }

}
