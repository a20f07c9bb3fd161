package edu.melvatix.dasu.measurement;

/**
 * How the targets of a ProbeTask are handed out.
 */
public enum TaskType {
    BULK
}
