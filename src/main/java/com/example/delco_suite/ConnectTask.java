package com.example.delco_suite;

import java.io.IOException;

/**
 * Opens the RFCOMM socket to the chosen device on its own thread.
 */
class ConnectTask implements Runnable {
	final BTService service;

	ConnectTask(BTService s)
	{
		service = s;
	}

	@Override
	public void run() {
		try {
			service.socket = service.adapter.getRemoteDevice(service.deviceAddress)
					.createRfcommSocketToServiceRecord(service.serviceUuid);
			service.socket.connect();
			service.inStream = service.socket.getInputStream();
			service.outStream = service.socket.getOutputStream();
			service.connected = true;
			if (service.listener != null)
				service.listener.onConnected();
		} catch (IOException e) {
			if (service.listener != null) {
				service.listener.showMessage("Ошибка подключения к " + service.deviceAddress);
				service.listener.onDisconnected();
			}
		}
	}
}
