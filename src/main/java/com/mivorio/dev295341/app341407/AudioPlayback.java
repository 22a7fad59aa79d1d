/*
 * Groups the playback states that a player reports; the holder class can't be instantiated.
 */
package com.mivorio.dev295341.app341407;

/** The states an audio player reports. */
public final class AudioPlayback {
    private AudioPlayback() {
    }

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }
}
