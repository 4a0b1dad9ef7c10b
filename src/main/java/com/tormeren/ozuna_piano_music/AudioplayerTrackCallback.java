/*
 * Built per tapped item by the base screen's trackCallback hook, it passes the loader's result to
 * handleTrackInfoResult along with the item, and stores the message of two error statuses.
 */
package com.tormeren.ozuna_piano_music;

final class AudioplayerTrackCallback implements TrackInfoLoader.TrackCallback {
    final AudioplayerActivity owner;
    final AudioItem item;

    AudioplayerTrackCallback(AudioplayerActivity activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.handleTrackInfoResult(item, trackInfo);
    }

    /**
     * Only statuses -3 and -1 store the message; other status codes are ignored.
     */
    @Override
    public final void onStatus(String msg, int status) {
        if (status == TrackInfoLoader.ERROR_NO_PATH || status == TrackInfoLoader.ERROR_UNREADABLE) {
            // A later matching status overwrites an earlier message; showTrackInfo resets it to
            // null for each request.
            owner.statusMessage = msg;
        }
    }
}
