/*
 * Checks acceleration timing and refuelling through the menu. The timing test changes the speed
 * byte while the service times the run. The refuel test types amounts into the dialog, then checks
 * the tank levels, the remaining-time figure and that both levels survive a service restart.
 */
package com.example.delco_suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class TimingFuelTest extends AppTest {

	@Test
	public void accelerationIsTimedFromStartToStopSpeed() throws InterruptedException {
		prefs().edit().putString("list_ms", "0").commit();
		MainActivity activity = connect();
		liveData(activity);
		// Timing starts from the mode menu, then the acceleration item.
		shadowOf(activity).clickMenuItem(R.id.action_mode);
		shadowOf(activity).clickMenuItem(R.id.action_accel);
		assertTrue(MainActivity.btService.isTiming());

		AppHost.ecu.set(SPEED, 30);
		waitFor(() -> "30".equals(value("Скорость, км/ч")), 2000);
		// The 250 ms pause before reaching 100 is why at least 0.24 s is expected; 2 s bounds the
		// polling delays.
		Thread.sleep(250);
		AppHost.ecu.set(SPEED, 100);
		waitFor(() -> MainActivity.accelerationText.getText().length() > 0, 2000);
		String seconds = MainActivity.accelerationText.getText().toString();
		// Three decimals, with either a point or a comma as the decimal separator.
		assertTrue(seconds, seconds.matches("\\d+[.,]\\d{3}"));
		float elapsed = Float.parseFloat(seconds.replace(',', '.'));
		assertTrue(seconds, elapsed >= 0.24 && elapsed < 2);
		assertFalse(MainActivity.btService.isTiming());
	}

	/** Opens the refuel dialog of the menu item, types the text and presses OK. */
	static void refuel(MainActivity activity, int item, String litres) {
		shadowOf(activity).clickMenuItem(item);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(litres);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the OK click posted to the main looper before the caller checks the levels.
		AppHost.idle();
	}

	@Test
	public void refuellingFillsTheTanksUpToTheirSizeAndIsKept() {
		prefs().edit().putFloat("Fuel", 10).putFloat("Gas", 5).commit();
		MainActivity activity = AppHost.start(true, true);

		shadowOf(activity).clickMenuItem(R.id.action_petrol);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("10.0"));
		// A decimal comma is accepted: 10 + 20.5 = 30.5.
		refuel(activity, R.id.action_petrol, "20,5");
		assertEquals(30.5, MainActivity.btService.getPetrolAmount(), 0.001);
		// Empty and non-numeric text leave the amount unchanged.
		refuel(activity, R.id.action_petrol, "");
		refuel(activity, R.id.action_petrol, "много");
		assertEquals(30.5, MainActivity.btService.getPetrolAmount(), 0.001);
		// 30.5 + 30 = 60.5 exceeds the tank, so the level stops at 48.
		refuel(activity, R.id.action_petrol, "30");
		assertEquals(48, MainActivity.btService.getPetrolAmount(), 0.001);
		refuel(activity, R.id.action_gas, "7");
		assertEquals(12, MainActivity.btService.getGasAmount(), 0.001);

		// The remaining time uses the new level
		DecodeRulesTest.decode(46000, SPEED, 60, RPM, 32, INJ_HIGH, 1);
		// The remaining time is the new 48 litres divided by the average consumption.
		assertEquals(48 / DecodeRulesTest.number("Расход л/ч средний"),
				DecodeRulesTest.number("Ожидаемое время работы, ч"), 0.05);

		// Kept when the service stops, read back when it starts again
		AppHost.service.destroy();
		// with a tank size typed with a decimal comma
		prefs().edit().putString("MaxPetrol", "50,5").commit();
		// A new service reads back the levels and the "50,5" tank size, so 48 + 10 is capped at
		// 50.5.
		BTService again = Robolectric.buildService(BTService.class).create().get();
		assertEquals(48, again.getPetrolAmount(), 0.001);
		assertEquals(12, again.getGasAmount(), 0.001);
		again.addPetrol(10);
		assertEquals(50.5, again.getPetrolAmount(), 0.001);
	}
}
