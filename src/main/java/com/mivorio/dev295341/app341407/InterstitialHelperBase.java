/*
 * Holds static audio state shared app-wide. Its receiver watches playback-state broadcasts and, on
 * Paused while awaitingAudioItem is set, stores the broadcast's AudioItem in currentAudioItem and
 * clears the flag. Other states are ignored. The state name must match a PlaybackState constant
 * exactly, since Enum.valueOf rejects any other string.
 */
package com.mivorio.dev295341.app341407;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase {

	static AudioServiceReceiver audioReceiver;
	static AudioItem currentAudioItem;
	static boolean awaitingAudioItem;

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {
			if (data != null) {
				final String action = data.getAction();
				if ("".equals(action)) {
					String stateName = data.getStringExtra("");
					AudioPlayback.PlaybackState state = AudioPlayback.PlaybackState.valueOf(stateName);
					switch (state) {
						case Paused:
							if (awaitingAudioItem) {
								currentAudioItem = data.getParcelableExtra("");
								awaitingAudioItem = false;
							}
							break;

						case Preparing:
						case Playing:
						case Stopped:
							break;
					}
				}
			}
		}
	}
}
