/*
 * Shows the preference screen from R.xml.preferences, which PreferenceActivity binds to the
 * default SharedPreferences so that each edit is saved as it is made.
 */
package ua.od.restretail.restaurant;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen over the default SharedPreferences: the back-office address ipAdr, its base
 * phpBase and the sound of a sent order. StartActivity and MainActivity read them.
 */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * addPreferencesFromResource is deprecated on PreferenceActivity.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
