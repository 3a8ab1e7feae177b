package com.elravia.super_music_abdelhadi_blkhiyate;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Looks up colours and resources that a screen's theme gives to its attributes. */
final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The colour the theme gives the attribute, or 0 when it gives none. */
    static int resolveColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    /** The resource the theme names for the attribute, or 0 when it names none. */
    static int getResourceId(Context context, int attr) {
        // Reads from the context's theme. The finally block recycles the array even when the
        // lookup throws.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    static Context themedContext(Context context, int themeRes) {
        // Lookups through the returned context see themeRes layered over the base context's theme.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour, or 0 when it has none. */
    static int textColor(Context context) {
        return color(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or the fallback when it has none. */
    static int getSecondaryTextColor(Context context, int fallback) {
        return color(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int color(Context context, int attr, int fallback) {
        // The fallback is used when the theme leaves the attribute unset. A colour state list
        // gives its default colour.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
