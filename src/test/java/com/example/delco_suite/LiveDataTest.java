/*
 * Checks the live-data screen against AppHost.ecu: startLiveData sets the data bytes and waits for
 * the first decoded speed, then each test reads the parameter and state rows, the single-value
 * panel or the diag log. Each test commits its preferences before calling startLiveData.
 */
package com.example.delco_suite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

public class LiveDataTest extends AppTest {

	/** Connects, gives the stand-in ECU its data bytes and waits for the first live values. */
	static MainActivity startLiveData() {
		MainActivity activity = connect();
		EcuStandIn ecu = AppHost.ecu;
		ecu.set(SPEED, 60);
		ecu.set(RPM, 32);
		ecu.set(COOLANT, 160);
		ecu.set(VOLTAGE, 140);
		ecu.set(ERRORS, 0x1F);
		ecu.set(INJ_HIGH, 0x01);
		ecu.set(INJ_LOW, 0x00);
		ecu.set(THROTTLE, 120);
		ecu.set(OCTANE, 0xA0);
		ecu.set(IGNITION, 84);
		ecu.set(STATE1, 0x81);
		ecu.set(STATE2, 0x04);
		liveData(activity);
		// Row 0 holds the speed, so "60" there means a frame has been decoded.
		waitFor(() -> "60".equals(row(MainActivity.paramsAdapter, 0, "value")), 5000);
		return activity;
	}

	static File diagDir() {
		return appDir("Diag");
	}

	@Test
	public void liveValuesAreDecodedIntoTheirRows() {
		prefs().edit().putString("list_ms", "0")
				.putStringSet("list_ecuparam", new HashSet<String>(Arrays.asList("Температура ОЖ, °C"))).commit();
		startLiveData();

		// Coolant is hidden, so index 2 is the voltage, and byte 140 shows as "14.0".
		String[] expected = {"60", "800", "14.0", "0x1f", "3.91", "50", "91", "10.0"};
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], row(MainActivity.paramsAdapter, i, "value"));
		assertEquals("Потребляемый расход, л", row(MainActivity.paramsAdapter, 8, "name"));
		assertTrue(Float.parseFloat((String) row(MainActivity.paramsAdapter, 9, "value")) > 0);
		String[] states = {"Да", "Выкл", "Вкл", "Горит"};
		for (int i = 0; i < states.length; i++)
			assertEquals(states[i], row(MainActivity.statesAdapter, i, "value"));
		// No diag log without "save_diag"
		assertFalse(diagDir().exists());
	}

	@Test
	public void panelFollowsTheTappedValueAloneUntilBack() {
		prefs().edit().putString("list_ms", "0")
				.putStringSet("list_ecuparam", new HashSet<String>(Arrays.asList("Температура ОЖ, °C")))
				.putStringSet("list_ecustate", new HashSet<String>(Arrays.asList("Холостой ход"))).commit();
		MainActivity activity = startLiveData();

		// Item 2 is the voltage row, because coolant is hidden.
		MainActivity.diagListView.performItemClick(null, 2, 2);
		assertEquals("Напряжение бортсети, В", MainActivity.paramNameView.getText().toString());
		waitFor(() -> "14.0".equals(MainActivity.paramValueView.getText().toString()), 2000);
		// The panel follows only the tapped value: voltage 150 reaches "15.0" while row 0 keeps
		// "60".
		AppHost.ecu.set(SPEED, 70);
		AppHost.ecu.set(VOLTAGE, 150);
		waitFor(() -> "15.0".equals(MainActivity.paramValueView.getText().toString()), 2000);
		assertEquals("60", row(MainActivity.paramsAdapter, 0, "value"));

		activity.onBackPressed();
		assertEquals(View.GONE, MainActivity.singleParamView.getVisibility());
		waitFor(() -> "70".equals(row(MainActivity.paramsAdapter, 0, "value")), 2000);

		MainActivity.stateListView.performItemClick(null, 2, 2);
		assertEquals("Лампа неисправности", MainActivity.paramNameView.getText().toString());
		waitFor(() -> "Горит".equals(MainActivity.paramValueView.getText().toString()), 2000);
	}

	@Test
	public void diagLogHoldsOneRecordPerDataFrame() throws Exception {
		prefs().edit().putString("list_ms", "0").putBoolean("save_diag", true).commit();
		startLiveData();
		waitFor(() -> AppHost.ecu.requests.size() > 3, 5000);
		// Order matters: the silent ECU sends no new answers, logging stops, and the sleep lets a
		// record in progress finish before the service is destroyed.
		AppHost.ecu.silent = true;
		MainActivity.btService.setLogging(false);
		Thread.sleep(100);
		AppHost.service.destroy();

		File[] logs = diagDir().listFiles();
		assertEquals(1, logs.length);
		byte[] log = Files.readAllBytes(logs[0].toPath());
		// Each record is an 8-byte time plus a 64-byte frame, 72 bytes in all, so the log must
		// hold at least three whole records.
		assertTrue(log.length >= 3 * 72);
		assertEquals(0, log.length % 72);
		// 8-byte time (days since 1899-12-30), then the frame from its start
		double days = ByteBuffer.wrap(log, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
		// Adding 25569 shifts Unix-epoch days to the log's day count; the delta of 1 allows a
		// day's drift.
		assertEquals(System.currentTimeMillis() / 86400000.0 + 25569, days, 1);
		// The expected first record is 0xF4, then 0x56 + 20, mode 1, the 20 data bytes and the
		// checksum at index 23, padded with zeros to 64 bytes.
		byte[] frame = new byte[64];
		frame[0] = (byte) 0xF4;
		frame[1] = (byte) (0x56 + 20);
		frame[2] = 0x01;
		System.arraycopy(AppHost.ecu.data, 0, frame, 3, 20);
		// Makes all bytes sum to 0 mod 256; if the sum is already divisible, the result is 256,
		// which casts to 0.
		frame[23] = (byte) (256 - sum(frame) % 256);
		assertArrayEquals(frame, Arrays.copyOfRange(log, 8, 72));
	}

	/**
	 * Bytes count as unsigned, so 0xF4 adds 244, not -12.
	 */
	static int sum(byte[] bytes) {
		int sum = 0;
		for (byte b : bytes)
			sum += b & 0xFF;
		return sum;
	}
}
