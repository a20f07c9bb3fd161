/*
 * Keeps Dasu's restart-surviving state as one object, written whole to a file in the plugin
 * directory with Java serialization. load reads that file, falling back to empty data, and
 * DasuManager.getPersistentDataManager calls it once and shares the result. The getters hand out
 * the live collections, so callers change them in place. Those changes reach the disk only at the
 * next save, which DasuManager.stopParts and MainGeneric.dasuUnload make.
 */
package edu.melvatix.dasu;

import edu.melvatix.dasu.measurement.ProbeType;
import edu.melvatix.dasu.measurement.TestType;
import edu.melvatix.dasu.timer.CronjobEntry;
import edu.melvatix.dasu.util.HashMapCache;
import edu.melvatix.dasu.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * State that outlives a restart: the probe and test history and tallies the coordinator limits
 * itself with, the task log, the hourly rate baselines, the cron schedule, the messages already
 * shown and the ISP the user named. Saved in the plugin directory and loaded once.
 */
public class PersistentData implements Serializable {
	/**
	 * Fixed at 1, so a file written before a field was added still loads. Deserialization skips
	 * the field initializers, though, so such a field comes back null rather than empty.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * load and save both resolve this name against the plugin directory, so they always address
	 * the same file.
	 */
	private static final String FILE_NAME = "dasu.persistent";

	/**
	 * Every key and value type here must be serializable, or save fails; save only prints that
	 * failure.
	 */
	private LinkedHashMap<Pair<ProbeType, String>, Long> shortTermProbeHistory = new LinkedHashMap<Pair<ProbeType, String>, Long>();
	private LinkedHashMap<Pair<TestType, String>, Long> shortTermTestHistory = new LinkedHashMap<Pair<TestType, String>, Long>();
	private Hashtable<ProbeType, Integer> shortTermProbeTally = new Hashtable<ProbeType, Integer>();
	private Hashtable<TestType, Integer> shortTermTestTally = new Hashtable<TestType, Integer>();
	private Hashtable<ProbeType, Integer> hourlyProbeTally = new Hashtable<ProbeType, Integer>();
	private Hashtable<TestType, Integer> hourlyTestTally = new Hashtable<TestType, Integer>();
	private HashMapCache<Integer, Long> taskLogHistory = new HashMapCache<Integer, Long>();
	private Hashtable<String, Pair<Long, Double>> hourlyDownloadBaseline = new Hashtable<String, Pair<Long, Double>>();
	private Hashtable<String, Pair<Long, Double>> hourlyUploadBaseline = new Hashtable<String, Pair<Long, Double>>();
	private Hashtable<String, CronjobEntry> cronjobSchedule = new Hashtable<String, CronjobEntry>();
	private LinkedHashMap<String, Long> messageLog = new LinkedHashMap<String, Long>();
	// an unknown ISP has a null name
	private Pair<String, Long> ispInfo = new Pair<String, Long>(null, 0L);

	/**
	 * Reads the data saved in the plugin directory; a missing or unreadable file gives empty data.
	 */
	public static PersistentData load() {
		File file = new File(Main.getPluginInterface().getPluginDirectoryName(), FILE_NAME);
		if (file.isFile()) {
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
				try {
					// A file holding some other class throws ClassCastException here, which the
					// catch below turns into empty data.
					return (PersistentData) in.readObject();
				} finally {
					in.close();
				}
			} catch (Exception e) {
				// A corrupt or truncated file is left in place and replaced by empty data in
				// memory; the next save overwrites it.
				e.printStackTrace();
			}
		}
		return new PersistentData();
	}

	/**
	 * Writes the data to the plugin directory.
	 */
	public synchronized void save() {
		File file = new File(Main.getPluginInterface().getPluginDirectoryName(), FILE_NAME);
		try {
			// Opening the stream truncates the old file first, so a write that fails midway leaves
			// a partial file, which the next load reads as empty data.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(this);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the map itself, not a copy.
	 */
	public LinkedHashMap<Pair<ProbeType, String>, Long> getShortTermProbeHistory() {
		return shortTermProbeHistory;
	}

	public LinkedHashMap<Pair<TestType, String>, Long> getShortTermTestHistory() {
		return shortTermTestHistory;
	}

	public Hashtable<ProbeType, Integer> getShortTermProbeTally() {
		return shortTermProbeTally;
	}

	public Hashtable<TestType, Integer> getShortTermTestTally() {
		return shortTermTestTally;
	}

	public Hashtable<ProbeType, Integer> getHourlyProbeTally() {
		return hourlyProbeTally;
	}

	public Hashtable<TestType, Integer> getHourlyTestTally() {
		return hourlyTestTally;
	}

	public HashMapCache<Integer, Long> getTaskLogHistory() {
		return taskLogHistory;
	}

	public Hashtable<String, Pair<Long, Double>> getHourlyDownloadBaseline() {
		return hourlyDownloadBaseline;
	}

	public Hashtable<String, Pair<Long, Double>> getHourlyUploadBaseline() {
		return hourlyUploadBaseline;
	}

	public Hashtable<String, CronjobEntry> getCronjobSchedule() {
		return cronjobSchedule;
	}

	public LinkedHashMap<String, Long> getMessageLog() {
		return messageLog;
	}

	public Pair<String, Long> getIspInfo() {
		return ispInfo;
	}

	/**
	 * The pair is stored as given; an unknown ISP is marked by a null name.
	 */
	public void setIspInfo(Pair<String, Long> ispInfo) {
		this.ispInfo = ispInfo;
	}
}
