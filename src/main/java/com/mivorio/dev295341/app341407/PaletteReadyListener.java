/*
 * Declares a single callback that hands a Palette to its implementer.
 */
package com.mivorio.dev295341.app341407;

import android.support.v7.graphics.Palette;

public interface PaletteReadyListener {
    void onPaletteReady(Palette palette);
}
