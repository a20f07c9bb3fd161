// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.config;

/**
 * A setting of the host; listeners are told of its changes.
 */
public interface ConfigParameter {
}
