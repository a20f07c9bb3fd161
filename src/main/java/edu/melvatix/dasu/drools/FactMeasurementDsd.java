/*
 * Holds one download's latest sampled statistics, together with averages, population standard
 * deviations and a just-completed flag derived from the sample history kept by the FactMeasurement
 * superclass. The constructor copies a DownloadStatsDynamic snapshot and passes it to addEntry.
 * Later snapshots go through updateAll, which copies the raw fields and then calls updateDynamic
 * to recompute the derived values from entryList and entryLog. Each setter stores its value and
 * hands the old and new values to firePropertyChange on pcs under the property's name. Derived
 * fields change only through updateDynamic or their own setters.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.stats.DownloadStatsDynamic;

/**
 * The type argument makes entryList and entryLog hold DownloadStatsDynamic samples, which
 * updateDynamic reads field by field.
 */
public class FactMeasurementDsd extends FactMeasurement<DownloadStatsDynamic>  {

	/**
	 * These raw fields mirror the latest snapshot; the constructor and updateAll overwrite them
	 * together, except downloadName, which only the constructor copies.
	 */
	private long timeRecorded;
	private long downloadId;
	private int numPeers;
	private float availability;
	private int completed;
	private int downloadRate;
	private int uploadRate;
	private int numKnownNonSeeds;
	private int numKnownSeeds;
	/**
	 * Stays -1 when the no-argument constructor is used, until a snapshot or setter supplies a
	 * value.
	 */
	private int totalNumKnownNonSeeds = -1;
	private int totalNumKnownSeeds = -1;
	private int state;
	private int priority;
	private long downloaded;
	private long uploaded;
	private String downloadName;
	private int connectedSeeds;
	private int connectedLeechers;
	private int numPendingPeers;
	
	/**
	 * Not copied by updateAll; the constructor starts it at 0 and updateDynamic replaces it with
	 * the numRst of the newest entryLog element.
	 */
	private int numRst;
	/**
	 * Set by updateDynamic when completed reaches 1000 right after a log entry below 1000, and
	 * cleared once no recent log entry is below 1000.
	 */
	private boolean justCompleted;
	/**
	 * -1 means no completion transition has been seen yet; on a transition updateDynamic fills all
	 * four NC fields with the averages computed by its previous run.
	 */
	private float averageUploadNC = -1;
	private float averageNumPeersNC = -1;
	private float averageConnectedSeedsNC = -1;
	private float averageConnectedLeechersNC = -1;

	/**
	 * All ten start at 0 and are replaced together on every updateDynamic run.
	 */
	private Float averageDownload = 0f;
	private Float averageUpload = 0f;
	private Float averageNumPeers = 0f;
	private Float averageConnectedSeeds = 0f;
	private Float averageConnectedLeechers = 0f;
	private Float stdevDownload = 0f;
	private Float stdevUpload = 0f;
	private Float stdevNumPeers = 0f;
	private Float stdevConnectedSeeds = 0f;
	private Float stdevConnectedLeechers = 0f;

	/**
	 * Leaves every field at its initializer, so totals and NC averages read -1 and averages read
	 * 0; this constructor calls no addEntry.
	 */
	public FactMeasurementDsd() {
	}

	/**
	 * Copies the raw fields, resets justCompleted and numRst, then registers the snapshot through
	 * addEntry; averages and deviations keep their initial 0 until updateDynamic runs.
	 */
	public FactMeasurementDsd(DownloadStatsDynamic dsd) {
		this.timeRecorded = dsd.timeRecorded;
		this.downloadId = dsd.downloadId;
		this.numPeers = dsd.numPeers;
		this.availability = dsd.availability;
		this.completed = dsd.completed;
		this.downloadRate = dsd.downloadRate;
		this.uploadRate = dsd.uploadRate;
		this.numKnownNonSeeds = dsd.numKnownNonSeeds;
		this.numKnownSeeds = dsd.numKnownSeeds;
		this.totalNumKnownNonSeeds = dsd.totalNumKnownNonSeeds;
		this.totalNumKnownSeeds = dsd.totalNumKnownSeeds;
		this.state = dsd.state;
		this.priority = dsd.priority;
		this.downloaded = dsd.downloaded;
		this.uploaded = dsd.uploaded;
		this.justCompleted = false;
		this.numRst = 0;
		this.downloadName = dsd.downloadName;
		this.connectedSeeds = dsd.connectedSeeds;
		this.connectedLeechers = dsd.connectedLeechers;
		this.numPendingPeers = dsd.numPendingPeers;
		this.addEntry(dsd);
	}

