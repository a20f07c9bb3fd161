// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.core3.logging;

/**
 * A message for the user, shown by the host's window.
 */
public class LogAlert {

	public static final int AT_INFORMATION = 0;
	public static final int AT_WARNING = 1;
	public static final int AT_ERROR = 2;

	public final boolean repeatable;
	public final int entryType;
	public final String text;
	/** Seconds the alert stays up, 0 for the host's default. */
	public final int timeoutSecs;

	public LogAlert(boolean repeatable, int type, String text) {
		this(repeatable, type, text, 0);
	}

	public LogAlert(boolean repeatable, int type, String text, int timeoutSecs) {
		this.repeatable = repeatable;
		this.entryType = type;
		this.text = text;
		this.timeoutSecs = timeoutSecs;
	}

	public String toString() {
		String kind = entryType == AT_ERROR ? "error" : entryType == AT_WARNING ? "warning" : "information";
		return kind + ": " + text;
	}
}
