/*
 * Maps a boolean preference toggle onto the analytics opt-out for the fragment's activity:
 * switching it off opts out, switching it on opts back in. It returns true, so the preference
 * stores the new value.
 */
package com.mivorio.dev295341.app341407;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

final class PreferenceSetupListener
    implements Preference.OnPreferenceChangeListener
{

    PreferenceSetupListener(PreferenceFragmentCompat fragment)
    {
        this.fragment = fragment;
    }

    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // newValue must be a Boolean; any other type throws ClassCastException.
        boolean enabled = (Boolean) newValue;
        Analytics.setOptOut(fragment.getActivity(), !enabled);
        return true;
    }

    final PreferenceFragmentCompat fragment;
}