	/**
	 * Each of the attributes that could be updated
	 */
	public void updateAll(DownloadStatsDynamic dsd) {
		// downloadName, justCompleted and numRst are not copied here: the name keeps its
		// constructor value and the other two come from updateDynamic.
		this.timeRecorded = dsd.timeRecorded;
		this.downloadId = dsd.downloadId;
		this.numPeers = dsd.numPeers;
		this.availability = dsd.availability;
		this.completed = dsd.completed;
		this.downloadRate = dsd.downloadRate;
		this.uploadRate = dsd.uploadRate;
		this.numKnownNonSeeds = dsd.numKnownNonSeeds;
		this.numKnownSeeds = dsd.numKnownSeeds;
		this.totalNumKnownNonSeeds = dsd.totalNumKnownNonSeeds;
		this.totalNumKnownSeeds = dsd.totalNumKnownSeeds;
		this.state = dsd.state;
		this.priority = dsd.priority;
		this.downloaded = dsd.downloaded;
		this.uploaded = dsd.uploaded;
		this.connectedSeeds = dsd.connectedSeeds;
		this.connectedLeechers = dsd.connectedLeechers;
		this.numPendingPeers = dsd.numPendingPeers;

		// Must follow the copying because the completion check reads the new completed value;
		// nothing here adds the snapshot to entryList or entryLog.
		updateDynamic();

		// Lists every sample in entryList, then the freshly computed averages.
		if (DEBUG) {
			System.out.println("\nFactMeasurementDsd");
			for (int i = 0; i < this.entryList.size(); i++) {
				System.out.println(this.entryList.get(i).timeRecorded+" numPeers "+this.entryList.get(i).numPeers+" downloadRate "+this.entryList.get(i).downloadRate+ " uploadRate "+this.entryList.get(i).uploadRate);
			}
			System.out.println("avgDownloadRate: "+averageDownload+" avgUploadRate: "+averageUpload+" avgUploadRateNC: "+averageUploadNC+" completed: "+this.completed+" justCompleted "+this.justCompleted);
			System.out.println("avgNumPeers: "+averageNumPeers+" avgNumPeersNC: "+averageNumPeersNC+" avgConnectedSeeds: "
					+averageConnectedSeeds+" avgConnectedSeedsNC: "+averageConnectedSeedsNC+" avgConnectedLeechers: "+averageConnectedLeechers+" avgConnectedLeechersNC: "+averageConnectedLeechersNC);
			System.out.println();
		}
	}

	public long getTimeRecorded() {
		return timeRecorded;
	}

	public long getDownloadId() {
		return downloadId;
	}

	public int getNumPeers() {
		return numPeers;
	}

	/**
	 * Boxes the stored float on each call.
	 */
	public Float getAvailability() {
		return availability;
	}

	public int getCompleted() {
		return completed;
	}

	public int getDownloadRate() {
		return downloadRate;
	}

	public int getUploadRate() {
		return uploadRate;
	}

	public int getNumKnownNonSeeds() {
		return numKnownNonSeeds;
	}

	public int getNumKnownSeeds() {
		return numKnownSeeds;
	}

	public int getTotalNumKnownNonSeeds() {
		return totalNumKnownNonSeeds;
	}

	public int getTotalNumKnownSeeds() {
		return totalNumKnownSeeds;
	}

