// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.logging;

public interface LoggerChannel {

	/** Keeps the line and hands it to the listeners. */
	void log(String message);

	void addListener(LoggerChannelListener l);

	void removeListener(LoggerChannelListener l);
}
