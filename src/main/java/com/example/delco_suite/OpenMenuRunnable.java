/*
 * Posted work that opens the options menu and then runs its action_mode item as if the user had
 * chosen it.
 */
package com.example.delco_suite;

class OpenMenuRunnable implements Runnable {

	final MainActivity activity;
	@Override
	public void run() {
		activity.openOptionsMenu();
		activity.optionsMenu.performIdentifierAction(R.id.action_mode, 0);
	}
	OpenMenuRunnable(MainActivity a)
	{
		activity = a;
	}
}