	public int getState() {
		return state;
	}

	public int getPriority() {
		return priority;
	}

	public long getDownloaded() {
		return downloaded;
	}

	public long getUploaded() {
		return uploaded;
	}

	public Float getAverageDownload() {
		return averageDownload;
	}

	public Float getAverageUpload() {
		return averageUpload;
	}

	public Float getAverageNumPeers() {
		return averageNumPeers;
	}

	public Float getStdevDownload() {
		return stdevDownload;
	}

	public Float getStdevUpload() {
		return stdevUpload;
	}

	public Float getStdevNumPeers() {
		return stdevNumPeers;
	}

	public Float getStdevConnectedSeeds() {
		return stdevConnectedSeeds;
	}

	public Float getStdevConnectedLeechers() {
		return stdevConnectedLeechers;
	}

	public boolean isJustCompleted() {
		return justCompleted;
	}

	public Float getAverageUploadNC() {
		return averageUploadNC;
	}

	public Float getAverageNumPeersNC() {
		return averageNumPeersNC;
	}

	public Float getAverageConnectedSeedsNC() {
		return averageConnectedSeedsNC;
	}

	public Float getAverageConnectedLeechersNC() {
		return averageConnectedLeechersNC;
	}

	public Float getAverageConnectedSeeds() {
		return averageConnectedSeeds;
	}

	public Float getAverageConnectedLeechers() {
		return averageConnectedLeechers;
	}

	public int getNumRst() {
		return numRst;
	}

	public int getConnectedSeeds() {
		return connectedSeeds;
	}

	public int getConnectedLeechers() {
		return connectedLeechers;
	}

	public int getNumPendingPeers() {
		return numPendingPeers;
	}

	public String getDownloadName() {
		return downloadName;
	}

	/**
	 * Setters take boxed values and unbox them into primitive fields, so a null argument throws
	 * NullPointerException before any event fires; the old value is captured first so the event
	 * carries both.
	 */
	public void setTimeRecorded(Long timeRecorded) {
		Long temp = this.timeRecorded;
		this.timeRecorded = timeRecorded;
		pcs.firePropertyChange("timeRecorded", temp,
				timeRecorded);
	}

	public void setDownloadId(Long downloadId) {
		Long temp = this.downloadId;
		this.downloadId = downloadId;
		pcs.firePropertyChange("downloadId", temp,
				downloadId);
	}

	public void setNumPeers(Integer numPeers) {
		Integer temp = this.numPeers;
		this.numPeers = numPeers;
		pcs.firePropertyChange("numPeers", temp, numPeers);
	}

	public void setAvailability(Float availability) {
		Float temp = this.availability;
		this.availability = availability;
		pcs.firePropertyChange("availability", temp, availability);
	}

	public void setCompleted(Integer completed) {
		Integer temp = this.completed;
		this.completed = completed;
		pcs.firePropertyChange("completed", temp, completed);
	}

	public void setDownloadRate(Integer downloadRate) {
		Integer temp = this.downloadRate;
		this.downloadRate = downloadRate;
		pcs.firePropertyChange("downloadRate", temp, downloadRate);
	}

	public void setUploadRate(Integer uploadRate) {
		Integer temp = this.uploadRate;
		this.uploadRate = uploadRate;
		pcs.firePropertyChange("uploadRate", temp, uploadRate);
	}

	public void setNumKnownNonSeeds(Integer numKnownNonSeeds) {
		Integer temp = this.numKnownNonSeeds;
		this.numKnownNonSeeds = numKnownNonSeeds;
		pcs.firePropertyChange("numKnownNonSeeds", temp,
				numKnownNonSeeds);
	}

	public void setNumKnownSeeds(Integer numKnownSeeds) {
		Integer temp = this.numKnownSeeds;
		this.numKnownSeeds = numKnownSeeds;
		pcs.firePropertyChange("numKnownSeeds", temp, numKnownSeeds);
	}

