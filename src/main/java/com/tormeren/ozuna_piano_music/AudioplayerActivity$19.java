package com.tormeren.ozuna_piano_music;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity owner;

    AudioplayerActivity$19(AudioplayerActivity activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
