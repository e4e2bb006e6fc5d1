package com.example.delco_suite;

import android.view.View;
import android.widget.AdapterView;

class StateByteItemClickListener implements AdapterView.OnItemClickListener {
	final SectionFragment fragment;

	StateByteItemClickListener (SectionFragment f)
	{
		fragment = f;
	}

	/**
	 * Same mapping over hiddenStates, where each hidden state byte up to the clicked row adds one.
	 * With flags {0,1,0}, row 1 gives 2.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {

		// "B" makes RefreshListsRunnable show stateValues in the panel.
		MainActivity.currentParam = "B";
		MainActivity.paramIndex = position;
		// Переводим позицию в списке в индекс среди всех байтов состояния, учитывая скрытые
		int pos = -1;
		for (int i = 0; i < MainActivity.hiddenStates.length; i++) {
			if (MainActivity.hiddenStates[i] == 0) {
				pos++;
			} else {
				MainActivity.paramIndex++;
			}
			if (pos == position)
				break;
		}
		MainActivity.paramNameView.setText(MainActivity.stateNames[MainActivity.paramIndex]);
		MainActivity.paramValueView.setText("");

		MainActivity.singleParamView.setVisibility(View.VISIBLE);
	}
}
