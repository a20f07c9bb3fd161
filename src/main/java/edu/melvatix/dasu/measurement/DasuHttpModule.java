package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.drools.FactHttpProbeResult;

import java.util.Hashtable;

/**
 * Probe module; its probe is written under its own issue.
 */
public class DasuHttpModule extends DasuProbeModule {
	private static DasuHttpModule self = null;

	public Hashtable<Long, FactHttpProbeResult> httpResultTable = new Hashtable<Long, FactHttpProbeResult>();

	private DasuHttpModule() {
		super("DasuHttpModule");
	}

	public static synchronized DasuHttpModule getInstance() {
		if (self == null || self.isStopped()) {
			self = new DasuHttpModule();
		}
		return self;
	}

	@Override
	protected void runProbe(String ip, int taskId) {
		throw new UnsupportedOperationException("DasuHttpModule");
	}
}
