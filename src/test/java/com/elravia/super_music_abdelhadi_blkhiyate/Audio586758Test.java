/*
 * Drives the Audio586758 screen under Robolectric through the base class's helpers (tap, click,
 * choose, elapse, settle) and checks the results against the shared player, the views, toasts and
 * the saved playlist file. A local server on the port given to the base constructor answers for
 * the remote tracks, the playlist and the stream status page. Every test starts from the screen
 * opened by the @Before method with no launch intent. Tests that need a fresh launch first run
 * pause, stop and destroy on the controller, and only then call open again.
 */
package com.elravia.super_music_abdelhadi_blkhiyate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** The screen jobs S1-S13 on Audio586758, opened from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio586758Test extends TestDevice.ScreenTest<Audio586758> {
    /**
     * The port here must equal the one passed to super below, since the expected shared texts and
     * cache keys are built from this prefix.
     */
    private static final String SERVER = "http://127.0.0.1:38756/";

    public Audio586758Test() {
        super(Audio586758.class, 38756);
    }

    @Before
    public void open() throws Exception {
        // A null intent carries no AutoPlayTrack extra, so nothing starts playing until a test
        // taps or clicks.
        open(null);
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /** The lines the track info dialog shows, title first. */
    private static List<String> shownLines(View trackInfo) {
        // Copying first lets removeIf work whatever list type trackInfoFields returns. Dropping
        // the nulls leaves only the fields the dialog fills, so an asset's info compares as five
        // strings.
        List<String> lines = new ArrayList<>(trackInfoFields(trackInfo));
        lines.removeIf(Objects::isNull);
        return lines;
    }

    @Test
    public void s1_opensWithItsListExpandedFromTheServerAndSaved() {
        // The saved JSON file shows that the expanded five-row list was written out right after
        // opening, before any playback.
        assertEquals(List.of("Bell", "Chime", "Server Tone", "Radio", "Listed Tone"), titles());
        assertTrue(screen.getFileStreamPath("Audio586758_playlist.json").exists());
        assertEquals(screen.getString(R.string.no_track), shown(R.id.track_title));
    }

    @Test
    public void s2_tappingARowPlaysItAndTheControlsFollow() {
        tap(1);
        assertTrue(player.isPlaying());
        assertEquals("Chime", player.getCurrentItem().title);
        assertEquals("Chime", shown(R.id.track_title));
        // Both the total-time text and the seek bar's max come from the player's duration, so bar
        // progress is in milliseconds.
        assertEquals(TimeFormatter.format(player.getDuration()), shown(R.id.time_total));
        assertEquals(player.getDuration(), ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // 1000 ms elapsed shows as "0:01" in m:ss form.
        elapse(1000);
        assertEquals("0:01", shown(R.id.time_current));
    }

    @Test
    public void s3_pauseBlinksTheTimeAndPlayResumes() {
        tap(0);
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Right after pause the elapsed time is hidden, and 500 ms later it is back, which is one
        // blink phase.
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        elapse(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // 1500 ms is three 500 ms phases, an odd count, so a blink still running after play would
        // leave the view invisible here.
        elapse(1500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void s4_nextAndPreviousSkipInTheServiceOrMoveTheRow() {
        tap(0);
        // While the service holds this list, next and prev change the playing track itself.
        click(R.id.next);
        assertEquals("Chime", player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Bell", player.getCurrentItem().title);
        // Once the service plays another list, the buttons move this list's highlighted row.
        player.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        click(R.id.next);
        // With another list in the service, next only moves the highlight from row 0 to row 1.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void s5_draggingTheBarSeeks() {
        tap(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true; 2000 is in milliseconds because the
        // bar's max is the duration. settle lets the seek reach the player.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        TestDevice.settle();
        assertEquals(2000, player.getCurrentPosition());
        assertEquals("0:02", shown(R.id.time_current));
    }

    @Test
    public void s6_shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        TestDevice.chooseInOptionsMenu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        TestDevice.chooseInOptionsMenu(screen, R.id.shuffle_mode_off);
        // The full teardown followed by open builds a new activity, so the checked menu items
        // below can only come from kept settings.
        controller.pause().stop().destroy();
        open(null);
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void s7_optionsMenuStopsSharesRefreshesAndFindsTheTrack() {
        tap(3);
        TestDevice.chooseInOptionsMenu(screen, R.id.share);
        // Row 3 is the live stream, whose URI is the server's "live" path.
        assertEquals("Listening to Radio " + SERVER + "live", shared());
        TestDevice.chooseInOptionsMenu(screen, R.id.stop);
        assertTrue(player.isStopped());
        // performIdentifierAction is used instead of chooseInOptionsMenu so the spinner action
        // view can be seen before settle; it is gone once the refresh ends.
        shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
        TestDevice.settle();
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
        // The refresh leaves five rows, not a doubled list.
        assertEquals(5, titles().size());
        TestDevice.chooseInOptionsMenu(screen, R.id.goto_current_track);
        // After stop there is no current track to scroll to, so only a toast appears.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void s8_trackInfoForAnAssetARemoteFileAndALiveStream() {
        // The dialog shows the title read for the track, "Morning Bell", not the row title "Bell".
        assertEquals(List.of("Morning Bell", "Test Ringers", "Short Sounds", "2024", "A bell shipped with the app."), shownLines(trackInfo(0)));
        assertEquals(List.of("Second Tone", "Local Server", "Served Sounds", "2021", "A tone listed by the server's playlist."), shownLines(trackInfo(4)));
        List<String> stream = shownLines(trackInfo(3));
        // A live stream's first line joins the list title and the stream's current title with a
        // blank line. The second line holds the bitrate and listener counts, formatted through the
        // same string resources.
        assertEquals("Radio\n\nLocal Radio - Evening Show, Part 2", stream.get(0));
        assertTrue(stream.get(1).contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertTrue(stream.get(1).contains(screen.getString(R.string.metadata_current_listeners, 3, 5)));
    }

    @Test
    public void s8_aStreamThatAnsweredNothingIsNotAskedAgain() {
        // An empty status page makes the dialog fall back to the list's own fields.
        TestDevice.answer("/7.html", "");
        assertEquals(List.of("Radio", "The live stream of the server."), shownLines(trackInfo(3)));
        TestDevice.answer("/7.html", "<html><body>1,1,1,1,1,64,Back</body></html>");
        // The later, non-empty answer is not shown, because a stream that answered nothing is not
        // queried again.
        assertEquals(List.of("Radio", "The live stream of the server."), shownLines(trackInfo(3)));
    }

    @Test
    public void s9_notificationSoundThroughBothPermissionPrompts() {
        chooseThroughBothPermissionPrompts(1, screen.getString(R.string.audio_context_menu_notification_sound));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void s10_sharingARow() {
        choose(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Server Tone " + SERVER + "Audio586758/remote_tone.wav", shared());
    }

    @Test
    public void s11_cacheActionsFromTheRowMenu() {
        AudioCacheService cache = TestDevice.service(AudioCacheService.class);
        String uri = SERVER + "Audio586758/remote_tone.wav";
        choose(2, R.string.audio_context_menu_download_and_play);
        // Download and play finishes off the main thread, so the test polls until playback starts.
        TestDevice.waitFor(() -> player.isPlaying());
        assertTrue(cache.getCacheItem(uri).cached);
        assertEquals("Server Tone", player.getCurrentItem().title);
        choose(2, R.string.audio_context_menu_pause);
        assertTrue(player.isPaused());
        choose(2, R.string.audio_context_menu_stop);
        assertTrue(player.isStopped());
        choose(2, R.string.audio_context_menu_delete_download);
        // Deleting the download clears the cache item's cached flag for the same URI.
        assertFalse(cache.getCacheItem(uri).cached);
        choose(4, R.string.audio_context_menu_play);
        assertEquals("Listed Tone", player.getCurrentItem().title);
    }

    @Test
    public void s12_theLaunchExtraPlaysItsTrack() throws Exception {
        controller.pause().stop().destroy();
        // AutoPlayTrack 1 names the second row, Chime, which starts as soon as the screen opens.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(player.isPlaying());
        assertEquals("Chime", player.getCurrentItem().title);
    }

    @Test
    public void anAssetTrackInfoLookupGoesOnAcrossRotation() {
        // The asset lookup started before rotation still delivers its result to the dialog shown
        // afterwards.
        assertEquals("Morning Bell", shownLines(trackInfoAcrossRotation(0)).get(0));
    }

    @Test
    public void s13_rotationKeepsTheDialogAndStatusAndRestartReloadsTheSavedList() {
        tap(1);
        trackInfo(0);
        recreate();
        // The dialog opened before recreate is shown again with the same info.
        assertEquals("Morning Bell", shownLines(latestDialog()).get(0));
        assertEquals("Chime", shown(R.id.track_title));
        // Deleting the file before stopping shows that stopping the screen writes the list again.
        screen.getFileStreamPath("Audio586758_playlist.json").delete();
        controller.pause().stop();
        TestDevice.settle();
        assertTrue(screen.getFileStreamPath("Audio586758_playlist.json").exists());
        PlaylistAdapter adapter = adapter();
        AudioItem shownBefore = adapter.getItem(0);
        controller.restart();
        TestDevice.settle();
        // After restart the adapter holds new AudioItem objects with the same titles, so the list
        // was reloaded from the saved file.
        assertNotSame(shownBefore, adapter.getItem(0));
        assertEquals(List.of("Bell", "Chime", "Server Tone", "Radio", "Listed Tone"), titles());
    }
}
