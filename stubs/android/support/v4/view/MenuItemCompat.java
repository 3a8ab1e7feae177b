// Stand-in for the Android support library's MenuItemCompat, written for this project.
package android.support.v4.view;

import android.view.MenuItem;

import com.elravia.super_music_abdelhadi_blkhiyate.R;

/**
 * Library MenuItemCompat has neither method.
 */
public class MenuItemCompat {

    /** Shows a spinning progress bar in place of the item while it works. */
    public static MenuItem showProgress(MenuItem item) {
        return item.setActionView(R.layout.support_refresh_progress);
    }

    /** Puts the item back as it was. */
    public static MenuItem hideProgress(MenuItem item) {
        return item.setActionView(null);
    }
}
