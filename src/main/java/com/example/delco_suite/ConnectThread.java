package com.example.delco_suite;

import java.io.InputStream;

/**
 * Reads the socket once ConnectTask has opened it and hands each chunk to processIncoming. Only
 * the newest one reads: an older one, still waiting from a failed attempt, ends.
 */
class ConnectThread implements Runnable {
	static volatile ConnectThread current;
	final BTService service;

	ConnectThread(BTService s)
	{
		service = s;
		current = this;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[256];
		try {
			while (!service.connected) {
				if (current != this)
					return;
				Thread.sleep(20);
			}
		} catch (InterruptedException e) {
			return;
		}
		InputStream in = service.inStream;
		int n;
		try {
			while (current == this && (n = in.read(buffer)) >= 0)
				service.processIncoming(buffer, n);
		} catch (Exception e) {
		}
		// Поток закончился, а связь не закрывали: связь потеряна
		if (current == this && service.connected) {
			service.disconnect();
			if (service.listener != null)
				service.listener.onDisconnected();
		}
	}
}
