package com.azureus.plugins.aznetmon.main;

/**
 * The RST monitor's state; written under its own issue.
 */
public class RSTPacketStats {
	/**
	 * Time between two reads of the system counters, in milliseconds.
	 */
	public static int INTERVAL = 30000;

	private static RSTPacketStats self = null;

	private String status = null;

	public static synchronized RSTPacketStats getInstance() {
		if (self == null) {
			self = new RSTPacketStats();
		}
		return self;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
