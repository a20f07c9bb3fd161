package edu.melvatix.dasu.measurement;

/**
 * Events posted to the coordinator: a result of a module or test, an urgent request, or a halt.
 */
public enum EventType {
    RE_REQUEST, HALT, HTRM_RESULT, HPM_RESULT, HHM_RESULT, HNDT_RESULT, UPNP_RESULT, SPEEDTEST_RESULT, FORCED_SEEDING_THROUGH_PORT_RESULT
}
