/*
 * Posted to the main thread by handleTrackInfoResult when track info came back without metadata;
 * it still opens the info dialog for the item.
 */
package com.tormeren.ozuna_piano_music;

final class AudioplayerNoMetadataTask implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem item;

    AudioplayerNoMetadataTask(AudioplayerActivity activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    /**
     * Fallback when no metadata is available: the title and path still come from the item, and
     * every other field is blanked.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.resetTrackInfo();
        // The status line is refreshed before the fields are set; refreshControls reads only
        // statusMessage and the playlist, so this order does not change what it shows.
        owner.refreshControls();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.applyTrackInfo();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
