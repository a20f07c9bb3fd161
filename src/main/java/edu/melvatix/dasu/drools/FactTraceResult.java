/*
 * Carries one traceroute to the rule engine as a TRACEROUTE probe fact. The constructor sets only
 * the endpoints, the time and the task, and the hop list starts empty for the caller to fill.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.DasuTraceRouteModuleV2;
import edu.melvatix.dasu.measurement.ProbeType;

import java.util.ArrayList;

/**
 * Fact for one traceroute from source to dest: one entry a hop.
 */
public class FactTraceResult extends FactProbeResult {
	public String source;
	public String dest;
	/**
	 * Public and initially empty, so hops are appended after construction; a fact with no entries
	 * means no hop was recorded.
	 */
	public ArrayList<DasuTraceRouteModuleV2.TraceEntry> entries = new ArrayList<DasuTraceRouteModuleV2.TraceEntry>();
	public long timestamp;
	public int taskId;

	public FactTraceResult(String source, String dest, long timestamp, int taskId) {
		super(ProbeType.TRACEROUTE);
		this.source = source;
		this.dest = dest;
		this.timestamp = timestamp;
		this.taskId = taskId;
	}
}
