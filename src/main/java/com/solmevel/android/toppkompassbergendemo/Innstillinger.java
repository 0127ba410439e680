/*
 * Shows the settings screen defined in R.xml.preferences; PreferenceActivity loads and saves the
 * values.
 */
package com.solmevel.android.toppkompassbergendemo;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Innstillinger for fjellguiden, fra R.xml.preferences.
 */
public class Innstillinger extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
