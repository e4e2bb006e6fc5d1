/*
 * Posted work that sets the label on the parameter-list page, stored there by SectionFragment, to
 * the given text.
 */
package com.example.delco_suite;

class SetLabelTextRunnable implements Runnable {
	private final String text;
	final MainActivity activity;

	SetLabelTextRunnable(MainActivity a, String s)
	{
		activity = a;
		text = s;
	}

	@Override
	public void run() {
		MainActivity.labelView.setText(text);
	}
}
