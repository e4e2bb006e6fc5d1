package com.example.delco_suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class BluetoothTest extends AppTest {

	static void sendDeviceBroadcast(String action, String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		AppHost.idle();
	}

	static int btIcon(MainActivity activity) {
		return shadowOf(activity.optionsMenu.findItem(R.id.action_bt).getIcon()).getCreatedFromResId();
	}

	@Test
	public void dialogListsDevicesOnceAndConnectsToTheChosenOne() {
		MainActivity activity = AppHost.start(true, true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		sendDeviceBroadcast(BluetoothDevice.ACTION_FOUND, "00:12:6F:00:00:02", "Other");
		sendDeviceBroadcast(BluetoothDevice.ACTION_FOUND, "00:12:6F:00:00:02", "Other");
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		assertEquals("Other\n00:12:6F:00:00:02", dialog.getListView().getAdapter().getItem(1));

		// The menu that the connected screen opens on its mode item
		final int[] opened = {0};
		activity.optionsMenu = new RoboMenu(activity) {
			@Override
			public boolean performIdentifierAction(int id, int flags) {
				opened[0] = id;
				return true;
			}
		};
		shadowOf(dialog).clickOnItem(0);
		waitFor(() -> MainActivity.btService.isConnected(), 5000);
		assertEquals(AppHost.ECU_ADDRESS, MainActivity.btService.deviceAddress);
		assertNotNull(MainActivity.btService.inStream);
		AppHost.idle();
		assertEquals(R.id.action_mode, opened[0]);
	}

	@Test
	public void bluetoothIsSwitchedOnAtStartAndByTheMenuAndLeftOnAtExit() {
		MainActivity activity = AppHost.start(true, false);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		assertTrue(adapter.isEnabled());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		AppHost.sendBluetoothState(true);
		assertEquals(R.drawable.bt_on, btIcon(activity));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		shadowOf(activity).clickMenuItem(R.id.action_bt);
		assertFalse(adapter.isEnabled());
		AppHost.sendBluetoothState(false);
		assertEquals(R.drawable.bt_off, btIcon(activity));

		shadowOf(activity).clickMenuItem(R.id.action_bt);
		assertTrue(adapter.isEnabled());
		activity.finish();
		AppHost.activity.pause().stop().destroy();
		assertTrue(adapter.isEnabled());
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
	}

	@Test
	public void leavingSwitchesBluetoothOffWhenSet() {
		prefs().edit().putBoolean("disable_bt", true).commit();
		MainActivity activity = AppHost.start(true, true);
		activity.finish();
		AppHost.activity.pause().stop().destroy();
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void lostLinkShowsBothListsAndReconnectRestoresIt() {
		MainActivity activity = connect();
		MainActivity.diagListView.performItemClick(null, 0, 0);
		assertEquals(View.VISIBLE, MainActivity.singleParamView.getVisibility());

		sendDeviceBroadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, AppHost.ECU_ADDRESS, AppHost.ECU_NAME);
		assertFalse(MainActivity.btService.isConnected());
		assertEquals(View.GONE, MainActivity.singleParamView.getVisibility());

		// Robolectric hands out a closed socket after close(): a fresh one for the new link
		ShadowBluetoothDevice.reset();
		AppHost.ecu = new EcuStandIn(AppHost.socket());
		shadowOf(activity).clickMenuItem(R.id.action_reconnect);
		waitFor(() -> MainActivity.btService.isConnected(), 5000);

		// The stream ends: the link is lost as well
		MainActivity.diagListView.performItemClick(null, 0, 0);
		try {
			shadowOf(AppHost.socket()).getInputStreamFeeder().close();
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		waitFor(() -> !MainActivity.btService.isConnected(), 5000);
		assertEquals(View.GONE, MainActivity.singleParamView.getVisibility());
	}
}
