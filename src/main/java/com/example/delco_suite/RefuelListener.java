package com.example.delco_suite;

import android.content.DialogInterface;
import android.widget.EditText;

class RefuelListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	private final EditText input;
	private final boolean gas;

	RefuelListener(MainActivity a, EditText e, boolean g)
	{
		activity = a;
		input = e;
		gas = g;
	}

	/**
	 * Adds the entered litres to the petrol or gas tank; an empty or bad number changes nothing.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			float litres = Float.parseFloat(input.getText().toString().replace(",", "."));
			if (gas)
				MainActivity.btService.addGas(litres);
			else
				MainActivity.btService.addPetrol(litres);
		} catch (NumberFormatException e) {
		}
	}
}
