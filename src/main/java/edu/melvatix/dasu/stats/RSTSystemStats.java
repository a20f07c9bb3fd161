package edu.melvatix.dasu.stats;

/**
 * One sample of the system's TCP counters: connection resets, open connections, passive and
 * active opens and failed connection attempts.
 */
public class RSTSystemStats implements Cloneable {
	public long timeRecorded;
	public int rst;
	public int numConnections;
	public int passiveOpens;
	public int activeOpens;
	public int failedConns;

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
