// Stand-in for the host client's API: the members the plug-in calls, and the host's loading and saving of them.
package org.gudy.azureus2.core3.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's settings by name, held as text; a missing one reads as 0 or false. The values saved
 * with save() are kept in the host's settings file and read back when the host loads.
 */
public class COConfigurationManager {

	private static final Map<String, String> PARAMETERS = new ConcurrentHashMap<String, String>();
	private static final Properties SAVED = new Properties();
	private static File savedFile;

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

	/** The host loads: its settings are the ones saved in the file (none when it is missing). */
	public static synchronized void load(File file) throws IOException {
		PARAMETERS.clear();
		SAVED.clear();
		savedFile = file;
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				SAVED.load(in);
			}
		}
		for (String key : SAVED.stringPropertyNames()) {
			setParameter(key, SAVED.getProperty(key));
		}
	}

	/** Stores the value and writes it to the settings file for the next starts. */
	public static synchronized void save(String key, Object value) {
		setParameter(key, value);
		SAVED.setProperty(key, String.valueOf(value));
		if (savedFile != null) {
			try (OutputStream out = new FileOutputStream(savedFile)) {
				SAVED.store(out, "the stand-in host's saved settings");
			} catch (IOException e) {
				System.out.println("host: cannot save the settings to " + savedFile + ": " + e.getMessage());
			}
		}
	}
}
