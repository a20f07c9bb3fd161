package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactUpnpTestResult;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.Util;

import java.util.concurrent.PriorityBlockingQueue;

import org.gudy.azureus2.plugins.network.NetworkTester;

/**
 * Port test through the client: the client maps the TCP port on the router and checks that a
 * connection from outside reaches its listener there. The result goes into
 * AMCoordinatorV2.testResultTable under a new key, posted as UPNP_RESULT.
 */
public class AzureusUpnpTest {
	private static final String PROTOCOL = "TCP";
	/**
	 * The events of the coordinator that asked for this test, which its result goes to.
	 */
	private final PriorityBlockingQueue<Pair<Long, EventType>> events = AMCoordinatorV2.events;

	public void runTest(int port) {
		long testTime = Util.currentGMTTime();
		NetworkTester tester = Main.getPluginInterface().getUtilities().getNetworkTester();

		// An incoming connection can only arrive once the router forwards the port.
		boolean success = tester.mapPort(port, PROTOCOL) && tester.testIncoming(port);
		AMCoordinatorV2.sendToLog("Port blocking test on " + PROTOCOL + " port " + port + ": "
				+ (success ? "incoming connections reach the client" : "no incoming connection reached the client"));

		FactUpnpTestResult result = new FactUpnpTestResult(port, PROTOCOL, success, testTime);
		long key = DasuProbeModule.newKey();
		AMCoordinatorV2.testResultTable.put(key, result);
		DasuProbeModule.post(events, key, EventType.UPNP_RESULT);
	}
}
