package com.example.delco_suite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.util.List;

/**
 * Bad and missing answers: the ECU stand-in is silent, and the test answers in its place.
 */
public class LinkRulesTest extends AppTest {
	MainActivity activity;
	List<byte[]> requests;

	@Before
	public void connectSilent() {
		prefs().edit().putString("list_ms", "0").commit();
		activity = connect();
		AppHost.ecu.silent = true;
		requests = AppHost.ecu.requests;
	}

	static void feed(int... frame) {
		try {
			for (int b : frame)
				shadowOf(AppHost.socket()).getInputStreamFeeder().write(b);
			shadowOf(AppHost.socket()).getInputStreamFeeder().flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** A mode-1 answer with 13 data bytes, speed 42; the checksum byte is given. */
	static void feedData(int checksum) {
		feed(0xF4, 0x56 + 13, 0x01, 42, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, checksum);
	}

	static final int GOOD = (256 - (0xF4 + 0x56 + 13 + 0x01 + 42) % 256) % 256;

	@Test
	public void badChecksumAndMissingAnswerRepeatTheRequest() {
		liveData(activity);
		waitFor(() -> requests.size() == 1, 2000);
		feedData(GOOD + 1);
		waitFor(() -> requests.size() == 2, 1000);
		assertArrayEquals(requests.get(0), requests.get(1));
		// No answer within the countdown
		waitFor(() -> requests.size() == 3, 3000);
		assertArrayEquals(requests.get(0), requests.get(2));
	}

	@Test
	public void echoedRequestIsIgnored() throws InterruptedException {
		liveData(activity);
		waitFor(() -> requests.size() == 1, 2000);
		byte[] echo = requests.get(0);
		feed(echo[0] & 0xFF, echo[1] & 0xFF, echo[2] & 0xFF, echo[3] & 0xFF);
		feedData(GOOD);
		waitFor(() -> "42".equals(value("Скорость, км/ч")), 2000);
		Thread.sleep(300);
		// Only the data frame asked for the next request
		assertEquals(2, requests.size());
	}

	@Test
	public void nonDataRequestGivesUpAfterFiveRetries() {
		shadowOf(activity).clickMenuItem(R.id.action_firmware);
		for (int i = 1; i <= 5; i++) {
			final int n = i;
			waitFor(() -> requests.size() == n, 2000);
			feed(0xF4, 0x56 + 1, 0x02, 0, 0);
		}
		waitFor(() -> requests.size() == 6, 2000);
		waitFor(() -> "ЭБУ не отвечает, опрос остановлен".equals(MainActivity.labelView.getText().toString()), 3000);
		assertFalse(MainActivity.btService.isLogging());
		assertEquals(6, requests.size());
	}
}
