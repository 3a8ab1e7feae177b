package com.elravia.super_music_abdelhadi_blkhiyate;

/**
 * Stream status lookup callback bound to one AudioItem. The info is shown whether or not the
 * lookup found anything.
 */
final class Audio586759_LoadCallback
implements StreamInfoTask.Listener {
    final Audio586759 outer;
    final AudioItem item;

    Audio586759_LoadCallback(Audio586759 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStreamInfoLoaded(LoadedPlaylist loadedPlaylist) {
        // A stream whose status page gave nothing is kept as lastBadHtml, so the next lookup of
        // it shows the basic info at once.
        if (loadedPlaylist == LoadedPlaylist.empty()) {
            this.outer.lastBadHtml = this.item.uri;
        }
        this.outer.showTrackInfo(this.item, loadedPlaylist);
    }
}
