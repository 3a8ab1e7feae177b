/*
 * Robolectric tests that open the Audio586761 screen through the shared ScreenTest base and then
 * act on it by row taps, button clicks, row menu choices and options-menu items. After each action
 * they check the player, the shown views, toasts, dialogs and the files the screen writes. The
 * base is given the screen class and the port 38761, which is also the port in the REMOTE address.
 * Each test calls open first, with no intent or with one carrying extras, before it touches
 * screen, player or controller.
 */
package com.elravia.super_music_abdelhadi_blkhiyate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/** The screen jobs S1-S13 on Audio586761 opened from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio586761Test extends TestDevice.ScreenTest<Audio586761> {
    /**
     * Address of the third row, "Tone over the Wire". s10 expects it appended to the shared text,
     * and s11 uses it as the key for the cache's download, local path and delete checks.
     */
    private static final String REMOTE = "http://127.0.0.1:38761/Audio586761/remote_tone.wav";

    public Audio586761Test() {
        // The second argument, 38761, is the same port that REMOTE names.
        super(Audio586761.class, 38761);
    }

    @Test
    public void s1_opensWithItsPlaylistExpandedFromTheArraysAndSaved() throws Exception {
        open(null);
        // Later tests pick rows by index, so this order fixes their roles: rows 0 and 1 are
        // assets, row 2 is remote, row 3 is the live stream and row 4 is the one downloaded in
        // s11.
        assertEquals(List.of("First Light Bell", "Last Light Chime", "Tone over the Wire", "Harbour Radio", "Second Tone"), titles());
        // The expanded playlist is written to the app's private files on the first open; s13 reads
        // the same file back.
        assertTrue(screen.getFileStreamPath("Audio586761_playlist.json").exists());
        assertEquals("Audio 586761", screen.getTitle().toString());
    }

    @Test
    public void s2_aTappedRowPlaysAndTheControlsFollow() throws Exception {
        open(null);
        tap(1);
        assertTrue(player.isPlaying());
        assertEquals("Last Light Chime", player.getCurrentItem().title);
        assertEquals("Last Light Chime", shown(R.id.track_title));
        // The chime lasts three seconds, so the total reads 0:03. After elapse(1000) the label
        // reads 0:01 and the bar is within 50 of 1000, so the bar's progress counts milliseconds.
        assertEquals("0:03", shown(R.id.time_total));
        // Play and pause buttons swap visibility: while a track plays only pause is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        elapse(1000);
        assertEquals("0:01", shown(R.id.time_current));
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 50);
    }

    @Test
    public void s3_pauseBlinksTheElapsedTimeAndPlayResumes() throws Exception {
        open(null);
        tap(0);
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
        // Pausing makes the elapsed label blink. Its visibility is read now and must differ 500 ms
        // later.
        int before = elapsed.getVisibility();
        elapse(500);
        assertTrue(before != elapsed.getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        elapse(1000);
        // One second after resuming, the label must be steadily visible again, so the blinking has
        // stopped.
        assertEquals(View.VISIBLE, elapsed.getVisibility());
    }

    @Test
    public void s4_nextAndPreviousSkipWhilePlayingElseMoveTheHighlight() throws Exception {
        open(null);
        tap(2);
        click(R.id.next);
        assertEquals("Harbour Radio", player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Tone over the Wire", player.getCurrentItem().title);
        // After next and then previous, the highlighted row is again the playing one, index 2.
        assertTrue(row(2).isActivated());
        // The player taken over by another list: the buttons move this list's highlight.
        click(R.id.pause);
        // The other list is an empty playlist with its own id and name, so the player no longer
        // plays this screen's list.
        player.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        click(R.id.next);
        assertTrue(row(3).isActivated());
        // Next moved the highlight from row 2 to row 3 but started nothing, because the player was
        // paused before the swap.
        assertFalse(player.isPlaying());
    }

    @Test
    public void s5_draggingTheBarSeeks() throws Exception {
        open(null);
        tap(0);
        // For the three-second track, two thirds of the bar is 2/3 × 3000 = 2000 ms. This is
        // checked within 100 ms, and the label reads 0:02.
        dragSeekBarTo(2 / 3f);
        assertEquals(2000, player.getCurrentPosition(), 100);
        assertEquals("0:02", shown(R.id.time_current));
    }

    @Test
    public void s6_shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossLaunches() throws Exception {
        open(null);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Each repeat click steps the mode: the first click gives one song, the second gives all
        // songs, as the toasts show.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // The menu sets repeat back to a single song, so the mode expected after relaunch differs
        // from the one the button left.
        TestDevice.chooseInOptionsMenu(screen, R.id.repeat_mode_single);
        // The first activity is destroyed before the next open, so the checked items below must
        // come from what was kept, not from a living instance.
        controller.pause().stop().destroy();
        open(null);
        Menu menu = shadowOf(screen).getOptionsMenu();
        // The test calls onPrepareOptionsMenu itself so the check marks reflect the current modes
        // before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        TestDevice.chooseInOptionsMenu(screen, R.id.shuffle_mode_off);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void s7_optionsMenuSharesStopsRefreshesAndGoesToTheCurrentTrack() throws Exception {
        open(null);
        tap(0);
        TestDevice.chooseInOptionsMenu(screen, R.id.share);
        // For an asset track only the title is shared; compare s10, where the remote row's address
        // follows it.
        assertEquals("Listening to First Light Bell", shared());
        TestDevice.chooseInOptionsMenu(screen, R.id.stop);
        assertTrue(player.isStopped());
        Menu menu = shadowOf(screen).getOptionsMenu();
        // While the reload runs, the refresh item carries an action view. Once settle lets the
        // reload finish, the view is cleared and the list still has five rows.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        TestDevice.settle();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(5, titles().size());
        TestDevice.chooseInOptionsMenu(screen, R.id.goto_current_track);
        // Stop has ended playback, so going to the current track only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void s8_trackInfoOfAssetRemoteAndLiveStreamTracksAndOfASilentStream() throws Exception {
        open(null);
        View asset = trackInfo(0);
        // An asset row's dialog fills all five fields: title, artist, album, year and description.
        assertEquals(List.of("First Light Bell", "Test Ringers", "Short Sounds", "2024", "A bell kept in the app."),
                List.of(text(asset, R.id.title_text), text(asset, R.id.artist_text), text(asset, R.id.album_text),
                        text(asset, R.id.year_text), text(asset, R.id.description_text)));
        View remote = trackInfo(2);
        assertEquals("Local Server", text(remote, R.id.artist_text));
        assertEquals("2022", text(remote, R.id.year_text));
        View live = trackInfo(3);
        String nl = System.lineSeparator();
        // For the live stream, the station name and the stream title are joined by a blank line,
        // using the platform line separator.
        assertEquals("Harbour Radio" + nl + nl + "Local Radio - Evening Show, Part 2", text(live, R.id.title_text));
        assertEquals(String.join(nl, "The stream is on the air", "Listeners: 3 (5 unique)", "Peak listeners: 7",
                "Most listeners allowed: 32", "Bitrate: 128 kbit/s"), text(live, R.id.shoutcast_text));
        // The live stream's dialog hides the artist field instead of showing it empty.
        assertEquals(View.GONE, live.findViewById(R.id.artist_text).getVisibility());
        assertEquals("The server's live stream.", text(live, R.id.description_text));
        // A stream whose status page gave nothing is not asked again, though it answers now.
        TestDevice.answer("/7.html", "");
        assertEquals(View.GONE, trackInfo(3).findViewById(R.id.shoutcast_text).getVisibility());
        TestDevice.answer("/7.html", "<html><body>1,1,1,1,1,1,Back</body></html>");
        // Even after a body is served, this lookup shows only the station name and no status
        // block.
        View silent = trackInfo(3);
        assertEquals("Harbour Radio", text(silent, R.id.title_text));
        assertEquals(View.GONE, silent.findViewById(R.id.shoutcast_text).getVisibility());
        // An asset that cannot be opened: a toast instead of the dialog.
        item(1).uri = "missing.wav";
        // The open dialog is closed first, so the checks below concern only the failed lookup on
        // row 1.
        closeTrackInfo();
        choose(1, "Track info");
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        // A failed lookup clears the showing flag and leaves no dialog under id 3.
        assertFalse(screen.showingTrackInfo);
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void s9_setAsAlarmSoundThroughBothPermissionPrompts() throws Exception {
        open(null);
        // The helper answers both permission prompts on the way to setting row 0 as the alarm
        // sound.
        chooseThroughBothPermissionPrompts(0, "Set as alarm sound");
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
        // The default alarm Uri must yield the exact bytes of the row 0 asset, so the sound is a
        // full copy of the file.
        try (InputStream copy = screen.getContentResolver().openInputStream(alarm);
             InputStream track = screen.getAssets().open("Audio586761/playlist_3/morning_bell.wav")) {
            assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void s10_shareATrack() throws Exception {
        open(null);
        choose(2, "Share");
        assertEquals("Listening to Tone over the Wire " + REMOTE, shared());
    }

    @Test
    public void s11_cacheActionsOnRows() throws Exception {
        open(null);
        AudioCacheService cache = TestDevice.service(AudioCacheService.class);
        choose(2, "Download");
        // The download runs apart from the test thread, so the test polls until the cache reports
        // it.
        TestDevice.waitFor(() -> cache.isDownloaded(REMOTE));
        assertTrue(new File(cache.getLocalPath(REMOTE)).exists());
        choose(2, "Delete download");
        // Either the file being gone or the entry no longer marked downloaded counts as deleted.
        TestDevice.waitFor(() -> !new File(cache.getLocalPath(REMOTE)).exists() || !cache.isDownloaded(REMOTE));
        // Download and play on row 4 ends with that row playing and its cache label reading
        // Downloaded.
        choose(4, "Download and play");
        TestDevice.waitFor(() -> player.isPlaying());
        assertEquals("Second Tone", player.getCurrentItem().title);
        assertEquals("Downloaded", text(row(4), R.id.row_cache_state));
        choose(0, "Play");
        assertEquals("First Light Bell", player.getCurrentItem().title);
        choose(0, "Pause");
        assertTrue(player.isPaused());
        // Play on a paused row resumes it rather than restarting it.
        choose(0, "Play");
        assertTrue(player.isPlaying());
        elapse(1500);
        // After 1.5 s of play, Play from the start brings the position back to 0, within 50 ms.
        choose(0, "Play from the start");
        assertEquals(0, player.getCurrentPosition(), 50);
        choose(0, "Stop");
        assertTrue(player.isStopped());
    }

    @Test
    public void s12_autoPlaysTheTrackTheLaunchNames() throws Exception {
        // The launch extra names row index 1, so the chime starts playing on open without a tap.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(player.isPlaying());
        assertEquals("Last Light Chime", player.getCurrentItem().title);
    }

    @Test
    public void anAssetTrackInfoLookupGoesOnAcrossRotation() throws Exception {
        open(null);
        // The helper opens track info for row 0 and rotates the screen while the lookup runs. The
        // dialog still ends up with the row's title.
        assertEquals("First Light Bell", text(trackInfoAcrossRotation(0), R.id.title_text));
    }

    @Test
    public void s13_stateKeptAcrossRotationAndThePlaylistAcrossRestart() throws Exception {
        open(null);
        tap(1);
        click(R.id.pause);
        // A track info dialog for row 2 is open while row 1 is paused, so rotation must keep both
        // states.
        trackInfo(2);
        recreate();
        // After recreate, the dialog is shown again for row 2 and the controls still name row 1.
        assertEquals("Tone over the Wire", text(latestDialog(), R.id.title_text));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Last Light Chime", shown(R.id.track_title));
        // Pausing and stopping the activity, then settling, leaves the playlist saved. Read back,
        // its current index is 1, the tapped row.
        controller.pause().stop();
        TestDevice.settle();
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(screen, "Audio586761_playlist.json");
        assertEquals(1, saved.toPlaylist(screen).getCurrentIndex());
        // After the activity restarts, row 1 is highlighted again from the saved index.
        controller.restart().resume();
        TestDevice.settle();
        assertTrue(row(1).isActivated());
    }
}
