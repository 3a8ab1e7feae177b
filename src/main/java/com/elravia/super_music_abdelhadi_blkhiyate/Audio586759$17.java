package com.elravia.super_music_abdelhadi_blkhiyate;

final class Audio586759$17
implements TrackInfoCallback {
    final Audio586759 outer;
    final AudioItem item;

    Audio586759$17(Audio586759 audio586759, AudioItem audioItem) {
        this.outer = audio586759;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info dialog (2) is shown, so the two are never on screen
        // together.
        this.outer.removeDialog(3);
        this.outer.trackInfoLoader = null;
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null TrackInfo still shows the dialog, with empty artist, album and year fields.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
