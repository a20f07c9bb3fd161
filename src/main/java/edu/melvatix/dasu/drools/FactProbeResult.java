package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.ProbeType;

/**
 * Fact holding the result of a probe of the given ProbeType.
 */
public abstract class FactProbeResult extends FactTemplate {
	public ProbeType probeType;

	public FactProbeResult(ProbeType probeType) {
		this.probeType = probeType;
	}
}
