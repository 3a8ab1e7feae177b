package com.elravia.super_music_abdelhadi_blkhiyate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The screen jobs S1-S13 on Audio586758, opened from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio586758Test {
    private static final String SERVER = "http://127.0.0.1:38756/";

    private ActivityController<Audio586758> controller;
    private Audio586758 screen;
    private AudioService player;

    @Before
    public void open() throws Exception {
        launch(null);
    }

    private void launch(Intent extras) throws Exception {
        TestDevice.serve(38756);
        controller = TestDevice.launch(Audio586758.class, extras);
        screen = controller.get();
        player = TestDevice.service(AudioService.class);
    }

    private ViewGroup rows() {
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows().getChildCount(); i++) {
            titles.add(((TextView) rows().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        TestDevice.settle();
    }

    private void tap(int position) {
        rows().getChildAt(position).performClick();
        TestDevice.settle();
    }

    private void option(int id) {
        TestDevice.chooseInOptionsMenu(screen, id);
    }

    private void contextItem(int position, int title) {
        TestDevice.chooseInContextMenu(rows().getChildAt(position), screen.getString(title));
    }

    /** Asks for the row's track info and returns the dialog's lines that are shown, title first. */
    private List<String> trackInfo(int position) {
        // Robolectric prepares a managed dialog only when it makes it; a device does on every show.
        screen.removeDialog(2);
        contextItem(position, R.string.audio_context_menu_track_info);
        TestDevice.waitFor(() -> screen.pendingTrackItem == null);
        return trackInfo();
    }

    private List<String> trackInfo() {
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        List<String> lines = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView line = info.findViewById(id);
            if (line.getVisibility() == View.VISIBLE) {
                lines.add(line.getText().toString());
            }
        }
        return lines;
    }

    private void writeSettings(int mode) {
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), screen.getPackageName(), mode);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void s1_opensWithItsListExpandedFromTheServerAndSaved() {
        assertEquals(List.of("Bell", "Chime", "Server Tone", "Radio", "Listed Tone"), titles());
        assertTrue(screen.getFileStreamPath("Audio586758_playlist.json").exists());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void s2_tappingARowPlaysItAndTheControlsFollow() {
        tap(1);
        assertTrue(player.isPlaying());
        assertEquals("Chime", player.getCurrentItem().title);
        assertEquals("Chime", text(R.id.track_title));
        assertEquals(TimeFormatter.format(player.getDuration()), text(R.id.time_total));
        assertEquals(player.getDuration(), ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, shown(R.id.play));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        idleFor(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void s3_pauseBlinksTheTimeAndPlayResumes() {
        tap(0);
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertEquals(View.INVISIBLE, shown(R.id.time_current));
        idleFor(500);
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, shown(R.id.pause));
        idleFor(1500);
        assertEquals(View.VISIBLE, shown(R.id.time_current));
    }

    @Test
    public void s4_nextAndPreviousSkipInTheServiceOrMoveTheRow() {
        tap(0);
        click(R.id.next);
        assertEquals("Chime", player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Bell", player.getCurrentItem().title);
        // Once the service plays another list, the buttons move this list's highlighted row.
        player.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        click(R.id.next);
        assertTrue(rows().getChildAt(1).isActivated());
        assertFalse(rows().getChildAt(0).isActivated());
    }

    @Test
    public void s5_draggingTheBarSeeks() {
        tap(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        TestDevice.settle();
        assertEquals(2000, player.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void s6_shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        option(R.id.shuffle_mode_off);
        controller.pause().stop().destroy();
        launch(null);
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void s7_optionsMenuStopsSharesRefreshesAndFindsTheTrack() {
        tap(3);
        option(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Radio " + SERVER + "live", share.getStringExtra(Intent.EXTRA_TEXT));
        option(R.id.stop);
        assertTrue(player.isStopped());
        shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
        TestDevice.settle();
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals(5, titles().size());
        option(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void s8_trackInfoForAnAssetARemoteFileAndALiveStream() {
        assertEquals(List.of("Morning Bell", "Test Ringers", "Short Sounds", "2024", "A bell shipped with the app."), trackInfo(0));
        assertEquals(List.of("Second Tone", "Local Server", "Served Sounds", "2021", "A tone listed by the server's playlist."), trackInfo(4));
        List<String> stream = trackInfo(3);
        assertEquals("Radio\n\nLocal Radio - Evening Show, Part 2", stream.get(0));
        assertTrue(stream.get(1).contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertTrue(stream.get(1).contains(screen.getString(R.string.metadata_current_listeners, 3, 5)));
    }

    @Test
    public void s8_aStreamThatAnsweredNothingIsNotAskedAgain() {
        TestDevice.answer("/7.html", "");
        assertEquals(List.of("Radio", "The live stream of the server."), trackInfo(3));
        TestDevice.answer("/7.html", "<html><body>1,1,1,1,1,64,Back</body></html>");
        assertEquals(List.of("Radio", "The live stream of the server."), trackInfo(3));
    }

    @Test
    public void s9_notificationSoundThroughBothPermissionPrompts() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextItem(1, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.settle();
        TestDevice.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        TestDevice.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void s10_sharingARow() {
        contextItem(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Server Tone " + SERVER + "Audio586758/remote_tone.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void s11_cacheActionsFromTheRowMenu() {
        AudioCacheService cache = TestDevice.service(AudioCacheService.class);
        String uri = SERVER + "Audio586758/remote_tone.wav";
        contextItem(2, R.string.audio_context_menu_download_and_play);
        TestDevice.waitFor(() -> player.isPlaying());
        assertTrue(cache.getCacheItem(uri).cached);
        assertEquals("Server Tone", player.getCurrentItem().title);
        contextItem(2, R.string.audio_context_menu_pause);
        assertTrue(player.isPaused());
        contextItem(2, R.string.audio_context_menu_stop);
        assertTrue(player.isStopped());
        contextItem(2, R.string.audio_context_menu_delete_download);
        assertFalse(cache.getCacheItem(uri).cached);
        contextItem(4, R.string.audio_context_menu_play);
        assertEquals("Listed Tone", player.getCurrentItem().title);
    }

    @Test
    public void s12_theLaunchExtraPlaysItsTrack() throws Exception {
        controller.pause().stop().destroy();
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(player.isPlaying());
        assertEquals("Chime", player.getCurrentItem().title);
    }

    @Test
    public void s13_rotationKeepsTheDialogAndStatusAndRestartReloadsTheSavedList() {
        tap(1);
        trackInfo(0);
        controller.recreate();
        screen = controller.get();
        TestDevice.settle();
        assertEquals("Morning Bell", trackInfo().get(0));
        assertEquals("Chime", text(R.id.track_title));
        screen.getFileStreamPath("Audio586758_playlist.json").delete();
        controller.pause().stop();
        TestDevice.settle();
        assertTrue(screen.getFileStreamPath("Audio586758_playlist.json").exists());
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        AudioItem shownBefore = adapter.getItem(0);
        controller.restart();
        TestDevice.settle();
        assertNotSame(shownBefore, adapter.getItem(0));
        assertEquals(List.of("Bell", "Chime", "Server Tone", "Radio", "Listed Tone"), titles());
    }
}
