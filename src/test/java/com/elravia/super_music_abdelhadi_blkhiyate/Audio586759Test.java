package com.elravia.super_music_abdelhadi_blkhiyate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screen jobs S1-S13 on Audio586759, opened from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio586759Test {
    private static final String SERVER = "http://127.0.0.1:38759/";

    private ActivityController<Audio586759> controller;
    private Audio586759 screen;
    private AudioService player;

    @Before
    public void serve() throws Exception {
        TestDevice.serve(38759);
    }

    private void open(Intent extras) throws Exception {
        controller = TestDevice.launch(Audio586759.class, extras);
        screen = controller.get();
        player = TestDevice.service(AudioService.class);
    }

    private View row(int index) {
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    private void tap(View view) {
        view.performClick();
        TestDevice.settle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String shown(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The track info dialog's title, artist, album, year, stream status and description. */
    private List<String> trackInfo(int index) {
        TestDevice.chooseInContextMenu(row(index), "Track info");
        TestDevice.waitFor(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<String> fields = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            fields.add(dialog.findViewById(id).getVisibility() == View.VISIBLE ? text(dialog, id) : null);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.settle();
        // Robolectric prepares a managed dialog only when it makes it: dropped, it is made anew.
        screen.removeDialog(2);
        return fields;
    }

    private String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void s1_opensWithItsPlaylistExpandedAndSaved() throws Exception {
        open(null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            titles.add(text(row(i), R.id.row_title));
        }
        assertEquals(List.of("Bell at Dawn", "Chime at Dusk", "Tone from Afar", "Night Radio", "Second Tone"), titles);
        assertEquals("Audio 586759", screen.getTitle().toString());
        assertTrue(screen.getFileStreamPath("Audio586759_playlist.json").exists());
    }

    @Test
    public void s2_aTappedRowPlaysAndTheControlsFollow() throws Exception {
        open(null);
        tap(row(2));
        assertTrue(player.isPlaying());
        assertEquals("Tone from Afar", shown(R.id.track_title));
        assertEquals("0:03", shown(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", shown(R.id.time_current));
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 50);
    }

    @Test
    public void s3_pauseBlinksTheElapsedTimeAndPlayResumes() throws Exception {
        open(null);
        tap(row(0));
        tap(screen.findViewById(R.id.pause));
        assertTrue(player.isPaused());
        View elapsed = screen.findViewById(R.id.time_current);
        int before = elapsed.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != elapsed.getVisibility());
        tap(screen.findViewById(R.id.play));
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, elapsed.getVisibility());
    }

    @Test
    public void s4_nextAndPreviousSkipInTheServiceHoldingThisListElseMoveTheHighlight() throws Exception {
        open(null);
        tap(screen.findViewById(R.id.next));
        assertEquals("Chime at Dusk", player.getCurrentItem().title);
        tap(screen.findViewById(R.id.prev));
        assertEquals("Bell at Dawn", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
        // The service holds another screen's list: the buttons move this list's highlight only.
        player.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        tap(screen.findViewById(R.id.next));
        tap(screen.findViewById(R.id.next));
        assertTrue(row(2).isActivated());
        assertEquals("Bell at Dawn", player.getCurrentItem().title);
    }

    @Test
    public void s5_draggingTheBarSeeks() throws Exception {
        open(null);
        tap(row(1));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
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
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        TestDevice.chooseInOptionsMenu(screen, R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        open(null);
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }

    @Test
    public void s7_optionsMenuSharesStopsRefreshesAndGoesToTheCurrentTrack() throws Exception {
        open(null);
        tap(row(3));
        TestDevice.chooseInOptionsMenu(screen, R.id.share);
        assertEquals("Listening to Night Radio " + SERVER + "live", shared());
        TestDevice.chooseInOptionsMenu(screen, R.id.stop);
        assertTrue(player.isStopped());
        Menu menu = shadowOf(screen).getOptionsMenu();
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
        assertEquals(Arrays.asList("Bell at Dawn", "Test Ringers", "Short Sounds", "2024", null, "A bell shipped with the app."), trackInfo(0));
        assertEquals(Arrays.asList("Tone from Afar", "Local Server", "Served Sounds", "2022", null, "A tone the server hands out."), trackInfo(2));
        String nl = System.lineSeparator();
        assertEquals(Arrays.asList("Night Radio" + nl + nl + "Local Radio - Evening Show, Part 2", null, null, null,
                String.join(nl, "The stream is on the air", "Listeners: 3 (5 unique)", "Peak listeners: 7",
                        "Most listeners allowed: 32", "Bitrate: 128 kbit/s"), "The server's live stream."), trackInfo(3));
        // A stream whose status page answers nothing shows what the list knows, and is not asked again.
        List<String> plain = Arrays.asList("Night Radio", null, null, null, null, "The server's live stream.");
        TestDevice.answer("/7.html", "");
        assertEquals(plain, trackInfo(3));
        TestDevice.answer("/7.html", "1,1,1,1,1,64,Back again");
        assertEquals(plain, trackInfo(3));
        // An asset that cannot be opened gives a toast in place of the dialog.
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1).uri = "missing.wav";
        TestDevice.chooseInContextMenu(row(1), "Track info");
        assertEquals("Error getting track info for Chime at Dusk", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void s9_setAsNotificationSoundThroughBothPermissionPrompts() throws Exception {
        open(null);
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        TestDevice.chooseInContextMenu(row(1), "Set as notification sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.settle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String storage = "android.permission.WRITE_EXTERNAL_STORAGE";
        assertEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, new String[]{storage}, new int[]{0});
        TestDevice.settle();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream copy = screen.getContentResolver().openInputStream(sound)) {
            assertEquals(screen.getAssets().openFd("Audio586759/playlist_2/evening_chime.wav").getLength(), copy.readAllBytes().length);
        }
    }

    @Test
    public void s10_shareATrack() throws Exception {
        open(null);
        TestDevice.chooseInContextMenu(row(4), "Share");
        assertEquals("Listening to Second Tone " + SERVER + "Audio586756/second_tone.wav", shared());
    }

    @Test
    public void s11_cacheActionsOnRows() throws Exception {
        open(null);
        AudioCacheService cache = TestDevice.service(AudioCacheService.class);
        String remote = SERVER + "Audio586756/remote_tone.wav";
        TestDevice.chooseInContextMenu(row(2), "Download");
        TestDevice.waitFor(() -> cache.isDownloaded(remote));
        TestDevice.chooseInContextMenu(row(2), "Delete download");
        TestDevice.waitFor(() -> !cache.isDownloaded(remote));
        TestDevice.chooseInContextMenu(row(4), "Download and play");
        TestDevice.waitFor(() -> player.isPlaying());
        assertEquals("Second Tone", player.getCurrentItem().title);
        assertEquals("Downloaded", text(row(4), R.id.row_cache_state));
        TestDevice.chooseInContextMenu(row(4), "Pause");
        assertTrue(player.isPaused());
        TestDevice.chooseInContextMenu(row(4), "Play");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        TestDevice.chooseInContextMenu(row(4), "Play from the start");
        assertEquals(0, player.getCurrentPosition(), 50);
        TestDevice.chooseInContextMenu(row(4), "Stop");
        assertTrue(player.isStopped());
        TestDevice.chooseInContextMenu(row(0), "Play");
        assertEquals("Bell at Dawn", player.getCurrentItem().title);
        // A download whose file is gone loses its mark when the screen next syncs with the cache.
        String second = SERVER + "Audio586756/second_tone.wav";
        assertTrue(new File(cache.getLocalPath(second)).delete());
        controller.pause().stop();
        controller.restart().resume();
        TestDevice.waitFor(() -> !cache.getCacheItem(second).cached);
        TestDevice.chooseInContextMenu(row(4), "Download");
    }

    @Test
    public void s12_autoPlaysTheTrackTheLaunchNames() throws Exception {
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(player.isPlaying());
        assertEquals("Tone from Afar", player.getCurrentItem().title);
    }

    @Test
    public void s13_stateKeptAcrossRotationAndThePlaylistAcrossRestart() throws Exception {
        open(null);
        tap(row(1));
        TestDevice.chooseInContextMenu(row(3), "Track info");
        TestDevice.waitFor(() -> screen.showingTrackInfo);
        controller.recreate();
        screen = controller.get();
        TestDevice.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text).startsWith("Night Radio"));
        assertEquals("Chime at Dusk", shown(R.id.track_title));
        controller.pause().stop();
        TestDevice.settle();
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(screen, "Audio586759_playlist.json");
        assertEquals(1, saved.toPlaylist(screen).getCurrentIndex());
        player.setPlaylist(null);
        controller.restart().resume();
        TestDevice.settle();
        assertTrue(row(1).isActivated());
        assertEquals(5, ((ViewGroup) row(1).getParent()).getChildCount());
    }
}
