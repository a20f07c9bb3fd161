/*
 * Source categories for a ProbeTask; AME is its default.
 */
package edu.melvatix.dasu.measurement;

public enum SourceType {
    RE,AME
}