	public void setTotalNumKnownNonSeeds(Integer totalNumKnownNonSeeds) {
		Integer temp = this.totalNumKnownNonSeeds;
		this.totalNumKnownNonSeeds = totalNumKnownNonSeeds;
		pcs.firePropertyChange("totalNumKnownNonSeeds", temp,
				totalNumKnownNonSeeds);
	}

	public void setTotalNumKnownSeeds(Integer totalNumKnownSeeds) {
		Integer temp = this.totalNumKnownSeeds;
		this.totalNumKnownSeeds = totalNumKnownSeeds;
		pcs.firePropertyChange("totalNumKnownSeeds", temp,
				totalNumKnownSeeds);
	}

	public void setState(Integer state) {
		Integer temp = this.state;
		this.state = state;
		pcs.firePropertyChange("state", temp, state);
	}

	public void setPriority(Integer priority) {
		Integer temp = this.priority;
		this.priority = priority;
		pcs.firePropertyChange("priority", temp, priority);
	}

	public void setDownloaded(Long downloaded) {
		Long temp = this.downloaded;
		this.downloaded = downloaded;
		pcs.firePropertyChange("downloaded", temp, downloaded);
	}

	public void setUploaded(Long uploaded) {
		Long temp = this.uploaded;
		this.uploaded = uploaded;
		pcs.firePropertyChange("uploaded", temp, uploaded);
	}

	/**
	 * Takes a primitive float, boxed when stored; the next updateDynamic run replaces it.
	 */
	public void setAverageDownload(float averageDownload) {
		Float temp = this.averageDownload;
		this.averageDownload = averageDownload;
		pcs.firePropertyChange("averageDownload", temp,
				averageDownload);
	}

	public void setAverageUpload(float averageUpload) {
		Float temp = this.averageUpload;
		this.averageUpload = averageUpload;
		pcs.firePropertyChange("averageUpload", temp, averageUpload);
	}

	public void setAverageNumPeers(float averageNumPeers) {
		Float temp = this.averageNumPeers;
		this.averageNumPeers = averageNumPeers;
		pcs.firePropertyChange("averageNumPeers", temp, averageNumPeers);
	}

	public void setAverageConnectedSeeds(float averageConnectedSeeds) {
		Float temp = this.averageConnectedSeeds;
		this.averageConnectedSeeds = averageConnectedSeeds;
		pcs.firePropertyChange("averageConnectedSeeds", temp,
				averageConnectedSeeds);
	}

	public void setAverageConnectedLeechers(float averageConnectedLeechers) {
		Float temp = this.averageConnectedLeechers;
		this.averageConnectedLeechers = averageConnectedLeechers;
		pcs.firePropertyChange("averageConnectedLeechers", temp,
				averageConnectedLeechers);
	}

	public void setStdevDownload(float stdevDownload) {
		Float temp = this.stdevDownload;
		this.stdevDownload = stdevDownload;
		pcs.firePropertyChange("stdevDownload", temp, stdevDownload);
	}

	public void setStdevUpload(float stdevUpload) {
		Float temp = this.stdevUpload;
		this.stdevUpload = stdevUpload;
		pcs.firePropertyChange("stdevUpload", temp, stdevUpload);
	}

	public void setStdevNumPeers(float stdevNumPeers) {
		Float temp = this.stdevNumPeers;
		this.stdevNumPeers = stdevNumPeers;
		pcs.firePropertyChange("stdevNumPeers", temp, stdevNumPeers);
	}

	public void setStdevConnectedSeeds(float stdevConnectedSeeds) {
		Float temp = this.stdevConnectedSeeds;
		this.stdevConnectedSeeds = stdevConnectedSeeds;
		pcs.firePropertyChange("stdevConnectedSeeds", temp,
				stdevConnectedSeeds);
	}

	public void setStdevConnectedLeechers(float stdevConnectedLeechers) {
		Float temp = this.stdevConnectedLeechers;
		this.stdevConnectedLeechers = stdevConnectedLeechers;
		pcs.firePropertyChange("stdevConnectedLeechers", temp,
				stdevConnectedLeechers);
	}

