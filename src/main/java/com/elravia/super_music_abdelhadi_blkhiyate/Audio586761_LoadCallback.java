package com.elravia.super_music_abdelhadi_blkhiyate;

/**
 * Stream status lookup callback bound to one AudioItem; it shows the stream info, and keeps the
 * stream whose status page gave nothing, so it is not asked again.
 */
final class Audio586761_LoadCallback implements StreamInfoTask.Listener {

    final AudioItem item;

    Audio586761_LoadCallback(Audio586761 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    final Audio586761 audio;

    @Override
    public final void onStreamInfoLoaded(LoadedPlaylist streaminfo)
    {
        // Only the very object returned by empty() counts as a lookup that found nothing.
        if (streaminfo == LoadedPlaylist.empty())
		{
            audio.lastBadHtml = item.uri;
		}
        // The info is shown in both cases; after an empty lookup it holds only what the item
        // itself carries.
        audio.showTrackInfo(item, streaminfo);
    }
}
