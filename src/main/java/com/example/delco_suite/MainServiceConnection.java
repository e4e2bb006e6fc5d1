/*
 * Sets up the activity once the background service is bound. On connection it stores the service
 * in a static field and registers the activity as its listener. When storage is available, it
 * builds the parameter and state-byte lists: every name gets a 0 or 1 hidden flag, and only names
 * missing from the saved hidden set become adapter rows. It then gives the pager its adapter, and
 * starts a scan if Bluetooth is on and there is no link, or calls the service's Bluetooth toggle
 * with false if Bluetooth is off. Without storage the activity unbinds, stops the service and
 * finishes.
 */
package com.example.delco_suite;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

class MainServiceConnection implements ServiceConnection {

	final MainActivity activity;

	@Override
	public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
		MainActivity.btService = ((LocalBinder) serviceBinder).getService();
		MainActivity.btService.setListener(activity);
		activity.serviceBound = true;
		// serviceBound has just changed, so the options menu is asked to rebuild.
		activity.invalidateOptionsMenu();
		if (!MainActivity.btService.noStorage) {

			MainActivity.btService.selectEcuType();
			MainActivity.paramNames = MainActivity.btService.getSensorNames();
			// Flags cover every name, hidden ones included, while paramRows holds only shown
			// names. The click listeners and the list refresh map between the two by skipping
			// flagged entries.
			MainActivity.hiddenParams = new byte[MainActivity.paramNames.length];
			activity.hiddenParamSet = MainActivity.btService.getEcuParamSet();
			activity.paramRows = new ArrayList<HashMap<String, String>>(MainActivity.paramNames.length);

			for (int i = 0; i < MainActivity.paramNames.length; i++) {
				// A null hidden set means nothing is hidden. For example, names {A,B,C} with
				// hidden set {B} give flags {0,1,0} and rows for A and C only.
				if (activity.hiddenParamSet != null && activity.hiddenParamSet.contains(MainActivity.paramNames[i])) {
					MainActivity.hiddenParams[i] = 1;
				} else { // Заполняем список отображаемых параметров
					MainActivity.hiddenParams[i] = 0;
					activity.paramRow = new HashMap<String, String>();
					activity.paramRow.put("name", MainActivity.paramNames[i]);
					// Parameter rows show "0" until the first value update arrives.
					activity.paramRow.put("value", "0");
					activity.paramRows.add(activity.paramRow);
				}
			} //for i
			//Заполнение адаптера для списка параметров
			MainActivity.paramsAdapter = new SimpleAdapter(activity, activity.paramRows, R.layout.item_data, activity.fromKeys, activity.toViewIds);

			//Список байтов состояния
			MainActivity.stateNames = MainActivity.btService.getStateNames();
			// Same hidden/shown flags as hiddenParams, here for the state bytes.
			MainActivity.hiddenStates = new byte[MainActivity.stateNames.length];
			activity.hiddenStateSet = MainActivity.btService.getEcuStateSet();
			activity.stateRows = new ArrayList<HashMap<String, String>>(MainActivity.stateNames.length);

			for (int i = 0; i < MainActivity.stateNames.length; i++) {
				if (activity.hiddenStateSet != null && activity.hiddenStateSet.contains(MainActivity.stateNames[i])) {
					MainActivity.hiddenStates[i] = 1;
				} else { // Заполняем список отображаемых байтов состояния
					MainActivity.hiddenStates[i] = 0;
					activity.stateRow = new HashMap<String, String>();
					activity.stateRow.put("name", MainActivity.stateNames[i]);
					// Unlike parameter rows, state-byte rows start with an empty value.
					activity.stateRow.put("value", "");
					activity.stateRows.add(activity.stateRow);
				}
			} //for i
			// Both adapters share the same fromKeys and toViewIds, so state rows use the same
			// name/value keys but a different item layout.
			MainActivity.statesAdapter = new SimpleAdapter(activity, activity.stateRows, R.layout.item_statebytes, activity.fromKeys, activity.toViewIds);
			//Создание адаптера для вкладок
			activity.sectionsPagerAdapter = new SectionsPagerAdapter(activity, activity.getSupportFragmentManager());

		    // Настройка разбивки на страницы
			activity.pager = (ViewPager) activity.findViewById(R.id.pager);
			// Both adapters must exist before this point, because the fragments the pager creates
			// attach paramsAdapter and statesAdapter to their lists.
			activity.pager.setAdapter(activity.sectionsPagerAdapter);

			if (activity.bluetoothAdapter != null) { //есть bluetooth в девайсе
				if (activity.bluetoothAdapter.isEnabled()) //включен bluetooth
				{
					// A scan starts only when no link is open, so rebinding to an already
					// connected service does not scan again.
					if (!MainActivity.btService.isConnected()) {
						activity.startScan();
					}
				} else {
					MainActivity.btService.toggleBluetooth(false);
				}
			}
		} else { //нет SD карты

			Toast.makeText(activity, "Отсутствует SD карта! Приложение Delco suite будет закрыто", Toast.LENGTH_LONG).show();
			// The service is unbound before it is stopped, because a bound service is not
			// destroyed by stopService alone. serviceBound is cleared to match.
			activity.unbindService(activity.serviceConnection);
			activity.serviceBound = false;
			activity.stopService(activity.serviceIntent);
			if (activity.bluetoothAdapter != null && activity.bluetoothAdapter.isEnabled()) {
				MainActivity.btService.toggleBluetooth(true);
			}
			activity.finish();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		// While bluetoothAdapter stays null, the null checks in onServiceConnected skip every
		// Bluetooth step.
		activity.bluetoothAdapter = null;
		activity.serviceBound = false;
	}


	MainServiceConnection(MainActivity a)
	{
		activity = a;
	}
}
