package com.elravia.super_music_abdelhadi_blkhiyate;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and shows a toast instead of the info dialog.
 */
final class Audio586761_ErrorRunnable implements Runnable {

    Audio586761_ErrorRunnable(Audio586761 audio)
    {
        this.audio = audio;
    }

    final Audio586761 audio;

	@Override
	public final void run() {
		audio.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
