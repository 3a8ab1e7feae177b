/*
 * Opens one screen named by the screen system property, with its local tracks served. It prints
 * the screen's title, playlist rows and now-playing line, then draws the whole window into a PNG.
 * TestDevice does the serving and launching, and this class only reads the screen's views.
 */
package com.elravia.super_music_abdelhadi_blkhiyate;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command, mvn -B test -Dtest=Start -Dscreen=Audio586756: opens the screen
 * through its launcher entry, with the local server its remote tracks name, prints what it shows
 * and draws it into target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "");
        // An unset property reads as empty and also fails the pattern, so the run stops with the
        // names to choose from.
        if (!screen.matches("Audio\\d+")) {
            throw new IllegalArgumentException("Name the screen: -Dscreen=Audio586756 (or Audio586758, Audio586759, Audio586761)");
        }
        // The screen class sits in this test's package. asSubclass throws ClassCastException if it
        // is not an Activity.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // For Audio586756, the array looked up is Audio586756_track_files.
        int files = resources.getIdentifier(screen + "_track_files", "array", RuntimeEnvironment.getApplication().getPackageName());
        for (String file : resources.getStringArray(files)) {
            Uri uri = Uri.parse(file);
            if ("127.0.0.1".equals(uri.getHost())) {
                TestDevice.serve(uri.getPort());
            }
        }
        Activity activity = TestDevice.launch(type, null).get();

        System.out.println("Screen: " + activity.getTitle());
        PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // The adapter may be missing, in which case no rows print.
        for (int i = 0; rows != null && i < rows.getItemCount(); i++) {
            AudioItem item = rows.getItem(i);
            // Rows print numbered from 1, with the track type in lower case.
            System.out.println("  " + (i + 1) + ". " + item.title + "  [" + item.type.name().toLowerCase() + "] " + item.uri);
        }
        System.out.println("Now playing: " + text(activity, R.id.track_title) + "  "
                + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes the draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. PNG is lossless, so the quality of 100 is
        // ignored.
        try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn into target/" + screen + ".png");
    }

    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // An absent view prints as an empty string instead of failing.
        return view != null ? view.getText().toString() : "";
    }
}
