package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * A thread that runs one probe at a time for the coordinator. While idle it waits in
 * TIMED_WAITING, the only state the coordinator counts as idle; probe() hands it a target,
 * setPause(true) holds it and stopModule() ends it. Each result is stored in the module's result
 * table under a new key and that key is posted to the events of the coordinator it was started for.
 */
public abstract class DasuProbeModule extends Thread {
	/**
	 * Targets handed over and not yet probed, with their task ids. The coordinator may hand a second
	 * one before this thread has left its wait, so they queue rather than replace each other.
	 */
	private final LinkedList<Pair<String, Integer>> pending = new LinkedList<Pair<String, Integer>>();
	private boolean pause = false;
	private volatile boolean stopped = false;
	/**
	 * The events of the coordinator this module was started for: a result that comes in after that
	 * coordinator stopped must not reach the next one, which never asked for it.
	 */
	protected final PriorityBlockingQueue<Pair<Long, EventType>> events = AMCoordinatorV2.events;

	protected DasuProbeModule(String name) {
		super(name);
		setDaemon(true);
	}

	/**
	 * Runs the probe of ip for the task on this module's thread.
	 */
	public synchronized void probe(String ip, int taskId) {
		pending.add(new Pair<String, Integer>(ip, taskId));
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
			Pair<String, Integer> next;
			synchronized (this) {
				while (!stopped && (pending.isEmpty() || pause)) {
					try {
						wait(1000);
					} catch (InterruptedException e) {
					}
				}
				if (stopped) {
					return;
				}
				next = pending.removeFirst();
			}
			runProbe(next.getKey(), next.getValue());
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
	 * Tells the coordinator whose events these are that the result stored under key is ready.
	 */
	protected static void post(PriorityBlockingQueue<Pair<Long, EventType>> events, long key, EventType type) {
		synchronized (events) {
			events.add(new Pair<Long, EventType>(key, type));
			events.notifyAll();
		}
	}

	/**
	 * Runs a system command and returns its output lines (standard output and error together)
	 * once it has ended.
	 */
	protected static List<String> exec(String... command) throws IOException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		List<String> lines = new ArrayList<String>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(),
				StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				lines.add(line);
			}
		}
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			process.destroy();
		}
		return lines;
	}
}
