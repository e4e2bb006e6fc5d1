/*
 * Starts the app with and without an SD card. With a card, the type files are copied, the lists
 * leave out the hidden names, and the device picker shows the paired ECU. Without a card, the app
 * unbinds, stops the service and finishes.
 */
package com.example.delco_suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class StartTest extends AppTest {

	@Test
	public void startWithSdCardShowsTheTypeListsWithoutHiddenNames() {
		// One parameter and one state are hidden, so each count below is one short.
		prefs().edit().putStringSet("list_ecuparam", new HashSet<String>(Arrays.asList("Слово ошибок")))
				.putStringSet("list_ecustate", new HashSet<String>(Arrays.asList("Холостой ход"))).commit();
		AppHost.start(true, true);

		File dcfg = appDir("Dcfg");
		assertTrue(new File(dcfg, "F_Standard.dcfg").isFile());
		assertTrue(new File(dcfg, "B_Standard.dcfg").isFile());

		// 9 sensors less the hidden one, then the 7 fuel figures
		assertEquals(15, MainActivity.diagListView.getAdapter().getCount());
		// Rows 0 to 7 are the eight sensors left, and the fuel figures fill rows 8 to 14.
		assertEquals("Скорость, км/ч", row(MainActivity.paramsAdapter, 0, "name"));
		assertEquals("Время впрыска, мс", row(MainActivity.paramsAdapter, 4, "name"));
		assertEquals("Угол опережения зажигания, °", row(MainActivity.paramsAdapter, 7, "name"));
		assertEquals("Потребляемый расход, л", row(MainActivity.paramsAdapter, 8, "name"));
		assertEquals("Ожидаемый пробег, км", row(MainActivity.paramsAdapter, 14, "name"));
		assertEquals(3, MainActivity.stateListView.getAdapter().getCount());
		assertEquals("Замкнутый контур (лямбда)", row(MainActivity.statesAdapter, 0, "name"));
		assertEquals("Реле бензонасоса", row(MainActivity.statesAdapter, 1, "name"));

		// The latest dialog is the device picker; its first item is the paired device's name and
		// address on two lines.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(AppHost.ECU_NAME + "\n" + AppHost.ECU_ADDRESS, dialog.getListView().getAdapter().getItem(0));
	}

	@Test
	public void startWithoutSdCardClosesTheApp() {
		MainActivity activity = AppHost.start(false, true);

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Отсутствует SD карта!"));
		// serviceBound is false while the connection appears among the unbound ones, which shows
		// the binding was released.
		assertFalse(activity.serviceBound);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
				.contains(activity.serviceConnection));
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		assertTrue(activity.isFinishing());
	}
}
