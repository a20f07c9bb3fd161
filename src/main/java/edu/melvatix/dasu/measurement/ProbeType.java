/*
 * Kinds of measurement a ProbeTask can request.
 */
package edu.melvatix.dasu.measurement;

public enum ProbeType {

    PING, TRACEROUTE, HTTP, NDT
}
