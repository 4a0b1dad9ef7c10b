package com.tormeren.ozuna_piano_music;

import android.widget.Toast;

final class Audioplayer_1586885562_8e9764efe4$19 implements Runnable {

    Audioplayer_1586885562_8e9764efe4$19(Audioplayer_1586885562_8e9764efe4 player)
    {
        this$0 = player;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. This replaces the info dialog.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1586885562_8e9764efe4 this$0;
}
