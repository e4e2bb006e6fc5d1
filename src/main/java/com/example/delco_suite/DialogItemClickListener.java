/*
 * Handles a tap in a list dialog by passing the tapped item's zero-based index to the service's
 * connect method.
 */
package com.example.delco_suite;

import android.content.DialogInterface;

class DialogItemClickListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	@Override
	public void onClick(DialogInterface dialog, int which) {

		MainActivity.btService.connect(which);
	}
	DialogItemClickListener(MainActivity a)
	{
		activity = a;
	}
}
