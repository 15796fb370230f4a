package com.selsator.remotecontrolcollection;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen (MainActivity.showSettings): the preferences that the code reads through
 * DataHelper.getSetting, kept in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys in R.xml.preferences must match the ones DataHelper.getSetting reads, such as
        // SettingsHelper.PREF_HAPTIC_FEEDBACK.
        addPreferencesFromResource(R.xml.preferences);
    }
}
