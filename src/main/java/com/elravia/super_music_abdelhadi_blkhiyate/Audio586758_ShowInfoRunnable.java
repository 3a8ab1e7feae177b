package com.elravia.super_music_abdelhadi_blkhiyate;

/**
 * Shows the item's own title and description without a lookup, clearing the other fields.
 */
final class Audio586758_ShowInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio586758 target;

	Audio586758_ShowInfoRunnable(Audio586758 target, AudioItem item) {
		this.item = item;
		this.target = target;
	}
	
	@Override
	public final void run() {
		final Audio586758 t = target;
		t.removeDialog(3);
		t.clearTrackInfoRequest();
		t.refreshTrackInfoState();
		t.trackInfoTitle = item.title;
		t.trackInfoArtist = "";
		t.trackInfoAlbum = "";
		t.trackInfoYear = "";
		t.trackInfoShoutcast = "";
		t.trackInfoDescription = item.description;
		t.init();
		t.showingTrackInfo = true;
		t.showDialog(2);
	}
}
