package com.mivorio.dev295341.app341407;

import android.content.Context;

// Opens the configured YouTube URL and records the event for analytics.
public class Youtube99355 {

    public void runIntent(final Context context) {
        String url = context.getApplicationContext().getResources().getString(R.string.Youtube99355_url);

        // A missing or empty URL opens nothing and logs no event.
        if (url != null && !url.equals("")) {
            DeviceCapabilities.openInBrowser(context, url);
            // Logged only after the browser has been asked to open the URL.
            Analytics.logEvent("YouTube");
            Analytics.flush();
        }
    }

}
