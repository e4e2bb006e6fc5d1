/*
 * Refills the settings screen's parameter lists from the newly chosen string value, then returns
 * true so the change is accepted and saved.
 */
package com.example.delco_suite;

import android.preference.Preference;

class PrefChangeListener implements Preference.OnPreferenceChangeListener {
	final PrefActivity activity;

	PrefChangeListener (PrefActivity a)
	{
		activity = a;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		activity.fillParamLists((String)newValue);
		return true;
	}
}
