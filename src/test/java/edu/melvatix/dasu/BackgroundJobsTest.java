/*
 * Runs the plug-in's background work end to end: each test starts it in its own temporary
 * directory through start, which leaves detection on, then polls with waitFor, which runs the
 * window's events in 100 ms steps until a condition holds. Scheduler, message and RST tests set
 * the manager sleep interval to 1 and restore it in finally. They use the waitFor overload that
 * notifies a loop's halt object each step so the loop re-checks at once. The configuration,
 * manager, scheduler and RST stats are process-wide singletons, so tests remove the jobs they add
 * and restore the interval in finally blocks.
 */
package edu.melvatix.dasu;

import static com.azureus.plugins.aznetmon.main.RSTPacketCountPerformer.readCounters;
import static org.junit.jupiter.api.Assertions.*;

import com.azureus.plugins.aznetmon.main.RSTPacketStats;
import com.sun.net.httpserver.HttpServer;
import edu.melvatix.dasu.asn.NetworkAdminASNLookupImpl;
import edu.melvatix.dasu.measurement.CronjobType;
import edu.melvatix.dasu.measurement.ProbeType;
import edu.melvatix.dasu.stats.RSTSystemStats;
import edu.melvatix.dasu.timer.CronjobEntry;
import edu.melvatix.dasu.timer.DasuCronScheduler;
import edu.melvatix.dasu.timer.DasuMessageManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.gudy.azureus2.host.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scheduler's jobs, the server's messages, the ISP lookup and the RST monitor, with the plug-in
 * started as the launcher starts it (detection on, one local sample a second).
 */
class BackgroundJobsTest {
	/**
	 * JUnit gives each test method a fresh directory, so a plug-in directory here holds nothing
	 * but what the test itself writes.
	 */
	@TempDir
	File dir;

	/**
	 * The detection box is clicked only when it reads false: a click toggles it, so clicking a box
	 * already on would switch detection off.
	 */
	private static Launcher start(File pluginDir) throws Exception {
		Launcher launcher = MainTest.start(pluginDir, "");
		launcher.openWindow();
		if (!launcher.getParameter("dasu.config.enable.detection").getValue()) {
			launcher.click("dasu.config.enable.detection");
		}
		return launcher;
	}

	@Test
	void jobFiresItsProbeWhenDueAndKeepsItsLastRunOverRestart() throws Exception {
		// Saved first because the configuration singleton outlives this test; finally puts it
		// back.
		int sleep = DasuConfiguration.getInstance().getManagerSleepInterval();
		DasuConfiguration.getInstance().setManagerSleepInterval(1);
		File pluginDir = new File(dir, "plugin");
		Launcher launcher = start(pluginDir);
		try {
			// The scheduler logs this line once it has loaded its jobs, so the schedule read next
			// is populated.
			waitFor(launcher, () -> launcher.getLogText().contains("Scheduled jobs: "));
			Hashtable<String, CronjobEntry> jobs = DasuManager.getPersistentDataManager().getCronjobSchedule();
			CronjobEntry ping = jobs.get("pingServer");
			// only the ping is due: it last ran long ago, the others just now
			jobs.values().forEach(job -> job.setLastExecuted(System.currentTimeMillis()));
			// A last run at time 0 makes pingServer overdue whatever its interval.
			ping.setLastExecuted(0);
			// Taken before the wait, so pingedSince accepts only a ping dispatched by this run,
			// not one from an earlier test.
			long start = System.currentTimeMillis();
			waitFor(launcher, DasuCronScheduler.getInstance().halt, () -> pingedSince(start));
			long lastRun = ping.getLastExecuted();
			assertTrue(lastRun > 0);
			// Closing must write the schedule; PersistentData.load reads it back from the plug-in
			// directory.
			launcher.close();
			assertEquals(lastRun, PersistentData.load().getCronjobSchedule().get("pingServer").getLastExecuted());

			Launcher again = start(pluginDir);
			try {
				// %tF and %<tT print the same lastRun as yyyy-MM-dd and HH:mm:ss, the form the
				// restarted scheduler logs for the restored job.
				waitFor(again, () -> again.getLogText().contains(String.format("pingServer ONCE_PER_HOUR, last run %tF %<tT", lastRun)));
				long restart = System.currentTimeMillis();
				// Three seconds of wakes after the restart. The assertions then require that the
				// hourly job keeps lastRun and that no ping was recorded since the restart.
				waitFor(again, DasuCronScheduler.getInstance().halt, () -> System.currentTimeMillis() > restart + 3000);
				assertTrue(ping.isActive());
				assertEquals(lastRun, ping.getLastExecuted());
				assertFalse(pingedSince(restart));
			} finally {
				again.close();
			}
		} finally {
			launcher.close();
			DasuConfiguration.getInstance().setManagerSleepInterval(sleep);
		}
	}

