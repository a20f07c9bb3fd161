package edu.melvatix.dasu.measurement;

/**
 * Test run through the client; written under its own issue.
 */
public class AzureusSpeedTest {
	public void runTest(TestType testType) {
		throw new UnsupportedOperationException("AzureusSpeedTest");
	}
}
