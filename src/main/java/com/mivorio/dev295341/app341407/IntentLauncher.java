/*
 * Starts the given intent from the given screen, with no extra flags or checks.
 */
package com.mivorio.dev295341.app341407;

import android.app.Activity;
import android.content.Intent;

/** Opens another screen from a screen. */
final class IntentLauncher {
    private IntentLauncher() {
    }

    static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
