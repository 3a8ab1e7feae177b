package com.elravia.super_music_abdelhadi_blkhiyate;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio586758_ErrorRunnable implements Runnable {
	final Audio586758 target;

	Audio586758_ErrorRunnable(Audio586758 target) {
		this.target = target;
	}
	
	@Override
	public final void run() {
		target.removeDialog(3);
		Toast.makeText(target, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	
}
