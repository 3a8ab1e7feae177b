package com.elravia.super_music_abdelhadi_blkhiyate;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track at a URL. */
final class RemoteMetadataTask extends TrackInfoLoader.TagReader<String> {
    RemoteMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        // This overload takes a network URL rather than a file path. The map is empty, so no extra
        // headers are sent.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
