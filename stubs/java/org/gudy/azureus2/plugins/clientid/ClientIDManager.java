// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.clientid;

/**
 * The plug-in only keeps a reference to it.
 */
public interface ClientIDManager {
}
