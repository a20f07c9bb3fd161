package edu.melvatix.dasu;

import com.azureus.plugins.aznetmon.main.RSTPacketStats;
import edu.melvatix.dasu.drools.FactMeasurement;
import edu.melvatix.dasu.drools.FactMeasurementDsd;
import edu.melvatix.dasu.drools.FactMeasurementLpsd;
import edu.melvatix.dasu.drools.FactMeasurementSystem;
import edu.melvatix.dasu.drools.RuleBasedEngine;
import edu.melvatix.dasu.drools.RuleEngine;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.stats.DynamicLocalPeerStat;
import edu.melvatix.dasu.stats.RSTStat;
import edu.melvatix.dasu.stats.RSTSystemStats;
import edu.melvatix.dasu.timer.DasuCronScheduler;
import edu.melvatix.dasu.timer.DasuMessageManager;
import edu.melvatix.dasu.ui.UIManager;

import java.util.Hashtable;
import java.util.Random;

/**
 * Runs Dasu while detection is enabled: starts the rule engine, the measurement coordinator, the
 * cron scheduler and the message manager, then keeps the local peer and system facts current,
 * one sample each managerSleepInterval. stop() ends all of them.
 */
public class DasuManager implements Runnable {

	public static FactMeasurementSystem systemFact = null;
	public static FactMeasurementLpsd localPeerFact = new FactMeasurementLpsd();
	public static Hashtable<Long, FactMeasurementDsd> didFactMap = new Hashtable<Long, FactMeasurementDsd>();
	public static Hashtable<Long, FactMeasurement<RSTStat>> rstFactMap = new Hashtable<Long, FactMeasurement<RSTStat>>();

	public static RuleEngine engine = null;
	/**
	 * The engine of the measurement engine's requests (SourceType.AME), null while none runs.
	 */
	public static RuleBasedEngine AMEngine = null;
	public static boolean isInitialized = false;

	private static PersistentData persistentData = null;
	private static UIManager uiManager = new UIManager();
	private static DasuManager self = null;
	private static Random random = new Random();

	private volatile boolean active = true;
	private final Object halt = new Object();
	/** True from the start of the parts this manager started until they are stopped. */
	private boolean started = false;
	private volatile Thread coordinatorThread = null;

	public DasuManager() {
		self = this;
	}

	/**
	 * The manager started last; one that is not running yet when none was started.
	 */
	public static synchronized DasuManager getInstance() {
		if (self == null) {
			self = new DasuManager();
		}
		return self;
	}

	public void run() {
		localPeerFact = new FactMeasurementLpsd(new DynamicLocalPeerStat());
		RuleEngine ruleEngine = new RuleEngine();
		// unloaded, switched off or started anew while the rules loaded (an unload finds nothing
		// to stop before isInitialized): start nothing
		if (!active || MainGeneric.isShuttingDown() || self != this) {
			return;
		}
		engine = ruleEngine;
		if (engine.isInitialized()) {
			engine.start();
		}
		final AMCoordinatorV2 coordinator = AMCoordinatorV2.getInstance();
		Main.getPluginInterface().getUtilities().createThread("AMCoordinatorV2", new Runnable() {
			public void run() {
				coordinatorThread = Thread.currentThread();
				coordinator.run();
			}
		});
		Main.getPluginInterface().getUtilities().createThread("DasuCronScheduler", DasuCronScheduler.getInstance());
		Main.getPluginInterface().getUtilities().createThread("DasuMessageManager", DasuMessageManager.getInstance());
		synchronized (this) {
			started = true;
			isInitialized = true;
		}

		while (active && !MainGeneric.isShuttingDown()) {
			synchronized (halt) {
				try {
					halt.wait(DasuConfiguration.getInstance().getManagerSleepInterval() * 1000L);
				} catch (InterruptedException e) {
				}
			}
			if (!active) {
				break;
			}
			DynamicLocalPeerStat lpsd = new DynamicLocalPeerStat();
			localPeerFact.addEntry(lpsd);
			localPeerFact.updateAll(lpsd);
			engine.addFact(localPeerFact);
			RSTSystemStats rst = RSTPacketStats.getInstance().getLastSample();
			if (rst != null && systemFact == null) {
				systemFact = new FactMeasurementSystem(rst);
			} else if (rst != null && rst.timeRecorded > systemFact.getTimeRecorded()) {
				systemFact.addEntry(rst);
			}
			if (systemFact != null) {
				engine.addFact(systemFact);
			}
		}
		// the parts end with the manager, also when a stop came while they were starting and
		// found nothing to stop
		stopParts();
	}

	/**
	 * Ends the manager and everything it started, and saves the persistent data.
	 */
	public void stop() {
		active = false;
		synchronized (halt) {
			halt.notifyAll();
		}
		stopParts();
	}

	private synchronized void stopParts() {
		if (started) {
			engine.stopEngine();
			awaitCoordinator();
			AMCoordinatorV2.stop();
			// the coordinator's state is static: a coordinator started next must not find this one
			// still running
			try {
				if (coordinatorThread != null) {
					coordinatorThread.join(30000);
				}
			} catch (InterruptedException e) {
			}
			DasuCronScheduler.getInstance().stop();
			DasuMessageManager.getInstance().stop();
			getPersistentDataManager().save();
			started = false;
			isInitialized = false;
		}
	}

	/**
	 * The coordinator builds its queues, probe modules and timer when its thread starts, then
	 * sleeps (TIMED_WAITING) before its first round; stopped before that, it would find none of
	 * them. Waits for that sleep, at most 10 s.
	 */
	private void awaitCoordinator() {
		for (int i = 0; i < 1000; i++) {
			Thread t = coordinatorThread;
			if (t != null && (t.getState() == Thread.State.TIMED_WAITING || t.getState() == Thread.State.TERMINATED)) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * A Dasu server's base URL, picked at random from the dasu.servers setting (a comma-separated
	 * list).
	 */
	public String getNewRandomDasuUrl() {
		String[] servers = MainGeneric.getProperties().getProperty("dasu.servers", "").split(",");
		return servers[random.nextInt(servers.length)].trim();
	}

	/**
	 * The persistent data, loaded from the plugin directory on first use.
	 */
	public static synchronized PersistentData getPersistentDataManager() {
		if (persistentData == null) {
			persistentData = PersistentData.load();
		}
		return persistentData;
	}

	public static UIManager getUIManager() {
		return uiManager;
	}
}
