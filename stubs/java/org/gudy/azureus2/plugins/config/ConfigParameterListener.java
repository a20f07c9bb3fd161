// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.config;

public interface ConfigParameterListener {

	void configParameterChanged(ConfigParameter param);
}
