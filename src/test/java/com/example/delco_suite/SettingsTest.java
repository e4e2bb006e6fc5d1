/*
 * Checks the settings screen. writeSecondType adds an "Other" ECU type to the Dcfg folder. One
 * test reads the type and name lists that PrefActivity offers and checks how they follow the
 * chosen type. The other changes preferences while settings are open and checks that MainActivity
 * applies them on return.
 */
package com.example.delco_suite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

public class SettingsTest extends AppTest {

	/** A second ECU type on the SD card: one sensor, one state byte, each after its header. */
	static void writeSecondType() throws Exception {
		File dcfg = appDir("Dcfg");
		// Both tables start with a header, then 20 or 10 lines of ";" before the single entry the
		// test expects to see.
		StringBuilder f = new StringBuilder("Датчики,2\n");
		StringBuilder b = new StringBuilder("Байты,2\n");
		for (int i = 0; i < 20; i++)
			f.append(";\n");
		for (int i = 0; i < 10; i++)
			b.append(";\n");
		f.append("0,1,3\n2,1,Давление во впуске, кПа\n3,1,1\n");
		b.append("0,1,B4\n1,1,Кондиционер\n2,1,1\n3,1,Вкл\n4,1,Выкл\n");
		write(new File(dcfg, "F_Other.dcfg"), f);
		write(new File(dcfg, "B_Other.dcfg"), b);
	}

	static void write(File file, CharSequence text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		// The text is stored as windows-1251 bytes; getBytes throws UnsupportedEncodingException
		// if that charset is missing.
		out.write(text.toString().getBytes("windows-1251"));
		out.close();
	}

	@Test
	public void settingsOfferTheTypesAndTheChosenTypesNames() throws Exception {
		MainActivity activity = AppHost.start(true, true);
		// A type put on the card is found as at the next start
		writeSecondType();
		// The files were written after start, so the list is rebuilt here before settings open.
		MainActivity.btService.copyFirmwareAndList();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PrefActivity.class.getName(), started.getComponent().getClassName());

		PrefActivity settings = Robolectric.buildActivity(PrefActivity.class, started).setup().get();
		ListPreference types = (ListPreference) settings.findPreference("list_ecutype");
		// Compared as sets, so the order of the types is not checked.
		assertEquals(new HashSet<String>(Arrays.asList("Standard", "Other")),
				new HashSet<CharSequence>(Arrays.asList(types.getEntryValues())));
		MultiSelectListPreference params = (MultiSelectListPreference) settings.findPreference("list_ecuparam");
		MultiSelectListPreference states = (MultiSelectListPreference) settings.findPreference("list_ecustate");
		// 9 sensors plus 7 fuel figures gives 16 entries.
		assertEquals(9 + 7, params.getEntries().length);
		assertEquals("Скорость, км/ч", params.getEntries()[0]);
		assertEquals(4, states.getEntries().length);

		// Calling the listener directly, as a choice in the list would, rebuilds both name lists
		// from the Other tables.
		types.getOnPreferenceChangeListener().onPreferenceChange(types, "Other");
		assertEquals("Давление во впуске, кПа", params.getEntries()[0]);
		assertArrayEquals(new CharSequence[] {"Кондиционер"}, states.getEntryValues());
		// The service keeps decoding its own type until the settings are applied
		assertEquals("Скорость, км/ч", MainActivity.btService.getSensorNames()[0]);

		// A type whose sensor table is gone still offers its state names
		new File(appDir("Dcfg"), "F_Other.dcfg").delete();
		// With F_Other.dcfg deleted, the state list still comes from B_Other.
		types.getOnPreferenceChangeListener().onPreferenceChange(types, "Other");
		assertArrayEquals(new CharSequence[] {"Кондиционер"}, states.getEntryValues());
	}

	@Test
	public void returningAppliesTheSettingsAndRebuildsTheLists() {
		prefs().edit().putString("list_ms", "0").commit();
		MainActivity activity = LiveDataTest.startLiveData();

		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent started = shadowOf(activity).getNextStartedActivity();
		// Preferences change while PrefActivity is open, and even the cancelled result makes
		// MainActivity apply them.
		prefs().edit().putString("list_ms", "50").putString("MinAdthroat", "2")
				.putStringSet("list_ecuparam", new HashSet<String>(Arrays.asList("Скорость, км/ч")))
				.putStringSet("list_ecustate", new HashSet<String>(Arrays.asList("Замкнутый контур (лямбда)"))).commit();
		shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
		// Runs the main-looper work that the result posted.
		AppHost.idle();

		assertEquals(50, MainActivity.btService.intervalMs);
		// Speed is now the hidden name: 9 - 1 + 7 = 15 rows, starting with the engine speed.
		assertEquals(15, MainActivity.diagListView.getAdapter().getCount());
		assertEquals("Обороты двигателя, об/мин", row(MainActivity.diagListView.getAdapter(), 0, "name"));
		// Four states less the hidden one.
		assertEquals(3, MainActivity.stateListView.getAdapter().getCount());
		// (120 - 102) / ((204 - 102) / 100) = 17.6 %
		waitFor(() -> "800".equals(row(MainActivity.diagListView.getAdapter(), 0, "value"))
				&& "17".equals(value("Положение дроссельной заслонки, %")), 3000);
		// With the lambda state hidden, row 0 is the next state.
		assertEquals("Выкл", row(MainActivity.stateListView.getAdapter(), 0, "value"));
	}
}
