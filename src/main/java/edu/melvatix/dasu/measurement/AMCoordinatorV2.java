/*
 * Schedules and rate-limits network measurements. The public add methods queue probe tasks (ping,
 * traceroute, HTTP, NDT) and test tasks (speed, UPnP, port seeding), and the run loop sends them
 * to probe module threads or test runners while per-type short-term and hourly limits hold.
 * Results come back as events in a shared priority queue, which the loop handles one per pass.
 * Each event's key finds the result in a result table, and dispatchedEvents or dispatchedTests
 * names the rule engine that asked, which is then given the result as a fact. An NDT probe runs
 * alone: the other probe modules are paused and running torrents stopped until its result arrives.
 * run must start first, since it builds the queues and tables the other calls use, and stop ends
 * the loop by posting a HALT event.
 */
package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.MainGeneric;
import edu.melvatix.dasu.drools.FactFireAction;
import edu.melvatix.dasu.drools.FactForcedSeedingThroughPortTestResult;
import edu.melvatix.dasu.drools.FactHttpProbeResult;
import edu.melvatix.dasu.drools.FactNdtProbeResult;
import edu.melvatix.dasu.drools.FactPingProbeResult;
import edu.melvatix.dasu.drools.FactSpeedTestResult;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.drools.FactTestResult;
import edu.melvatix.dasu.drools.FactTraceResult;
import edu.melvatix.dasu.drools.FactUpnpTestResult;
import edu.melvatix.dasu.drools.RuleBasedEngine;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.timer.CronjobEntry;
import edu.melvatix.dasu.timer.DasuCronScheduler;
import edu.melvatix.dasu.timer.DasuMessageManager;
import edu.melvatix.dasu.timer.ITimer;
import edu.melvatix.dasu.timer.ITimerEvent;
import edu.melvatix.dasu.timer.ITimerEventPerformer;
import edu.melvatix.dasu.ui.UIManager;
import edu.melvatix.dasu.util.HashMapCache;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import org.gudy.azureus2.core3.util.AEThread;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadException;
import org.gudy.azureus2.plugins.download.DownloadManager;
import org.gudy.azureus2.plugins.torrent.Torrent;
import org.gudy.azureus2.plugins.torrent.TorrentDownloader;
import org.gudy.azureus2.plugins.torrent.TorrentException;
import org.gudy.azureus2.plugins.torrent.TorrentManager;

public class AMCoordinatorV2 implements Runnable {
	/**
	 * Loop flag read by run on each pass; the constructor sets it and a HALT event clears it.
	 */
	private static boolean active = false;
	private static boolean pause = false;
	/**
	 * Singleton made lazily by getInstance; stop sets it back to null so a later getInstance
	 * builds a new coordinator.
	 */
	private static AMCoordinatorV2 self = null;
	private static boolean DEBUG = false;

	/**
	 * Seconds run waits for an event when the queue is empty; it is multiplied by 1000 for
	 * Object.wait.
	 */
	private static int sleepInterval = DasuConfiguration.getInstance().getAMCSleepInterval();

	/**
	 * One probe module thread per probe type, filled by startDasuAmModules; work goes only to a
	 * module whose thread is in TIMED_WAITING.
	 */
	private static Hashtable<ProbeType, DasuProbeModule> probeModules = null;

	/**
	 * Pending tasks per probe type, keyed by their startTime, so the priority queue's head is the
	 * one popProbeSubTask looks at first.
	 */
	private static Hashtable<ProbeType, PriorityBlockingQueue<Pair<Long, ProbeTask>>> probeTaskQueue = null;

	/**
	 * FIFO of waiting tests; launchTest takes the head and puts it back at the tail when its
	 * limits are reached.
	 */
	private static BlockingQueue<TestTask> testQueue = null;
	/**
	 * Test results keyed by event id; each test result handler removes the entry named by the
	 * event's key.
	 */
	public static Hashtable<Long, FactTestResult> testResultTable = null;
	/**
	 * Test type in flight mapped to the engine that asked for it. launchTest only dispatches when
	 * this is empty, so it holds at most one entry, and the result handlers remove it.
	 */
	private static Hashtable<TestType, SourceType> dispatchedTests = null;

	/**
	 * Length of the sliding short-term window in minutes. Per-minute limits are multiplied by it,
	 * and history pruning compares entry ages against it times 60,000 ms.
	 */
	private static int shortTermInterval = 1;
	private static ITimer hourlyHistoryUpdaterTimer;

	/**
	 * Limits per type: per-minute ones apply over the short-term window, hourly ones against
	 * tallies the timer zeroes each hour. Both are filled in initializeProbeLimits.
	 */
	private static Hashtable<ProbeType, Integer> maxProbePerMin = new Hashtable<ProbeType, Integer>();
	private static Hashtable<TestType, Integer> maxTestPerMin = new Hashtable<TestType, Integer>();

	private static Hashtable<ProbeType, Integer> maxProbePerHour = new Hashtable<ProbeType, Integer>();
	private static Hashtable<TestType, Integer> maxTestPerHour = new Hashtable<TestType, Integer>();

	/**
	 * Short-term histories and tallies come from the persistent data manager, so counts carry
	 * over. The history maps keep insertion order, oldest first, which the pruning loops rely on.
	 */
	private static LinkedHashMap<Pair<ProbeType, String>, Long> shortTermProbeHistory = DasuManager
			.getPersistentDataManager().getShortTermProbeHistory();
	private static LinkedHashMap<Pair<TestType, String>, Long> shortTermTestHistory = DasuManager
			.getPersistentDataManager().getShortTermTestHistory();
	private static Hashtable<ProbeType, Integer> shortTermProbeTally = DasuManager
			.getPersistentDataManager().getShortTermProbeTally();
	private static Hashtable<TestType, Integer> shortTermTestTally = DasuManager
			.getPersistentDataManager().getShortTermTestTally();
	private static Hashtable<ProbeType, Integer> hourlyProbeTally = DasuManager
			.getPersistentDataManager().getHourlyProbeTally();
	private static Hashtable<TestType, Integer> hourlyTestTally = DasuManager
			.getPersistentDataManager().getHourlyTestTally();