	/**
	 * updateDynamic can clear this again on its next run if no log entry inside its recent window
	 * is below 1000.
	 */
	public void setJustCompleted(boolean justCompleted) {
		boolean temp = this.justCompleted;
		this.justCompleted = justCompleted;
		pcs.firePropertyChange("justCompleted", temp, justCompleted);
	}

	/**
	 * The next completion transition seen by updateDynamic overwrites this.
	 */
	public void setAverageUploadNC(float averageUploadNC) {
		Float temp = this.averageUploadNC;
		this.averageUploadNC = averageUploadNC;
		pcs.firePropertyChange("averageUploadNC", temp, averageUploadNC);
	}

	public void setAverageNumPeersNC(float averageNumPeersNC) {
		Float temp = this.averageNumPeersNC;
		this.averageNumPeersNC = averageNumPeersNC;
		pcs.firePropertyChange("averageNumPeersNC", temp, averageNumPeersNC);
	}

	public void setAverageConnectedSeedsNC(float averageConnectedSeedsNC) {
		Float temp = this.averageConnectedSeedsNC;
		this.averageConnectedSeedsNC = averageConnectedSeedsNC;
		pcs.firePropertyChange("averageConnectedSeedsNC", temp,
				averageConnectedSeedsNC);
	}

	public void setAverageConnectedLeechersNC(float averageConnectedLeechersNC) {
		Float temp = this.averageConnectedLeechersNC;
		this.averageConnectedLeechersNC = averageConnectedLeechersNC;
		pcs.firePropertyChange("averageConnectedLeechersNC", temp,
				averageConnectedLeechersNC);
	}

	/**
	 * updateDynamic replaces this with the newest log entry's numRst on its next run.
	 */
	public void setNumRst(Integer numRst) {
		Integer temp = this.numRst;
		this.numRst = numRst;
		pcs.firePropertyChange("numRst", temp, numRst);
	}

	public void setConnectedSeeds(Integer connectedSeeds) {
		Integer temp = this.connectedSeeds;
		this.connectedSeeds = connectedSeeds;
		pcs.firePropertyChange("connectedSeeds", temp,
				connectedSeeds);
	}

	public void setNumPendingPeers(Integer numPendingPeers) {
		Integer temp = this.numPendingPeers;
		this.numPendingPeers = numPendingPeers;
		pcs.firePropertyChange("numPendingPeers", temp,
				numPendingPeers);
	}

	public void setConnectedLeechers(Integer connectedLeechers) {
		Integer temp = this.connectedLeechers;
		this.connectedLeechers = connectedLeechers;
		pcs.firePropertyChange("connectedLeechers", temp,
				connectedLeechers);
	}

