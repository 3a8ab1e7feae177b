/*
 * Tests Playlist and AudioItem on their own. It covers moving through tracks under each repeat and
 * shuffle mode, and building a list whose remote playlist entry is fetched from a local HTTP
 * server and expanded. It also covers writing and reading a PlaylistFile, and carrying an
 * AudioItem through a Bundle parcel. assets(n) makes the plain lists, with n asset tracks in
 * order.
 */
package com.elravia.super_music_abdelhadi_blkhiyate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Track i is "track<i>.mp3" with "Track <i>" as both title and description, so for 3 tracks
     * the uris run from track0.mp3 to track2.mp3.
     */
    private static Playlist assets(int count) {
        String[] files = new String[count];
        String[] texts = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".mp3";
            texts[i] = "Track " + i;
            types[i] = "asset_file";
        }
        return new Playlist.PlaylistBuilder("Audio586756/playlist_0", "Songs")
                .addTracks(files, texts, texts, types).build();
    }

    @Test
    public void nextAndPreviousStopOrWrapAtTheEndsByRepeatMode() {
        Playlist playlist = assets(3);
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and next from 2 goes back to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK keeps an automatic advance on the same track but lets a manual next move on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleModePlaysEveryOtherTrackOnceInAnotherOrder() {
        // Starting on track 3 of 12, automatic advances run until next returns false.
        Playlist playlist = assets(12);
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = new ArrayList<>();
        while (playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            played.add(playlist.getCurrentIndex());
        }
        // The TreeSet sorts and removes repeats. Eleven distinct indices, none of them 3, means
        // every other track was reached.
        List<Integer> sorted = new ArrayList<>(new TreeSet<>(played));
        assertEquals(11, sorted.size());
        assertFalse(sorted.contains(3));
        // The played order must differ from the ascending order of the same indices.
        assertNotEquals(sorted, played);

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, going past the end of the shuffled order comes back to track 3, the
        // track that was current when shuffling began.
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setCurrentIndex(7);
        // Reshuffling keeps track 7 current, and a previous followed by a next returns to it.
        playlist.shuffle();
        assertEquals("track7.mp3", playlist.getCurrentItem().uri);
        assertTrue(playlist.previous());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(7, playlist.getCurrentIndex());
    }

    @Test
    public void aRemotePlaylistMakesAListExpandableAndBuildingFetchesItsEntries() throws Exception {
        // The Audio586756 arrays are expected to name a remote playlist, which makes their list
        // expandable.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio586756_track_types, R.array.Audio586756_track_files));
        // Port 0 lets the system choose a free port, which is read back below for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/list.m3u", exchange -> {
            // Two M3U entries: a live stream titled Radio with length -1, and a relative song.mp3
            // of 120 seconds with an empty title.
            byte[] body = ("#EXTM3U\n#EXTINF:-1,Radio\nhttp://127.0.0.1:9/live\n"
                    + "#EXTINF:120,\nsong.mp3\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/";
            Playlist playlist = new Playlist.PlaylistBuilder("Audio586759/playlist_2", "Mixed")
                    .addTracks(new String[] {"a.mp3", base + "list.m3u"}, new String[] {"A", "List"},
                            new String[] {"a", "from the list"}, new String[] {"asset_file", "remote_playlist"})
                    .build();

            // The asset plus the two entries of the fetched list make three tracks.
            assertEquals(3, playlist.size());
            assertTrue(playlist.getItem(0).isAsset());
            assertEquals("Audio586759/playlist_2", playlist.folder);
            assertTrue(playlist.getItem(1).type.isLiveStream());
            assertEquals("Radio", playlist.getItem(1).title);
            // The relative entry is resolved against the list's URL, giving the base plus
            // "song.mp3".
            assertEquals(base + "song.mp3", playlist.getUri(2));
            assertTrue(playlist.getItem(2).isDownloadable());
            // With an empty EXTINF title, the entry takes the title given for the list's row.
            assertEquals("List", playlist.getItem(2).title);

            // No context serves gone.m3u, so the server answers 404, and build then returns null.
            Playlist.PlaylistBuilder missing = new Playlist.PlaylistBuilder("x", "x").addTracks(
                    new String[] {base + "gone.m3u"}, new String[] {"t"}, new String[] {"d"},
                    new String[] {"remote_playlist"});
            assertNull(missing.build());
        } finally {
            // The server is stopped in finally, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void playlistFileKeepsTracksAndWritingTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = assets(2);
        playlist.getItem(1).artist = "Someone";
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Playlist.PlaylistFile written = new Playlist.PlaylistFile(playlist);
        long before = System.currentTimeMillis();
        written.write(context, "test_playlist.json");

        Playlist.PlaylistFile read = new Playlist.PlaylistFile();
        read.load(context, "test_playlist.json");
        assertFalse(read.hasFailed());
        assertEquals(written.timestamp, read.timestamp);
        // The time taken before the write and the check after the read together bracket the moment
        // the file was written.
        assertTrue(read.timestamp >= before && read.timestamp <= System.currentTimeMillis());
        Playlist loaded = read.toPlaylist(context);
        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals(playlist.folder, loaded.folder);
        assertEquals(1, loaded.getCurrentIndex());
        // The shuffle order and the current track come back along with the tracks.
        assertTrue(loaded.hasSameOrder(playlist));
        assertTrue(AudioItem.areSame(playlist.getItem(1), loaded.getCurrentItem()));
        assertEquals("Someone", loaded.getCurrentItem().artist);

        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        try {
            bad.load(context, "bad.json");
            // AssertionError is not an IOException, so it escapes the catch when load returns
            // normally.
            throw new AssertionError("content that is not a saved playlist must throw IOException");
        } catch (IOException expected) {
            // After a failed parse, the file object is marked as failed.
            assertTrue(bad.hasFailed());
        }
        try {
            new Playlist.PlaylistFile().load(context, "none.json");
            throw new AssertionError("a missing file must throw FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void audioItemSurvivesASavedBundle() {
        AudioItem item = new AudioItem(AudioItem.TrackType.LIVE_STREAM, "http://127.0.0.1:9/live", "Radio", "on air");
        item.year = "2001";
        Bundle bundle = new Bundle();
        bundle.putParcelable("GettingTrackInfo", item);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // Rewinds so reading starts where the bundle was written.
        parcel.setDataPosition(0);
        // AudioItem's class loader lets the Parcelable be found when the bundle is read.
        Bundle restored = parcel.readBundle(AudioItem.class.getClassLoader());
        parcel.recycle();

        AudioItem back = (AudioItem) restored.getParcelable("GettingTrackInfo");
        assertTrue(item.isSameTrack(back));
        assertEquals("on air", back.description);
        assertEquals("2001", back.year);
    }
}
