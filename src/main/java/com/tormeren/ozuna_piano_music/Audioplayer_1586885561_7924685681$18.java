package com.tormeren.ozuna_piano_music;

/**
 * Fallback that shows dialog 2 with only title and path.
 */
final class Audioplayer_1586885561_7924685681$18 implements Runnable {

    private final AudioItem item;
    private final Audioplayer_1586885561_7924685681 player;

    Audioplayer_1586885561_7924685681$18(Audioplayer_1586885561_7924685681 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1586885561_7924685681.access$5300(player);

        // Unlike the metadata callback, access$5500 runs here before the fields are set and before
        // trackInfoReady.
        Audioplayer_1586885561_7924685681.access$5500(player);

        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackPath = item.path;

        Audioplayer_1586885561_7924685681.access$5100(player);
        player.trackInfoReady = true;
        player.showDialog(2);
    }

}
