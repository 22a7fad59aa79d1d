/*
 * Shows the settings screen as a preference fragment placed straight into the window's content
 * area, under a toolbar titled from settings_title. The fragment builds its list from the
 * preferences XML and hands changes of the usage_statistics switch to PreferenceSetupListener. The
 * other overrides answer the base activity's questions about toolbar, navigation and analytics
 * with fixed values.
 */
package com.mivorio.dev295341.app341407;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/** Settings reached from the home screen: the usage statistics switch. */
public class SettingsActivity extends MivorioActivity {

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // findPreference gives null when the XML lacks the key, so the next line needs
            // usage_statistics to exist in R.xml.preferences.
            setPreferencesFromResource(R.xml.preferences, rootKey);
            findPreference("usage_statistics").setOnPreferenceChangeListener(new PreferenceSetupListener(this));
        }
    }

    @Override
    protected void setContentView() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.settings_title);
        // Only on a first start, because after recreation the fragment manager restores the
        // existing fragment and a second replace would build it again.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.settings_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Settings";
    }
}
