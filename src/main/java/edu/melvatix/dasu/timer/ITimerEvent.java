package edu.melvatix.dasu.timer;

/**
 * An event scheduled on an ITimer, handed to its performer each time it runs.
 */
public interface ITimerEvent {
}
