/*
 * Opens the single-value view for a tapped row in the parameter list. It shows the parameter's
 * name and a blank value until the next refresh fills it in.
 */
package com.example.delco_suite;

import android.view.View;
import android.widget.AdapterView;

class ParamItemClickListener implements AdapterView.OnItemClickListener {
	final SectionFragment fragment;

	ParamItemClickListener (SectionFragment f)
	{
		fragment = f;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {

		// "F" tells the list refresh to fill the single value from the parameter values rather
		// than the state values.
		MainActivity.currentParam = "F";
		MainActivity.paramIndex = position;
		// Переводим позицию в списке в индекс среди всех параметров, учитывая скрытые
		int pos = -1;
		for (int i = 0; i < MainActivity.hiddenParams.length; i++) {
			if (MainActivity.hiddenParams[i] == 0) {
				pos++;
			} else {
				MainActivity.paramIndex++;
			}
			if (pos == position)
				break;
		}
		MainActivity.paramNameView.setText(MainActivity.paramNames[MainActivity.paramIndex]);
		MainActivity.paramValueView.setText("");
		MainActivity.singleParamView.setVisibility(View.VISIBLE);
	}
}
