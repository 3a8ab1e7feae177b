/*
 * Exercises the four playlist manager services, one per test, by calling onHandleIntent directly
 * with action intents and reading back what they announce. listen() registers a shared receiver
 * for one screen's broadcast actions and returns the action prefix that the test appends SAVE,
 * LOAD, EXPAND or CANCEL to. taken() drains the main looper and hands over the broadcast names
 * gathered since its last call, so each assertion sees only what one step sent. Where a player is
 * involved, an AudioService is created with its tracks registered in ShadowMediaPlayer, and the
 * tests assert that the manager's resulting playlist is the very object the service holds.
 */
package com.elravia.super_music_abdelhadi_blkhiyate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** One job per test; the four managers are variants, so each test takes another one. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PACKAGE = "com.elravia.super_music_abdelhadi_blkhiyate.";
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    private static final String FILE = "playlist.json";
    /**
     * Shared with AudioServiceTest. TITLES and TYPES line up with it by index, so the third track
     * is the live stream.
     */
    private static final String[] URLS = AudioServiceTest.URLS;
    private static final String[] TITLES = {"One", "Two", "Live"};
    private static final String[] TYPES = {"remote_file", "remote_file", "live_stream"};

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * One receiver serves each test's registration, and tearDown removes it again.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Keeps only the part after the last dot, plus ":STATUS" when that extra is present:
            // an action ending in "broadcast.PLAYLIST_NOT_LOADED" with status "NOT_FOUND" is
            // recorded as "PLAYLIST_NOT_LOADED:NOT_FOUND".
            broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : ":" + status));
        }
    };

    /** The broadcasts of the screen's manager are collected; returns the prefix of its actions. */
    private String listen(String screen) {
        // For "Audio586756" the prefix is the package followed by "Audio586756.PlaylistManager.".
        // Broadcasts sit under "broadcast." and requests sit under "action.".
        String prefix = PACKAGE + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // A filter that lists DEFAULT still matches intents with no category, and it also matches
        // those sent with DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return prefix + "action.";
    }

    @After
    public void tearDown() {
        // Unregistering here stops the receiver of an earlier test from still collecting once the
        // next test registers its own.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private List<String> taken() {
        // LocalBroadcastManager delivers on the main thread's handler, so pending broadcasts reach
        // the receiver only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The list is copied and then cleared, so the next call returns only later broadcasts.
        List<String> taken = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return taken;
    }

    private static Playlist playlist(String id, String[] urls, String[] titles, String[] types) {
        // The descriptions are an array of nulls with the same length as the URLs.
        return new Playlist.PlaylistBuilder(id, "Test").addTracks(urls, titles, new String[urls.length], types).build();
    }

    private AudioService playingService(String... urls) {
        for (String url : urls) {
            // Each URL gets a length of 10000 ms and no preparation delay, so the service's
            // MediaPlayer can prepare and play it at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        return Robolectric.buildService(AudioService.class).create().get();
    }

    @Test
    public void aPlayAfterDownloadSavesAndLoadsItsPlaylistThroughTheManager() {
        // Saves a list with SAVE, then starts playback whose play intent carries a pending LOAD
        // intent. It checks that the manager's load replaces the player's list.
        String action = listen("Audio586756");
        Audio586756_PlaylistManager manager = Robolectric.buildService(Audio586756_PlaylistManager.class).create().get();
        Playlist saved = playlist("downloads", URLS, TITLES, TYPES);
        Audio586756_PlaylistManager.setLoadedPlaylist(saved);
        // SAVE writes the list set just before it under FILENAME.
        manager.onHandleIntent(new Intent(action + "SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(List.of("PLAYLIST_SAVED"), taken());
        assertEquals(PlaylistStatus.SAVED, Audio586756_PlaylistManager.readStatus(context));

        AudioService service = playingService(URLS);
        Intent load = Audio586756_PlaylistManager.createLoadIntent(context, FILE);
        // Track index 1 is "Two", which matches the title passed. The playlist id, manager prefix
        // and load intent let the service pick up the list that the manager loads.
        service.onStartCommand(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "downloads")
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio586756_PlaylistManager.getPackagePrefix())
                .putExtra(AudioService.EXTRA_TITLE, "Two")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1, load, 0)), 0, 1);
        assertEquals("Two", service.getNowPlayingText());
        // The pending intent started the manager's load; the manager runs it.
        manager.onHandleIntent(shadowOf(context).getNextStartedService());
        assertEquals(List.of("PLAYLIST_LOADED"), taken());
        // After a load, the stored status turns from SAVED to FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio586756_PlaylistManager.readStatus(context));
        // The service holds the newly read copy, not the object that was written.
        assertNotSame(saved, service.getPlaylist());
        assertSame(Audio586756_PlaylistManager.getLoadedPlaylist(), service.getPlaylist());
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aReloadedListIsSwappedIntoThePlayingService() throws Exception {
        String action = listen("Audio586761");
        AudioService service = playingService(URLS);
        service.setPlaylist(playlist("radio", URLS, TITLES, TYPES));
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1), 0, 1);
        // Drops the broadcasts of starting playback, so only the load's broadcasts are checked.
        taken();
        new Playlist.PlaylistFile(playlist("radio", new String[] {URLS[1], URLS[0]}, new String[] {"Two", "One"},
                new String[] {"remote_file", "remote_file"})).write(context, FILE);

        Robolectric.buildService(Audio586761_PlaylistManager.class).create().get()
                .onHandleIntent(new Intent(action + "LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(List.of("PLAYLIST_LOADED"), taken());
        Playlist loaded = Audio586761_PlaylistManager.getCurrentPlaylist();
        assertSame(loaded, service.getPlaylist());
        // "Two" was playing at index 1 and comes first in the file, so the current index follows
        // it to 0 and playback goes on.
        assertEquals(0, loaded.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, loaded.playerState);
        assertTrue(service.isPlaying());
    }

    @Test
    public void anExpandedListTakesThePlaceOfTheOneThePlayerHolds() throws Exception {
        TestDevice.serve(38756);
        String action = listen("Audio586756");
        String remote = "http://127.0.0.1:38756/Audio586756/remote_tone.wav";
        AudioService service = playingService(remote);
        Playlist held = playlist("Audio586756/playlist_0", new String[] {remote}, new String[] {"Remote Tone"}, new String[] {"remote_file"});
        held.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setPlaylist(held);
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        // The manager expands the same object the service plays, with its shuffle mode and current
        // track.
        Audio586756_PlaylistManager.setLoadedPlaylist(held);

        // EXPAND reads the screen's four resource arrays. The result is expected to be the loaded
        // list with five tracks and the current track unchanged.
        Robolectric.buildService(Audio586756_PlaylistManager.class).create().get().onHandleIntent(new Intent(action + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio586756_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio586756_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio586756_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio586756_track_types));
        assertEquals(List.of("PLAYLIST_EXPANDED"), taken());
        assertSame(Audio586756_PlaylistManager.getLoadedPlaylist(), service.getPlaylist());
        assertEquals(5, service.getPlaylist().size());
        assertEquals("Remote Tone", service.getCurrentItem().title);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aMissingFileIsNotLoaded() {
        String action = listen("Audio586758");
        Robolectric.buildService(Audio586758_PlaylistManager.class).create().get()
                .onHandleIntent(new Intent(action + "LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        // A missing file is announced with status NOT_FOUND, and that status is also stored.
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), taken());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio586758_PlaylistManager.readSavedStatus(context));
    }

    @Test
    public void aStaleFileIsNotLoadedAndACancelStopsALoad() throws Exception {
        String action = listen("Audio586759");
        new Playlist.PlaylistFile(playlist("old", URLS, TITLES, TYPES)).write(context, FILE);
        // Sleeping 5 ms makes the file older than the 1 ms that MAX_AGE_MILLISECS allows on the
        // next load, so the load refuses it as STALE.
        Thread.sleep(5);
        Audio586759_PlaylistManager manager = Robolectric.buildService(Audio586759_PlaylistManager.class).create().get();
        manager.onHandleIntent(new Intent(action + "LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), taken());

        // CANCEL arrives through onStartCommand rather than onHandleIntent. The LOAD handled
        // afterwards then ends with ERROR:CANCELLED_LOADING instead of loading, and the service
        // has stopped itself.
        manager.onStartCommand(new Intent(action + "CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(action + "LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(List.of("ERROR:CANCELLED_LOADING"), taken());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio586759_PlaylistManager.getStatus(context));
        assertTrue(shadowOf(manager).isStoppedBySelf());
    }

    /** Reads its track arrays from the test: ids 1 to 4 stand for files, titles, descriptions and types. */
    public static class TestArraysManager extends Audio586761_PlaylistManager {
        /**
         * The class is static and public so Robolectric can build it as a service. Only its
         * resources differ from Audio586761's manager.
         */
        @Override
        public Resources getResources() {
            Resources app = super.getResources();
            // Built on the app's own assets, metrics and configuration, so every lookup other than
            // string arrays behaves as before.
            return new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // The id picks the array by position: id 1 gives URLS, id 3 gives three null
                    // descriptions and id 4 gives TYPES. Any id outside 1 to 4 throws
                    // ArrayIndexOutOfBoundsException.
                    return new String[][] {URLS, TITLES, new String[3], TYPES}[id - 1];
                }
            };
        }
    }

    @Test
    public void anExpandedListIsSavedAfter() throws Exception {
        // Expands a one-track "radio" list from the arrays above with SAVE_AFTER_EXPANDING. It
        // expects both broadcasts in that order and expects the file on disk to hold the expanded
        // list.
        String action = listen("Audio586761");
        Playlist source = playlist("radio", new String[] {URLS[0]}, new String[] {"One"}, new String[] {"remote_file"});
        Audio586761_PlaylistManager.setCurrentPlaylist(source);
        Robolectric.buildService(TestArraysManager.class).create().get().onHandleIntent(new Intent(action + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), taken());
        assertEquals(PlaylistStatus.SAVED, Audio586761_PlaylistManager.readStatus(context));
        Playlist expanded = Audio586761_PlaylistManager.getCurrentPlaylist();
        assertEquals("radio", expanded.id);
        // The list has three tracks, as many as the arrays give, even though the source already
        // held the first of them.
        assertEquals(3, expanded.size());

        // Reading the file back shows the save wrote the expanded list, not the one-track source.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, FILE);
        assertEquals(3, file.toPlaylist(context).size());
    }
}
