package com.pelveria.emffree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen; EMFFragment reads the values from the default shared preferences.
 */
public class Preferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
