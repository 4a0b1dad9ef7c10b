/*
 * Ends a failed track info lookup on the player: it closes dialog 3 and shows a long toast with
 * the unable_to_get_track_info string.
 */
package com.tormeren.ozuna_piano_music;

import android.widget.Toast;

final class Audioplayer_1586885562_8e9764efe4_FailureTask implements Runnable {

    Audioplayer_1586885562_8e9764efe4_FailureTask(Audioplayer_1586885562_8e9764efe4 player)
    {
        this$0 = player;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // This replaces the info dialog.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1586885562_8e9764efe4 this$0;
}
