package edu.melvatix.dasu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.melvatix.dasu.drools.FactFireAction;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.measurement.ProbeTask;
import edu.melvatix.dasu.measurement.ProbeType;
import edu.melvatix.dasu.measurement.SourceType;
import edu.melvatix.dasu.ui.InterferenceEventUI;
import edu.melvatix.dasu.util.Util;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.gudy.azureus2.host.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Probes through the coordinator as DasuManager starts it in the stand-in host (detection on),
 * against this machine and the server stand-in on localhost:18080.
 */
class ProbeJobTest {
	private static final String DETECTION = "dasu.config.enable.detection";

	@TempDir
	File dir;

	@Test
	void dotTorrentTestGetsThroughAndCoordinatorKeepsItsLimits() throws Exception {
		Set<Thread> earlier = coordinators();
		Launcher launcher = MainTest.start(new File(dir, "plugin"), "");
		try {
			if (!launcher.getParameter(DETECTION).getValue()) {
				launcher.click(DETECTION);
			}
			launcher.openWindow();
			// the coordinator has built its queues once its thread sleeps before the first round
			waitFor(launcher, () -> coordinators().stream()
					.anyMatch(t -> !earlier.contains(t) && t.getState() == Thread.State.TIMED_WAITING));

			// five pings from the measurement engine, each to its own loopback address (a target
			// has one ping at a time), once the pings of earlier tests left the minute; the last
			// has a time window that holds now, while a task whose window has passed is refused
			waitFor(launcher, () -> pings() == 0);
			long now = Util.currentDasuTime();
			assertFalse(AMCoordinatorV2.addProbeTask(pingTask(4, now - 60000, now - 1000)));
			for (int i = 0; i < 5; i++) {
				assertTrue(AMCoordinatorV2.addProbeTask(i < 4 ? pingTask(i, -1, -1) : pingTask(i, now - 1000, now + 600000)));
			}

			// the view's ".torrent download test" button
			InterferenceEventUI before = AMCoordinatorV2.getUIManager().getEntry("dotTorrentTest");
			AMCoordinatorV2.assertToEngine(SourceType.RE, new FactFireAction("dotTorrent", "launchDotTorrentTest"));
			waitFor(launcher, () -> {
				InterferenceEventUI entry = AMCoordinatorV2.getUIManager().getEntry("dotTorrentTest");
				return entry != before && entry != null && "got through".equals(entry.getStatus());
			});

			waitFor(launcher, () -> pings() == 5);
			assertFalse(AMCoordinatorV2.addProbeTask(pingTask(5, -1, -1)), "the sixth ping in a minute");
			assertFalse(AMCoordinatorV2.addPriorityProbe("256.1.2.3", ProbeType.PING));
			assertFalse(AMCoordinatorV2.addPriorityProbe("localhost", ProbeType.TRACEROUTE));
		} finally {
			launcher.close();
		}
	}

	@Test
	void switchedOffRightAfterStartEndsTheCoordinator() throws Exception {
		Set<Thread> earlier = threads();
		Launcher launcher = MainTest.start(new File(dir, "plugin"), "");
		try {
			if (!launcher.getParameter(DETECTION).getValue()) {
				launcher.click(DETECTION);
			}
			for (int i = 0; i < 30000 && !DasuManager.isInitialized; i++) {
				Thread.sleep(1);
			}
			// off before the coordinator's thread has built its queues
			launcher.click(DETECTION);
			waitFor(null, () -> earlier.containsAll(threads()));
		} finally {
			launcher.close();
		}
	}

	/** Pings dispatched in the last minute. */
	private static int pings() {
		return DasuManager.getPersistentDataManager().getShortTermProbeTally().get(ProbeType.PING);
	}

	private static ProbeTask pingTask(int i, long start, long end) {
		return new ProbeTask((int) (System.nanoTime() & 0xffffff), 0, start, end, Arrays.asList("127.0.0." + (i + 2)), ProbeType.PING);
	}

	private static Set<Thread> coordinators() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("AMCoordinatorV2"))
				.collect(Collectors.toSet());
	}

	private static Set<Thread> threads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("DasuManager") || t.getName().equals("AMCoordinatorV2"))
				.collect(Collectors.toSet());
	}

	private static void waitFor(Launcher launcher, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			if (launcher != null) {
				launcher.runFor(200);
			} else {
				Thread.sleep(200);
			}
		}
		assertTrue(condition.getAsBoolean());
	}
}