	/**
	 * Probe types of priority requests in arrival order; processAMRequest polls one for each
	 * RE_REQUEST event.
	 */
	private static BlockingQueue<ProbeType> REProbeTaskQueue = null;
	/**
	 * Events for the run loop, each paired with a key: an event id for results, 0 for HALT, and a
	 * key placed before the head for priority requests.
	 */
	protected static PriorityBlockingQueue<Pair<Long, EventType>> events = null;
	/**
	 * Probe type and target in flight, mapped to the engine that asked. popProbeSubTask won't send
	 * a target already here, and the probe result handlers remove the key when the result arrives.
	 */
	private static Hashtable<Pair<ProbeType, String>, SourceType> dispatchedEvents = null;
	/**
	 * Task ids that addProbeTask refuses to queue again.
	 */
	private static HashMapCache<Integer, Long> taskLogHistory = DasuManager.getPersistentDataManager().getTaskLogHistory();

	/**
	 * Downloads that stopActiveTorrents stopped for an NDT probe and restartActiveTorrents has not
	 * yet restarted.
	 */
	private static LinkedList<Download> activeTorrents = new LinkedList<Download>();
	
	private static Hashtable<String, Pair<Long, Double>> hourlyDownloadBaseline = DasuManager
			.getPersistentDataManager().getHourlyDownloadBaseline();
	private static Hashtable<String, Pair<Long, Double>> hourlyUploadBaseline = DasuManager
			.getPersistentDataManager().getHourlyUploadBaseline();

	private AMCoordinatorV2() {
		setActive(true);
	}

	public static AMCoordinatorV2 getInstance() {
		if (self == null) {
			self = new AMCoordinatorV2();
		}
		return self;
	}

	/**
	 * Sets the limits used by addTestTask, addProbeTask, launchProbe and launchTest, then starts
	 * the hourly reset timer. With shortTermInterval at 1, PING may go out 5 times in any
	 * 60-second window and 100 times between two hourly resets.
	 */
	private static void initializeProbeLimits() {
		maxProbePerHour.put(ProbeType.PING, 100);
		maxProbePerHour.put(ProbeType.TRACEROUTE, 200);
		maxProbePerHour.put(ProbeType.NDT, 1);
		maxProbePerHour.put(ProbeType.HTTP, 200);
		maxTestPerHour.put(TestType.AZUREUS_DL, 2);
		maxTestPerHour.put(TestType.AZUREUS_UL, 2);
		maxTestPerHour.put(TestType.AZUREUS_DL_ENCRYPTION, 2);
		maxTestPerHour.put(TestType.AZUREUS_UL_ENCRYPTION, 2);
		maxTestPerHour.put(TestType.AZUREUS_UPNP, 100);
		maxTestPerHour.put(TestType.FORCE_SEEDING_THROUGH_PORT, 2);

		maxProbePerMin.put(ProbeType.PING, 5);
		maxProbePerMin.put(ProbeType.TRACEROUTE, 10);
		maxProbePerMin.put(ProbeType.HTTP, 20);
		maxProbePerMin.put(ProbeType.NDT, 1);
		maxTestPerMin.put(TestType.AZUREUS_UPNP, 10);
		maxTestPerMin.put(TestType.AZUREUS_DL, 2);
		maxTestPerMin.put(TestType.AZUREUS_UL, 2);
		maxTestPerMin.put(TestType.AZUREUS_DL_ENCRYPTION, 2);
		maxTestPerMin.put(TestType.AZUREUS_UL_ENCRYPTION, 2);
		maxTestPerMin.put(TestType.FORCE_SEEDING_THROUGH_PORT, 1);

		// Tallies are zeroed only when the persisted short-term probe tally is empty, otherwise
		// restored counts are kept. The later get-and-add calls need every type present, since
		// unboxing a missing entry throws NullPointerException.
		if (shortTermProbeTally.size() == 0) {
			for (ProbeType p : ProbeType.values()) {
				shortTermProbeTally.put(p, 0);
				hourlyProbeTally.put(p, 0);
			}

			for (TestType t : TestType.values()) {
				shortTermTestTally.put(t, 0);
				hourlyTestTally.put(t, 0);
			}
		}

		launchHourlyProbeHistoryUpdater();
	}

	/**
	 * Builds every queue and table from scratch, with one task queue per probe type, then starts
	 * the modules and the limits. run calls it before its loop, and the other static methods rely
	 * on these objects existing.
	 */
	private static void initialize() {

		probeModules = new Hashtable<ProbeType, DasuProbeModule>();
		probeTaskQueue = new Hashtable<ProbeType, PriorityBlockingQueue<Pair<Long, ProbeTask>>>();
		testQueue = new LinkedBlockingQueue<TestTask>();
		testResultTable = new Hashtable<Long, FactTestResult>();
		dispatchedTests = new Hashtable<TestType, SourceType>();
		REProbeTaskQueue = new LinkedBlockingQueue<ProbeType>();
		events = new PriorityBlockingQueue<Pair<Long, EventType>>();
		dispatchedEvents = new Hashtable<Pair<ProbeType, String>, SourceType>();
		probeTaskQueue.put(ProbeType.PING, new PriorityBlockingQueue<Pair<Long, ProbeTask>>());
		probeTaskQueue.put(ProbeType.TRACEROUTE, new PriorityBlockingQueue<Pair<Long, ProbeTask>>());
		probeTaskQueue.put(ProbeType.HTTP, new PriorityBlockingQueue<Pair<Long, ProbeTask>>());
		probeTaskQueue.put(ProbeType.NDT, new PriorityBlockingQueue<Pair<Long, ProbeTask>>());

		startDasuAmModules();
		initializeProbeLimits();

	}

	/**
	 * Registers the singleton module for each of the four probe types and starts any thread not
	 * yet alive; the loop over ProbeType.values() expects a module for every value.
	 */
	private static void startDasuAmModules() {
		if (DEBUG) {
			System.out.println("AMCoordinator: startDasuAmModules()");
		}
		probeModules.put(ProbeType.PING, DasuPingModuleV2.getInstance());
		probeModules.put(ProbeType.TRACEROUTE, DasuTraceRouteModuleV2.getInstance());
		probeModules.put(ProbeType.HTTP, DasuHttpModule.getInstance());
		probeModules.put(ProbeType.NDT, DasuNdtModule.getInstance());

		for (ProbeType pt : ProbeType.values()) {
			if (probeModules.get(pt).isAlive() == false) {
				probeModules.get(pt).start();
			}
		}
	}

	/**
	 * Asks each live module thread to stop; the null check lets this run even before initialize
	 * has built the table.
	 */
	private static void stopDasuAmModules() {
		for (ProbeType pt : ProbeType.values()) {
			if (probeModules != null && probeModules.get(pt).isAlive() == true) {
				probeModules.get(pt).stopModule();
			}
		}
	}

