package edu.melvatix.dasu.measurement;

/**
 * How often a cron job runs; CUSTOM runs in the listed hours and days.
 */
public enum CronjobType {
    CUSTOM, ONCE_PER_HOUR, ONCE_PER_DAY, ONCE_PER_WEEK, ONCE_PER_MONTH, TWICE_PER_HOUR, TWICE_PER_DAY, TWICE_PER_WEEK, TWICE_PER_MONTH
}
