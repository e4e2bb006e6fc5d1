package com.example.delco_suite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Adapter;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: settings before the start, waiting for the app's threads, reading rows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	// Frame indexes of the shipped Standard tables
	static final int SPEED = 3, RPM = 4, COOLANT = 5, VOLTAGE = 6, ERRORS = 7, INJ_HIGH = 8, INJ_LOW = 9,
			THROTTLE = 10, OCTANE = 11, IGNITION = 12, STATE1 = 14, STATE2 = 15;

	@After
	public void stopApp() {
		AppHost.stop();
	}

	/** A folder of the app's own folder on the SD card (the only one there). */
	static File appDir(String name) {
		return new File(Environment.getExternalStorageDirectory().listFiles()[0], name);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Idles the main looper until the app's threads have brought the condition about. */
	static void waitFor(BooleanSupplier condition, long ms) {
		long deadline = System.currentTimeMillis() + ms;
		while (true) {
			AppHost.idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts the app, picks the stand-in ECU in the device dialog and waits for the link. */
	static MainActivity connect() {
		MainActivity activity = AppHost.start(true, true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> MainActivity.btService.isConnected(), 5000);
		return activity;
	}

	static void liveData(MainActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.action_live);
	}

	static Object row(Adapter adapter, int i, String key) {
		return ((Map) adapter.getItem(i)).get(key);
	}

	/** The value shown on tab 1 for the named sensor or fuel figure. */
	static String value(String name) {
		for (int i = 0; i < MainActivity.paramsAdapter.getCount(); i++)
			if (name.equals(row(MainActivity.paramsAdapter, i, "name")))
				return (String) row(MainActivity.paramsAdapter, i, "value");
		return null;
	}
}
