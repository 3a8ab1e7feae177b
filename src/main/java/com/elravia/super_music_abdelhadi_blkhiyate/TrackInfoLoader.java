package com.elravia.super_music_abdelhadi_blkhiyate;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** A lookup, in the background, of what a track is; the screen keeps it to cancel it. */
abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {

    interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /**
     * Reads the tags of one track through MediaMetadataRetriever and hands them to the listener on
     * the main thread. A tag that cannot be read, or a track that cannot be opened, gives null.
     */
    abstract static class TagReader<P> extends TrackInfoLoader<P, String[]> {
        /**
         * Called on the main thread once the read ends.
         */
        private final Listener listener;

        TagReader(Listener listener) {
            this.listener = listener;
        }

        abstract void setSource(MediaMetadataRetriever retriever, P source) throws IOException;

        @SafeVarargs
        @Override
        protected final String[] doInBackground(P... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first source is read; an empty call throws here and is caught below
                // like any other failure.
                setSource(retriever, sources[0]);
                return new String[]{
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
            } catch (IOException | RuntimeException e) {
                // Four nulls keep onPostExecute's indexes in range, so the listener still hears
                // back when nothing could be read.
                return new String[4];
            } finally {
                try {
                    // Runs on success and failure alike, so each read frees its retriever.
                    retriever.release();
                } catch (IOException e) {
                    // Nothing is left to free.
                }
            }
        }

        @Override
        protected final void onPostExecute(String[] tags) {
            // The indexes follow the array built in doInBackground: title, album, artist, year. A
            // cancelled task gets onCancelled instead, so the listener is not called.
            this.listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
