package com.elravia.super_music_abdelhadi_blkhiyate;

import android.widget.Toast;

/**
 * Failure path: dismisses the progress dialog and shows a toast instead of the info dialog.
 */
final class Audio586761_ErrorRunnable implements Runnable {

    Audio586761_ErrorRunnable(Audio586761 audio)
    {
        this.audio = audio;
    }

    final Audio586761 audio;

	@Override
	public final void run() {
		// removeDialog, unlike dismissDialog, drops the managed dialog, so the next showDialog
		// builds it afresh.
		audio.removeDialog(Audio586761.DIALOG_GETINFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
