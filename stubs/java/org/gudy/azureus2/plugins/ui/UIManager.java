// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.ui;

import org.gudy.azureus2.plugins.ui.model.BasicPluginConfigModel;
import org.gudy.azureus2.plugins.ui.model.BasicPluginViewModel;

public interface UIManager {

	/** A page of settings under the section, titled by the message key. */
	BasicPluginConfigModel createBasicPluginConfigModel(String section, String nameKey);

	/** A page with a log area, an activity and a progress field. */
	BasicPluginViewModel createBasicPluginViewModel(String name);

	/** The listener hears of each UI attached, also of those already attached. */
	void addUIListener(UIManagerListener l);

	void removeUIListener(UIManagerListener l);
}
