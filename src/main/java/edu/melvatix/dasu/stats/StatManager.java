package edu.melvatix.dasu.stats;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.MainGeneric;
import edu.melvatix.dasu.timer.ITimer;
import edu.melvatix.dasu.timer.ITimerEvent;
import edu.melvatix.dasu.timer.ITimerEventPerformer;
import edu.melvatix.dasu.util.Util;

import java.net.InetAddress;

/**
 * Brings the statistics up when the plug-in starts: Statistics with its periodic flush, this
 * client's public address in the database, and a report each time that address changes later.
 */
public class StatManager implements ITimerEventPerformer {
	private static StatManager self = null;

	/** The public address last seen, null until one is known. */
	private String lastIp;
	/** This client's id in the database, -1 until the database has answered. */
	private int selfId = -1;
	private ITimer timer;

	/**
	 * Runs at each start of the plug-in. The check of an earlier start, if still running, is
	 * replaced.
	 */
	public static void start() {
		StatManager manager = new StatManager();
		manager.lastIp = MainGeneric.getPublicIpAddress();
		// Brings Statistics up with its periodic flush, then registers this client's address.
		Statistics stats = Statistics.getInstance();
		if (manager.lastIp != null) {
			manager.selfId = stats.getSelfId();
		}
		manager.timer = MainGeneric.createTimer("DasuStatManager");
		synchronized (StatManager.class) {
			if (self != null) {
				self.timer.destroy();
			}
			self = manager;
		}
		// The address is checked as often as the database is updated.
		manager.timer.addPeriodicEvent(DasuConfiguration.getInstance().getDbUpdateFreqSec() * 1000L, manager);
	}

	/**
	 * Reports a change of the public address, and registers the address again while the
	 * database had not answered. Stops once the plug-in shuts down.
	 */
	public void perform(ITimerEvent event) {
		if (MainGeneric.isShuttingDown()) {
			timer.destroy();
			synchronized (StatManager.class) {
				if (self == this) {
					self = null;
				}
			}
			return;
		}
		String ip = MainGeneric.getPublicIpAddress();
		if (ip == null) {
			return;
		}
		boolean changed = lastIp != null && !lastIp.equals(ip);
		if (changed) {
			Statistics.getInstance().reportIpChange(lastIp, ip, getLocalIp(), Util.currentGMTTime());
		}
		lastIp = ip;
		if (changed || selfId == -1) {
			selfId = Statistics.getInstance().getSelfId();
		}
	}

	private static String getLocalIp() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
