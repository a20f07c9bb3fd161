// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.utils;

import java.net.InetAddress;

import org.gudy.azureus2.plugins.network.NetworkTester;

public interface Utilities {

	boolean isWindows();

	boolean isOSX();

	UTTimer createTimer(String name);

	UTTimer createTimer(String name, boolean lowPriority);

	/** Starts the runnable on a new daemon thread. */
	void createThread(String name, Runnable target);

	LocaleUtilities getLocaleUtilities();

	/** This machine's address toward the internet, null when it has none. */
	InetAddress getPublicAddress();

	/** The client's tests of its port, its speed and its seeding. */
	NetworkTester getNetworkTester();

	/** Negative, 0 or positive as version_1 is lower, equal or higher; dotted numbers. */
	int compareVersions(String version_1, String version_2);
}
