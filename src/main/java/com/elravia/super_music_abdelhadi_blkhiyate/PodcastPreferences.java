package com.elravia.super_music_abdelhadi_blkhiyate;

import android.content.Context;

/** The player settings the screens read; the app offers no setting, so it is a stream player. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The context is not read; every caller gets STREAM.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