	/**
	 * Overloads without a source count as rule-engine (RE) requests; the single-object form wraps
	 * its argument in a one-element array.
	 */
	public static boolean addTestTask(TestType testType) {
		return addTestTask(testType, SourceType.RE, null);
	}

	public static boolean addTestTask(TestType testType, Object[] params) {
		return addTestTask(testType, SourceType.RE, params);
	}

	public static boolean addTestTask(TestType testType, Object param) {
		return addTestTask(testType, SourceType.RE, new Object[] { param });
	}

	/**
	 * Queues a test unless the caller is not RE and the type has reached its short-term or hourly
	 * limit. RE requests skip this check, though launchTest checks the limits again at dispatch.
	 * Example: after 2 AZUREUS_DL tests in the last minute, a request from another source gets
	 * false and nothing is queued.
	 */
	public static boolean addTestTask(TestType testType, SourceType sourceType, Object[] params) {

		// Prunes expired short-term entries first, so the tally compared below counts only the
		// last shortTermInterval minutes.
		updateTestHistory();

		if ((sourceType != SourceType.RE)
				&& ((shortTermTestTally.get(testType) >= maxTestPerMin.get(testType) * shortTermInterval) || (hourlyTestTally
						.get(testType) >= maxTestPerHour.get(testType)))) {
			if (DEBUG) {
				System.out.println("DROP: Too many tests of type " + testType + ", try again later... " + "ShortTerm: "
						+ shortTermTestTally.get(testType) + " hourly: " + hourlyTestTally.get(testType));
			}
			return false;
		} else {
			if (params != null) {
				return testQueue.add(new TestTask(testType, params, sourceType));
			} else {
				return testQueue.add(new TestTask(testType, sourceType));
			}
		}

	}

	/**
	 * Queues a probe task on its type's priority queue. It refuses with false a non-RE task over
	 * the limits, a task id already in the task log, or a windowed task whose end has passed. A
	 * task with priority -1 also posts an RE_REQUEST event, so the run loop wakes and launches one
	 * probe of the type at the head of REProbeTaskQueue.
	 */
	public static boolean addProbeTask(ProbeTask pt) {

		updateProbeHistory();
		boolean ret = false;

		if ((pt.sourceType != SourceType.RE)
				&& ((shortTermProbeTally.get(pt.probeType) >= maxProbePerMin.get(pt.probeType) * shortTermInterval) || (hourlyProbeTally
						.get(pt.probeType) >= maxProbePerHour.get(pt.probeType)))) {
			if (DEBUG) {
				System.out.println("DROP: Too many probes of type " + pt + ", try again later... " + "ShortTerm: "
						+ shortTermProbeTally.get(pt.probeType) + " hourly: " + hourlyProbeTally.get(pt.probeType));
			}
			return ret;
		} else {
			if (taskLogHistory.containsKey(pt.taskId)) {
				return false;
			}
			// A task with a time window (as popProbeSubTask serves them) is refused once its endTime
			// has passed.
			if (pt.taskId != -1 && pt.startTime != -1 && pt.endTime < Util.currentDasuTime()) {
				return false;
			}
			// The pair's key is startTime, which orders the queue.
			ret = probeTaskQueue.get(pt.probeType).add(new Pair<Long, ProbeTask>(pt.startTime, pt));

			if (pt.priority == -1) {
				synchronized (events) {
					// give the request a key ahead of every queued event
					Long id = System.nanoTime();
					if (events.size() != 0) {
						// Example: with a head key of 5,000,000,000 the new key is 4,999,000,000;
						// with an empty queue the current nanoTime is used as is.
						id = events.peek().getKey() - 1000000L;
					}
					events.add(new Pair<Long, EventType>(id, EventType.RE_REQUEST));
					// Wakes the run loop from its timed wait, so the request is seen without
					// waiting sleepInterval seconds.
					events.notifyAll();
				}
			}
			return ret;
		}
	}

	/**
	 * Queues a one-target RE task for an IP or server. PING and TRACEROUTE need a valid IP, and
	 * NDT with a null server is accepted only when DasuNdtModule knows at least one server; any
	 * other case goes straight through.
	 */
	public static boolean addPriorityProbe(String ip, ProbeType pt) {
		boolean ret = false;
		if ((pt.equals(ProbeType.PING) || pt.equals(ProbeType.TRACEROUTE)) && !Main.isValidIp(ip)) {
			if (DEBUG) {
				System.out.println("Invalid IP");
			}
			return ret;
		} else if (pt.equals(ProbeType.NDT) && (ip == null) && (DasuNdtModule.getServers().size() == 0)) {
			if (DEBUG) {
				System.out.println("Invalid server name");
			}
			return ret;
		} else {
			ArrayList<String> ipList = new ArrayList<String>();
			ipList.add(ip);
			ProbeTask task = new ProbeTask(-1, -1, 0L, 0L, ipList, pt, TaskType.BULK, SourceType.RE);
			if (DEBUG) {
				System.out.println("TASK: \n" + task.toString() + "\n");
			}
			// The type goes on REProbeTaskQueue before addProbeTask, so an RE_REQUEST event raised
			// inside it finds an entry. On refusal one matching entry is taken off again, so the
			// queue doesn't keep a type with no task behind it.
			REProbeTaskQueue.add(task.probeType);
			ret = addProbeTask(task);
			if (!ret) {
				REProbeTaskQueue.remove(task.probeType);
			}
			return ret;
		}
	}

	/**
	 * One target taken from a ProbeTask, with the engine source and task id it needs when
	 * dispatched.
	 */
	private static class ProbeSubTask {

		private ProbeSubTask(String ipAddress, SourceType sourceType, Integer taskId) {
			this.ipAddress = ipAddress;
			this.sourceType = sourceType;
			this.taskId = taskId;
		}

		String ipAddress;
		SourceType sourceType;
		Integer taskId;
	}

