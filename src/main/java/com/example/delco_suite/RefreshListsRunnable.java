package com.example.delco_suite;

import android.view.View;

import java.util.Map;

/**
 * Puts new values into both lists, or into the single-parameter panel alone while that panel is
 * visible.
 */
class RefreshListsRunnable implements Runnable {
	private final String[] paramValues;
	private final String[] stateValues;
	final MainActivity activity;

	/**
	 * Both arrays are indexed over all names, hidden ones included, and must be at least as long
	 * as hiddenParams and hiddenStates.
	 */
	RefreshListsRunnable(MainActivity a, String[] params, String[] states)
	{
		activity = a;
		paramValues = params;
		stateValues = states;
	}

	@Override
	public void run() {
		if (MainActivity.singleParamView.getVisibility() != View.VISIBLE) { // Показываем текущие значения всех параметров в списках
			int index = 0;
			// index counts only shown entries, so it matches the adapter row. With flags {0,1,0},
			// value 2 goes to row 1.
			for (int i = 0; i < MainActivity.hiddenParams.length; i++) {
				if (MainActivity.hiddenParams[i] == 0) {
					((Map) MainActivity.paramsAdapter.getItem(index)).put("value", paramValues[i]);
					index++;
				}
			}
			MainActivity.paramsAdapter.notifyDataSetChanged();
			index = 0;
			for (int i = 0; i < MainActivity.hiddenStates.length; i++) {
				if (MainActivity.hiddenStates[i] == 0) {
					((Map) MainActivity.statesAdapter.getItem(index)).put("value", stateValues[i]);
					index++;
				}
			}
			MainActivity.statesAdapter.notifyDataSetChanged();
		} else {
			// paramIndex is already an index over all names, set by the item click listeners.
			if (MainActivity.currentParam == "F") {

				MainActivity.paramValueView.setText(paramValues[MainActivity.paramIndex]);

			} else if (MainActivity.currentParam == "B") {
				MainActivity.paramValueView.setText(stateValues[MainActivity.paramIndex]);
			}
		}
	}
}
