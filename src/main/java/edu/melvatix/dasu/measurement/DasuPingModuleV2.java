package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.MainGeneric;
import edu.melvatix.dasu.drools.FactPingProbeResult;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.Util;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pings an address with the system's ping and reports the round-trip times it printed.
 */
public class DasuPingModuleV2 extends DasuProbeModule {
	private static DasuPingModuleV2 self = null;

	/** Echo requests sent to each address, 0.2 s apart. */
	private static final int COUNT = 3;
	/** Seconds after which ping gives up, replies or not. */
	private static final int DEADLINE = 10;
	/**
	 * The pinged address is kept in the database's address table, as a peer's is (destination
	 * type 1); any other type would store no destination at all.
	 */
	private static final int DEST_TYPE = 1;

	/** "3 packets transmitted, 2 received" */
	private static final Pattern COUNTS = Pattern.compile("(\\d+) packets transmitted, (\\d+) (packets )?received");
	/** "rtt min/avg/max/mdev = 0.042/0.115/0.236/0.085 ms" (or "round-trip min/avg/max = ...") */
	private static final Pattern RTTS = Pattern.compile("min/avg/max\\S* = ([\\d.]+)/([\\d.]+)/([\\d.]+)");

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
		FactPingProbeResult result = new FactPingProbeResult(ip, Util.currentGMTTime(), taskId);
		try {
			readPing(exec("ping", "-n", "-c", "" + COUNT, "-i", "0.2", "-w", "" + DEADLINE, ip), result);
		} catch (IOException e) {
			AMCoordinatorV2.sendToLog("Ping of " + ip + " could not run: " + e.getMessage());
		}

		Statistics.getInstance().addPingResultDasu(MainGeneric.getPublicIpAddress(), ip, result.avgRtt, result.time,
				DEST_TYPE, taskId);

		// posted last, so the module is idle again when the coordinator wakes
		long key = newKey();
		pingResultTable.put(key, result);
		post(events, key, EventType.HPM_RESULT);
	}

	/**
	 * Reads the packet counts and the min/avg/max round-trip times of ping's summary into result;
	 * the times stay -1 when no reply came back.
	 */
	static void readPing(List<String> lines, FactPingProbeResult result) {
		for (String line : lines) {
			Matcher counts = COUNTS.matcher(line);
			if (counts.find()) {
				result.sent = Integer.parseInt(counts.group(1));
				result.received = Integer.parseInt(counts.group(2));
			}
			Matcher rtts = RTTS.matcher(line);
			if (rtts.find()) {
				result.minRtt = Double.parseDouble(rtts.group(1));
				result.avgRtt = Double.parseDouble(rtts.group(2));
				result.maxRtt = Double.parseDouble(rtts.group(3));
			}
		}
	}
}
