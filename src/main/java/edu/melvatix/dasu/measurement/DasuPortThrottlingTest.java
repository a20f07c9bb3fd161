package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactForcedSeedingThroughPortTestResult;
import edu.melvatix.dasu.util.Pair;

import java.util.concurrent.PriorityBlockingQueue;

import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.gudy.azureus2.plugins.network.NetworkTester;

/**
 * Forced-seeding test: the client seeds through its listen port for sleepTime ms, then its listen
 * port is set to the port under test and it seeds through that for sleepTime ms; the old port is
 * restored. The test passes when the upload rate through the port keeps at least half of the rate
 * before. The result goes into AMCoordinatorV2.testResultTable under a new key, posted as
 * FORCED_SEEDING_THROUGH_PORT_RESULT.
 */
public class DasuPortThrottlingTest extends Thread {
	/**
	 * The events of the coordinator that asked for this test, which its result goes to.
	 */
	private final PriorityBlockingQueue<Pair<Long, EventType>> events = AMCoordinatorV2.events;

	/** The client's setting of its TCP listen port. */
	private static final String LISTEN_PORT = "TCP.Listen.Port";
	private static final int DEFAULT_SLEEP_TIME = 30000;

	private final long port;
	private final int sleepTime;

	public DasuPortThrottlingTest(long port) {
		this(port, DEFAULT_SLEEP_TIME);
	}

	public DasuPortThrottlingTest(long port, int sleepTime) {
		super("DasuPortThrottlingTest");
		this.port = port;
		this.sleepTime = sleepTime;
		setDaemon(true);
	}

	@Override
	public void run() {
		NetworkTester tester = Main.getPluginInterface().getUtilities().getNetworkTester();
		int oldPort = COConfigurationManager.getIntParameter(LISTEN_PORT);

		int before = tester.measureUploadRate(sleepTime);
		int through;
		COConfigurationManager.setParameter(LISTEN_PORT, (int) port);
		try {
			through = tester.measureUploadRate(sleepTime);
		} finally {
			COConfigurationManager.setParameter(LISTEN_PORT, oldPort);
		}

		// a port nothing reaches uploads nothing, which keeps no rate
		boolean success = through > 0 && through >= before / 2;
		AMCoordinatorV2.sendToLog("Forced seeding through port " + port + ": " + through + " B/s, " + before
				+ " B/s through port " + oldPort + " before");

		FactForcedSeedingThroughPortTestResult result = new FactForcedSeedingThroughPortTestResult(port, success,
				before, through);
		long key = DasuProbeModule.newKey();
		AMCoordinatorV2.testResultTable.put(key, result);
		DasuProbeModule.post(events, key, EventType.FORCED_SEEDING_THROUGH_PORT_RESULT);
	}
}
