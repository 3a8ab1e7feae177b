/*
 * Tests AudioService playback under Robolectric, where ShadowMediaPlayer gives every address a
 * 10-second length and no preparation delay. The service is driven by start intents and direct
 * calls, and the tests check the local broadcasts it sends. setUp registers one receiver for all
 * five broadcast actions, creates the service and gives it a three-track playlist. taken() turns
 * the collected intents into short strings and clears them, so each check sees only the broadcasts
 * since the previous call. Time moves only when the main looper is idled, so track ends, errors
 * and retry delays are reached through idleFor.
 */
package com.elravia.super_music_abdelhadi_blkhiyate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Two remote files and one address that setUp marks as a live stream.
     */
    static final String[] URLS = {"http://127.0.0.1/one.mp3", "http://127.0.0.1/two.mp3", "http://127.0.0.1/live"};
    /**
     * Length of every track, in milliseconds; idling this long reaches a track's end.
     */
    static final int DURATION = 10000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String url : URLS) {
            // A preparation delay of 0 lets each track become prepared as soon as the looper
            // idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Columns are addresses, titles, a third column left empty, and types; "Live" is the only
        // live_stream.
        playlist = new Playlist.PlaylistBuilder("list", "List").addTracks(URLS,
                new String[] {"One", "Two", "Live"}, new String[] {"", "", ""},
                new String[] {"remote_file", "remote_file", "live_stream"}).build();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private void send(String action, int index) {
        // The intent names AudioService explicitly. A negative index sends no track extra, which
        // plays or resumes the current track.
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling after each start delivers the broadcasts the start caused before taken() reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The broadcasts since the last call, as "ACTION" or "ACTION:extra". */
    private List<String> taken() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            String name = action.substring(action.lastIndexOf('.') + 1);
            // The state, the now-playing text and the error message are tried in that order. A
            // seek position, when present, replaces them, giving for example
            // "POSITION_CHANGED:4000".
            String extra = intent.getStringExtra(AudioService.EXTRA_STATE);
            if (extra == null) {
                extra = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
            }
            if (extra == null) {
                extra = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
            }
            if (intent.hasExtra(AudioService.EXTRA_SEEK_POSITION)) {
                extra = String.valueOf(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
            }
            names.add(extra == null ? name : name + ":" + extra);
        }
        broadcasts.clear();
        return names;
    }

    @Test
    public void playPauseResumeSeekAndStopByIntent() {
        // The binder keeps a reference to the service it came from.
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).serviceRef.get());
        send(service.getPlayAction(), 1);
        // Playing index 1 announces the track change and its title first, then Preparing, then
        // Playing.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Two", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), taken());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(DURATION, service.getDuration());
        assertTrue(service.isStreaming());

        // Pause through the notification's own control.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification carries four actions; the one at index 1 pauses.
        assertEquals(4, notification.actions.length);
        Intent pause = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        service.onStartCommand(pause, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("STATE_CHANGED:Paused"), taken());
        assertTrue(service.isPaused());

        service.seekTo(4000);
        send(service.getPlayAction(), -1);
        // A seek made while paused is announced when play resumes, just before the Playing state.
        assertEquals(List.of("POSITION_CHANGED:4000", "STATE_CHANGED:Playing"), taken());
        assertEquals(4000, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertEquals(List.of("STATE_CHANGED:Stopped"), taken());
        // After stop, the position reads -1, and the service leaves the foreground and stops
        // itself.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousByIntent() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals("Two", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals("One", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        // Under OFF there is nothing before the first track: it keeps playing.
        taken();
        send(service.getPreviousAction(), -1);
        assertEquals(List.of(), taken());
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        send(service.getPlayAction(), 1);
        // Under ONE_TRACK, the end of "Two" starts the same track again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idleFor(DURATION);
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 2 is the last of three, so under ALL_TRACKS its end wraps to index 0, "One".
        send(service.getPlayAction(), 2);
        idleFor(DURATION);
        assertEquals("One", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Under OFF, the end of the last track stops playback.
        send(service.getPlayAction(), 2);
        idleFor(DURATION);
        assertTrue(service.isStopped());
    }

    @Test
    public void errorsAreCountedAndTheTrackResumedUpToTheLimit() {
        String drop = "http://127.0.0.1/drop";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // The error is scheduled 3000 ms into this track, so each play fails at that offset.
        info.scheduleErrorAtOffset(3000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(drop), info);
        service.setPlaylist(new Playlist.PlaylistBuilder("drop", "Drop").addTracks(new String[] {drop},
                new String[] {"Drop"}, new String[] {""}, new String[] {"live_stream"}).build());
        send(service.getPlayAction(), 0);
        taken();
        idleFor(3000);
        assertEquals(1, service.retryCount);
        // The error stops playback first, then the error broadcast carries the track title.
        assertEquals(List.of("STATE_CHANGED:Stopped", "ERROR:Unable to play Drop"), taken());
        idleFor(AudioService.RETRY_DELAY_MILLIS);
        assertTrue(service.isPlaying());

        // The screens' reset cancels a pending resume.
        idleFor(3000);
        // The count goes back to 0 and auto resume is switched off, so the resume after the second
        // error never happens.
        service.retryCount = 0;
        service.setAutoResume(false);
        idleFor(AudioService.RETRY_DELAY_MILLIS);
        assertTrue(service.isStopped());

        send(service.getPlayAction(), 0);
        // This leaves time for three rounds of a 3000 ms play followed by a retry delay. The count
        // ends at MAX_RETRIES and playback stays stopped.
        idleFor(3 * (3000 + AudioService.RETRY_DELAY_MILLIS));
        assertEquals(AudioService.MAX_RETRIES, service.retryCount);
        assertTrue(service.isStopped());
    }
}