	/**
	 * A history key is a pair whose own key is the probe type, and its value is a dispatch time.
	 * Any PING at or after time counts.
	 */
	private static boolean pingedSince(long time) {
		return DasuManager.getPersistentDataManager().getShortTermProbeHistory().entrySet().stream()
				.anyMatch(e -> e.getKey().getKey() == ProbeType.PING && e.getValue() >= time);
	}

	@Test
	void jobsRegisteredDuringAPassLeaveTheSchedulerRunning() throws Exception {
		int sleep = DasuConfiguration.getInstance().getManagerSleepInterval();
		DasuConfiguration.getInstance().setManagerSleepInterval(1);
		Launcher launcher = start(new File(dir, "plugin"));
		Hashtable<String, CronjobEntry> jobs = DasuManager.getPersistentDataManager().getCronjobSchedule();
		try {
			waitFor(launcher, () -> launcher.getLogText().contains("Scheduled jobs: "));
			long now = System.currentTimeMillis();
			// Marking every loaded job as just run leaves only the jobs added below as candidates.
			jobs.values().forEach(job -> job.setLastExecuted(now));
			// passes over many jobs, while new ones come in
			for (int i = 0; i < 7000; i++) {
				// Each added job is daily and last ran now, so none of the 7000 is due; they only
				// lengthen each scheduler pass.
				CronjobEntry job = new CronjobEntry("many" + i, new HashSet<Integer>(), new HashSet<Integer>(), "none", CronjobType.ONCE_PER_DAY);
				job.setLastExecuted(now);
				DasuCronScheduler.getInstance().registerCronJob(job);
				// From the 5000th on, each registration wakes the scheduler and sleeps 1 ms, so
				// passes over the growing table overlap with new registrations.
				if (i >= 5000) {
					synchronized (DasuCronScheduler.getInstance().halt) {
						DasuCronScheduler.getInstance().halt.notify();
					}
					Thread.sleep(1);
				}
			}
			// This hourly job gets no last-run time, and the wait ends only once the scheduler
			// runs it, which needs the scheduler loop to still be alive after the crowded passes.
			CronjobEntry due = new CronjobEntry("many due", new HashSet<Integer>(), new HashSet<Integer>(), "none", CronjobType.ONCE_PER_HOUR);
			DasuCronScheduler.getInstance().registerCronJob(due);
			waitFor(launcher, DasuCronScheduler.getInstance().halt, () -> due.getLastExecuted() > 0);
		} finally {
			// Every job added here has an id starting with "many", so one prefix match clears them
			// all from the shared schedule.
			jobs.keySet().removeIf(id -> id.startsWith("many"));
			launcher.close();
			DasuConfiguration.getInstance().setManagerSleepInterval(sleep);
		}
	}

