// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.utils;

public interface UTTimerEventPerformer {

	void perform(UTTimerEvent event);
}
