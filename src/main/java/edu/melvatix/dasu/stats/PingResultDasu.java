package edu.melvatix.dasu.stats;

/**
 * One ping result waiting in Statistics to be committed. sourceId and destId are database ids that
 * Statistics fills in at commit time; destId is looked up only for a peer (destType 1), so for any
 * other destination it stays 0, meaning no peer id.
 */
public class PingResultDasu {
	public String sourceIp;
	public String destIp;
	public double rtt;
	public long time;
	public int destType;
	public int taskId;
	public int sourceId = -1;
	public int destId = 0;

	public PingResultDasu(String sourceIp, String destIp, double rtt, long time, int destType, int taskId) {
		this.sourceIp = sourceIp;
		this.destIp = destIp;
		this.rtt = rtt;
		this.time = time;
		this.destType = destType;
		this.taskId = taskId;
	}
}
