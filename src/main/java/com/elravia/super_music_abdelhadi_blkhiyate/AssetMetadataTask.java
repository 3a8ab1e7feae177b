/*
 * Hands a track packed in the app's assets to a MediaMetadataRetriever, using the asset's file
 * descriptor, start offset and length.
 */
package com.elravia.super_music_abdelhadi_blkhiyate;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track shipped in the app's assets. */
final class AssetMetadataTask extends TrackInfoLoader.TagReader<AssetFileDescriptor> {
    AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor track) throws IOException {
        try {
            retriever.setDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
        } finally {
            // Closed in finally, so the descriptor is released even when setDataSource throws.
            track.close();
        }
    }
}
