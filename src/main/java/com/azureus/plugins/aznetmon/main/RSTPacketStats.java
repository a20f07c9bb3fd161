package com.azureus.plugins.aznetmon.main;

import edu.melvatix.dasu.stats.RSTSystemStats;

/**
 * The RST monitor's state: the latest sample of the system TCP counters that
 * RSTPacketCountPerformer read, and the monitor's status.
 */
public class RSTPacketStats {
	/**
	 * Time between two reads of the system counters, in milliseconds.
	 */
	public static int INTERVAL = 30000;

	private static RSTPacketStats self = null;

	private String status = null;

	private RSTSystemStats lastSample = null;

	public static synchronized RSTPacketStats getInstance() {
		if (self == null) {
			self = new RSTPacketStats();
		}
		return self;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Keeps a new sample of the counters; it replaces the one before.
	 */
	public synchronized void addSample(RSTSystemStats sample) {
		lastSample = sample;
	}

	/**
	 * A copy of the latest sample, or null while none was read.
	 */
	public synchronized RSTSystemStats getLastSample() {
		return lastSample == null ? null : (RSTSystemStats) lastSample.clone();
	}
}
