// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.logging;

public interface Logger {

	/** The channel of that name, made on first use. */
	LoggerChannel getChannel(String name);
}
