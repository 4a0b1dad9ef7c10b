/*
 * Posted to the main thread when the loader returns no track info; it tells the user with a long
 * toast and changes none of the activity's info fields.
 */
package com.tormeren.ozuna_piano_music;

import android.widget.Toast;

final class AudioplayerFailureTask implements Runnable {
    final AudioplayerActivity owner;

    AudioplayerFailureTask(AudioplayerActivity activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        // Dialog 3 is removed before the toast appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
