/*
 * Two enums naming ad placements and ad kinds.
 */
package com.mivorio.dev295341.app341407;

/** Stand-in for the ad service's settings: where an ad would go and which kind. */
public final class AdConfig {
    private AdConfig() {
    }

    public enum AdPosition {
        NONE,
        UP
    }

    public enum AdType {
        NONE
    }
}
