package com.elravia.super_music_abdelhadi_blkhiyate;

/**
 * Fallback that shows the track info dialog with only the title and description, with every
 * looked-up field blank.
 */
final class Audio586761$18 implements Runnable {
    final AudioItem item;

    Audio586761$18(Audio586761 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    final Audio586761 audio;

    @Override
    public final void run()
    {
        // Same ordering as the lookup callback: dialog 3 is dismissed first and dialog 2 shown
        // last.
        audio.removeDialog(3);
        Audio586761.access$5300(audio);
        Audio586761.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio586761.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
