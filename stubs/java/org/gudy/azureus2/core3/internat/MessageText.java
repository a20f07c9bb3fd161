// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.core3.internat;

import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's messages: the bundles plug-ins integrated.
 */
public class MessageText {

	private static final List<ResourceBundle> BUNDLES = new CopyOnWriteArrayList<ResourceBundle>();

	public static void integrate(ResourceBundle bundle) {
		BUNDLES.add(0, bundle);
	}

	/** The text of the key, or the key itself when no bundle has it. */
	public static String getString(String key) {
		for (ResourceBundle bundle : BUNDLES) {
			if (bundle.containsKey(key)) {
				return bundle.getString(key);
			}
		}
		return key;
	}
}
