package com.example.delco_suite;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the car's ECU behind the Bluetooth serial adapter (a device, not rebuilt): it sits
 * at the other end of the socket that the app opens (Robolectric's ShadowBluetoothSocket pipes).
 * It reads the app's request frames (0xF4, 0x56 + n, mode, n payload bytes, checksum: all bytes
 * sum to 0 mod 256) and answers mode 1 with a data frame of its current data bytes and mode 2
 * with the 64 bytes of its memory image at the requested address (high byte first). Frames with
 * a bad checksum and other modes get no answer, and so does every request while it is silent.
 */
public class EcuStandIn implements Runnable {
	/** Data bytes of the mode-1 answer: data[i] is frame byte i + 3. */
	public final byte[] data = new byte[20];
	/** The 64 KiB memory image that mode 2 reads. */
	public final byte[] memory = new byte[65536];
	/** Every well-formed request, in order of arrival. */
	public final List<byte[]> requests = Collections.synchronizedList(new ArrayList<byte[]>());
	/** A silent ECU reads the requests and answers none. */
	public volatile boolean silent;

	private final InputStream in;
	private final OutputStream out;
	private final Thread thread;
	private volatile boolean running = true;

	public EcuStandIn(BluetoothSocket socket) {
		in = shadowOf(socket).getOutputStreamSink();
		out = shadowOf(socket).getInputStreamFeeder();
		thread = new Thread(this, "ecu-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	/** Sets the data byte that stands at index frameIndex of the mode-1 frame. */
	public void set(int frameIndex, int value) {
		data[frameIndex - 3] = (byte) value;
	}

	public void stop() {
		running = false;
		thread.interrupt();
	}

	/**
	 * The app writes from short-lived threads: once such a writer has ended, the pipe reports it
	 * while empty, and the next write revives it. So failed or empty reads are tried again.
	 */
	private int read() throws IOException {
		while (running) {
			try {
				int b = in.read();
				if (b >= 0)
					return b;
			} catch (IOException e) {
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				break;
			}
		}
		throw new IOException("stopped");
	}

	@Override
	public void run() {
		try {
			while (running) {
				if (read() != 0xF4)
					continue;
				int length = read();
				int n = length - 0x56;
				if (n < 0)
					continue;
				byte[] frame = new byte[n + 4];
				frame[0] = (byte) 0xF4;
				frame[1] = (byte) length;
				int sum = 0xF4 + length;
				for (int i = 2; i < frame.length; i++) {
					frame[i] = (byte) read();
					sum += frame[i] & 0xFF;
				}
				if (sum % 256 != 0)
					continue;
				requests.add(frame);
				if (silent)
					continue;
				if (frame[2] == 0x01) {
					answer(0x01, data.clone());
				} else if (frame[2] == 0x02) {
					int address = (frame[3] & 0xFF) << 8 | (frame[4] & 0xFF);
					answer(0x02, Arrays.copyOfRange(memory, address, address + 64));
				}
			}
		} catch (IOException e) {
		}
	}

	private void answer(int mode, byte[] payload) throws IOException {
		byte[] frame = new byte[payload.length + 4];
		frame[0] = (byte) 0xF4;
		frame[1] = (byte) (0x56 + payload.length);
		frame[2] = (byte) mode;
		System.arraycopy(payload, 0, frame, 3, payload.length);
		int sum = 0;
		for (int i = 0; i < frame.length - 1; i++)
			sum += frame[i] & 0xFF;
		frame[frame.length - 1] = (byte) (256 - sum % 256);
		out.write(frame);
		out.flush();
	}
}
