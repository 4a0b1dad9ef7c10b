/*
 * Receives a track's metadata and shows it on the player. It writes the player's info fields from
 * the AudioItem given at construction and from the metadata, then applies them, marks the info as
 * shown and refreshes the controls before opening dialog 2.
 */
package com.tormeren.ozuna_piano_music;

final class Audioplayer_1586885562_8e9764efe4_MetadataListener implements TrackInfoListener {

    Audioplayer_1586885562_8e9764efe4_MetadataListener(Audioplayer_1586885562_8e9764efe4 player, AudioItem item)
    {
        this$0 = player;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.infoTitle = item.title;
        // Null metadata still shows the dialog, with empty artist, album and genre.
        if(metadata != null)
        {
            // TrackMetadata turns missing tags into empty strings, so these fields are never null
            // here.
            this$0.infoArtist = metadata.artist;
            this$0.infoAlbum = metadata.album;
            this$0.infoGenre = metadata.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // The comment field is always cleared, because TrackMetadata has no comment to give.
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        this$0.applyTrackInfo();
        this$0.trackInfoShown = true;
        this$0.refreshControls();
        // Shown last, so the dialog sees the new fields and refreshed controls.
        this$0.showDialog(2);
    }

    final Audioplayer_1586885562_8e9764efe4 this$0;
    final AudioItem item;
}
