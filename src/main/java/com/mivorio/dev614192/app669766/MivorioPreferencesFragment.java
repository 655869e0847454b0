/*
 * Shows the preference screen inflated from the preferences XML resource, rooted at rootKey, in a
 * support-library preference fragment.
 */
package com.mivorio.dev614192.app669766;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment
        extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