	@Test
	void slotJobFiresAgainAWeekAfterItsLastRun() throws Exception {
		int sleep = DasuConfiguration.getInstance().getManagerSleepInterval();
		DasuConfiguration.getInstance().setManagerSleepInterval(1);
		Launcher launcher = start(new File(dir, "plugin"));
		try {
			waitFor(launcher, () -> launcher.getLogText().contains("Scheduled jobs: "));
			// every hour of today and of tomorrow, last run a week ago
			int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			HashSet<Integer> hours = new HashSet<Integer>();
			for (int h = 0; h < 24; h++) {
				hours.add(h);
			}
			// Calendar numbers days 1 (Sunday) to 7, so today % 7 + 1 is tomorrow: 7 gives 1, 2
			// gives 3. With all 24 hours, the slot covers now even across midnight.
			CronjobEntry slot = new CronjobEntry("weeklySlot", hours, new HashSet<Integer>(Arrays.asList(today, today % 7 + 1)), "none",
					CronjobType.CUSTOM);
			// Exactly seven days back gives the same weekday and hour as now; the wait passes only
			// when the scheduler records a newer run.
			long weekAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7);
			slot.setLastExecuted(weekAgo);
			DasuCronScheduler.getInstance().registerCronJob(slot);
			waitFor(launcher, DasuCronScheduler.getInstance().halt, () -> slot.getLastExecuted() > weekAgo);
		} finally {
			// Removed by id from the shared schedule so later tests and starts don't see the job.
			DasuManager.getPersistentDataManager().getCronjobSchedule().remove("weeklySlot");
			launcher.close();
			DasuConfiguration.getInstance().setManagerSleepInterval(sleep);
		}
	}

	@Test
	void twoNewServerMessagesShowOnceEachAlsoAfterRestart() throws Exception {
		// The nanoTime suffixes make both ids new, so a message store kept from another test
		// cannot already hold them.
		String first = "first" + System.nanoTime(), second = "second" + System.nanoTime();
		AtomicInteger polls = new AtomicInteger();
		// Port 0 lets the system pick a free loopback port; its number is then written into the
		// settings as the server address.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/dasu/description/message-list.dat", exchange -> {
			polls.incrementAndGet();
			// Every poll returns the same two id=text lines, so only the plug-in's own record of
			// shown ids stops repeats.
			byte[] list = (first + "=Message " + first + "\n" + second + "=Message " + second + "\n").getBytes();
			exchange.sendResponseHeaders(200, list.length);
			exchange.getResponseBody().write(list);
			exchange.close();
		});
		server.start();
		File pluginDir = new File(dir, "plugin");
		MainTest.settings(pluginDir, "dasu.servers", "http://localhost:" + server.getAddress().getPort());
		try {
			// The second start reuses the directory, so it checks that ids shown before the
			// restart are not shown again.
			for (int start = 0; start < 2; start++) {
				Launcher launcher = start(pluginDir);
				try {
					waitFor(launcher, () -> DasuManager.isInitialized);
					// one message a pass: a second copy of one would show on the third
					int polled = polls.get();
					// More than three polls after the snapshot: with one message shown per pass, a
					// second copy of either id would appear by the third.
					waitFor(launcher, DasuMessageManager.getInstance().halt, () -> polls.get() > polled + 3);
					assertEquals(1, shown(first));
					assertEquals(1, shown(second));
				} finally {
					launcher.close();
				}
			}
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Counts alerts in the core logger whose text carries the message body for id.
	 */
	private static long shown(String id) {
		return org.gudy.azureus2.core3.logging.Logger.getAlerts().stream().filter(a -> a.text.contains("Message " + id)).count();
	}

	@Test
	void ispLookupGivesBgpPrefixOfPublicAddress() throws Exception {
		Launcher launcher = start(new File(dir, "plugin"));
		try {
			NetworkAdminASNLookupImpl.ASNInfo info = NetworkAdminASNLookupImpl.getInstance().getASNInfo();
			String[] prefix = info.getBGPPrefix().split("/");
			// For a /20 prefix, -1 << 12 is 0xFFFFF000, keeping the top 20 bits; the public
			// address masked this way must equal the prefix's network address.
			int mask = -1 << (32 - Integer.parseInt(prefix[1]));
			assertEquals(address(prefix[0]), address(MainGeneric.getPublicIpAddress()) & mask);
			// a zone without a record for the address
			MainGeneric.getProperties().setProperty("dasu.asn.zone", "nothing.invalid");
			assertNull(NetworkAdminASNLookupImpl.getInstance().getASNInfo().getBGPPrefix());
		} finally {
			launcher.close();
		}
	}

	private static int address(String ip) throws Exception {
		// Reads the first four address bytes big-endian as one int, the same layout the mask works
		// on.
		return ByteBuffer.wrap(InetAddress.getByName(ip).getAddress()).getInt();
	}

	@Test
	void rstMonitorReadsCountersAndManagerFeedsDifferences() throws Exception {
		String windows = resource("netstat-windows.txt");
		// Parsing is chosen by the OS name; the Windows text fed to the OSX parser must fail with
		// IOException.
		RSTSystemStats first = readCounters("Windows", windows);
		assertArrayEquals(new int[] { 3950, 41, 1893, 48213, 2301 }, counters(first));
		assertArrayEquals(new int[] { 412, 3452, 213, 3761, 498 }, counters(readCounters("OSX", resource("netstat-osx.txt"))));
		assertThrows(IOException.class, () -> readCounters("OSX", windows));

		int sleep = DasuConfiguration.getInstance().getManagerSleepInterval();
		DasuConfiguration.getInstance().setManagerSleepInterval(1);
		// Cleared so waitFor can tell when the manager has built a fact from the sample fed below.
		DasuManager.systemFact = null;
		Launcher launcher = start(new File(dir, "plugin"));
		try {
			RSTPacketStats.getInstance().addSample(first);
			waitFor(launcher, () -> DasuManager.systemFact != null);
			// The clone is 30 s later, with rst up 15, two fewer connections and 40 more active
			// opens. The manager's last entry must hold these differences, with 0 for the two
			// unchanged counters.
			RSTSystemStats next = (RSTSystemStats) first.clone();
			next.timeRecorded += 30000;
			next.rst += 15;
			next.numConnections -= 2;
			next.activeOpens += 40;
			RSTPacketStats.getInstance().addSample(next);
			waitFor(launcher, () -> DasuManager.systemFact.getTimeRecorded() == next.timeRecorded);
			assertArrayEquals(new int[] { 15, -2, 0, 40, 0 }, counters(DasuManager.systemFact.entryList.getLast()));
			assertEquals(15, DasuManager.systemFact.getRst());
		} finally {
			launcher.close();
			// Feeds null after closing, so the sample given here is not the last one fed.
			RSTPacketStats.getInstance().addSample(null);
			DasuConfiguration.getInstance().setManagerSleepInterval(sleep);
		}
	}

	private static int[] counters(RSTSystemStats s) {
		// Same order as the expected arrays: rst, connections, passive opens, active opens, failed
		// connections.
		return new int[] { s.rst, s.numConnections, s.passiveOpens, s.activeOpens, s.failedConns };
	}

	private static String resource(String name) throws Exception {
		return new String(Files.readAllBytes(Paths.get(BackgroundJobsTest.class.getResource("/" + name).toURI())));
	}

	/**
	 * Runs the window's events until the condition holds, at most two minutes (a probe waits while
	 * the coordinator's limit of the last minute is reached).
	 */
	private static void waitFor(Launcher launcher, BooleanSupplier condition) {
		// The condition is checked before each step, so one that already holds costs no waiting;
		// the final check gives the failure message.
		for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
			launcher.runFor(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * waitFor, waking the loop that waits on halt every tenth of a second: a wake that comes while
	 * the loop is busy is lost.
	 */
	private static void waitFor(Launcher launcher, Object halt, BooleanSupplier condition) {
		waitFor(launcher, () -> {
			// Object.notify needs the caller to hold the monitor, otherwise it throws
			// IllegalMonitorStateException.
			synchronized (halt) {
				halt.notify();
			}
			return condition.getAsBoolean();
		});
	}
}
