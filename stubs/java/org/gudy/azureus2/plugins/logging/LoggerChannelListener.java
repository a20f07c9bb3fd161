// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.logging;

public interface LoggerChannelListener {

	void messageLogged(int type, String message);

	void messageLogged(String title, Throwable error);
}
