package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.drools.FactNdtProbeResult;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Probe module; its probe is written under its own issue.
 */
public class DasuNdtModule extends DasuProbeModule {
	private static DasuNdtModule self = null;

	public Hashtable<Long, FactNdtProbeResult> ndtResultTable = new Hashtable<Long, FactNdtProbeResult>();

	private DasuNdtModule() {
		super("DasuNdtModule");
	}

	public static synchronized DasuNdtModule getInstance() {
		if (self == null || self.isStopped()) {
			self = new DasuNdtModule();
		}
		return self;
	}

	public static ArrayList<String> getServers() {
		return new ArrayList<String>();
	}

	@Override
	protected void runProbe(String ip, int taskId) {
		throw new UnsupportedOperationException("DasuNdtModule");
	}
}
