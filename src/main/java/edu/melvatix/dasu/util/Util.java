package edu.melvatix.dasu.util;

/**
 * Time helpers. Dasu time is the local clock corrected by the offset measured against a time
 * server at start-up.
 */
public class Util {

	/**
	 * Milliseconds to add to the local clock to get the time server's clock.
	 */
	public static long dasuTimeOffset = 0;

	/**
	 * Milliseconds since the epoch (UTC), from the local clock.
	 */
	public static long currentGMTTime() {
		return System.currentTimeMillis();
	}

	/**
	 * The local clock corrected by dasuTimeOffset.
	 */
	public static long currentDasuTime() {
		return currentGMTTime() + dasuTimeOffset;
	}

	public static void setDasuTimeOffset(long offset) {
		dasuTimeOffset = offset;
	}
}
