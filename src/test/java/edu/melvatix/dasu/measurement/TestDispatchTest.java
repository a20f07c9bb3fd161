/*
 * Tests how AMCoordinatorV2 dispatches its tests. The first test starts the plug-in with the host
 * on a free port and asks for a UPnP port test. It polls the upnptests table for a successful TCP
 * row for that port, after which the result table and dispatch map must be empty. The second stops
 * the plug-in and waits for the coordinator thread to end, then drives the private static state by
 * reflection: tallies, queue, dispatch map, launchTest and probe history. Afterwards the tallies
 * are restored and the queue is cleared.
 */
package edu.melvatix.dasu.measurement;

import static org.junit.jupiter.api.Assertions.*;

import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.MainTest;
import edu.melvatix.dasu.drools.FactUpnpTestResult;
import edu.melvatix.dasu.util.Pair;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.sql.*;
import java.util.*;

import org.gudy.azureus2.host.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The coordinator's tests: a port test through its dispatch in the started plug-in, then its
 * one-test-at-a-time rule and its rate limits, driven step by step once its thread has ended.
 */
class TestDispatchTest {
	@TempDir
	File dir;

	/** Starts the plug-in as the launcher does, the host listening on port, and waits for the coordinator. */
	private Launcher start(int port) throws Exception {
		// The host script sets TCP.Listen.Port, so the port test has the host's own listening port
		// to check.
		Launcher launcher = MainTest.start(new File(dir, "plugin"), "config|TCP.Listen.Port|" + port + "\n");
		launcher.openWindow();
		// The click happens only when the setting is off, because clicking the parameter flips it.
		if (!launcher.getParameter("dasu.config.enable.detection").getValue()) {
			launcher.click("dasu.config.enable.detection");
		}
		// the coordinator's thread first waits (5 s) once it has set itself up
		await(60, () -> DasuManager.isInitialized && coordinatorThread() != null
				&& coordinatorThread().getState() == Thread.State.TIMED_WAITING);
		return launcher;
	}

	/** The coordinator thread started last. */
	static Thread coordinatorThread() {
		// Among live threads named AMCoordinatorV2 the one with the highest id is taken, and null
		// is returned when none runs.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("AMCoordinatorV2"))
				.max(Comparator.comparingLong(Thread::getId)).orElse(null);
	}

	@Test
	void portTestRunsThroughTheCoordinatorAndIsRecorded() throws Exception {
		int port = freePort();
		long start = System.currentTimeMillis();
		Launcher launcher = start(port);
		try {
			// The port is passed as the test's single argument.
			assertTrue(AMCoordinatorV2.addTestTask(TestType.AZUREUS_UPNP, SourceType.AME, new Object[] { port }));
			try (Connection db = DriverManager.getConnection("jdbc:mariadb://localhost:3306/dasu", "dasu", "dasu");
					PreparedStatement query = db.prepareStatement("SELECT success, protocol FROM upnptests WHERE port = ? AND time >= ?")) {
				query.setInt(1, port);
				query.setLong(2, start);
				// Re-runs the same prepared query every 200 ms for up to 60 s until the row
				// appears.
				await(60, () -> {
					try (ResultSet r = query.executeQuery()) {
						return r.next() && r.getInt(1) == 1 && r.getString(2).equals("TCP");
					}
				});
			}
			// Once the result is processed, nothing is left in the result table or the dispatch
			// map.
			assertTrue(AMCoordinatorV2.testResultTable.isEmpty());
			assertTrue(((Map<?, ?>) field("dispatchedTests")).isEmpty());
		} finally {
			launcher.close();
		}
	}

