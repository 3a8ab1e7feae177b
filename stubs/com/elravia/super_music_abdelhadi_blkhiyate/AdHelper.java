// Stand-in for the ad network, which is not rebuilt here: no ad is fetched or shown, and the
// screen's ad layout is left in place as it is.
package com.elravia.super_music_abdelhadi_blkhiyate;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
