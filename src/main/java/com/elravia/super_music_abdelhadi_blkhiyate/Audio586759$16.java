package com.elravia.super_music_abdelhadi_blkhiyate;

final class Audio586759$16
implements PlaylistLoader.LoadCallback {
    final Audio586759 outer;
    final AudioItem item;

    Audio586759$16(Audio586759 audio586759, AudioItem audioItem) {
        this.outer = audio586759;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadedPlaylist loadedPlaylist) {
        this.outer.showTrackInfo(this.item, loadedPlaylist);
    }

    @Override
    public final void onError(String errorMsg, int httpStatus) {
        // Only codes -3 and -1 keep the message as lastBadHtml. Any other error is ignored.
        if (httpStatus != -3 && httpStatus != -1) return;
        this.outer.lastBadHtml = errorMsg;
    }
}
