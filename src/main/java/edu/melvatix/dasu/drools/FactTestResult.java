package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.TestType;

/**
 * Fact holding the result of a test of the given TestType.
 */
public abstract class FactTestResult extends FactTemplate {
	public TestType testType;

	public FactTestResult(TestType testType) {
		this.testType = testType;
	}
}
