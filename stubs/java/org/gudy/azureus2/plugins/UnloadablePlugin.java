// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins;

/**
 * A plug-in the host starts with initialize and may stop with unload.
 */
public interface UnloadablePlugin {

	void initialize(PluginInterface pluginInterface) throws PluginException;

	void unload() throws PluginException;
}
