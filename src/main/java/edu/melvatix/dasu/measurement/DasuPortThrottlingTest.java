package edu.melvatix.dasu.measurement;

/**
 * Forced-seeding test through a port; written under its own issue.
 */
public class DasuPortThrottlingTest extends Thread {
	public DasuPortThrottlingTest(long port) {
		this(port, 0);
	}

	public DasuPortThrottlingTest(long port, int sleepTime) {
		throw new UnsupportedOperationException("DasuPortThrottlingTest");
	}
}
