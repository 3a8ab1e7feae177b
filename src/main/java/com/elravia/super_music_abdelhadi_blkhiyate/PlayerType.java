package com.elravia.super_music_abdelhadi_blkhiyate;

/** The kind of player the screens ask the preferences for. */
public enum PlayerType {
    /**
     * The only kind, so every screen that asks gets STREAM.
     */
    STREAM
}
