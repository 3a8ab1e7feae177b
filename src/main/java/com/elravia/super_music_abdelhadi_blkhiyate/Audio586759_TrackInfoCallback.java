package com.elravia.super_music_abdelhadi_blkhiyate;

/**
 * Track tag lookup callback bound to one AudioItem. It swaps the progress dialog for the info
 * dialog.
 */
final class Audio586759_TrackInfoCallback
implements TrackInfoLoader.Listener {
    final Audio586759 outer;
    final AudioItem item;

    Audio586759_TrackInfoCallback(Audio586759 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(String title, String album, String artist, String year) {
        // The progress dialog is removed before the info dialog is shown, so the two are never on
        // screen together.
        this.outer.removeDialog(Audio586759.DIALOG_PROGRESS);
        // Clearing these marks that no lookup is running any more.
        this.outer.trackInfoLoader = null;
        this.outer.trackInfoItem = null;
        // The title comes from the playlist entry, not from the tags.
        this.outer.trackInfoTitle = this.item.title;
        // Tags that could not be read come as null, and the dialog hides their sections.
        this.outer.trackInfoArtist = artist;
        this.outer.trackInfoAlbum = album;
        this.outer.trackInfoYear = year;
        // A tagged file has no stream status, so that section stays empty.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Each new dialog opens scrolled to the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio586759.DIALOG_TRACK_INFO);
    }
}
