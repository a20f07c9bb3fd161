/*
 * Holds the program's tunable settings (statistics, popups, database reporting, traceroute, timing
 * intervals, limits and an installation identifier) in one shared object that other code reads
 * through getters. loadProperties fills the fields from a Properties map and leaves any field at
 * its default when its key is absent or unparsable. writeProperties turns every persisted field
 * back into a string property and saves the map to the first writable file. On a load that finds
 * no stored identifier, a random UUID and its numeric id are created and written out at once, so
 * later runs reuse them.
 */
package edu.melvatix.dasu;

import com.azureus.plugins.aznetmon.main.RSTPacketStats;

import edu.melvatix.dasu.stats.Statistics;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class DasuConfiguration {
	/**
	 * Compile-time switch that sets the defaults of runExperiments and override below; with false
	 * both start off.
	 */
	private static final boolean DEBUG = false;

	/**
	 * The single shared instance, created lazily by getInstance and null until its first call.
	 */
	private static DasuConfiguration self = null;
	private boolean recordStats = true;		// Record network statistics
	private boolean sendToDatabase = true;	// Open any database connections, send network stats
	private boolean enablePopups = true;	// Show popups or not
	private int peerUpdateIntervalSec = 30;	// How often we update remote peers
	private boolean doTraceroute = true;	// Run traceroute tests
	private int dbUpdateFreqSec = 30;		// How often we update the database.
	/**
	 * 43200 seconds is 12 hours.
	 */
	private int updateCheckFreqSec = 43200;	// Update check frequency in seconds.
	private int maxPeers = 100;				// Maximum number of peers
	/**
	 * Null means no identifier has been loaded or made yet; loadProperties treats null after
	 * loading as a first run and generates one.
	 */
	private String uuid = null;
	/**
	 * Stays -1 until a stored value is loaded or Statistics assigns one for the uuid.
	 */
	private int UUIDid = -1;
	private int schedulerInterval = 302;
	private int AMCSleepInterval = 30;
	private int managerSleepInterval = 30;
	private int AMECheckupInterval = 300;
	private int messageManagerInterval = 3600;
	private int maxLogEntries = 200;
	/**
	 * Written out with Float's string form, so the default is stored as "1.0" and read back by
	 * Float.valueOf.
	 */
	private float inferenceVersion = 1.0f;
	private int dbReconnectInterval = 900;
	private int reportingTimeout = 60;
	private int maxPings = 10;
	private boolean streamDebug = false;
	private boolean runExperiments = DEBUG;
	private boolean visualize = false;
	private boolean ignoreStateChangeRST = false;
	private int stateChangeRSTInterval = 2;
	private int sampleInterval = 30;
	private boolean override = DEBUG;
	private int pctDiffTrigger = 10;
	private boolean suppressWarnings = false;
	private boolean globalOverride = false;
	private int RSTimeWindowSize = 1;
	private int timeSpan = 5;
	

	public int getDbUpdateFreqSec() {
		return dbUpdateFreqSec;
	}

	public void setDbUpdateFreqSec(int dbUpdateFreqSec) {
		this.dbUpdateFreqSec = dbUpdateFreqSec;
	}
	
	public int getMaxPeers(){
		return maxPeers;
	}
	public void setMaxPeers(int maxPeers){
		this.maxPeers = maxPeers;
	}

	public int getUpdateCheckFreqSec() {
		return updateCheckFreqSec;
	}

	public void setUpdateCheckFreqSec(int updateCheckFreqSec) {
		this.updateCheckFreqSec = updateCheckFreqSec;
	}

	/**
	 * Synchronized so that callers racing on the first call all get the same object rather than
	 * each creating one.
	 */
	public static synchronized DasuConfiguration getInstance() {
		if (null == self) {
			self = new DasuConfiguration();
		}
		return self;
	}

	public boolean isDoTraceroute() {
		return doTraceroute;
	}

	public void setDoTraceroute(boolean doTraceroute) {
		this.doTraceroute = doTraceroute;
	}

	public int getPeerUpdateIntervalSec() {
		return peerUpdateIntervalSec;
	}

	public void setPeerUpdateIntervalSec(int peerUpdateIntervalSec) {
		this.peerUpdateIntervalSec = peerUpdateIntervalSec;
	}

	public boolean isRecordStats() {
		return recordStats;
	}

	public void setRecordStats(boolean recordStats) {
		this.recordStats = recordStats;
	}

	public boolean isEnablePopups() {
		return enablePopups;
	}

	public void setEnablePopups(boolean enablePopups) {
		this.enablePopups = enablePopups;
	}

	public boolean isSendToDatabase() {
		return sendToDatabase;
	}

	public void setSendToDatabase(boolean sendToDatabase) {
		this.sendToDatabase = sendToDatabase;
	}

	/**
	 * Copies the persisted fields into props, overwriting entries with the same keys, then saves
	 * the whole map, including any keys it did not set. Some keys differ from the field names, for
	 * example recordStats is saved as "dasu.enableStats" and timeSpan as "dasu.RSTimeSpan". uuid
	 * must already be set, because Properties rejects null values and the put for "dasu.uuid"
	 * would throw.
	 */
	public void writeProperties(Properties props, ArrayList<String> locations) {
		// Booleans are written as the literal strings "true" or "false", matching the exact
		// comparison loadProperties uses when reading them back.
		props.put("dasu.enableStats", this.recordStats ? "true" : "false");
		props.put("dasu.enablePopups", this.enablePopups ? "true" : "false");
		props.put("dasu.sendToDatabase", this.sendToDatabase ? "true" : "false");
		props.put("dasu.override", this.override ? "true" : "false");
		props.put("dasu.stats.dbUpdate", this.dbUpdateFreqSec + "");
		props.put("dasu.update.updateCheck", this.updateCheckFreqSec + "");
		props.put("dasu.doTraceroute", this.doTraceroute ? "true" : "false");
		props.put("dasu.stats.peerUpdate", this.peerUpdateIntervalSec + "");
		props.put("dasu.reportingTimeout", this.reportingTimeout + "");
		props.put("dasu.maxPings", this.maxPings + "");
		props.put("dasu.uuid", this.uuid);
		props.put("dasu.UUIDid", this.UUIDid + "");
		props.put("dasu.streamDebug", (this.streamDebug ? "true" : "false"));
		props.put("dasu.runExperiments", (this.runExperiments ? "true" : "false"));
		props.put("dasu.visualize", (this.visualize ? "true" : "false"));
		props.put("dasu.ignoreStateChangeRST", (this.ignoreStateChangeRST ? "true" : "false"));
		props.put("dasu.sampleInterval", this.sampleInterval + "");
		props.put("dasu.pctDiffTrigger", this.pctDiffTrigger + "");
		props.put("dasu.suppressWarnings", (this.suppressWarnings ? "true" : "false"));
		props.put("dasu.globalOverride", (this.globalOverride ? "true" : "false"));
		props.put("dasu.schedulerInterval", this.schedulerInterval + "");
		props.put("dasu.messageManagerInterval", this.messageManagerInterval + "");
		props.put("dasu.AMECheckupInterval", this.AMECheckupInterval + "");
		props.put("dasu.stateChangeRSTInterval", this.stateChangeRSTInterval + "");
		props.put("dasu.AMCSleepInterval", this.AMCSleepInterval + "");
		props.put("dasu.managerSleepInterval", this.managerSleepInterval + "");
		props.put("dasu.maxLogEntries", this.maxLogEntries + "");
		props.put("dasu.inference.version", this.inferenceVersion + "");
		props.put("dasu.RSTimeWindowSize", this.RSTimeWindowSize + "");
		props.put("dasu.RSTimeSpan", this.timeSpan + "");
		
		// Store to the first location that can be written
		for (String filename : locations) {
			try (FileOutputStream fos = new FileOutputStream(filename)) {
				// An empty comment string is passed, so the saved file carries only the timestamp
				// header that Properties.store adds.
				props.store(fos, "");
				break;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles each entry on its own, so one bad value does not stop the others. Keys it does not
	 * recognise are ignored. Since each key occurs once in the map, the unspecified iteration
	 * order of a Properties table does not change the result.
	 */
	public void loadProperties(Properties props) {
		for (Map.Entry<Object, Object> ent : props.entrySet()) {
			try {
				// Both casts assume String entries; a non-String key or value throws
				// ClassCastException, which the handlers below catch before moving on to the next
				// entry.
				String key = (String) ent.getKey();
				String value = (String) ent.getValue();

				if (key.equals("dasu.enableStats")) {
					// Only the exact lowercase "true" enables a flag; "TRUE", "yes" or "1" all
					// give false, and so do the other boolean keys.
					this.recordStats = value.equals("true");
				} else if (key.equals("dasu.stats.dbUpdate")) {
					// A non-numeric value throws NumberFormatException, which leaves the field at
					// its prior value; for example "30s" keeps the default 30.
					this.dbUpdateFreqSec = Integer.valueOf(value);
				}  else if (key.equals("dasu.update.updateCheck")) {
					this.updateCheckFreqSec = Integer.valueOf(value); 
				} else if (key.equals("dasu.doTraceroute")) {
					this.doTraceroute = value.equals("true");
				} else if (key.equals("dasu.enablePopups")) {
					this.enablePopups = value.equals("true");
				} else if (key.equals("dasu.sendToDatabase")) {
					this.sendToDatabase = value.equals("true");
				} else if (key.equals("dasu.stats.peerUpdate")) {
					this.peerUpdateIntervalSec = Integer.valueOf(value);
				} else if (key.equals("dasu.reportingTimeout")) {
					this.reportingTimeout = Integer.valueOf(value);
				} else if (key.equals("dasu.maxPings")) {
					this.maxPings = Integer.valueOf(value);
				} else if (key.equals("dasu.uuid")) {
					this.uuid = value;
				} else if (key.equals("dasu.UUIDid")) {
					this.UUIDid = Integer.valueOf(value);
				} else if (key.equals("dasu.streamDebug")) {
					this.streamDebug = (value.equals("true"));
				} else if (key.equals("dasu.runExperiments")) {
					this.runExperiments = value.equals("true");
				} else if (key.equals("dasu.visualize")) {
					this.visualize = (value.equals("true"));
				} else if (key.equals("dasu.ignoreStateChangeRST")){
					this.ignoreStateChangeRST = value.equals("true");
				} else if (key.equals("dasu.sampleInterval")) {
					this.sampleInterval = Integer.valueOf(value);
					// Also pushes the interval, in milliseconds, into RSTPacketStats, so a stored
					// value of 30 sets INTERVAL to 30000. setSampleInterval does not do this, so
					// only loading changes that shared value.
					RSTPacketStats.INTERVAL = sampleInterval * 1000;
				} else if (key.equals("dasu.override")) {
					this.override = value.equals("true");
				} else if (key.equals("dasu.pctDiffTrigger")) {
					this.pctDiffTrigger = Integer.valueOf(value);
				} else if (key.equals("dasu.suppressWarnings")) {
					this.suppressWarnings = value.equals("true");
				} else if (key.equals("dasu.globalOverride")) {
					this.globalOverride = value.equals("true");
				} else if (key.equals("dasu.inference.version")) {
					this.inferenceVersion = Float.valueOf(value);
				} else if (key.equals("dasu.schedulerInterval")) {
					this.schedulerInterval = Integer.valueOf(value);
				} else if (key.equals("dasu.messageManagerInterval")) {
					this.messageManagerInterval = Integer.valueOf(value);
				} else if (key.equals("dasu.AMECheckupInterval")) {
					this.AMECheckupInterval = Integer.valueOf(value);
				} else if (key.equals("dasu.stateChangeRSTInterval")) {
					this.stateChangeRSTInterval = Integer.valueOf(value);
				} else if (key.equals("dasu.AMCSleepInterval")) {
					this.AMCSleepInterval = Integer.valueOf(value);
				} else if (key.equals("dasu.managerSleepInterval")) {
					this.managerSleepInterval = Integer.valueOf(value);
				} else if (key.equals("dasu.maxLogEntries")) {
					this.maxLogEntries = Integer.valueOf(value);
				} else if (key.equals("dasu.RSTimeWindowSize")) {
					this.RSTimeWindowSize = Integer.valueOf(value);
				} else if (key.equals("dasu.RSTimeSpan")) {
					this.timeSpan = Integer.valueOf(value);
				}
			} catch (Exception e) {
				System.err.println("Error processing property...");
				e.printStackTrace();
			} catch (Error e) {
				System.err.println("Error processing property...");
				e.printStackTrace();
			}
		}
		// First run: create an identifier and persist it
		if (null == this.uuid) {
			this.uuid = UUID.randomUUID().toString();
			props.put("dasu.uuid", this.uuid);
			// The numeric id comes from Statistics for this new uuid, so that singleton must be
			// usable by the time a first-run load happens.
			this.UUIDid = Statistics.getInstance().makeUUIDid(uuid);
			// This puts an Integer, not a String; writeProperties re-puts "dasu.UUIDid" as its
			// string form before storing, so the saved file holds text.
			props.put("dasu.UUIDid", this.UUIDid);
			// Saves at once so the next start loads the same uuid and id instead of making new
			// ones.
			this.writeProperties(props, Main.getPropertiesLocations());
		}

	}

	public int getDbReconnectInterval() {
		return dbReconnectInterval;
	}

	public void setDbReconnectInterval(int dbReconnectInterval) {
		this.dbReconnectInterval = dbReconnectInterval;
	}

	public void setReportingTimeout(int timeout) {
		this.reportingTimeout = timeout;
	}
	
	public int getReportingTimeout(){
		return this.reportingTimeout;
	}
	public void setMaxPings(int value) {
		this.maxPings = value;
	}

	public int getMaxPings() {
		return this.maxPings;
	}

	public void setInferenceVersion(float value) {
		this.inferenceVersion = value;
	}

	public float getInferenceVersion() {
		return this.inferenceVersion;
	}

	public String getUUID() {
		return this.uuid;
	}

	public int getUUIDid() {
		return this.UUIDid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public void setUUIDid(int uuidid) {
		this.UUIDid = uuidid;
	}

	public boolean isStreamDebug() {
		return streamDebug;
	}

	public void setStreamDebug(boolean streamDebug) {
		this.streamDebug = streamDebug;
	}

	public boolean isRunExperiments() {
		return runExperiments;
	}

	public void setRunExperiments(boolean runExperiments) {
		this.runExperiments = runExperiments;
	}

	public boolean isVisualize() {
		return visualize;
	}

	/**
	 * Returns the same field as getIgnoreStateChangeRST further down.
	 */
	public boolean isIgnoreStateChangeRST() {
		return ignoreStateChangeRST;
	}

	public int getSampleInterval() {
		return sampleInterval;
	}

	/**
	 * Changes only this field; the RSTPacketStats interval keeps the value set by the last load.
	 */
	public void setSampleInterval(int sampleInterval) {
		this.sampleInterval = sampleInterval;
	}
	
	public void setOverride(boolean override){
		this.override = override;
	}
	
	public boolean isOverride(){
		return this.override;
	}

	public int getSchedulerInterval() {
		return schedulerInterval;
	}

	public void setSchedulerInterval(int interval) {
		this.schedulerInterval = interval;
	}
	
	public int getAMECheckupInterval(){
		return this.AMECheckupInterval;
	}
	
	public void setAMECheckupInterval(int interval){
		this.AMECheckupInterval = interval;
	}
	
	public int getMessageManagerInterval(){
		return this.messageManagerInterval;
	}
	
	public void setMessageManagerInterval(int interval){
		this.messageManagerInterval = interval;
	}
	
	public int getStateChangeRSTInterval(){
		return this.stateChangeRSTInterval;
	}
	
	public void setStateChangeRSTInterval(int interval){
		this.stateChangeRSTInterval = interval;
	}

	public int getAMCSleepInterval() {
		return AMCSleepInterval;
	}

	public void setAMCSleepInterval(int interval) {
		this.AMCSleepInterval = interval;
	}

	public int getManagerSleepInterval() {
		return managerSleepInterval;
	}

	public void setManagerSleepInterval(int interval) {
		this.managerSleepInterval = interval;
	}
	
	public int getMaxLogEntries(){
		return this.maxLogEntries;
	}
	
	public void setMaxLogEntries(int entries){
		this.maxLogEntries = entries;
	}

	/**
	 * Autoboxes the int field, so the result is never null.
	 */
	public Integer getPctDiffTrigger() {
		return pctDiffTrigger;
	}

	/**
	 * Unboxes the argument, so passing null throws NullPointerException and leaves the old value.
	 */
	public void setPctDiffTrigger(Integer pctDiffTrigger) {
		this.pctDiffTrigger = pctDiffTrigger;
	}

	public boolean isSuppressWarnings() {
		return suppressWarnings;
	}

	public void setSuppressWarnings(boolean suppressWarnings) {
		this.suppressWarnings = suppressWarnings;
	}

	public boolean isGlobalOverride() {
		return globalOverride;
	}

	public void setGlobalOverride(boolean globalOverride) {
		this.globalOverride = globalOverride;
	}

	/**
	 * Reads the same field as isVisualize; both stay in line with setVisualize.
	 */
	public boolean getVisualize() {
		return this.visualize;
	}
	
	public boolean getIgnoreStateChangeRST(){
		return this.ignoreStateChangeRST;
	}
	
	public void setVisualize(boolean visualize){
		this.visualize=visualize;
	}
	
	public void setIgnoreStateChangeRST(boolean ignoreStateChangeRST){
		this.ignoreStateChangeRST=ignoreStateChangeRST;
	}

	public int getRSTimeWindowSize() {
		return RSTimeWindowSize;
	}
	
	public int getTimeSpan(){
		return this.timeSpan;
	}

	/**
	 * Persisted under "dasu.RSTimeWindowSize", with a default of 1.
	 */
	public void setRSTimeWindowSize(int timeWindowSize) {
		RSTimeWindowSize = timeWindowSize;
	}
	
	/**
	 * Persisted under the key "dasu.RSTimeSpan" rather than a name matching the field.
	 */
	public void setTimeSpan(int timeSpan){
		this.timeSpan = timeSpan;
	}
}
