package com.elravia.super_music_abdelhadi_blkhiyate;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test
    public void theFourScreensAreLauncherEntries() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.elravia.super_music_abdelhadi_blkhiyate");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        Set<String> names = new TreeSet<>();
        for (ResolveInfo info : found) names.add(info.activityInfo.name);
        assertEquals(Set.of(
                "com.elravia.super_music_abdelhadi_blkhiyate.Audio586756",
                "com.elravia.super_music_abdelhadi_blkhiyate.Audio586758",
                "com.elravia.super_music_abdelhadi_blkhiyate.Audio586759",
                "com.elravia.super_music_abdelhadi_blkhiyate.Audio586761"), names);
    }
}
