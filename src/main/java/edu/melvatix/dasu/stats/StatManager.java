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
	private int selfId;
	private ITimer timer;

	/**
	 * Runs once per start of the plug-in; a second call while running does nothing.
	 */
	public static void start() {
		synchronized (StatManager.class) {
			if (self != null) {
				return;
			}
			self = new StatManager();
		}
		self.lastIp = MainGeneric.getPublicIpAddress();
		self.selfId = -1;
		Statistics stats = Statistics.getInstance();
		if (self.lastIp != null) {
			self.selfId = stats.getSelfId();
		}
		// The address is checked as often as the database is updated.
		self.timer = MainGeneric.createTimer("DasuStatManager");
		self.timer.addPeriodicEvent(DasuConfiguration.getInstance().getDbUpdateFreqSec() * 1000L, self);
	}

	/**
	 * Reports a change of the public address, and registers the address again while the
	 * database had not answered. Stops once the plug-in shuts down.
	 */
	public void perform(ITimerEvent event) {
		if (MainGeneric.isShuttingDown()) {
			timer.destroy();
			synchronized (StatManager.class) {
				self = null;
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
