/*
 * Position, type and suppress arguments are all ignored, and a null layout is left untouched.
 */
package com.mivorio.dev295341.app341407;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. No ad network is reached: every call leaves the screen's ad
 * layout empty and hidden.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        hide(adLayout);
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPosition position) {
        hide(adLayout);
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPosition position, boolean suppress) {
        hide(adLayout);
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        hide(adLayout);
    }

    public static void loadContentAdWithOptions(Activity activity, LinearLayout adLayout, AdConfig.AdType type, boolean suppressAdmob) {
        hide(adLayout);
    }

    private static void hide(LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }
}
