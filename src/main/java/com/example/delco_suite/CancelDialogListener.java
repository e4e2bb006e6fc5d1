/*
 * Handles a dialog button press by turning off the service's logging and then dismissing the
 * activity's progress dialog.
 */
package com.example.delco_suite;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	@Override
	public void onClick(DialogInterface dialog, int which){
		MainActivity.btService.setLogging(false);
		activity.progressDialog.dismiss();
	}

	CancelDialogListener(MainActivity a)
	{
		activity = a;
	}
}
