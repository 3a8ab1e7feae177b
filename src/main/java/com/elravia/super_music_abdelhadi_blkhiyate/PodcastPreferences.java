package com.elravia.super_music_abdelhadi_blkhiyate;

import android.content.Context;

/** The player settings the screens read; a stream player unless the settings say otherwise. */
final class PodcastPreferences {
    private static final String PREFERENCES = "com.elravia.super_music_abdelhadi_blkhiyate.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
