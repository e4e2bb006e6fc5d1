/*
 * Posted work that switches the Bluetooth menu icon between its on and off images. When it
 * switches to on, it also starts a scan through the activity.
 */
package com.example.delco_suite;

class UpdateBtIconRunnable implements Runnable {
	private final boolean enabled;
	final MainActivity activity;

	UpdateBtIconRunnable(MainActivity a, boolean e)
	{
		activity = a;
		enabled = e;
	}

	@Override
	public void run() {
		if (enabled) {
			activity.optionsMenu.findItem(R.id.action_bt).setIcon(R.drawable.bt_on);
			activity.startScan();
		} else{
			activity.optionsMenu.findItem(R.id.action_bt).setIcon(R.drawable.bt_off);
		}
	}
}
