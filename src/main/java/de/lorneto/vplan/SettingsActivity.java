/*
 * Fills the screen from the preferences resource; the flag written in onPause is the one
 * MainActivity's isSetUp reads.
 */
package de.lorneto.vplan;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Year level, class name and courses, under the keys the entry filter reads. Leaving this screen
 * marks the app as set up.
 */
public class SettingsActivity extends SherlockPreferenceActivity {

	/**
	 * Read by MainActivity.isSetUp; the tests write the same literal key.
	 */
	public static final String PREF_IS_SET_UP = "pref_is_set_up";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Written on every pause, even when nothing changed; commit writes synchronously, so
		// MainActivity sees the flag on its restart.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean(PREF_IS_SET_UP, true).commit();
	}
}