	/**
	 * Returns the next target to probe for a type, or null. The head task gives up the first IP in
	 * its list only when that type and IP are not already in dispatchedEvents. The task leaves the
	 * queue once its list is empty, so a task with three IPs is served over three calls.
	 */
	private static ProbeSubTask popProbeSubTask(ProbeType pt) {
		PriorityBlockingQueue<Pair<Long, ProbeTask>> taskQueue = probeTaskQueue.get(pt);
		ProbeSubTask ret = null;
		Pair<Long, ProbeTask> firstTask = null;

		firstTask = taskQueue.peek();
		// Tasks whose taskId or start key is -1 skip this loop and are served at once. For other
		// tasks, a head whose endTime is before the current Dasu time is thrown away and the next
		// one looked at. A head whose startTime is after now ends the search with nothing
		// returned; a head whose window holds now is served.
		while ((firstTask != null) && ((firstTask.getValue().taskId != -1) && (firstTask.getKey() != -1))) {

			if (firstTask.getValue().endTime < Util.currentDasuTime()) {

				// Expired heads are dropped for good, not just skipped.
				taskQueue.poll();
				firstTask = taskQueue.peek();
				if (taskQueue.size() == 0) {
					break;
				}
			}

			else if (firstTask.getValue().startTime > Util.currentDasuTime()) {

				firstTask = null;
				break;
			}

			else {
				break;
			}

		}

		if (firstTask != null) {
			ProbeTask task = firstTask.getValue();
			if (!dispatchedEvents.keySet().contains(
					new Pair<ProbeType, String>(firstTask.getValue().probeType, firstTask.getValue().ipsToProbe.get(0)))) {
				ret = new ProbeSubTask(task.ipsToProbe.remove(0), task.sourceType, task.taskId);

				if (task.ipsToProbe.size() == 0) {
					taskQueue.poll();
				}

			}
		}
		return ret;
	}

	private static Pair<Long, ProbeTask> popProbeTask(ProbeType pt) {
		PriorityBlockingQueue<Pair<Long, ProbeTask>> taskQueue = probeTaskQueue.get(pt);
		return taskQueue.poll();
	}

