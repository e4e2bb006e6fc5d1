package com.example.delco_suite;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceActivity;

/**
 * The settings that BTService reads. The ECU types come from the service; the hidden-name lists
 * offer the chosen type's names.
 */
public class PrefActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		ListPreference ecuTypeList = (ListPreference) findPreference("list_ecutype");
		String[] types = MainActivity.btService.ecuTypes.toArray(new String[0]);
		ecuTypeList.setEntries(types);
		ecuTypeList.setEntryValues(types);
		ecuTypeList.setOnPreferenceChangeListener(new PrefChangeListener(this));
		fillParamLists(MainActivity.btService.ecuType);
	}

	/**
	 * Loads the type's tables to read its names, then gives the service back its own type.
	 */
	void fillParamLists(String ecuType) {
		BTService service = MainActivity.btService;
		service.loadEcuFiles(ecuType);
		String[] sensorNames = service.getSensorNames();
		String[] stateNames = service.getStateNames();
		service.loadEcuFiles(service.ecuType);

		MultiSelectListPreference paramList = (MultiSelectListPreference) findPreference("list_ecuparam");
		paramList.setEntries(sensorNames);
		paramList.setEntryValues(sensorNames);
		MultiSelectListPreference stateList = (MultiSelectListPreference) findPreference("list_ecustate");
		stateList.setEntries(stateNames);
		stateList.setEntryValues(stateNames);
	}
}
