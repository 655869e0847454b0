package com.mivorio.dev614192.app669766;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment
        extends PreferenceFragmentCompat {
    /**
     * Body is empty, so calling a() on this fragment does nothing.
     */
    @Override
    public final void a() {
    }
}
