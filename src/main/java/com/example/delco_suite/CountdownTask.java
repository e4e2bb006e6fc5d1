package com.example.delco_suite;

/**
 * The answer timeout: started after each write, stopped by each answer. An overdue answer sends
 * the request again; when retransmit gives up, polling stops.
 */
class CountdownTask implements Runnable {
	static final long TIMEOUT_MS = 1000;
	final BTService service;
	private volatile long deadline;

	CountdownTask(BTService s)
	{
		service = s;
	}

	void startCountdown() {
		deadline = System.currentTimeMillis() + TIMEOUT_MS;
	}

	void stopCountdown() {
		deadline = 0;
	}

	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				Thread.sleep(20);
				// One read: an answer may clear the deadline between two
				long due = deadline;
				if (due != 0 && System.currentTimeMillis() > due) {
					deadline = 0;
					if (!service.retransmit(100)) {
						service.setLogging(false);
						if (service.listener != null)
							service.listener.showMessage("ЭБУ не отвечает, опрос остановлен");
					}
				}
			}
		} catch (InterruptedException e) {
		}
	}
}
