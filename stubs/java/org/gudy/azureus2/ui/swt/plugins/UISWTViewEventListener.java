// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.ui.swt.plugins;

public interface UISWTViewEventListener {

	/** False refuses the event (a TYPE_CREATE). */
	boolean eventOccurred(UISWTViewEvent event);
}
