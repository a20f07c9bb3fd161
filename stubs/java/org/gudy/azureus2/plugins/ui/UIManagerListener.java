// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.ui;

public interface UIManagerListener {

	void UIAttached(UIInstance instance);

	void UIDetached(UIInstance instance);
}
