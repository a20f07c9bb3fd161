// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.utils;

public interface LocaleUtilities {

	/** Adds the plug-in's resource bundle (a base name) to the host's messages. */
	void integrateLocalisedMessageBundle(String bundleName);

	String getLocalisedMessageText(String key);
}
