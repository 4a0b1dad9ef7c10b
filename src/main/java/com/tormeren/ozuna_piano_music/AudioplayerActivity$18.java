package com.tormeren.ozuna_piano_music;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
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
        owner.refreshControls();
        owner.infoTitle = item.title;
        AudioplayerActivity activity = owner;
        String string = "";
        activity.infoArtist = string;
        owner.infoAlbum = string;
        owner.infoGenre = string;
        owner.infoComment = string;
        owner.infoPath = item.path;
        owner.applyTrackInfo();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
