package edu.melvatix.dasu.measurement;

/**
 * Test run through the client; written under its own issue.
 */
public class AzureusUpnpTest {
	public void runTest(int port) {
		throw new UnsupportedOperationException("AzureusUpnpTest");
	}
}
