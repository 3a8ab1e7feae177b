package com.elravia.super_music_abdelhadi_blkhiyate;

/**
 * Metadata lookup callback bound to one AudioItem; it shows stream info or keeps the page text
 * from failures.
 */
final class Audio586761$16 implements MetadataTask.LoadCallback {

    final AudioItem item;

    Audio586761$16(Audio586761 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    final Audio586761 audio;

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        audio.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String lastBadHtml, int errorId)
    {
        // Only error codes -3 and -1 keep the page text; all other errors are dropped silently.
        if (errorId == -3 || errorId == -1)
		{
            audio.lastBadHtml = lastBadHtml;
		}
    }
}
