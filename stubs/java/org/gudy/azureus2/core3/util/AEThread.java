// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.core3.util;

/**
 * A thread whose work is runSupport.
 */
public abstract class AEThread extends Thread {

	public AEThread(String name) {
		super(name);
	}

	public final void run() {
		try {
			runSupport();
		} catch (Throwable e) {
			Debug.printStackTrace(e);
		}
	}

	public abstract void runSupport();
}
