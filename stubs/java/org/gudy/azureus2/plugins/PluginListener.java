// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins;

/**
 * The host's life cycle as a plug-in sees it.
 */
public interface PluginListener {

	/** Every plug-in has been initialized. */
	void initializationComplete();

	/** The host starts to shut down. */
	void closedownInitiated();

	/** The host has shut down. */
	void closedownComplete();
}
