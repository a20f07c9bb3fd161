package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.MainGeneric;
import edu.melvatix.dasu.drools.FactTraceResult;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Traces the route to an address with the system's traceroute, one entry a hop. While traceroute
 * is turned off (DasuConfiguration.isDoTraceroute) it answers each request with a result without
 * hops, which is not reported.
 */
public class DasuTraceRouteModuleV2 extends DasuProbeModule {
	private static DasuTraceRouteModuleV2 self = null;

	/** Hops traceroute tries at most. */
	private static final int MAX_HOPS = 30;
	/** Seconds traceroute waits for each answer. */
	private static final int WAIT = 2;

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
		FactTraceResult result = new FactTraceResult(MainGeneric.getPublicIpAddress(), ip, Util.currentGMTTime(), taskId);
		if (DasuConfiguration.getInstance().isDoTraceroute()) {
			try {
				result.entries = readTrace(exec("traceroute", "-n", "-q", "3", "-w", "" + WAIT, "-m", "" + MAX_HOPS, ip));
			} catch (IOException e) {
				AMCoordinatorV2.sendToLog("Traceroute to " + ip + " could not run: " + e.getMessage());
			}
		}

		if (result.entries.size() > 0) {
			Statistics.getInstance().addTraceRouteResult(result);
		}

		// posted last, so the module is idle again when the coordinator wakes
		long key = newKey();
		trResultTable.put(key, result);
		post(events, key, EventType.HTRM_RESULT);
	}

	/**
	 * Reads traceroute's hop lines, such as " 3  10.0.0.1  5.1 ms 10.0.0.2  5.3 ms  5.2 ms" or
	 * " 4  * * *". Each of the three probes of a hop gives its time in milliseconds, -1 for a
	 * probe that answered "*"; the routers that answered are listed once each, in order. Marks such
	 * as "!H" are skipped.
	 */
	static ArrayList<TraceEntry> readTrace(List<String> lines) {
		ArrayList<TraceEntry> entries = new ArrayList<TraceEntry>();
		for (String line : lines) {
			String[] tokens = line.trim().split("\\s+");
			if (tokens.length < 2 || !tokens[0].matches("\\d+")) {
				continue;
			}
			TraceEntry entry = new TraceEntry();
			Arrays.fill(entry.rtt, -1);
			int probe = 0;
			for (int i = 1; i < tokens.length && probe < entry.rtt.length; i++) {
				String token = tokens[i];
				if (token.equals("*")) {
					probe++;
				} else if (i + 1 < tokens.length && tokens[i + 1].equals("ms")) {
					entry.rtt[probe++] = Float.parseFloat(token);
					i++;
				} else if (!token.startsWith("!") && entry.numRouters < entry.router.length
						&& !Arrays.asList(entry.router).contains(token)) {
					entry.router[entry.numRouters++] = token;
				}
			}
			entries.add(entry);
		}
		return entries;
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
