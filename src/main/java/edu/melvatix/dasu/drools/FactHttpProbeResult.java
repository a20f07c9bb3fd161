package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.ProbeType;

/**
 * Fact for one HTTP download: bytes received, how long it took in milliseconds and the speed in
 * bytes per second. noBytes is -1 when the download failed.
 */
public class FactHttpProbeResult extends FactProbeResult {
	public String url;
	public long downloadDuration;
	public double downloadSpeed;
	public long noBytes;
	public long time;
	public int taskId;

	public FactHttpProbeResult(String url, long downloadDuration, double downloadSpeed, long noBytes, long time,
			int taskId) {
		super(ProbeType.HTTP);
		this.url = url;
		this.downloadDuration = downloadDuration;
		this.downloadSpeed = downloadSpeed;
		this.noBytes = noBytes;
		this.time = time;
		this.taskId = taskId;
	}
}
