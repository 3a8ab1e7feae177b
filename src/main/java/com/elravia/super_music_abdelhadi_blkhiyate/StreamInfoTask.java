package com.elravia.super_music_abdelhadi_blkhiyate;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its SHOUTcast-style status page, "7.html" at the server's root,
 * whose body reads "current listeners,status,peak listeners,max listeners,unique listeners,
 * bitrate,song title". A server that answers nothing usable gives LoadedPlaylist.empty().
 */
final class StreamInfoTask extends TrackInfoLoader<String, LoadedPlaylist> {
    private static final int TIMEOUT_MILLIS = 10000;

    interface Listener {
        void onStreamInfoLoaded(LoadedPlaylist info);
    }

    private final Listener listener;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadedPlaylist doInBackground(String... streamUris) {
        try {
            return parse(fetch(new URL(new URL(streamUris[0]), "/7.html")));
        } catch (IOException | RuntimeException e) {
            // A bad URL, a network failure or a field that is not a number all give empty() rather
            // than an error.
            return LoadedPlaylist.empty();
        }
    }

    @Override
    protected void onPostExecute(LoadedPlaylist info) {
        this.listener.onStreamInfoLoaded(info);
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // These servers hand the page only to a browser; anything else gets the stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            // The body is always decoded as UTF-8.
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    // The song title is the last field and may hold commas itself.
    private static LoadedPlaylist parse(String page) {
        // fromHtml strips the page's tags, leaving the list. "3,1,10,100,5,128,Artist, Song"
        // splits into six numbers and "Artist, Song".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return LoadedPlaylist.empty();
        }
        int[] numbers = new int[6];
        for (int i = 0; i < 6; i++) {
            // A field that is not a number throws NumberFormatException, and doInBackground turns
            // that into empty().
            numbers[i] = Integer.parseInt(fields[i].trim());
        }
        return new LoadedPlaylist(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
    }
}
