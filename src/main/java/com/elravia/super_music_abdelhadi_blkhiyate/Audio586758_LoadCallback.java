package com.elravia.super_music_abdelhadi_blkhiyate;

/**
 * Hands the loaded result for an item back to the activity and keeps the address of a stream
 * whose status could not be had.
 */
final class Audio586758_LoadCallback implements StreamInfoTask.Listener {
	final AudioItem item;
	final Audio586758 target;

	Audio586758_LoadCallback(Audio586758 target, AudioItem item) {
		this.target = target;
		this.item = item;
	}

	@Override
	public final void onStreamInfoLoaded(final LoadedPlaylist info) {
		// A stream that answered nothing is kept, so the next lookup shows the item at once
		if (info == LoadedPlaylist.empty()) {
			target.lastSilentStreamUri = item.uri;
		}
		target.showTrackInfo(item, info);
	}

}
