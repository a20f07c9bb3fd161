// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.ui.model;

import org.gudy.azureus2.plugins.ui.components.UIComponent;
import org.gudy.azureus2.plugins.ui.components.UITextArea;

/**
 * A page showing a plug-in's log.
 */
public interface BasicPluginViewModel {

	UIComponent getActivity();

	UIComponent getProgress();

	UITextArea getLogArea();

	void destroy();
}
