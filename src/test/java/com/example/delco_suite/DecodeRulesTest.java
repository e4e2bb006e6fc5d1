package com.example.delco_suite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules that decodePacket applies to a data frame, fed to the started app's service.
 */
public class DecodeRulesTest extends AppTest {
	static final double HOUR = 1 / 24.0;

	/** Decodes a data frame with the given (index, value) pairs at the given time in days. */
	static void decode(double time, int... pairs) {
		int[] packet = new int[173];
		packet[0] = 0xF4;
		packet[1] = 0x56 + 20;
		packet[2] = 0x01;
		for (int i = 0; i < pairs.length; i += 2)
			packet[pairs[i]] = pairs[i + 1];
		MainActivity.btService.decodePacket(time, packet, 24);
	}

	static float number(String name) {
		return Float.parseFloat(value(name));
	}

	@Test
	public void throttlePercentComesFromTheVoltageRangeAndIsClamped() {
		prefs().edit().putString("MinAdthroat", "1").putString("MaxAdthroat", "4,5").commit();
		AppHost.start(true, true);
		String throttle = "Положение дроссельной заслонки, %";
		decode(46000, THROTTLE, 140);
		assertEquals("49", value(throttle));
		decode(46000, THROTTLE, 20);
		assertEquals("0", value(throttle));
		decode(46000, THROTTLE, 250);
		assertEquals("100", value(throttle));
	}

	@Test
	public void octaneByteMapsByItsTopBits() {
		AppHost.start(true, true);
		int[][] cases = {{0x00, 83}, {0x25, 87}, {0x80, 95}, {0xA0, 91}, {0x40, 64}};
		for (int[] c : cases) {
			decode(46000, OCTANE, c[0]);
			assertEquals(String.valueOf(c[1]), value("Октановое число"));
		}
	}

	@Test
	public void fuelFiguresFollowFlowTankAndTheSwitchToGas() {
		prefs().edit().putBoolean("UseGas", true).putString("GasOktan", "91").putString("InjFlow", "192")
				.putString("InjFlowGas", "96").putFloat("Fuel", 24).commit();
		AppHost.start(true, true);
		// 60 km/h, 800 rpm, 3.91 ms: 2.4 l/h, 4.0 l/100 km on petrol (octane 95)
		decode(46000, SPEED, 60, RPM, 32, INJ_HIGH, 1, OCTANE, 0x80);
		decode(46000 + HOUR, SPEED, 60, RPM, 32, INJ_HIGH, 1, OCTANE, 0x80);
		assertEquals(2.4, number("Расход л/ч мгновенный"), 0.01);
		assertEquals(4.0, number("Расход л/100км мгновенный"), 0.01);
		assertEquals(2.4, number("Потребляемый расход, л"), 0.01);
		float petrol = MainActivity.btService.getPetrolAmount();
		assertEquals(24 - 2.4, petrol, 0.01);
		assertEquals(petrol / number("Расход л/ч средний"), number("Ожидаемое время работы, ч"), 0.01);
		assertEquals(petrol / number("Расход л/100км средний, л") * 100, number("Ожидаемый пробег, км"), 1);

		// Octane 91 is the gas setting: the trip starts again and burns gas at half the flow
		decode(46000 + 2 * HOUR, SPEED, 60, RPM, 32, INJ_HIGH, 1, OCTANE, 0xA0);
		assertEquals(1.2, number("Потребляемый расход, л"), 0.01);
		assertEquals(1.2, number("Расход л/ч средний"), 0.01);
		assertEquals(petrol, MainActivity.btService.getPetrolAmount(), 0.001);
		float gas = MainActivity.btService.getGasAmount();
		assertEquals(45 - 1.2, gas, 0.01);
		assertEquals(gas / number("Расход л/ч средний"), number("Ожидаемое время работы, ч"), 0.05);

		// Fuel cut right after a new switch to gas: no rate yet, so no remaining time
		decode(46000 + 3 * HOUR, SPEED, 60, RPM, 32, OCTANE, 0x80);
		decode(46000 + 4 * HOUR, SPEED, 60, RPM, 32, OCTANE, 0xA0);
		assertEquals(0, number("Ожидаемое время работы, ч"), 0.001);
	}
}
