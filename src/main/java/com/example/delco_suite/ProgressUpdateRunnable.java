/*
 * Posted work that moves the progress dialog to the given value, or closes it once the value
 * reaches the dialog's maximum. It does nothing while the dialog is not showing.
 */
package com.example.delco_suite;

class ProgressUpdateRunnable implements Runnable {
	private final int progress;
	final MainActivity activity;

	ProgressUpdateRunnable(MainActivity a, int p)
	{
		activity = a;
		progress = p;
	}

	@Override
	public void run() {
		if (activity.progressDialog.isShowing()) {
			if (progress < activity.progressDialog.getMax()) {
				activity.progressDialog.setProgress(progress);
			} else{
				activity.progressDialog.dismiss();
			}
		}
	}
}
