package com.elravia.super_music_abdelhadi_blkhiyate;

/**
 * Shows the track info dialog for one item, filling the artist, album and year fields from the
 * lookup result.
 */
final class Audio586761_TrackInfoCallback implements TrackInfoLoader.Listener {
    final AudioItem item;

    Audio586761_TrackInfoCallback(Audio586761 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    final Audio586761 audio;

    @Override
    public final void onTrackInfoLoaded(String title, String album, String artist, String year)
    {
        // The progress dialog is removed before the info dialog is shown, so both are never on
        // screen together.
        audio.removeDialog(Audio586761.DIALOG_GETINFO);
        // Clearing these marks that no lookup is running any more.
        audio.infoTask = null;
        audio.trackInfoItem = null;
        // The title comes from the playlist entry, not from the tags.
        audio.trackInfoTitle = item.title;
        // A tag that could not be read is null, which hides its row instead of leaving a stale
        // value from an earlier track.
        audio.trackInfoArtist = artist;
        audio.trackInfoAlbum = album;
        audio.trackInfoYear = year;
        // A tagged file has no stream status, so that section stays empty.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Each new dialog opens scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio586761.DIALOG_TRACK_INFO);
    }
}
