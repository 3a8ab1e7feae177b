package com.elravia.super_music_abdelhadi_blkhiyate;

/**
 * Hands the loaded result for an item back to the activity and keeps the text of some load errors.
 */
final class Audio586758_LoadCallback implements OnLoadListener.LoadCallback {
	final AudioItem pendingItemToPlay;
	final Audio586758 target;

	Audio586758_LoadCallback(Audio586758 target, AudioItem pendingItemToPlay) {
		this.target = target;
		this.pendingItemToPlay = pendingItemToPlay;
	}

	@Override
	public final void onLoaded(final LoadedPlaylist loadedPlaylist) {
		target.onItemLoaded(pendingItemToPlay, loadedPlaylist);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Only the error codes -3 and -1 keep the returned text
		if (errorCode == -3 || errorCode == -1) {
			target.loadErrorHtml = html;
		}
	}

}
