package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.drools.FactTraceResult;

import java.util.Hashtable;

/**
 * Probe module; its probe is written under its own issue.
 */
public class DasuTraceRouteModuleV2 extends DasuProbeModule {
	private static DasuTraceRouteModuleV2 self = null;

	public Hashtable<Long, FactTraceResult> trResultTable = new Hashtable<Long, FactTraceResult>();

	private DasuTraceRouteModuleV2() {
		super("DasuTraceRouteModuleV2");
	}

	public static synchronized DasuTraceRouteModuleV2 getInstance() {
		if (self == null || self.isStopped()) {
			self = new DasuTraceRouteModuleV2();
		}
		return self;
	}

	@Override
	protected void runProbe(String ip, int taskId) {
		throw new UnsupportedOperationException("DasuTraceRouteModuleV2");
	}

	/**
	 * One hop of a traceroute: the routers that answered and the three round-trip times.
	 */
	public static class TraceEntry {
		public String[] router = new String[3];
		public float[] rtt = new float[3];
		public int numRouters = 0;
	}
}
