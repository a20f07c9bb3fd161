// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.core3.util;

public class Debug {

	public static void printStackTrace(Throwable e) {
		e.printStackTrace();
	}
}
