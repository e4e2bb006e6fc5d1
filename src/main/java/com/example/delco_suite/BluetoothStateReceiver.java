package com.example.delco_suite;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BluetoothStateReceiver extends BroadcastReceiver {
	final BTService service;

	BluetoothStateReceiver(BTService s)
	{
		service = s;
	}

	/**
	 * Bluetooth switched on: the screen swaps the icon and scans. Switched off: the link is closed
	 * first.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		if (state == BluetoothAdapter.STATE_ON) {
			if (service.listener != null)
				service.listener.onBluetoothState(true);
		} else if (state == BluetoothAdapter.STATE_OFF) {
			service.disconnect();
			if (service.listener != null)
				service.listener.onBluetoothState(false);
		}
	}
}
