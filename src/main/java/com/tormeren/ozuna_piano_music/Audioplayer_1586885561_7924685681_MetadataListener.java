/*
 * Built per tapped item by the screen's metadataListener hook and called on the main thread by
 * handleTrackInfoResult. It replaces the previous track's info: resetTrackInfo, then the item's
 * title and path and the metadata fields, then applyTrackInfo formats the dialog text before
 * dialog 2 opens.
 */
package com.tormeren.ozuna_piano_music;

/**
 * Fills the player's track fields from loaded metadata, then shows dialog 2.
 */
final class Audioplayer_1586885561_7924685681_MetadataListener implements TrackInfoListener {

    private final AudioItem item;
    private final Audioplayer_1586885561_7924685681 player;

    Audioplayer_1586885561_7924685681_MetadataListener(Audioplayer_1586885561_7924685681 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        // The loading dialog is gone before the info dialog opens.
        player.removeDialog(3);
        player.resetTrackInfo();
        player.infoTitle = item.title;
        // Null metadata leaves artist, album and genre empty instead of keeping the previous
        // track's values.
        if (metadata != null) {
            player.infoArtist = metadata.artist;
            player.infoAlbum = metadata.album;
            player.infoGenre = metadata.genre;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoComment = "";
        player.infoPath = item.path;

        player.applyTrackInfo();
        // Set after all fields are filled and before showDialog(2), so the dialog reads complete
        // values.
        player.trackInfoShown = true;
        player.refreshControls();
        player.showDialog(2);
    }

}
