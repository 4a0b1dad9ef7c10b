/*
 * Fills the player's shared info fields for a track that has no metadata and swaps dialog 3 for
 * dialog 2. It writes straight onto the player it was built with: reset, refresh, then title and
 * path from its AudioItem, then apply and show.
 */
package com.tormeren.ozuna_piano_music;

/**
 * Fallback that shows dialog 2 with only title and path.
 */
final class Audioplayer_1586885561_7924685681_NoMetadataTask implements Runnable {

    private final AudioItem item;
    private final Audioplayer_1586885561_7924685681 player;

    Audioplayer_1586885561_7924685681_NoMetadataTask(Audioplayer_1586885561_7924685681 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.resetTrackInfo();

        // Unlike the metadata callback, refreshControls runs here before the fields are set and
        // before trackInfoShown.
        player.refreshControls();

        player.infoTitle = item.title;
        // Every field but title and path is an empty string, never null.
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoPath = item.path;

        player.applyTrackInfo();
        // The flag is set only once applyTrackInfo has run with the new fields, and before dialog
        // 2 opens.
        player.trackInfoShown = true;
        player.showDialog(2);
    }

}
