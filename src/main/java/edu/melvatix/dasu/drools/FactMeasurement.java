package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.DasuConfiguration;

import java.util.LinkedList;

/**
 * A fact over a series of samples: entryList is the sliding window of the latest maxNumEntries
 * samples that the statistics are computed on, entryLog keeps up to maxLogEntries samples for the
 * plots. interval is the time between two samples, in seconds.
 */
public abstract class FactMeasurement<T> extends FactTemplate {

	protected int maxNumEntries = 10;
	protected int interval = DasuConfiguration.getInstance().getPeerUpdateIntervalSec();
	protected boolean windowFull = false;
	protected long timeStamp = 0;

	public LinkedList<T> entryList = new LinkedList<T>();
	public LinkedList<T> entryLog = new LinkedList<T>();

	/**
	 * Adds a sample to the window, dropping the oldest once it holds maxNumEntries, and to the log.
	 * It tells no engine: the caller hands the fact on once updateAll has put the values in.
	 */
	public void addEntry(T entry) {
		if (entryList.size() == maxNumEntries) {
			entryList.removeFirst();
			windowFull = true;
		}
		entryList.add(entry);
		if (entryLog.size() == DasuConfiguration.getInstance().getMaxLogEntries()) {
			entryLog.removeFirst();
		}
		entryLog.add(entry);
	}

	/**
	 * Copies the sample's values into the fact and recomputes its statistics.
	 */
	public abstract void updateAll(T entry);

	/**
	 * Marks the fact as changed now, so an engine holding it sees the new sample.
	 */
	protected void updateTimeStamp() {
		long old = timeStamp;
		timeStamp = System.currentTimeMillis();
		pcs.firePropertyChange("timeStamp", Long.valueOf(old), Long.valueOf(timeStamp));
	}

	public boolean isWindowFull() {
		return windowFull;
	}
}
