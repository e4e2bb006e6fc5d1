package com.example.delco_suite;

/**
 * What BTService and its helper classes tell the screen. Calls may come from any thread.
 */
interface UiCallback {
	void onConnected();
	void onDisconnected();
	void onBluetoothState(boolean enabled);
	void addDevice(String deviceInfo);
	void showMessage(String text);
	void showStatus(String text);
	void updateParams(String[] params, String[] states);
	void onProgress(int packets);
}
