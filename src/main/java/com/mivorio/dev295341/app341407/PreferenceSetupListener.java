package com.mivorio.dev295341.app341407;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

final class PreferenceSetupListener
    implements Preference.OnPreferenceChangeListener
{

    PreferenceSetupListener(PreferenceFragmentCompat preferencefragmentcompat)
    {
        fragment = preferencefragmentcompat;
    }

    public final boolean onPreferenceChange(Preference preference, Object obj)
    {
        Boolean boolean1;
        boolean flag;
        boolean1 = (Boolean)obj;
        // The value is inverted: a checked preference (true) clears the opt-out and an unchecked
        // one sets it. The cast throws unless the new value is a Boolean.
        flag = !boolean1.booleanValue() ? true : false;
        boolean1.booleanValue();
        Analytics.setOptOut(fragment.getActivity(), flag);
        return true;
    }

    final PreferenceFragmentCompat fragment;
}
