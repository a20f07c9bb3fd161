package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.drools.FactPingProbeResult;

import java.util.Hashtable;

/**
 * Probe module; its probe is written under its own issue.
 */
public class DasuPingModuleV2 extends DasuProbeModule {
	private static DasuPingModuleV2 self = null;

	public Hashtable<Long, FactPingProbeResult> pingResultTable = new Hashtable<Long, FactPingProbeResult>();

	private DasuPingModuleV2() {
		super("DasuPingModuleV2");
	}

	public static synchronized DasuPingModuleV2 getInstance() {
		if (self == null || self.isStopped()) {
			self = new DasuPingModuleV2();
		}
		return self;
	}

	@Override
	protected void runProbe(String ip, int taskId) {
		throw new UnsupportedOperationException("DasuPingModuleV2");
	}
}
