/*
 * Posted work that writes the given text into the activity's accelerationText view.
 */
package com.example.delco_suite;

class SetStatusTextRunnable implements Runnable {
	private final String text;
	final MainActivity activity;

	SetStatusTextRunnable(MainActivity a, String s)
	{
		activity = a;
		text = s;
	}

	@Override
	public void run() {
		MainActivity.accelerationText.setText(text);
	}
}
