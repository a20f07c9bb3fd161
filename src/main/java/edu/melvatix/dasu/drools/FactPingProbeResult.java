package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.ProbeType;

/**
 * Fact for one ping probe: the address pinged and its round-trip times in milliseconds (-1 when
 * no reply came back).
 */
public class FactPingProbeResult extends FactProbeResult {
	public String ip;
	public double minRtt = -1;
	public double avgRtt = -1;
	public double maxRtt = -1;
	public int sent;
	public int received;
	public long time;
	public int taskId;

	public FactPingProbeResult(String ip, long time, int taskId) {
		super(ProbeType.PING);
		this.ip = ip;
		this.time = time;
		this.taskId = taskId;
	}

	public String getIp() {
		return ip;
	}
}
