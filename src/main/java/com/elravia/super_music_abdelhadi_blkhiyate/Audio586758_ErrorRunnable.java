package com.elravia.super_music_abdelhadi_blkhiyate;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be fetched.
 */
final class Audio586758_ErrorRunnable implements Runnable {
	final Audio586758 target;

	Audio586758_ErrorRunnable(Audio586758 target) {
		this.target = target;
	}
	
	@Override
	public final void run() {
		target.removeDialog(Audio586758.PROGRESS_DIALOG);
		Toast.makeText(target, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	
}
