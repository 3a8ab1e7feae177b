package com.elravia.super_music_abdelhadi_blkhiyate;

/**
 * Fills the activity's track info fields from a lookup result and shows dialog 2 after closing
 * dialog 3.
 */
final class Audio586758_TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio586758 target;

	Audio586758_TrackInfoCallback(final Audio586758 activity, AudioItem item) {
		target = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		final Audio586758 t = target;
		t.removeDialog(3);
		t.clearTrackInfoRequest();
		t.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty instead of keeping earlier values.
		if (trackInfo != null) {
			t.trackInfoArtist = trackInfo.artist;
			t.trackInfoAlbum = trackInfo.album;
			t.trackInfoYear = trackInfo.year;
		}
		else {
			t.trackInfoArtist = "";
			t.trackInfoAlbum = "";
			t.trackInfoYear = "";
		}
		t.trackInfoShoutcast = "";
		t.trackInfoDescription = item.description;
		t.init();
		t.showingTrackInfo = true;
		t.refreshTrackInfoState();
		t.showDialog(2);
	}
}
