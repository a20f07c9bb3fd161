// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.download;

public interface DownloadStats {

	/** Bytes per second. */
	long getDownloadAverage();

	/** Bytes per second. */
	long getUploadAverage();

	long getDownloaded();

	long getUploaded();

	long getSecondsDownloading();

	long getSecondsOnlySeeding();

	/** Thousandths done. */
	int getCompleted();

	long getDiscarded();

	long getHashFails();

	/** Uploaded per downloaded, in thousandths. */
	int getShareRatio();

	float getAvailability();
}
