/*
 * The base screen's metadataListener hook builds this for a tapped item; handleTrackInfoResult
 * calls it on the main thread. It replaces the activity's info fields with the item's title and
 * path and the metadata's artist, album and genre.
 */
package com.tormeren.ozuna_piano_music;

final class AudioplayerMetadataListener implements TrackInfoListener {
    final AudioplayerActivity owner;
    final AudioItem item;

    AudioplayerMetadataListener(AudioplayerActivity activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    /**
     * Dialog 3 is removed first, and dialog 2 is shown only after every info field is set and
     * trackInfoShown is true.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        owner.removeDialog(3);

        owner.resetTrackInfo();
        owner.infoTitle = item.title;
        // Each branch writes all three fields, so the dialog never mixes this track's values with
        // another's.
        if (trackMetadata != null) {
            owner.infoArtist = trackMetadata.artist;
            owner.infoAlbum = trackMetadata.album;
            owner.infoGenre = trackMetadata.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.applyTrackInfo();
        owner.trackInfoShown = true;
        // statusMessage was cleared by showTrackInfo, so the status line shows the playlist title
        // unless onStatus stored a message meanwhile.
        owner.refreshControls();
        owner.showDialog(2);
    }
}
