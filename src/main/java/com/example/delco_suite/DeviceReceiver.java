package com.example.delco_suite;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DeviceReceiver extends BroadcastReceiver {
	final BTService service;

	DeviceReceiver(BTService s)
	{
		service = s;
	}

	/**
	 * Adds each found device once to the service's list and the open dialog; a drop of the
	 * connected device closes the link.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		if (device == null)
			return;

		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			String deviceInfo = device.getName() + "\n" + device.getAddress();
			if (service.deviceAdapter.getPosition(deviceInfo) < 0) {
				service.deviceAdapter.add(deviceInfo);
				if (service.listener != null)
					service.listener.addDevice(deviceInfo);
			}
		} else if ((BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
				|| BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action))
				&& device.getAddress().equals(service.deviceAddress) && service.connected) {
			service.disconnect();
			if (service.listener != null)
				service.listener.onDisconnected();
		}
	}
}
