/*
 * Shows dialog 2 for a track with no metadata. It writes the title and path from its AudioItem,
 * and empty strings for the other fields, onto the player's shared fields.
 */
package com.tormeren.ozuna_piano_music;

/**
 * Gives the same result as null metadata in the metadata listener, except that refreshControls runs before the
 * fields are set.
 */
final class Audioplayer_1586885562_8e9764efe4_NoMetadataTask implements Runnable {

    Audioplayer_1586885562_8e9764efe4_NoMetadataTask(Audioplayer_1586885562_8e9764efe4 player, AudioItem item)
    {
        this$0 = player;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.refreshControls();
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        this$0.applyTrackInfo();
        // As in the metadata listener, the flag is set after applyTrackInfo and before the dialog
        // opens.
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1586885562_8e9764efe4 this$0;
    final AudioItem item;
}
