package com.example.delco_suite;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Adapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Collections;
import java.util.Map;

/**
 * THE START on the Robolectric host (Android itself is not rebuilt): it gives the app what a
 * phone would (SD card, Bluetooth, the stand-in ECU paired and at the other end of the socket,
 * BTService bound), starts MainActivity and prints what the screen shows.
 * Run: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	static final String ECU_NAME = "ECU-BT";
	static final String ECU_ADDRESS = "00:12:6F:00:00:01";

	static ServiceController<BTService> service;
	static ActivityController<MainActivity> activity;
	static EcuStandIn ecu;

	/** Starts the app on a phone with or without an SD card and with Bluetooth on or off. */
	static MainActivity start(boolean sdCard, boolean bluetoothOn) {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(sdCard ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(bluetoothOn);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(ECU_ADDRESS);
		shadowOf(device).setName(ECU_NAME);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		ecu = new EcuStandIn(socket());

		// Robolectric binds only a service that is registered with it
		service = Robolectric.buildService(BTService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BTService.class),
				service.get().onBind(new Intent(app, BTService.class)));
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return activity.get();
	}

	/** The socket that the app gets for the ECU: Robolectric hands out one per test. */
	static BluetoothSocket socket() {
		try {
			return ShadowBluetoothDevice.newInstance(ECU_ADDRESS)
					.createRfcommSocketToServiceRecord(new BTService().serviceUuid);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Bluetooth switched on or off, as the system tells it. */
	static void sendBluetoothState(boolean on) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
		idle();
	}

	/** Ends the threads of this run, so that none reaches the next one. */
	static void stop() {
		if (ecu != null)
			ecu.stop();
		if (MainActivity.btService != null)
			MainActivity.btService.disconnect();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void show() {
		MainActivity main = start(true, true);
		StringBuilder screen = new StringBuilder();
		for (int tab = 0; tab < main.sectionsPagerAdapter.getCount(); tab++)
			screen.append(tab == 0 ? "Вкладки: " : " | ").append(main.sectionsPagerAdapter.getPageTitle(tab));
		screen.append("\n");
		print(screen, main.sectionsPagerAdapter.getPageTitle(0), MainActivity.diagListView.getAdapter());
		print(screen, main.sectionsPagerAdapter.getPageTitle(1), MainActivity.stateListView.getAdapter());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			print(screen, "Диалог: Выберите устройство", dialog.getListView().getAdapter());
		System.out.println(screen);
		stop();
	}

	private static void print(StringBuilder screen, CharSequence title, Adapter rows) {
		screen.append("[").append(title).append("]\n");
		for (int i = 0; i < rows.getCount(); i++) {
			Object row = rows.getItem(i);
			if (row instanceof Map)
				screen.append("  ").append(((Map) row).get("name")).append(" = ").append(((Map) row).get("value")).append("\n");
			else
				screen.append("  ").append(String.valueOf(row).replace("\n", "  ")).append("\n");
		}
	}
}
