package com.example.delco_suite;

/**
 * One state bit of the B_ table: the byte, its mask and the texts for set and cleared.
 */
class StateParam {
	final BTService service;
	final String byteLetter;
	final int index;
	final String name;
	final int mask;
	final String onText;
	final String offText;

	StateParam(BTService s, String byteLetter, int index, String name, int mask, String onText,
			String offText)
	{
		service = s;
		this.byteLetter = byteLetter;
		this.index = index;
		this.name = name;
		this.mask = mask;
		this.onText = onText;
		this.offText = offText;
	}
}
