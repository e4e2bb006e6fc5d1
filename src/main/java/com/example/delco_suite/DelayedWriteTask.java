package com.example.delco_suite;

/**
 * Waits the poll interval, writes one request and starts the answer countdown.
 */
class DelayedWriteTask implements Runnable {
	final BTService service;
	private final long delay;
	private final byte[] packet;

	DelayedWriteTask(BTService s, long d, byte[] p)
	{
		service = s;
		delay = d;
		packet = p;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(delay);
			service.outStream.write(packet);
			service.outStream.flush();
			service.readTask.startCountdown();
		} catch (Exception e) {
			// Связь закрыта, пока ждали
		}
	}
}
