package com.elravia.super_music_abdelhadi_blkhiyate;

import android.app.Activity;
import android.content.Context;

/**
 * Titles a screen falls back on when nothing else names what it plays: index 0 is the screen's
 * own title, any other index the app's name.
 */
final class DefaultTitles {
    private DefaultTitles() {
    }

    /**
     * The index getTitle resolves to the best title at hand: the screen's own for an Activity,
     * else the app's name.
     */
    static int getDefaultIndex(Context context) {
        return context instanceof Activity ? 0 : 1;
    }

    static String getTitle(Context context, int index) {
        if (index == 0 && context instanceof Activity) {
            return ((Activity) context).getTitle().toString();
        }
        // Also reached for index 0 when the context is not an Activity.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
