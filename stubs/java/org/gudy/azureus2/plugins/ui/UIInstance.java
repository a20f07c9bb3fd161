// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.ui;

/**
 * A user interface of the host; the SWT one is a UISWTInstance.
 */
public interface UIInstance {
}
