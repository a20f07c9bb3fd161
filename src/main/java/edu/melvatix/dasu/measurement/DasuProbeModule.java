package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.util.Pair;

/**
 * A thread that runs one probe at a time for the coordinator. While idle it waits in
 * TIMED_WAITING, the only state the coordinator counts as idle; probe() hands it a target,
 * setPause(true) holds it and stopModule() ends it. Each result is stored in the module's result
 * table under a new key and that key is posted to AMCoordinatorV2.events.
 */
public abstract class DasuProbeModule extends Thread {
	private String ip = null;
	private int taskId = -1;
	private boolean pending = false;
	private boolean pause = false;
	private volatile boolean stopped = false;

	protected DasuProbeModule(String name) {
		super(name);
		setDaemon(true);
	}

	/**
	 * Runs the probe of ip for the task on this module's thread.
	 */
	public synchronized void probe(String ip, int taskId) {
		this.ip = ip;
		this.taskId = taskId;
		pending = true;
		notifyAll();
	}

	public synchronized void setPause(boolean pause) {
		this.pause = pause;
		notifyAll();
	}

	public synchronized void stopModule() {
		stopped = true;
		notifyAll();
	}

	public boolean isStopped() {
		return stopped;
	}

	@Override
	public void run() {
		while (!stopped) {
			String target;
			int id;
			synchronized (this) {
				while (!stopped && (!pending || pause)) {
					try {
						wait(1000);
					} catch (InterruptedException e) {
					}
				}
				if (stopped) {
					return;
				}
				pending = false;
				target = ip;
				id = taskId;
			}
			runProbe(target, id);
		}
	}

	/**
	 * Measures ip, stores the result and posts it with post().
	 */
	protected abstract void runProbe(String ip, int taskId);

	/**
	 * A new key for a result, ordered after the events already queued.
	 */
	protected static long newKey() {
		return System.nanoTime();
	}

	/**
	 * Tells the coordinator that the result stored under key is ready.
	 */
	protected static void post(long key, EventType type) {
		synchronized (AMCoordinatorV2.events) {
			AMCoordinatorV2.events.add(new Pair<Long, EventType>(key, type));
			AMCoordinatorV2.events.notifyAll();
		}
	}
}
