// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins;

public class PluginException extends Exception {

	public PluginException(String message) {
		super(message);
	}

	public PluginException(String message, Throwable cause) {
		super(message, cause);
	}
}
