/*
 * Holds a single process-wide colour in a static field; the class cannot be instantiated.
 */
package com.mivorio.dev295341.app341407;

/** A colour that overrides the theme's primary colour in lists; 0 keeps the theme's. */
final class ThemeColors {
    static int primaryColor = 0;

    private ThemeColors() {
    }
}