	/**
	 * Runs four steps in order: expire or keep justCompleted, detect a fresh completion, compute
	 * averages and deviations over entryList, then copy numRst from entryLog. entryLog must be
	 * non-empty, since the last step reads its final element and an empty log throws
	 * IndexOutOfBoundsException.
	 */
	public void updateDynamic() {
		int size = entryList.size();
		int logSize = entryLog.size();

		// determine if just completed (and the justCompleted flag should continue to be true)
		if (justCompleted) {
			// Walks back from the newest entry down to index 1, never index 0. The age term counts
			// the newest entry as 2, so with interval 60 and logSize 10, indexes 9 to 6 give 2 to
			// 5 and lie inside the window while index 5 gives 6. An entry below 1000 inside the
			// window breaks out and keeps the flag. Otherwise each index outside the window clears
			// it and the loop runs on. With logSize 1 or less the loop does not run and the flag
			// stays as it was.
			for (int i = logSize - 1; i > 0; i--) {
				if (entryLog.get(i).completed < 1000 && (logSize - i + 1) * interval / 60 <= 5) {
					break;
				} else if ((logSize - i + 1) * interval / 60 > 5) {
					justCompleted = false;
				}
			}
		}

		// A transition needs at least two log entries: the current value is 1000 and the
		// second-newest entry is below it. Coming after the expiry check, it always leaves the
		// flag true. The getters here still return the previous run's averages, because the new
		// ones are assigned only at the end.
		if (completed == 1000 && logSize > 1	&& entryLog.get(logSize - 2).completed < 1000) {
			justCompleted = true;

			averageUploadNC = getAverageUpload();
			averageNumPeersNC = getAverageNumPeers();
			averageConnectedSeedsNC = getAverageConnectedSeeds();
			averageConnectedLeechersNC = getAverageConnectedLeechers();
		}

		// Integer sums over every sample in entryList; upload rates 10, 20, 30 sum to 60 and
		// average 20.
		int sumDownload = 0;
		int sumUpload = 0;
		int sumNumPeers = 0;
		int sumConnectedSeeds = 0;
		int sumConnectedLeechers = 0;
		for (int i = 0; i < size; i++) {
			DownloadStatsDynamic dsd = entryList.get(i);
			sumDownload += dsd.downloadRate;
			sumUpload += dsd.uploadRate;
			sumNumPeers += dsd.numPeers;
			sumConnectedSeeds += dsd.connectedSeeds;
			sumConnectedLeechers += dsd.connectedLeechers;
		}
		// Float division by size; with an empty entryList each average is NaN (0f / 0) rather than
		// an exception, and the deviations below become NaN too.
		float averageDownload = (float) sumDownload / size;
		float averageUpload = (float) sumUpload / size;
		float averageNumPeers = (float) sumNumPeers / size;
		float averageConnectedSeeds = (float) sumConnectedSeeds / size;
		float averageConnectedLeechers = (float) sumConnectedLeechers / size;

		// standard deviation
		float sqDevSumUpload = 0;
		float sqDevSumDownload = 0;
		float sqDevSumNumPeers = 0;
		float sqDevSumConnectedSeeds = 0;
		float sqDevSumConnectedLeechers = 0;
		// Population deviation divides by size, not size - 1: for 10, 20, 30 the squared
		// deviations 100, 0, 100 sum to 200, and 200 / 3 ≈ 66.7 gives a square root of about 8.16.
		for (int i = 0; i < size; i++) {
			DownloadStatsDynamic dsd = entryList.get(i);
			sqDevSumUpload += Math.pow(averageUpload - dsd.uploadRate, 2);
			sqDevSumDownload += Math.pow(averageDownload - dsd.downloadRate, 2);
			sqDevSumNumPeers += Math.pow(averageNumPeers - dsd.numPeers, 2);
			sqDevSumConnectedSeeds += Math.pow(averageConnectedSeeds
					- dsd.connectedSeeds, 2);
			sqDevSumConnectedLeechers += Math.pow(averageConnectedLeechers
					- dsd.connectedLeechers, 2);
		}
		stdevUpload = (float) Math.sqrt((sqDevSumUpload / size));
		stdevDownload = (float) Math.sqrt((sqDevSumDownload / size));
		stdevNumPeers = (float) Math.sqrt((sqDevSumNumPeers / size));
		stdevConnectedSeeds = (float) Math
				.sqrt((sqDevSumConnectedSeeds / size));
		stdevConnectedLeechers = (float) Math
				.sqrt((sqDevSumConnectedLeechers / size));

		// store the computed averages
		this.averageDownload = averageDownload;
		// The locals shadow the fields of the same name, so the this. prefix is what stores them.
		this.averageUpload = averageUpload;
		this.averageNumPeers = averageNumPeers;
		this.averageConnectedSeeds = averageConnectedSeeds;
		this.averageConnectedLeechers = averageConnectedLeechers;
		// numRst follows the newest entryLog element, not entryList.
		numRst = this.entryLog.get(this.entryLog.size() - 1).numRst;
	}
}
