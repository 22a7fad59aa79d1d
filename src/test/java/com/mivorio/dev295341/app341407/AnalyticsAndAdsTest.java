/*
 * Checks two app-wide behaviours through Robolectric. The first is the settings switch, reached
 * from the home menu, that gates analytics logging. The second is the ad container of every
 * section screen, which must stay hidden and empty. Logging is observed through ShadowLog entries
 * under the Analytics tag.
 */
package com.mivorio.dev295341.app341407;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

import stubs.AppHost;

public class AnalyticsAndAdsTest extends AppTest {

    /**
     * True when an entry under the Analytics tag has exactly this message, such as "view: Test:
     * off" for logView("Test: off").
     */
    private static boolean logged(String event) {
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.equals(event));
    }

    @Test
    public void theSettingsSwitchTurnsUsageStatisticsOffAndOn() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        // The first options item carries the intent that opens the settings screen.
        Intent settings = menu.getItem(0).getIntent();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // Lets pending work finish so the preference fragment is attached before it is looked up.
        AppHost.settle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreferenceCompat usage = (SwitchPreferenceCompat) fragment.findPreference("usage_statistics");
        // Statistics start switched on.
        assertTrue(usage.isChecked());

        // Unchecking opts out: events are dropped.
        usage.performClick();
        assertFalse(usage.isChecked());
        // Clears earlier logs so that only events after the opt-out are checked.
        ShadowLog.clear();
        Analytics.logView("Test: off");
        assertFalse(logged("view: Test: off"));

        // No clear is needed here, because the new message differs from the earlier one.
        usage.performClick();
        Analytics.logView("Test: on");
        assertTrue(logged("view: Test: on"));
    }

    @Test
    public void everyScreenKeepsItsAdLayoutEmptyAndHidden() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        for (String section : home.getResources().getStringArray(R.array.activity_000_classes)) {
            Activity screen = AppHost.open(home, section);
            // Sections that did not open a screen are skipped.
            if (screen == null) {
                continue;
            }
            LinearLayout ad = (LinearLayout) screen.findViewById(R.id.contentAdLayout);
            // The section name is the assertion message, so a failure names the screen.
            assertEquals(section, View.GONE, ad.getVisibility());
            assertEquals(section, 0, ad.getChildCount());
        }
    }
}
