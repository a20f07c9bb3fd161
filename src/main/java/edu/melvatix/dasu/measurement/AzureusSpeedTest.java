package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactSpeedTestResult;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.Util;

import java.io.IOException;
import java.util.concurrent.PriorityBlockingQueue;

import org.gudy.azureus2.plugins.network.NetworkTester;

/**
 * Speed test through the client: it downloads from or uploads to a test peer, with the stream
 * encrypted for the _ENCRYPTION types, and reports the rate it measured. The result goes into
 * AMCoordinatorV2.testResultTable under a new key, posted as SPEEDTEST_RESULT.
 */
public class AzureusSpeedTest {

	/**
	 * The events of the coordinator that asked for this test, which its result goes to.
	 */
	private final PriorityBlockingQueue<Pair<Long, EventType>> events = AMCoordinatorV2.events;

	public void runTest(TestType testType) {
		boolean download = testType == TestType.AZUREUS_DL || testType == TestType.AZUREUS_DL_ENCRYPTION;
		boolean encryption = testType == TestType.AZUREUS_DL_ENCRYPTION || testType == TestType.AZUREUS_UL_ENCRYPTION;
		long testTime = Util.currentGMTTime();
		NetworkTester tester = Main.getPluginInterface().getUtilities().getNetworkTester();

		FactSpeedTestResult result;
		try {
			// only the direction tested gets a speed; the other stays -1
			int rate = tester.testSpeed(download, encryption);
			result = new FactSpeedTestResult(testType, testTime, download ? rate : -1, download ? -1 : rate, false,
					null, encryption);
			AMCoordinatorV2.sendToLog("Speed test " + testType + ": " + rate + " B/s");
		} catch (IOException e) {
			result = new FactSpeedTestResult(testType, testTime, -1, -1, true, e.getMessage(), encryption);
			AMCoordinatorV2.sendToLog("Speed test " + testType + " failed: " + e.getMessage());
		}

		long key = DasuProbeModule.newKey();
		AMCoordinatorV2.testResultTable.put(key, result);
		DasuProbeModule.post(events, key, EventType.SPEEDTEST_RESULT);
	}
}
