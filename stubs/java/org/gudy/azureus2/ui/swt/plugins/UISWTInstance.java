// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.ui.swt.plugins;

import org.gudy.azureus2.plugins.ui.UIInstance;

/**
 * The SWT user interface of the host.
 */
public interface UISWTInstance extends UIInstance {

	/** Adds a view under the parent; the listener draws it. */
	void addView(String parentID, String viewID, UISWTViewEventListener listener);

	/** Closes the views of that id under the parent. */
	void removeViews(String parentID, String viewID);
}
