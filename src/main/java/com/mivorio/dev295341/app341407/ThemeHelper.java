/*
 * Static helpers that read a screen's manifest entry through PackageManager to get its theme and
 * label, resolve colour attributes against the current theme, and build intents that open a
 * screen. Both manifest lookups go through one private reader that yields null when the component
 * is unknown. Each caller then falls back: getThemeId to the application theme, getTitleId to 0,
 * which getTitle turns into the activity's own title.
 */
package com.mivorio.dev295341.app341407;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.TypedValue;

/** Looks up a screen's theme, colours, title and the intent that opens a screen. */
final class ThemeHelper {
    private ThemeHelper() {
    }

    private static ActivityInfo info(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The theme the manifest gives the screen, else the application's. */
    static int getThemeId(Activity activity) {
        ActivityInfo info = info(activity);
        return info != null ? info.getThemeResource() : activity.getApplicationInfo().theme;
    }

    static int getThemeColor(Activity activity) {
        return getAttrColor(activity, R.attr.colorPrimary);
    }

    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // The resolved attribute's raw data is returned as the colour, so the attribute should
        // hold a colour value.
        return value.data;
    }

    /** The label resource the manifest gives the screen, 0 when it has none. */
    static int getTitleId(Activity activity) {
        ActivityInfo info = info(activity);
        return info != null ? info.labelRes : 0;
    }

    static String getTitle(Activity activity, int titleId) {
        return titleId != 0 ? activity.getString(titleId) : String.valueOf(activity.getTitle());
    }

    static Intent intentFor(Activity activity, Class<?> screen) {
        // CLEAR_TOP: if the screen is already in the task, the screens above it are closed and it
        // comes to the front instead of a new copy stacking up.
        return new Intent(activity, screen).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
