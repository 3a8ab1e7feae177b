package com.elravia.super_music_abdelhadi_blkhiyate;

final class Audio586759$18
implements Runnable {
    final Audio586759 outer;
    final AudioItem item;

    Audio586759$18(Audio586759 audio586759, AudioItem audioItem) {
        this.outer = audio586759;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio586759.access$5300(this.outer);
        Audio586759.access$5500(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Audio586759.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
