package edu.melvatix.dasu.timer;

/**
 * A named timer of the client that runs events on its own thread.
 */
public interface ITimer {

	/**
	 * Runs the performer every period milliseconds until the timer is destroyed.
	 */
	public ITimerEvent addPeriodicEvent(long period, ITimerEventPerformer performer);

	public void destroy();
}
