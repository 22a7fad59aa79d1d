package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

/**
 * Part of the device stand-in: Robolectric 4.18.1's wallpaper shadow names this Android 16 class,
 * which the Android 15 device lacks, so WallpaperManager could not load without it. The shadow
 * only reads the crop hints of a description, and on Android 15 it never makes one.
 */
public final class WallpaperDescription {
    private final SparseArray<Rect> cropHints = new SparseArray<>();

    public SparseArray<Rect> getCropHints() {
        return cropHints;
    }
}
