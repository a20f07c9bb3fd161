package edu.melvatix.dasu.timer;

/**
 * Work run by an ITimer each time its event is due.
 */
public interface ITimerEventPerformer {

	public void perform(ITimerEvent event);
}
