package com.example.delco_suite;

/**
 * One sensor of the F_ table: where its bytes stand in the data frame and how they are scaled.
 */
class SensorParam {
	final BTService service;
	final char format;
	final int index;
	final int highIndex;
	final float scale;
	final int decimals;
	final float rawOffset;
	final float bias;
	final String name;

	SensorParam(BTService s, char format, int index, int highIndex, float scale, int decimals,
			float rawOffset, float bias, String name)
	{
		service = s;
		this.format = format;
		this.index = index;
		this.highIndex = highIndex;
		this.scale = scale;
		this.decimals = decimals;
		this.rawOffset = rawOffset;
		this.bias = bias;
		this.name = name;
	}
}