	/**
	 * Sends one NDT probe when limits allow and the NDT module is idle in TIMED_WAITING. First it
	 * pauses the HTTP, PING and TRACEROUTE modules and stops running torrents, so the measurement
	 * has the link to itself; processNdt undoes both when the result arrives.
	 */
	private static void launchNDTProbe(ProbeType pt) {
		ProbeSubTask pst = null;
		updateProbeHistory();

		if (DEBUG) {
			System.out.println("TALLIES: " + pt + " " + shortTermProbeTally.get(pt) + " " + hourlyProbeTally.get(pt));
		}
		if ((shortTermProbeTally.get(pt) < maxProbePerMin.get(pt) * shortTermInterval)
				&& (hourlyProbeTally.get(pt) < maxProbePerHour.get(pt))) {
			if (probeModules.get(pt).getState() == Thread.State.TIMED_WAITING) {
				pst = popProbeSubTask(pt);
				if (pst != null) {

					probeModules.get(ProbeType.HTTP).setPause(true);
					probeModules.get(ProbeType.PING).setPause(true);
					probeModules.get(ProbeType.TRACEROUTE).setPause(true);

					// Waits at most 10 rounds of 2 seconds, about 20 seconds, for all three
					// modules to show TIMED_WAITING; after that the probe goes ahead anyway.
					int i = 0;
					while (((probeModules.get(ProbeType.HTTP).getState() != Thread.State.TIMED_WAITING)
							|| (probeModules.get(ProbeType.PING).getState() != Thread.State.TIMED_WAITING) || (probeModules
							.get(ProbeType.TRACEROUTE).getState() != Thread.State.TIMED_WAITING)) && (i++ < 10)) {
						if (DEBUG) {
							System.out.println("Waiting for ProbeModules to pause...");
						}
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					if (DEBUG) {
						System.out.println("Temporarily stopping all (" + activeTorrents.size() + ") active torrents");
					}
					stopActiveTorrents();

					probeModules.get(pt).probe(pst.ipAddress, pst.taskId);

					// A null server is stored under "", the key processNdt falls back to when the
					// result's server isn't found.
					dispatchedEvents.put(
							new Pair<ProbeType, String>(pt, (pst.ipAddress == null) ? "" : pst.ipAddress),
							pst.sourceType);
					appendToProbeHistory(pt, pst.ipAddress);

					if (DEBUG) {
						System.out.println("assertToEngine(pst.sourceType, new FactFireAction(\"activeTest\", \"NDT\")");
					}
					// The engine that asked is told an active NDT test has started.
					assertToEngine(pst.sourceType, new FactFireAction("activeTest", "NDT"));
				}
			}
		} else {
			if (DEBUG) {
				System.out.println("WAIT: Too many probes of type " + pt + ", wait for some time... " + "ShortTerm: "
						+ shortTermProbeTally.get(pt) + " hourly: " + hourlyProbeTally.get(pt));
			}
		}
	}

	/**
	 * Sends at most one target of a non-NDT type per call, under the same limits and idle check as
	 * the NDT path; NDT calls go to launchNDTProbe.
	 */
	private static void launchProbe(ProbeType pt) {
		if (pt.equals(ProbeType.NDT)) {
			launchNDTProbe(pt);
			return;
		}
		ProbeSubTask pst = null;
		updateProbeHistory();

		if (DEBUG) {
			System.out.println("TALLIES: " + pt + " " + shortTermProbeTally.get(pt) + " " + hourlyProbeTally.get(pt));
		}
		if ((shortTermProbeTally.get(pt) < maxProbePerMin.get(pt) * shortTermInterval)
				&& (hourlyProbeTally.get(pt) < maxProbePerHour.get(pt))) {
			if (probeModules.get(pt).getState() == Thread.State.TIMED_WAITING) {
				pst = popProbeSubTask(pt);
				if (pst != null) {

					probeModules.get(pt).probe(pst.ipAddress, pst.taskId);

					// This entry lets the result handler find the requesting engine, and
					// appendToProbeHistory counts the dispatch.
					dispatchedEvents.put(
							new Pair<ProbeType, String>(pt, (pst.ipAddress == null) ? "" : pst.ipAddress),
							pst.sourceType);
					appendToProbeHistory(pt, pst.ipAddress);

				}
			}
		} else {
			if (DEBUG) {
				System.out.println("WAIT: Too many probes of type " + pt + ", wait for some time... " + "ShortTerm: "
						+ shortTermProbeTally.get(pt) + " hourly: " + hourlyProbeTally.get(pt));
			}
		}
	}

	/**
	 * Takes the head test when no test is in flight, records it in the test history and starts it.
	 * The type then stays in dispatchedTests until its result is handled, and a test over its
	 * limits goes back to the tail. run calls this only when testQueue is not empty, since poll
	 * would give null otherwise.
	 */
	private void launchTest() {

		updateTestHistory();

		if (dispatchedTests.size() == 0) {

			TestTask test = testQueue.poll();

			if ((shortTermTestTally.get(test.testType) < maxTestPerMin.get(test.testType) * shortTermInterval)
					&& (hourlyTestTally.get(test.testType) < maxTestPerHour.get(test.testType))) {
				if (test.params != null) {
					// The history key is the first parameter as text; for example a UPnP test on
					// port 12345 is recorded as "12345".
					appendToTestHistory(test.testType, Integer.toString((Integer) test.params.peek()));
				} else {
					appendToTestHistory(test.testType, null);
				}
				switch (test.testType) {
				case AZUREUS_UPNP:
					if (test.params != null) {
						doUpnpTest(((Integer) test.params.pop()).intValue());
					} else {
						doUpnpTest();
					}
					break;
				case FORCE_SEEDING_THROUGH_PORT:
					if (test.params != null && test.params.size() > 1) {
						// With two or more parameters, the first one popped is the port and the
						// second the sleep time.
						doForceSeedingThroughPort(((Integer)test.params.pop()).intValue(), ((Integer)test.params.pop()).intValue());
					} else {
						doForceSeedingThroughPort(((Integer)test.params.pop()).intValue());
					}
					break;
				case AZUREUS_DL:
				case AZUREUS_UL:
				case AZUREUS_DL_ENCRYPTION:
				case AZUREUS_UL_ENCRYPTION:
					doSpeedTest(test.testType);
					break;
				}
				dispatchedTests.put(test.testType, test.sourceType);
			} else {
				testQueue.add(test);
				if (DEBUG) {
					System.out.println("WAIT: Too many tests of type " + test.testType + ", wait for some time... "
							+ "ShortTerm: " + shortTermTestTally.get(test.testType) + " hourly: "
							+ hourlyTestTally.get(test.testType));
				}
			}
		}
	}

	/**
	 * Builds state, waits 5 seconds, then loops while active. Each pass starts a queued test, then
	 * NDT if no speed test is in flight, then the other probes if no NDT is in flight, then
	 * handles at most one event. With an empty event queue the thread waits up to sleepInterval
	 * seconds or until notified, and an event arriving meanwhile is handled on the next pass.
	 */
	public void run() {
		initialize();

		try {
			Thread.sleep(5000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		while (isActive()) {
			if (DEBUG) {
				System.out.println("=============");
				System.out.println("hourlyProbeTally: " + hourlyProbeTally);
				System.out.println("shortTermProbeTally: " + shortTermProbeTally);
				System.out.println("shortTermProbeHistory: " + shortTermProbeHistory);
				System.out.println("hourlyTestTally: " + hourlyTestTally);
				System.out.println("shortTermTestTally: " + shortTermTestTally);
				System.out.println("shortTermTestHistory: " + shortTermTestHistory);
				System.out.println("=============");
				for (ProbeType p : probeModules.keySet()) {
					System.out.println(p + " " + probeModules.get(p).getState());
				}
			}

			if (!dispatchedEvents.contains(ProbeType.NDT)) {
				if (testQueue.size() != 0) {
					launchTest();
				}

				// Speed tests run alone: no probe is launched while one of the four speed-test
				// types is in dispatchedTests.
				if (!dispatchedSpeedTest()) {
					launchNDTProbe(ProbeType.NDT);
					// PING, TRACEROUTE and HTTP go out only while no NDT probe is in flight.
					if (!dispatchedNdt()) {
						launchProbe(ProbeType.PING);
						launchProbe(ProbeType.TRACEROUTE);
						launchProbe(ProbeType.HTTP);
					}
				}

				try {
					if (DEBUG) {
						System.out.println("AMCOORDINATORV2: sleeping for " + sleepInterval + " seconds...");
					}

					Pair<Long, EventType> event = null;
					synchronized (events) {
						if (events.isEmpty() == true) {
							events.wait(sleepInterval * 1000);
						} else {
							event = events.poll();
						}
					}
					if (event != null) {
						// HALT ends the loop before any further dispatch; continue goes straight
						// to the isActive check.
						if (event.getValue().equals(EventType.HALT)) {
							setActive(false);
							continue;
						}
						processEvent(event);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}

		}
	}

	/**
	 * Sends an event to its result handler with the event key, which names the entry in the
	 * matching result table.
	 */
	private void processEvent(Pair<Long, EventType> event) {
		switch (event.getValue()) {
		case HTRM_RESULT:
			processTraceRoute(event.getKey());
			break;
		case HPM_RESULT:
			processPing(event.getKey());
			break;
		case HHM_RESULT:
			processHttp(event.getKey());
			break;
		case HNDT_RESULT:
			processNdt(event.getKey());
			break;
		case RE_REQUEST:

			if (!dispatchedSpeedTest()) // disable probes while conducting speed test
			{
				processAMRequest(event.getKey());
			}
			break;
		case UPNP_RESULT:
			processUpnpTest(event.getKey());
			break;
		case SPEEDTEST_RESULT:
			processSpeedTest(event.getKey());
			break;
		case FORCED_SEEDING_THROUGH_PORT_RESULT:
			processForcedSeedingThroughPortTest(event.getKey());
			break;
		}
	}

	/**
	 * Launches one probe of the type at the head of REProbeTaskQueue; launchProbe may still
	 * decline when limits are reached or the module is busy, and then the task stays queued.
	 */
	private void processAMRequest(long eventId) {
		ProbeType pt = REProbeTaskQueue.poll();
		launchProbe(pt);
	}

	/**
	 * RE maps to the main rule engine and AME to the AM engine; any other source gives null, which
	 * assertToEngine treats as no receiver.
	 */
	private static RuleBasedEngine getEngine(SourceType source) {
		RuleBasedEngine eng = null;
		if (source.equals(SourceType.RE)) {
			eng = DasuManager.engine;
		} else if (source.equals(SourceType.AME)) {
			eng = DasuManager.AMEngine;
		}

		return eng;
	}

	/**
	 * Posts HALT with key 0 and wakes the run thread, then stops the modules and the hourly timer
	 * and clears the singleton. It needs initialize to have run, since the events queue and the
	 * timer are created there.
	 */
	public static void stop() {
		synchronized (events) {
			events.add(new Pair<Long, EventType>(0L, EventType.HALT));
			events.notify();
		}

		if (DEBUG) {
			System.out.println("Stopping dasu probe modules");
		}
		stopDasuAmModules();
		hourlyHistoryUpdaterTimer.destroy();
		self = null;
	}

	/**
	 * Fetches a torrent from a fixed URL through the plugin's torrent manager and adds it as a
	 * download; failures are printed, not thrown.
	 */
	public static void addTorrentDownload() {
		try {
			DownloadManager dm = Main.getPluginInterface().getDownloadManager();
			URL url = new URL(
					"http://dl.btjunkie.org/torrent/Redhat-Linux-Enterprise-5-Exclusive-DVD-ISO/40323d496af676894143463d5517b4d91f184964f068/download.torrent");

			TorrentManager tm = Main.getPluginInterface().getTorrentManager();
			TorrentDownloader downloader = tm.getURLDownloader(url);
			Torrent torrent = downloader.download();
			dm.addDownload(torrent);
			Download[] dlds = dm.getDownloads();
			if (DEBUG) {
				for (Download d : dlds) {
					System.out.println(d.getName());
				}
			}
		} catch (DownloadException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (TorrentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sleeps 10 seconds on the calling thread, which from launchTest is the run loop. It then runs
	 * the speed test on a low-priority daemon thread so the loop can go on; processSpeedTest later
	 * expects the result in testResultTable.
	 */
	public static void doSpeedTest(final TestType testType) {
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		System.setProperty("azureus.speed.test.challenge.jar.path", "/Users/jdoe/Desktop/Azureus2.jar");
		String explicit_path = System.getProperty("azureus.speed.test.challenge.jar.path", null);
		if (DEBUG) {
			System.out.println(explicit_path);
		}
		Thread t = new AEThread("SpeedTest Performer") {
			public void runSupport() {
				AzureusSpeedTest speedTest = new AzureusSpeedTest();
				speedTest.runTest(testType);
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Uses port 12345 when no port is given.
	 */
	public static void doUpnpTest() {
		doUpnpTest(12345);
	}

	/**
	 * Unlike the speed test, the UPnP test runs on the calling thread after its 10-second sleep,
	 * so the run loop waits until it returns.
	 */
	public static void doUpnpTest(int portNumber) {
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		AzureusUpnpTest upnpTest = new AzureusUpnpTest();
		upnpTest.runTest(portNumber);
	}

	/**
	 * The port throttling test runs on its own thread, started here; the overload below also
	 * passes a sleep time to the test.
	 */
	public static void doForceSeedingThroughPort(long port) {
		DasuPortThrottlingTest portTest = new DasuPortThrottlingTest(port);
		portTest.start();
	}

	public static void doForceSeedingThroughPort(long port, int sleepTime) {
		DasuPortThrottlingTest portTest = new DasuPortThrottlingTest(port, sleepTime);
		portTest.start();
	}

	/**
	 * Drops the fact when the source has no engine.
	 */
	public static void assertToEngine(SourceType sourceType, FactTemplate fact) {
		RuleBasedEngine eng = getEngine(sourceType);

		if (eng != null) {
			eng.addFact(fact);
		}
	}

	/**
	 * Test result handlers take the result out of testResultTable by event id and clear the type
	 * from dispatchedTests, which lets launchTest send the next test. They then give the fact to
	 * the engine that asked; UPnP and speed results are also recorded in Statistics.
	 */
	protected static void processUpnpTest(long eventId) {
		FactUpnpTestResult upnpTestResult = (FactUpnpTestResult) testResultTable.remove(eventId);
		boolean result = upnpTestResult.success;
		TestType testType = TestType.AZUREUS_UPNP;
		SourceType sourceEngine = dispatchedTests.remove(testType);
		if (DEBUG) {
			System.out.println(" ********* UPNP TEST RESULT: " + result + " port: " + upnpTestResult.port
					+ " ************");
		}

		assertToEngine(sourceEngine, upnpTestResult);
		Statistics.getInstance().addUpnpTestResult(upnpTestResult);

	}

	protected static void processSpeedTest(long eventId) {
		FactSpeedTestResult speedTestResult = (FactSpeedTestResult) testResultTable.remove(eventId);
		boolean result = speedTestResult.success;
		// The speed result names its own type, since four test types share this handler.
		SourceType sourceEngine = dispatchedTests.remove(speedTestResult.testType);

		if (DEBUG) {
			System.out.println(" ********* SPEED TEST RESULT: " + result + " dl: " + speedTestResult.downloadSpeed + " "
					+ " ul: " + speedTestResult.uploadSpeed + " " + " time: " + new Date(speedTestResult.testTime) + " "
					+ " success: " + speedTestResult.success + "************");
		}

		assertToEngine(sourceEngine, speedTestResult);
		Statistics.getInstance().addSpeedTestResult(speedTestResult);

	}

	protected static void processForcedSeedingThroughPortTest(long eventId) {
		FactForcedSeedingThroughPortTestResult testResult = (FactForcedSeedingThroughPortTestResult) testResultTable
				.remove(eventId);
		boolean result = testResult.success;
		SourceType sourceEngine = dispatchedTests.remove(TestType.FORCE_SEEDING_THROUGH_PORT);

		if (DEBUG) {
			System.out.println(" ********* Seeding through port TEST RESULT: " + result + " ************");
		}

		assertToEngine(sourceEngine, testResult);
	}

	/**
	 * Probe result handlers take the result from the module's table by event id and remove the
	 * type-and-target key from dispatchedEvents to learn the requesting engine, then give the fact
	 * to it. Removing the key also frees that target for popProbeSubTask.
	 */
	private static void processPing(long eventId) {
		DasuPingModuleV2 dasuPingModule = (DasuPingModuleV2) probeModules.get(ProbeType.PING);
		FactPingProbeResult pingResult = dasuPingModule.pingResultTable.remove(eventId);
		String ipAddressResponse = pingResult.getIp();
		SourceType sourceEngine = dispatchedEvents
				.remove(new Pair<ProbeType, String>(ProbeType.PING, ipAddressResponse));
		assertToEngine(sourceEngine, pingResult);
	}

	private static void processHttp(long eventId) {
		DasuHttpModule dasuHttpModule = (DasuHttpModule) probeModules.get(ProbeType.HTTP);
		FactHttpProbeResult httpProbeResult = dasuHttpModule.httpResultTable.remove(eventId);
		String url = httpProbeResult.url;
		SourceType sourceEngine = dispatchedEvents.remove(new Pair<ProbeType, String>(ProbeType.HTTP, url));
		assertToEngine(sourceEngine, httpProbeResult);
	}

	private static void processTraceRoute(long eventId) {
		DasuTraceRouteModuleV2 dasuTraceRouteModule = (DasuTraceRouteModuleV2) probeModules.get(ProbeType.TRACEROUTE);
		FactTraceResult trResult = dasuTraceRouteModule.trResultTable.remove(eventId);
		String ipAddressResponse = trResult.dest;
		SourceType sourceEngine = dispatchedEvents.remove(new Pair<ProbeType, String>(ProbeType.TRACEROUTE,
				ipAddressResponse));
		assertToEngine(sourceEngine, trResult);
	}

	/**
	 * Besides delivering the result, resumes the three paused modules and restarts the torrents
	 * that launchNDTProbe stopped.
	 */
	private static void processNdt(long eventId) {
		if (DEBUG) {
			System.out.println("processNdt");
		}
		DasuNdtModule dasuNdtModule = (DasuNdtModule) probeModules.get(ProbeType.NDT);
		FactNdtProbeResult ndtResult = dasuNdtModule.ndtResultTable.remove(eventId);

		String server = ndtResult.server;

		// A probe sent with a null server was keyed under ""; the result names the actual server,
		// so a server not found in the table falls back to that key.
		if (!dispatchedEvents.containsKey(new Pair<ProbeType, String>(ProbeType.NDT, server))) {
			server = "";
		}
		SourceType sourceEngine = dispatchedEvents.remove(new Pair<ProbeType, String>(ProbeType.NDT, server));
		assertToEngine(sourceEngine, ndtResult);

		probeModules.get(ProbeType.HTTP).setPause(false);
		probeModules.get(ProbeType.PING).setPause(false);
		probeModules.get(ProbeType.TRACEROUTE).setPause(false);

		// restart any active torrents that were stopped by the NDT probe
		restartActiveTorrents();
	}

	/**
	 * Returns only the values of the fetched properties, in the HashMap's unspecified order.
	 */
	public static String[] getPropertiesFromServer(String url) {
		HashMap<String, String> map = Main.getPropertiesFromServer(url);
		return map.values().toArray(new String[map.size()]);
	}

	/**
	 * A custom job with the given hours and days.
	 */
	public static void addCronJob(String id, Integer[] hour, Integer[] day, String commandToExecute) {
		addCronJob(id, hour, day, commandToExecute, CronjobType.CUSTOM);
	}

	/**
	 * Runs every hour of every day.
	 */
	public static void addCronJob(String id, String commandToExecute, CronjobType cronjobType) {
		addCronJob(id, new Integer[] { -1 }, new Integer[] { -1 }, commandToExecute, cronjobType);
	}

	/**
	 * An array holding just -1 stands for every value: hours 0 to 23, days 0 to 6. Example: hours
	 * {-1} with days {2} registers 24 hours on day 2, while {3, -1} is kept as given because it
	 * has two elements.
	 */
	private static void addCronJob(String id, Integer[] hour, Integer[] day, String commandToExecute,
			CronjobType cronjobType) {
		ArrayList<Integer> hours = new ArrayList<Integer>(Arrays.asList(hour));
		ArrayList<Integer> days = new ArrayList<Integer>(Arrays.asList(day));
		if ((hours == null) || (days == null)) {
			return;
		}
		if (hours.size() == 1 && hours.contains(-1)) {
			hours.clear();
			for (int i = 0; i < 24; i++) {
				hours.add(Integer.valueOf(i));
			}
		}
		if (days.size() == 1 && days.contains(-1)) {
			days.clear();
			for (int i = 0; i < 7; i++) {
				days.add(Integer.valueOf(i));
			}
		}
		// Duplicate hours or days collapse in the sets.
		CronjobEntry job = new CronjobEntry(id, new HashSet<Integer>(hours), new HashSet<Integer>(days), commandToExecute,
				cronjobType);
		DasuCronScheduler.getInstance().registerCronJob(job);
	}

	/**
	 * Zeroes all hourly tallies once every 3,600,000 ms, so the hourly limit is a fixed window
	 * from the timer's start, not a sliding one. Example: 100 pings just before a reset and 100
	 * just after stay within the PING limit though they fall in one hour.
	 */
	private static void launchHourlyProbeHistoryUpdater() {
		hourlyHistoryUpdaterTimer = Main.createTimer("AMCHourlyProbeHistoryUpdaterTimer");
		hourlyHistoryUpdaterTimer.addPeriodicEvent(1000 * 60 * 60, new ITimerEventPerformer() {
			public void perform(ITimerEvent event) {
				for (ProbeType pt : hourlyProbeTally.keySet()) {
					hourlyProbeTally.put(pt, 0);

				}

				for (TestType tt : hourlyTestTally.keySet()) {
					hourlyTestTally.put(tt, 0);
				}
			}
		});
	}

	/**
	 * Drops short-term entries older than shortTermInterval minutes and lowers their type's tally
	 * by one each. Example: with a 1-minute window, an entry stamped 61,000 ms ago is removed, and
	 * one stamped 59,000 ms ago stops the scan.
	 */
	private static void updateProbeHistory() {

		synchronized (shortTermProbeHistory) {
			long currTime = System.currentTimeMillis();

			Iterator<Map.Entry<Pair<ProbeType, String>, Long>> iter = shortTermProbeHistory.entrySet().iterator();

			// entries are in insertion order, so stop at the first one still inside the window
			while (iter.hasNext()) {

				Map.Entry<Pair<ProbeType, String>, Long> entry = iter.next();
				ProbeType probetype = entry.getKey().getKey();
				if ((currTime - entry.getValue()) <= shortTermInterval * 1000 * 60) {
					break;
				}

				iter.remove();
				shortTermProbeTally.put(probetype, shortTermProbeTally.get(probetype) - 1);
			}
		}
	}

	/**
	 * Same pruning for the test history and tallies.
	 */
	private static void updateTestHistory() {

		synchronized (shortTermTestHistory) {
			long currTime = System.currentTimeMillis();

			Iterator<Map.Entry<Pair<TestType, String>, Long>> iter = shortTermTestHistory.entrySet().iterator();

			while (iter.hasNext()) {

				Map.Entry<Pair<TestType, String>, Long> entry = iter.next();
				TestType testType = entry.getKey().getKey();
				if (DEBUG) {
					System.out.println(testType + " " + ((currTime - entry.getValue()) / 1000000));
				}
				if ((currTime - entry.getValue()) <= shortTermInterval * 1000 * 60) {
					break;
				}

				iter.remove();
				shortTermTestTally.put(testType, shortTermTestTally.get(testType) - 1);
			}
		}
	}

	private static void appendToProbeHistory(ProbeType pt, String ipAddress) {
		boolean known;
		synchronized (shortTermProbeHistory) {
			// a target probed again keeps one entry, moved to the end with the new time
			known = shortTermProbeHistory.remove(new Pair<ProbeType, String>(pt, ipAddress)) != null;
			shortTermProbeHistory.put(new Pair<ProbeType, String>(pt, ipAddress), System.currentTimeMillis());
		}

		// The short-term tally counts the history's entries, which updateProbeHistory takes off
		// again; the hourly tally goes up on every dispatch.
		if (!known) {
			shortTermProbeTally.put(pt, shortTermProbeTally.get(pt) + 1);
		}
		// Example: pinging the same IP twice within a minute raises the short-term tally by 1 and
		// the hourly tally by 2.
		hourlyProbeTally.put(pt, hourlyProbeTally.get(pt) + 1);
	}

	/**
	 * Same bookkeeping for tests, keyed by type and the first parameter's text, or null when there
	 * is none.
	 */
	private static void appendToTestHistory(TestType tt, String val) {
		boolean known;
		synchronized (shortTermTestHistory) {
			known = shortTermTestHistory.remove(new Pair<TestType, String>(tt, val)) != null;
			shortTermTestHistory.put(new Pair<TestType, String>(tt, val), System.currentTimeMillis());
		}

		if (!known) {
			shortTermTestTally.put(tt, shortTermTestTally.get(tt) + 1);
		}
		hourlyTestTally.put(tt, hourlyTestTally.get(tt) + 1);
	}

	/**
	 * True while an NDT probe is dispatched, whatever its server.
	 */
	private static boolean dispatchedNdt() {
		// Locks the table while scanning its keys; the Hashtable's own methods lock on the same
		// object.
		synchronized (dispatchedEvents) {
			for (Pair<ProbeType, String> key : dispatchedEvents.keySet()) {
				if (key.getKey() == ProbeType.NDT) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True while any of the four speed-test types is in flight; UPnP and port-seeding tests don't
	 * count.
	 */
	private static boolean dispatchedSpeedTest() {
		if (dispatchedTests.size() != 0) {
			if (dispatchedTests.containsKey(TestType.AZUREUS_DL)
					|| dispatchedTests.containsKey(TestType.AZUREUS_UL)
					|| dispatchedTests.containsKey(TestType.AZUREUS_DL_ENCRYPTION)
					|| dispatchedTests.containsKey(TestType.AZUREUS_UL_ENCRYPTION)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each log line starts with the current Date in brackets.
	 */
	public static void sendToLog(String s) {
		Main.getLogger().log("[" + new Date() + "]: " + s);
	}

	/**
	 * Stops every download not already stopped or stopping and remembers it for
	 * restartActiveTorrents; a download whose stop throws is not remembered. Both methods are
	 * synchronized on the class, so they never change the list at the same time.
	 */
	public static synchronized void stopActiveTorrents() {
		for (Download d : Main.getPluginInterface().getDownloadManager().getDownloads()) {
			if (d.getState() != Download.ST_STOPPED && d.getState() != Download.ST_STOPPING) {
				try {
					d.stop();
					activeTorrents.add(d);
				} catch (DownloadException e) {
					e.printStackTrace();
				}
			}
		}
		if (activeTorrents.size() > 0) {
			sendToLog("Temporarily stopping all (" + activeTorrents.size() + ") active torrents");
		}
	}

	/**
	 * Restarts each remembered download and forgets it. One whose restart throws stays in the list
	 * for the next call, and the loop goes on with the rest.
	 */
	public static synchronized void restartActiveTorrents() {
		if (DEBUG) {
			System.out.println("sendToLog(\"Restarting all (\" + activeTorrents.size()" + "+ \") active torrents\"))");
		}
		if (activeTorrents.size() > 0) {
			sendToLog("Restarting all (" + activeTorrents.size() + ") active torrents");
		}

		Iterator<Download> iter = activeTorrents.iterator();
		while (iter.hasNext()) {
			try {
				Download d = iter.next();
				d.restart();
				iter.remove();
			} catch (DownloadException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the table itself, not a copy, so changes made by callers show up here.
	 */
	public static Hashtable<String, Pair<Long, Double>> getHourlyDownloadBaseline() {
		return hourlyDownloadBaseline;
	}

	public static Hashtable<String, Pair<Long, Double>> getHourlyUploadBaseline() {
		return hourlyUploadBaseline;
	}

	public static void commitInterference(String type, Long timestamp) {
		Statistics.getInstance().commitInterference(type, timestamp);
	}

	public static void commitInterferenceEvent(String type, long timestamp, long downloadId, long droppedTo, float mean) {
		Statistics.getInstance().commitInterferenceEvent(type, timestamp, downloadId, droppedTo, mean);
	}

	public static String getNewRandomDasuUrl() {
		return DasuManager.getInstance().getNewRandomDasuUrl();
	}

	/**
	 * Float.parseFloat throws NumberFormatException when the version string isn't one number, such
	 * as one with two dots.
	 */
	public static float getPluginVersion() {
		return Float.parseFloat(Main.getPluginInterface().getPluginVersion());
	}

	public static synchronized UIManager getUIManager() {
		return DasuManager.getUIManager();
	}

	/**
	 * @return the active
	 */
	public static boolean isActive() {
		return active;
	}

	/**
	 * @return the pause
	 */
	public static boolean isPause() {
		return pause;
	}

	/**
	 * @param active
	 *            the active to set
	 */
	public static void setActive(boolean active) {
		AMCoordinatorV2.active = active;
	}

	@SuppressWarnings("deprecation")
	public static void addPopup(String msg) {
		 // Posts the message under id "NA" with timeout -1, repeatable.
		 DasuMessageManager.getInstance().addMessage("NA", msg, -1, true);
	}

	public static void addPopup(String msg, String id, int timeout, boolean repeatable) {
		DasuMessageManager.getInstance().addMessage(id, msg, timeout, repeatable);
	}

}
