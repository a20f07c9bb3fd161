package com.azureus.plugins.aznetmon.main;

import edu.melvatix.dasu.util.PluginInterface;

import org.gudy.azureus2.plugins.utils.UTTimerEvent;
import org.gudy.azureus2.plugins.utils.UTTimerEventPerformer;

/**
 * Reads the system TCP counters; written under its own issue.
 */
public class RSTPacketCountPerformer implements UTTimerEventPerformer {
	public String platform = "Windows";

	private PluginInterface pi;

	public RSTPacketCountPerformer(PluginInterface pi) {
		this.pi = pi;
	}

	public void perform(UTTimerEvent event) {
		throw new UnsupportedOperationException("RSTPacketCountPerformer");
	}
}