	@Test
	void oneTestAtATimeAndOverLimitTestsWait() throws Exception {
		Launcher launcher = start(freePort());
		// The thread is looked up before closing; joining it lets the test call launchTest itself
		// with no coordinator loop running beside it.
		Thread thread = coordinatorThread();
		launcher.close();
		thread.join(30000);
		// The maps read by reflection are the live static ones, so puts change the coordinator's
		// state; copies are kept for restoring in finally.
		Map<TestType, Integer> shortTerm = field("shortTermTestTally"), hourly = field("hourlyTestTally");
		Map<TestType, Integer> savedShort = new HashMap<>(shortTerm), savedHourly = new HashMap<>(hourly);
		Queue<TestTask> queue = field("testQueue");
		Map<TestType, SourceType> dispatched = field("dispatchedTests");
		Method launchTest = AMCoordinatorV2.class.getDeclaredMethod("launchTest");
		launchTest.setAccessible(true);
		AMCoordinatorV2 coordinator = AMCoordinatorV2.getInstance();
		try {
			TestType dl = TestType.AZUREUS_DL_ENCRYPTION, seeding = TestType.FORCE_SEEDING_THROUGH_PORT;
			// Seeding starts with zero tallies so it is never refused here.
			shortTerm.put(seeding, 0);
			hourly.put(seeding, 0);
			// a request from any source but the rule engine is refused over either limit
			shortTerm.put(dl, 2);
			hourly.put(dl, 0);
			assertFalse(AMCoordinatorV2.addTestTask(dl, SourceType.AME, null));
			shortTerm.put(dl, 0);
			hourly.put(dl, 2);
			assertFalse(AMCoordinatorV2.addTestTask(dl, SourceType.AME, null));
			assertTrue(queue.isEmpty());
			// The one-argument form is queued even with the hourly tally at 2; the steps below
			// treat it as the rule engine's request.
			assertTrue(AMCoordinatorV2.addTestTask(dl));
			// The seeding test takes a free port and a second value, 200.
			assertTrue(AMCoordinatorV2.addTestTask(seeding, SourceType.AME, new Object[] { freePort(), 200 }));

			// nothing is dispatched while a test is out
			dispatched.put(TestType.AZUREUS_UPNP, SourceType.AME);
			// With AZUREUS_UPNP marked as dispatched, launchTest leaves both tasks queued, dl
			// first.
			launchTest.invoke(coordinator);
			assertEquals(dl, queue.peek().testType);
			assertEquals(2, queue.size());
			long key = System.nanoTime();
			// A failed UPnP result is stored under a fresh key; processing it removes the UPnP
			// entry and leaves the dispatch map empty.
			AMCoordinatorV2.testResultTable.put(key, new FactUpnpTestResult(freePort(), "TCP", false, System.currentTimeMillis()));
			AMCoordinatorV2.processUpnpTest(key);
			assertTrue(dispatched.isEmpty());

			// the rule engine's request over the limit goes back behind the next test
			launchTest.invoke(coordinator);
			// The launchTest call for dl, still over its hourly tally, dispatched nothing and put
			// it behind seeding; the next call dispatches seeding for AME.
			assertTrue(dispatched.isEmpty());
			assertEquals(seeding, queue.peek().testType);
			launchTest.invoke(coordinator);
			assertEquals(SourceType.AME, dispatched.get(seeding));
			assertEquals(dl, queue.peek().testType);

			// the forced-seeding result frees the slot
			await(30, () -> AMCoordinatorV2.events.stream().anyMatch(e -> e.getValue() == EventType.FORCED_SEEDING_THROUGH_PORT_RESULT));
			Pair<Long, EventType> event = AMCoordinatorV2.events.stream()
					.filter(e -> e.getValue() == EventType.FORCED_SEEDING_THROUGH_PORT_RESULT).findFirst().get();
			AMCoordinatorV2.events.remove(event);
			AMCoordinatorV2.processForcedSeedingThroughPortTest(event.getKey());
			assertTrue(dispatched.isEmpty());
			assertFalse(AMCoordinatorV2.testResultTable.containsKey(event.getKey()));

			// a target probed twice in the window has one entry in the minute's tally, gone with it
			Map<Pair<ProbeType, String>, Long> history = field("shortTermProbeHistory");
			// The history maps (type, target) to a time; appending the same target twice counts it
			// once in the per-minute tally.
			Map<ProbeType, Integer> probes = field("shortTermProbeTally");
			Method append = AMCoordinatorV2.class.getDeclaredMethod("appendToProbeHistory", ProbeType.class, String.class);
			Method update = AMCoordinatorV2.class.getDeclaredMethod("updateProbeHistory");
			append.setAccessible(true);
			update.setAccessible(true);
			history.clear();
			probes.put(ProbeType.PING, 0);
			append.invoke(null, ProbeType.PING, "192.0.2.1");
			append.invoke(null, ProbeType.PING, "192.0.2.1");
			assertEquals(1, probes.get(ProbeType.PING));
			// Setting every time to 0 makes each entry old enough for updateProbeHistory to drop
			// it and lower the tally back to 0.
			history.replaceAll((k, v) -> 0L);
			update.invoke(null);
			assertEquals(0, probes.get(ProbeType.PING));
		} finally {
			// Clears the queue and restores the tallies so other tests see the coordinator as it
			// was.
			queue.clear();
			shortTerm.putAll(savedShort);
			hourly.putAll(savedHourly);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(String name) throws Exception {
		Field f = AMCoordinatorV2.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(null);
	}

	private static int freePort() throws Exception {
		// Binds port 0 for a free port and releases it at once.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private interface Condition {
		boolean holds() throws Exception;
	}

	private static void await(int seconds, Condition condition) throws Exception {
		// Checks the condition, fails once the deadline has passed, and otherwise sleeps 200 ms;
		// the condition may throw, as the SQL poll does.
		for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.holds(); Thread.sleep(200)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}
}
