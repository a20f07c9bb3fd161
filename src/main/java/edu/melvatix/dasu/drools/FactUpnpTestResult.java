package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.TestType;

/**
 * Fact for one port test: whether an incoming connection reached the client on the port.
 */
public class FactUpnpTestResult extends FactTestResult {
	public int port;
	public String protocol;
	public boolean success;
	public long testTime;

	public FactUpnpTestResult(int port, String protocol, boolean success, long testTime) {
		super(TestType.AZUREUS_UPNP);
		this.port = port;
		this.protocol = protocol;
		this.success = success;
		this.testTime = testTime;
	}
}
