/*
 * Drives the Audio586756 screen under Robolectric through the user jobs S1 to S13, then through
 * edge cases such as rotation, restarts, denied permissions and servers that answer nothing. Each
 * test begins with open, optionally with a launch intent, and checks results through the screen's
 * views, its player, toasts, dialogs and the shared AudioCacheService. Remote tracks and the
 * stream status page come from the local server on the port handed to the base class. Many steps
 * finish background work with TestDevice.settle or waitFor before asserting, so the assertions
 * depend on that order.
 */
package com.elravia.super_music_abdelhadi_blkhiyate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/** The screen jobs S1-S13 on Audio586756 opened from its launcher entry, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class Audio586756Test extends TestDevice.ScreenTest<Audio586756> {
    /**
     * Same host and port as the constructor's server, so the remote track is served locally; its
     * last path segment, remote_tone.wav, names copied and cached files.
     */
    private static final String REMOTE = "http://127.0.0.1:38756/Audio586756/remote_tone.wav";

    public Audio586756Test() {
        super(Audio586756.class, 38756);
    }

    @Test
    public void s1_opensWithItsPlaylistExpandedFromTheArraysAndSaved() throws Exception {
        open(null);
        // The five titles come in array order; the file check shows that expanding the list also
        // saved it.
        assertEquals(List.of("Morning Bell", "Evening Chime", "Remote Tone", "Local Radio", "Second Tone"), titles());
        assertTrue(screen.getFileStreamPath("Audio586756_playlist.json").exists());
        assertEquals("Audio 586756", screen.getTitle().toString());
    }

    @Test
    public void s2_aTappedRowPlaysAndTheControlsFollow() throws Exception {
        open(null);
        tap(1);
        assertTrue(player.isPlaying());
        assertEquals("Evening Chime", player.getCurrentItem().title);
        assertEquals("Evening Chime", shown(R.id.track_title));
        // The track lasts three seconds: 3000 ms is 3 s with no hours, formatted "0:03"; after
        // elapse(1000) the same rule gives "0:01", and the seek bar counts milliseconds, within
        // 50.
        assertEquals("0:03", shown(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(row(1).isActivated());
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
        int before = elapsed.getVisibility();
        elapse(500);
        // The elapsed time blinks while paused, so its visibility must change within 500 ms; after
        // resuming it must stay visible.
        assertTrue(before != elapsed.getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        elapse(1000);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
    }

    @Test
    public void s4_nextAndPreviousSkipWhilePlayingThisListElseMoveTheHighlight() throws Exception {
        open(null);
        // With this screen's list in the player, next and prev move the player itself.
        click(R.id.next);
        assertEquals("Evening Chime", player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning Bell", player.getCurrentItem().title);
        TestDevice.chooseInOptionsMenu(screen, R.id.stop);
        // Once the player holds another screen's list, next only moves this screen's highlight and
        // the player stays stopped.
        player.setPlaylist(new Playlist.PlaylistBuilder("Audio586758/playlist_1", "Another screen's").build());
        click(R.id.next);
        assertTrue(row(1).isActivated());
        assertTrue(player.isStopped());
    }

    @Test
    public void s5_draggingTheBarSeeks() throws Exception {
        open(null);
        tap(0);
        // Two thirds of the three-second bar seeks to about 2000 ms, shown as "0:02".
        dragSeekBarTo(2 / 3f);
        assertEquals(2000, player.getCurrentPosition(), 100);
        assertEquals("0:02", shown(R.id.time_current));
    }

    @Test
    public void s6_shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossLaunches() throws Exception {
        open(null);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Each tap on the repeat indicator moves one step, first to the current song and then to
        // all songs; the menu then picks single again before the screen is destroyed.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        TestDevice.chooseInOptionsMenu(screen, R.id.repeat_mode_single);
        controller.pause().stop().destroy();
        open(null);
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        // After a full destroy and reopen, the checked menu items show that both modes came back
        // from stored settings.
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
        assertEquals("Listening to Morning Bell", shared());
        TestDevice.chooseInOptionsMenu(screen, R.id.stop);
        assertTrue(player.isStopped());
        Menu menu = shadowOf(screen).getOptionsMenu();
        menu.performIdentifierAction(R.id.refresh, 0);
        // While the list reloads, the refresh item shows an action view; it is cleared once
        // loading settles, and the list still has five tracks.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        TestDevice.settle();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(5, titles().size());
        TestDevice.chooseInOptionsMenu(screen, R.id.goto_current_track);
        // Stop leaves no current track, so going to it only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void s8_trackInfoOfAssetRemoteAndLiveStreamTracks() throws Exception {
        open(null);
        View asset = trackInfo(0);
        // An asset track shows tags read from the file together with the description from the
        // arrays.
        assertEquals(List.of("Morning Bell", "Test Ringers", "Short Sounds", "2024", "A bell from the app's own files."),
                List.of(text(asset, R.id.title_text), text(asset, R.id.artist_text), text(asset, R.id.album_text),
                        text(asset, R.id.year_text), text(asset, R.id.description_text)));
        View remote = trackInfo(2);
        assertEquals("Local Server", text(remote, R.id.artist_text));
        assertEquals("2022", text(remote, R.id.year_text));
        View live = trackInfo(3);
        String nl = System.lineSeparator();
        // StreamInfoTask splits the status page into at most seven fields, so the comma inside
        // "Local Radio - Evening Show, Part 2" stays in the song title; the numbers fill the
        // listener, peak, maximum and bitrate lines below.
        assertEquals("Local Radio" + nl + nl + "Local Radio - Evening Show, Part 2", text(live, R.id.title_text));
        assertEquals(String.join(nl, "The stream is on the air", "Listeners: 3 (5 unique)", "Peak listeners: 7",
                "Most listeners allowed: 32", "Bitrate: 128 kbit/s"), text(live, R.id.shoutcast_text));
        assertEquals(View.GONE, live.findViewById(R.id.artist_text).getVisibility());
        assertEquals("The server's live stream.", text(live, R.id.description_text));
    }

    @Test
    public void s9_setAsAlarmSoundThroughBothPermissionPrompts() throws Exception {
        open(null);
        // Goes through the write-settings prompt and the storage permission prompt, then checks
        // that the alarm sound is a byte-for-byte copy of the asset.
        chooseThroughBothPermissionPrompts(0, "Set as alarm sound");
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
        try (InputStream copy = screen.getContentResolver().openInputStream(alarm);
             InputStream track = screen.getAssets().open("Audio586756/playlist_0/morning_bell.wav")) {
            assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void s10_shareATrack() throws Exception {
        open(null);
        choose(2, "Share");
        // A remote track's share text ends with its URL.
        assertEquals("Listening to Remote Tone " + REMOTE, shared());
    }

    @Test
    public void s11_cacheActionsOnRows() throws Exception {
        open(null);
        AudioCacheService cache = TestDevice.service(AudioCacheService.class);
        choose(2, "Download");
        // The download runs in the cache service, so the test waits until the service marks it
        // done and its file exists.
        TestDevice.waitFor(() -> cache.isDownloaded(REMOTE));
        assertTrue(new File(cache.getLocalPath(REMOTE)).exists());
        tap(2);
        // A downloaded track is played from its local file, and after the download is deleted the
        // player uses the URL again.
        assertEquals(DataSource.toDataSource(cache.getLocalPath(REMOTE)), playerSource());
        choose(2, "Stop");
        choose(2, "Delete download");
        TestDevice.waitFor(() -> !new File(cache.getLocalPath(REMOTE)).exists() || !cache.isDownloaded(REMOTE));
        tap(2);
        assertEquals(DataSource.toDataSource(REMOTE), playerSource());
        choose(0, "Play");
        assertEquals("Morning Bell", player.getCurrentItem().title);
        choose(0, "Pause");
        assertTrue(player.isPaused());
        choose(0, "Play");
        assertTrue(player.isPlaying());
        elapse(1500);
        choose(0, "Play from the start");
        assertEquals(0, player.getCurrentPosition(), 50);
        choose(0, "Stop");
        assertTrue(player.isStopped());
        // Download and play finishes in the background, so the test waits for playback before
        // checking that it plays from the new local file.
        choose(4, "Download and play");
        TestDevice.waitFor(() -> player.isPlaying());
        assertEquals("Second Tone", player.getCurrentItem().title);
        assertEquals(DataSource.toDataSource(cache.getLocalPath(item(4).uri)), playerSource());
        assertEquals("Downloaded", text(row(4), R.id.row_cache_state));
        // Reopened, the screen connects to the cache again and syncs the rows: the download keeps
        // its mark, and the track playing from its file is recorded as playing, not streaming.
        controller.pause().stop();
        // Restarting the screen reconnects it to the cache; syncTask must finish and the main
        // thread settle before the rows and cache states are read.
        controller.restart().resume();
        TestDevice.waitFor(() -> {
            AsyncTask<?, ?, ?> sync = ReflectionHelpers.getField(screen, "syncTask");
            return sync != null && sync.getStatus() == AsyncTask.Status.FINISHED;
        });
        TestDevice.settle();
        assertTrue(cache.getCacheItem(item(4).uri).cached);
        // The track keeps its cached flag with state PLAYING, and PlaylistAdapter checks the flag
        // first, so the row still reads Downloaded.
        assertEquals(CacheItem.CacheState.PLAYING, cache.getCacheItem(item(4).uri).state);
        assertEquals("Downloaded", text(row(4), R.id.row_cache_state));
    }

    private DataSource playerSource() {
        // Reads the player's private MediaPlayer field to see which data source it was given.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "player")).getDataSource();
    }

    @Test
    public void s12_autoPlaysTheTrackTheLaunchNames() throws Exception {
        // The AutoPlayTrack extra names index 1, so launching plays the second track at once.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(player.isPlaying());
        assertEquals("Evening Chime", player.getCurrentItem().title);
    }

    @Test
    public void s13_stateKeptAcrossRotationAndThePlaylistAcrossRestart() throws Exception {
        open(null);
        click(R.id.next);
        trackInfo(2);
        // The track-info dialog and current track must survive recreation of the activity.
        recreate();
        assertEquals("Remote Tone", text(latestDialog(), R.id.title_text));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Evening Chime", shown(R.id.track_title));
        PlaylistAdapter adapter = adapter();
        AudioItem shownBefore = adapter.getItem(1);
        controller.pause().stop();
        TestDevice.settle();
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(screen, "Audio586756_playlist.json");
        // Stopping saves the list with index 1 current, so it can be restored after the restart.
        assertEquals(1, saved.toPlaylist(screen).getCurrentIndex());
        controller.restart().resume();
        TestDevice.settle();
        // After the restart the adapter holds newly loaded items, not the objects from before, yet
        // row 1 is still marked current.
        assertTrue(shownBefore != adapter.getItem(1));
        assertTrue(row(1).isActivated());
    }

    @Test
    public void anAssetTrackInfoLookupGoesOnAcrossRotation() throws Exception {
        open(null);
        // A tag lookup started before a rotation still fills the dialog afterwards.
        assertEquals("Morning Bell", text(trackInfoAcrossRotation(0), R.id.title_text));
    }

    @Test
    public void theLaunchTrackIsNotPlayedAgainAfterARotation() throws Exception {
        open(new Intent().putExtra("AutoPlayTrack", 1));
        TestDevice.chooseInOptionsMenu(screen, R.id.stop);
        recreate();
        // Recreation must not apply the launch extra again, so the player stays stopped.
        assertTrue(player.isStopped());
    }

    @Test
    public void aSoundAskedForBeforeARotationIsSetAfterIt() throws Exception {
        open(null);
        // Write-settings access is denied, so choosing the sound opens the explanation dialog, and
        // its positive button starts the settings screen for a result.
        setWriteSettingsMode(AppOpsManager.MODE_ERRORED);
        choose(0, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.settle();
        int request = shadowOf(screen).getNextStartedActivityForResult().requestCode;
        recreate();
        setWriteSettingsMode(AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The result reaches the recreated screen, which must still remember which sound was asked
        // for.
        screen.onActivityResult(request, Activity.RESULT_OK, null);
        TestDevice.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aBusyStatusLeftByAProcessThatDiedDoesNotKeepTheListFromLoading() throws Exception {
        // EXPANDING is a busy status; left behind in preferences, it must not stop the list from
        // loading on open.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        open(null);
        assertEquals(5, titles().size());
    }

    @Test
    public void theShareTextNamesWhatIsKnownOfTheTrack() throws Exception {
        open(null);
        item(0).artist = "Ann";
        item(0).year = "1999";
        choose(0, "Share");
        // Known artist and year go in parentheses after the title; with an empty title only the
        // URL is shared.
        assertEquals("Listening to Morning Bell (Ann, 1999)", shared());
        item(2).title = "";
        choose(2, "Share");
        assertEquals("Listening to " + REMOTE, shared());
    }

    @Test
    public void aStreamWhoseStatusPageAnsweredNothingIsNotAskedAgain() throws Exception {
        open(null);
        // A null answer makes the status page give nothing, so no stream info is shown.
        TestDevice.answer("/7.html", null);
        View first = trackInfo(3);
        assertEquals("Local Radio", text(first, R.id.title_text));
        assertEquals(View.GONE, first.findViewById(R.id.shoutcast_text).getVisibility());
        // This page would parse into seven fields, yet the info stays hidden because the stream is
        // not asked a second time.
        TestDevice.answer("/7.html", "<html><body>1,1,1,9,1,64,Back</body></html>");
        View second = trackInfo(3);
        assertEquals(View.GONE, second.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsNoTrackInfo() throws Exception {
        open(null);
        // An asset that cannot be opened makes the tag reader return only nulls, and the screen
        // then shows no track-info dialog.
        item(1).uri = "missing.wav";
        choose(1, "Track info");
        assertFalse(screen.showingTrackInfo);
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void noSoundIsSetWhenAPromptIsDeclinedOrForALiveStream() throws Exception {
        open(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        choose(3, "Set as alarm sound");
        // A live stream is refused with a toast before any permission is asked for.
        assertEquals("A live stream cannot be the alarm sound.", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        choose(0, "Set as notification sound");
        // Answers the storage request with a denial; no notification sound may be set.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{-1});
        TestDevice.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        setWriteSettingsMode(AppOpsManager.MODE_ERRORED);
        shadowOf(screen).clearNextStartedActivities();
        choose(0, "Set as notification sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestDevice.settle();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aTrackTheServerDoesNotHaveIsNotSetAsASound() throws Exception {
        open(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // With the server not sending the file, SetRingtoneService fails while opening it, before
        // any MediaStore entry exists, so neither default gets set.
        TestDevice.answer("/Audio586756/remote_tone.wav", null);
        choose(2, "Set as ringtone");
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        choose(2, "Set as notification sound");
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }
}
