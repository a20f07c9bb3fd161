package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.TestType;

/**
 * Fact for one forced-seeding test: whether seeding through the port kept the upload rate.
 */
public class FactForcedSeedingThroughPortTestResult extends FactTestResult {
	public long port;
	public boolean success;

	public FactForcedSeedingThroughPortTestResult(long port, boolean success) {
		super(TestType.FORCE_SEEDING_THROUGH_PORT);
		this.port = port;
		this.success = success;
	}
}
