package com.example.delco_suite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class FirmwareTest extends AppTest {

	static File[] savedFiles() {
		return appDir("SavedFirmware").listFiles((dir, name) -> name.endsWith(".bin"));
	}

	@Test
	public void fullReadSavesTheEcuMemoryImage() throws Exception {
		prefs().edit().putString("list_ms", "0").commit();
		MainActivity activity = connect();
		for (int i = 0; i < 65536; i++)
			AppHost.ecu.memory[i] = (byte) (i * 7 + (i >> 8));
		shadowOf(activity).clickMenuItem(R.id.action_firmware);
		assertTrue(activity.progressDialog.isShowing());
		assertEquals(1024, activity.progressDialog.getMax());
		waitFor(() -> savedFiles().length == 1, 60000);

		File file = savedFiles()[0];
		assertTrue(file.getName().startsWith("Standard_Firmware "));
		assertArrayEquals(AppHost.ecu.memory, Files.readAllBytes(file.toPath()));
		waitFor(() -> !activity.progressDialog.isShowing(), 2000);
		assertEquals("Прошивка сохранениа на SD", MainActivity.labelView.getText().toString());
		assertEquals(1024, AppHost.ecu.requests.size());
	}

	@Test
	public void readIsSavedWhenTheScreenHasGoneMeanwhile() {
		prefs().edit().putString("list_ms", "0").commit();
		MainActivity activity = connect();
		shadowOf(activity).clickMenuItem(R.id.action_firmware);
		// The screen is destroyed without finishing, and its unbinding clears the service's listener
		AppHost.activity.pause().stop().destroy();
		AppHost.service.unbind();
		waitFor(() -> savedFiles().length == 1, 60000);
		assertEquals(65536, savedFiles()[0].length());
	}

	@Test
	public void eitherButtonCancelsTheRead() throws Exception {
		prefs().edit().putString("list_ms", "20").commit();
		MainActivity activity = connect();
		for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
			int before = AppHost.ecu.requests.size();
			shadowOf(activity).clickMenuItem(R.id.action_firmware);
			waitFor(() -> AppHost.ecu.requests.size() > before + 3, 5000);
			activity.progressDialog.getButton(button).performClick();
			AppHost.idle();
			assertFalse(activity.progressDialog.isShowing());
			Thread.sleep(200);
			int sent = AppHost.ecu.requests.size();
			Thread.sleep(300);
			assertEquals(sent, AppHost.ecu.requests.size());
		}
		assertEquals(0, savedFiles().length);
	}
}
