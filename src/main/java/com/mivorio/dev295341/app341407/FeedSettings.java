/*
 * Keeps one global display mode, 0 by default, that list code reads and writes directly.
 */
package com.mivorio.dev295341.app341407;

/** How feed lists show their items; every list item carries the mode. */
final class FeedSettings {
    static int displayMode = 0;

    private FeedSettings() {
    }
}
