// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.core3.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's settings by name, held as text; a missing one reads as 0 or false.
 */
public class COConfigurationManager {

	private static final Map<String, String> PARAMETERS = new ConcurrentHashMap<String, String>();

	public static int getIntParameter(String key) {
		try {
			return Integer.parseInt(PARAMETERS.getOrDefault(key, "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean getBooleanParameter(String key) {
		return getBooleanParameter(key, false);
	}

	public static boolean getBooleanParameter(String key, boolean defaultValue) {
		String value = PARAMETERS.get(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	/** Stores the value's text (an int, a boolean or a string). */
	public static void setParameter(String key, Object value) {
		PARAMETERS.put(key, String.valueOf(value));
	}
}
