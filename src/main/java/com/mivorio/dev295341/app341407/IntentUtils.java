/*
 * Checks whether any installed activity can attach an image or set the wallpaper, and opens the
 * wallpaper setter. Each check asks the package manager through the application object, so it
 * needs MivorioApplication.onCreate to have run.
 */
package com.mivorio.dev295341.app341407;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

/** Which apps can take a picture to set, and how the wallpaper picker is opened. */
final class IntentUtils {
    private IntentUtils() {
    }

    /**
     * An intent resolves when at least one activity matches it; flags 0 applies no extra
     * filtering.
     */
    private static boolean resolves(Intent intent) {
        PackageManager pm = MivorioApplication.getInstance().getPackageManager();
        return !pm.queryIntentActivities(intent, 0).isEmpty();
    }

    static boolean canAttachData() {
        return resolves(new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*"));
    }

    static boolean hasAlternativeSetter() {
        return resolves(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    static void startAlternativeSetter(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
