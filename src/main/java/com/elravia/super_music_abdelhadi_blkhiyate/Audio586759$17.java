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
        Audio586759.access$5300(this.outer);
        this.outer.trackTitle = this.item.title;
        // A null TrackInfo still shows the dialog, with empty artist, album and year fields.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Audio586759.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio586759.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
