package com.example.delco_suite;

import android.os.Binder;

class LocalBinder extends Binder {
	final BTService service;

	LocalBinder(BTService s)
	{
		service = s;
	}

	BTService getService() {
		return service;
	}
}
