/*
 * Shows the preference screen from the settings XML resource under its own title.
 * PreferenceActivity writes each edit to the default preferences itself.
 */
package com.garlelor.android.forms.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.garlelor.android.forms.R;

/**
 * Edits the private server URL, which FormsApplication.getPrivateServerUrl reads from the default
 * preferences.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_activity_title);
        addPreferencesFromResource(R.xml.settings);
    }
}
