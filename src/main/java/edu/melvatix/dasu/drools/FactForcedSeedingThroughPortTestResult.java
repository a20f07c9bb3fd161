package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.TestType;

/**
 * Fact for one forced-seeding test: whether seeding through the port kept the upload rate
 * (bytes/s) that the client had through its own listen port just before.
 */
public class FactForcedSeedingThroughPortTestResult extends FactTestResult {
	public long port;
	public boolean success;
	public int uploadRateBefore;
	public int uploadRate;

	public FactForcedSeedingThroughPortTestResult(long port, boolean success, int uploadRateBefore, int uploadRate) {
		super(TestType.FORCE_SEEDING_THROUGH_PORT);
		this.port = port;
		this.success = success;
		this.uploadRateBefore = uploadRateBefore;
		this.uploadRate = uploadRate;
	}
}
