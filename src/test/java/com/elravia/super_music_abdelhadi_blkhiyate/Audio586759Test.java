/*
 * Drives the Audio586759 screen under Robolectric and checks playback, seeking, modes, menus,
 * track info, caching, rotation and restart against the shared player, views and toasts. Each test
 * calls open itself, since there is no @Before. Expectations here are mostly literal English
 * strings. Track info is compared field by field, with null for fields the dialog leaves out.
 * Tests that reopen or restart the screen first pause and stop the controller, so saving and
 * syncing happen in that order.
 */
package com.elravia.super_music_abdelhadi_blkhiyate;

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
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/** The screen jobs S1-S13 on Audio586759, opened from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio586759Test extends TestDevice.ScreenTest<Audio586759> {
    /**
     * The prefix must match the port given to super, because shared texts and cache keys are
     * compared against it.
     */
    private static final String SERVER = "http://127.0.0.1:38759/";

    public Audio586759Test() {
        super(Audio586759.class, 38759);
    }

    @Test
    public void s1_opensWithItsPlaylistExpandedAndSaved() throws Exception {
        open(null);
        assertEquals(List.of("Bell at Dawn", "Chime at Dusk", "Tone from Afar", "Night Radio", "Second Tone"), titles());
        assertEquals("Audio 586759", screen.getTitle().toString());
        assertTrue(screen.getFileStreamPath("Audio586759_playlist.json").exists());
    }

    @Test
    public void s2_aTappedRowPlaysAndTheControlsFollow() throws Exception {
        open(null);
        tap(2);
        assertTrue(player.isPlaying());
        assertEquals("Tone from Afar", shown(R.id.track_title));
        // The total shown is row 2's duration, and the elapsed time then advances with elapse.
        assertEquals("0:03", shown(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        elapse(1000);
        assertEquals("0:01", shown(R.id.time_current));
        // Bar progress follows the elapsed milliseconds within a 50 ms tolerance.
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 50);
    }

    @Test
    public void s3_pauseBlinksTheElapsedTimeAndPlayResumes() throws Exception {
        open(null);
        tap(0);
        click(R.id.pause);
        assertTrue(player.isPaused());
        View elapsed = screen.findViewById(R.id.time_current);
        int before = elapsed.getVisibility();
        elapse(500);
        // Comparing against the visibility right after pause checks the blink whichever phase it
        // starts in.
        assertTrue(before != elapsed.getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, elapsed.getVisibility());
    }

    @Test
    public void s4_nextAndPreviousSkipInTheServiceHoldingThisListElseMoveTheHighlight() throws Exception {
        open(null);
        // Without a tap, next still skips in the service, from row 0's track to row 1's, so the
        // opened list is the one the service holds.
        click(R.id.next);
        assertEquals("Chime at Dusk", player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Bell at Dawn", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
        // The service holds another screen's list: the buttons move this list's highlight only.
        player.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        click(R.id.next);
        click(R.id.next);
        // Two nexts move the highlight from row 0 to row 2, while the service keeps playing Bell
        // at Dawn.
        assertTrue(row(2).isActivated());
        assertEquals("Bell at Dawn", player.getCurrentItem().title);
    }

    @Test
    public void s5_draggingTheBarSeeks() throws Exception {
        open(null);
        tap(1);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A real down, move and up drag runs from the left padding to the middle of the bar. A
        // progress above 1000 ms proves it moved, and the player's position must match within 50
        // ms.
        float y = bar.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        TestDevice.settle();
        assertEquals(bar.getProgress(), player.getCurrentPosition(), 50);
        assertTrue(bar.getProgress() > 1000);
        assertEquals(TimeFormatter.format(bar.getProgress()), shown(R.id.time_current));
    }

    @Test
    public void s6_shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossLaunches() throws Exception {
        open(null);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        TestDevice.chooseInOptionsMenu(screen, R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        open(null);
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Calling onPrepareOptionsMenu makes the checked items reflect the modes restored after
        // the relaunch.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }

    @Test
    public void s7_optionsMenuSharesStopsRefreshesAndGoesToTheCurrentTrack() throws Exception {
        open(null);
        tap(3);
        TestDevice.chooseInOptionsMenu(screen, R.id.share);
        assertEquals("Listening to Night Radio " + SERVER + "live", shared());
        TestDevice.chooseInOptionsMenu(screen, R.id.stop);
        assertTrue(player.isStopped());
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Performing the refresh directly exposes its action view before settle; after settle it
        // is cleared.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        TestDevice.settle();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        TestDevice.chooseInOptionsMenu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void s8_trackInfoOfAssetRemoteAndLiveTracksAndOfAStreamThatAnsweredNothing() throws Exception {
        open(null);
        // Six fields in dialog order. The fifth is null for assets and remote files and only holds
        // status text for a live stream.
        assertEquals(Arrays.asList("Bell at Dawn", "Test Ringers", "Short Sounds", "2024", null, "A bell shipped with the app."), trackInfoFields(trackInfo(0)));
        assertEquals(Arrays.asList("Tone from Afar", "Local Server", "Served Sounds", "2022", null, "A tone the server hands out."), trackInfoFields(trackInfo(2)));
        // System.lineSeparator is used so the joined expected text matches what the dialog builds
        // on this platform.
        String nl = System.lineSeparator();
        // For the live stream, the first field joins the list title and the stream title with two
        // line separators, fields two to four are null, and the fifth is the status lines joined
        // by line separators.
        assertEquals(Arrays.asList("Night Radio" + nl + nl + "Local Radio - Evening Show, Part 2", null, null, null,
                String.join(nl, "The stream is on the air", "Listeners: 3 (5 unique)", "Peak listeners: 7",
                        "Most listeners allowed: 32", "Bitrate: 128 kbit/s"), "The server's live stream."), trackInfoFields(trackInfo(3)));
        // A stream whose status page answers nothing shows what the list knows, and is not asked again.
        List<String> plain = Arrays.asList("Night Radio", null, null, null, null, "The server's live stream.");
        TestDevice.answer("/7.html", "");
        assertEquals(plain, trackInfoFields(trackInfo(3)));
        TestDevice.answer("/7.html", "1,1,1,1,1,64,Back again");
        assertEquals(plain, trackInfoFields(trackInfo(3)));
        // An asset that cannot be opened gives a toast in place of the dialog.
        item(1).uri = "missing.wav";
        // Closing the previous dialog makes showingTrackInfo start false, so the final check
        // reflects this failed lookup alone.
        closeTrackInfo();
        choose(1, "Track info");
        // The toast names the list title of the row whose asset could not be opened.
        assertEquals("Error getting track info for Chime at Dusk", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void s9_setAsNotificationSoundThroughBothPermissionPrompts() throws Exception {
        open(null);
        chooseThroughBothPermissionPrompts(1, "Set as notification sound");
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream copy = screen.getContentResolver().openInputStream(sound)) {
            // The notification sound is a full copy of row 1's asset: its byte count equals the
            // asset's length.
            assertEquals(screen.getAssets().openFd("Audio586759/playlist_2/evening_chime.wav").getLength(), copy.readAllBytes().length);
        }
    }

    @Test
    public void s10_shareATrack() throws Exception {
        open(null);
        choose(4, "Share");
        // Row 4's URI lies under the Audio586756 folder on this screen's server.
        assertEquals("Listening to Second Tone " + SERVER + "Audio586756/second_tone.wav", shared());
    }

    @Test
    public void s11_cacheActionsOnRows() throws Exception {
        open(null);
        AudioCacheService cache = TestDevice.service(AudioCacheService.class);
        String remote = SERVER + "Audio586756/remote_tone.wav";
        choose(2, "Download");
        // Download and delete finish off the main thread, so each is polled until the cache
        // reports the new state.
        TestDevice.waitFor(() -> cache.isDownloaded(remote));
        choose(2, "Delete download");
        TestDevice.waitFor(() -> !cache.isDownloaded(remote));
        choose(4, "Download and play");
        TestDevice.waitFor(() -> player.isPlaying());
        assertEquals("Second Tone", player.getCurrentItem().title);
        // The row shows the cache state once its download completes.
        assertEquals("Downloaded", text(row(4), R.id.row_cache_state));
        choose(4, "Pause");
        assertTrue(player.isPaused());
        choose(4, "Play");
        elapse(1500);
        choose(4, "Play from the start");
        // After 1500 ms of play, "Play from the start" returns the position to 0, within 50 ms.
        assertEquals(0, player.getCurrentPosition(), 50);
        choose(4, "Stop");
        assertTrue(player.isStopped());
        choose(0, "Play");
        assertEquals("Bell at Dawn", player.getCurrentItem().title);
        // A download whose file is gone loses its mark when the screen next syncs with the cache.
        String second = SERVER + "Audio586756/second_tone.wav";
        // Removing the local file behind a cached entry sets up the stale-mark case.
        assertTrue(new File(cache.getLocalPath(second)).delete());
        controller.pause().stop();
        controller.restart().resume();
        // The restart and resume sync with the cache and clear the cached flag, after which the
        // row offers Download again.
        TestDevice.waitFor(() -> !cache.getCacheItem(second).cached);
        choose(4, "Download");
    }

    @Test
    public void s12_autoPlaysTheTrackTheLaunchNames() throws Exception {
        // AutoPlayTrack 2 names the third row, which plays as soon as the screen opens.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(player.isPlaying());
        assertEquals("Tone from Afar", player.getCurrentItem().title);
    }

    @Test
    public void anAssetTrackInfoLookupGoesOnAcrossRotation() throws Exception {
        open(null);
        assertEquals("Bell at Dawn", text(trackInfoAcrossRotation(0), R.id.title_text));
    }

    @Test
    public void s13_stateKeptAcrossRotationAndThePlaylistAcrossRestart() throws Exception {
        open(null);
        tap(1);
        trackInfo(3);
        recreate();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The live stream's dialog survives rotation; its title starts with the list title,
        // followed by the stream's own title.
        assertTrue(text(latestDialog(), R.id.title_text).startsWith("Night Radio"));
        assertEquals("Chime at Dusk", shown(R.id.track_title));
        controller.pause().stop();
        TestDevice.settle();
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(screen, "Audio586759_playlist.json");
        // Stopping saved the list with the tapped row 1 as its current index.
        assertEquals(1, saved.toPlaylist(screen).getCurrentIndex());
        // Clearing the service's list makes the restarted screen take its rows and highlight from
        // the saved file alone.
        player.setPlaylist(null);
        controller.restart().resume();
        TestDevice.settle();
        assertTrue(row(1).isActivated());
        assertEquals(5, rows().getChildCount());
    }
}
