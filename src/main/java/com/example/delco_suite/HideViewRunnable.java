/*
 * Posted work that hides the shared single-value view with GONE, so it stops taking up layout
 * space.
 */
package com.example.delco_suite;

import android.view.View;

class HideViewRunnable implements Runnable {
	final MainActivity activity;

	HideViewRunnable(MainActivity a)
	{
		activity = a;
	}

	@Override
	public void run() {
		MainActivity.singleParamView.setVisibility(View.GONE);
	}
}
