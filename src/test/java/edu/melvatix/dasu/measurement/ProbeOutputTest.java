/*
 * Feeds captured lines of ping and traceroute output to the parsers in DasuPingModuleV2 and
 * DasuTraceRouteModuleV2 and checks what they read. Ping results take counts from the statistics
 * line and times from the rtt summary, leaving -1 for times when no summary exists. Traceroute
 * gives one TraceEntry per hop line, with up to three routers in order of appearance and -1 for
 * each starred probe.
 */
package edu.melvatix.dasu.measurement;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.melvatix.dasu.drools.FactPingProbeResult;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Reading the output of the system's ping and traceroute (captured from iputils ping and Linux
 * traceroute).
 */
public class ProbeOutputTest {

	@Test
	void pingSummaryGivesCountsAndTimesOrNone() {
		// readPing fills this result object in place.
		FactPingProbeResult answered = new FactPingProbeResult("127.0.0.1", 0, 7);
		DasuPingModuleV2.readPing(Arrays.asList("PING 127.0.0.1 (127.0.0.1) 56(84) bytes of data.",
				"64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=0.236 ms",
				"--- 127.0.0.1 ping statistics ---",
				"3 packets transmitted, 3 received, 0% packet loss, time 409ms",
				"rtt min/avg/max/mdev = 0.042/0.115/0.236/0.085 ms"), answered);
		// Counts come from the transmitted/received line and times from min/avg/max; the mdev
		// value is not checked.
		assertEquals(3, answered.sent);
		assertEquals(3, answered.received);
		assertEquals(0.042, answered.minRtt);
		assertEquals(0.115, answered.avgRtt);
		assertEquals(0.236, answered.maxRtt);

		// Even with every packet lost and an errors field in the line, the counts are read, and
		// the missing rtt line leaves the times at -1.
		FactPingProbeResult lost = new FactPingProbeResult("198.51.100.7", 0, 7);
		DasuPingModuleV2.readPing(Arrays.asList("PING 198.51.100.7 (198.51.100.7) 56(84) bytes of data.",
				"From 21.4.0.239 icmp_seq=1 Destination Port Unreachable",
				"--- 198.51.100.7 ping statistics ---",
				"3 packets transmitted, 0 received, +3 errors, 100% packet loss, time 1005ms"), lost);
		assertEquals(3, lost.sent);
		assertEquals(0, lost.received);
		assertEquals(-1, lost.avgRtt);
		assertEquals(-1, lost.maxRtt);
	}

	@Test
	void traceHopsWithStarsSeveralRoutersAndMarks() {
		// The header line yields no hop, so five lines give four entries.
		List<DasuTraceRouteModuleV2.TraceEntry> hops = DasuTraceRouteModuleV2.readTrace(Arrays.asList(
				"traceroute to 198.51.100.7 (198.51.100.7), 30 hops max, 60 byte packets",
				" 1  192.0.2.1  0.389 ms  0.299 ms  0.270 ms",
				" 2  * * *",
				" 3  10.0.0.1  5.104 ms 10.0.0.2  5.300 ms *",
				" 4  * 198.51.100.7  3.021 ms !H  3.200 ms !H"));
		assertEquals(4, hops.size());

		assertRouters(hops.get(0), 1, "192.0.2.1", null, null);
		assertArrayEquals(new float[] { 0.389f, 0.299f, 0.270f }, hops.get(0).rtt);

		// An all-star hop has no routers and -1 in every rtt slot.
		assertRouters(hops.get(1), 0, null, null, null);
		assertArrayEquals(new float[] { -1, -1, -1 }, hops.get(1).rtt);

		// Each router on a shared hop keeps the time printed after it, and the trailing star
		// leaves -1 in the third slot.
		assertRouters(hops.get(2), 2, "10.0.0.1", "10.0.0.2", null);
		assertArrayEquals(new float[] { 5.104f, 5.300f, -1 }, hops.get(2).rtt);

		// A leading star is -1 in the first slot; the !H marks are skipped, and both times belong
		// to the single router.
		assertRouters(hops.get(3), 1, "198.51.100.7", null, null);
		assertArrayEquals(new float[] { -1, 3.021f, 3.200f }, hops.get(3).rtt);
	}

	private static void assertRouters(DasuTraceRouteModuleV2.TraceEntry hop, int numRouters, String... routers) {
		// Compares the count and the whole three-slot router array, with unused slots null.
		assertEquals(numRouters, hop.numRouters);
		assertArrayEquals(routers, hop.router);
	}
}
