// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.core3.logging;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the alerts, which the host's window shows.
 */
public class Logger {

	private static final List<LogAlert> ALERTS = new ArrayList<LogAlert>();

	public static void log(LogAlert alert) {
		synchronized (ALERTS) {
			ALERTS.add(alert);
		}
	}

	/** A copy of the alerts so far. */
	public static List<LogAlert> getAlerts() {
		synchronized (ALERTS) {
			return new ArrayList<LogAlert>(ALERTS);
		}
	}
}
