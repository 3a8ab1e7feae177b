package com.elravia.super_music_abdelhadi_blkhiyate;

import android.widget.Toast;

final class Audio586759$19
implements Runnable {
    final Audio586759 outer;

    Audio586759$19(Audio586759 audio586759) {
        this.outer = audio586759;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
