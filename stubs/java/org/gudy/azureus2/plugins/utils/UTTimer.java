// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.utils;

/**
 * A timer thread of its own.
 */
public interface UTTimer {

	/** Runs the performer once at the given time (milliseconds since the epoch), or at once if it has passed. */
	UTTimerEvent addEvent(long when, UTTimerEventPerformer performer);

	/** Runs the performer every period milliseconds, the first time one period from now. */
	UTTimerEvent addPeriodicEvent(long periodMillis, UTTimerEventPerformer performer);

	/** Cancels every event and ends the thread. */
	void destroy();
}
