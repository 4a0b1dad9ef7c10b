/*
 * Returned by the screen's failureTask hook and posted by handleTrackInfoResult to the main thread
 * when the loader gives no track info; the screen itself is the toast's context.
 */
package com.tormeren.ozuna_piano_music;

import android.widget.Toast;

/**
 * Failure path: it dismisses dialog 3 and only shows a toast, leaving the track fields unchanged.
 */
final class Audioplayer_1586885561_7924685681_FailureTask implements Runnable {

    private final Audioplayer_1586885561_7924685681 player;

    Audioplayer_1586885561_7924685681_FailureTask(Audioplayer_1586885561_7924685681 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
