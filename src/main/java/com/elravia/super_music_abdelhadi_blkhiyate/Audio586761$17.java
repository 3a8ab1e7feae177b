package com.elravia.super_music_abdelhadi_blkhiyate;

/**
 * Shows the track info dialog for one item, filling the artist, album and year fields from the
 * lookup result.
 */
final class Audio586761$17 implements TrackInfoCallback {
    final AudioItem item;

    Audio586761$17(Audio586761 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    final Audio586761 audio;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so both are never on screen together.
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank fields, instead of leaving stale values
        // from an earlier track.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
