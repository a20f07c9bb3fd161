/*
 * Tests the plug-in's start, settings, detection switch and unload, and provides start and
 * settings, which the other test classes use too. start undoes static state an earlier start left
 * in the JVM, writes the downloads script beside the plug-in directory, and loads the launcher
 * from the compiled classes. settings writes a properties file before a start; saved reads back
 * the single properties file the plug-in keeps, so assertions see what was written to disk.
 */
package edu.melvatix.dasu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.ui.DasuView;
import edu.melvatix.dasu.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Properties;

import org.gudy.azureus2.host.Launcher;
import org.gudy.azureus2.pluginsimpl.local.utils.resourcedownloader.ResourceDownloaderFactoryImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's start, settings, detection switch and unload, through the stand-in host's launcher.
 */
public class MainTest {
	/**
	 * Parameter keys of the check boxes that click toggles and getParameter reads.
	 */
	private static final String DETECTION = "dasu.config.enable.detection";
	private static final String POPUPS = "dasu.config.enable.popups";

	@TempDir
	File dir;

	/**
	 * Starts the plug-in as the launcher does, as in a new process: no locations and no
	 * configuration loaded yet.
	 */
	public static Launcher start(File pluginDir, String downloads) throws Exception {
		// With locations and UUID cleared, this start reads its settings and identity from
		// pluginDir rather than from a previous test.
		Main.getPropertiesLocations().clear();
		DasuConfiguration.getInstance().setUUID(null);
		DasuConfiguration.getInstance().setUUIDid(-1);
		// A non-null plug-in interface means an earlier start ran in this JVM, so its probe and
		// test history and tallies are still loaded.
		if (Main.getPluginInterface() != null) {
			// nor the probes and tests an earlier start ran (the data is loaded once a process)
			PersistentData data = DasuManager.getPersistentDataManager();
			data.getShortTermProbeHistory().clear();
			data.getShortTermTestHistory().clear();
			data.getShortTermProbeTally().clear();
			data.getShortTermTestTally().clear();
			data.getHourlyProbeTally().clear();
			data.getHourlyTestTally().clear();
		}
		// For dir/plugin the script goes to dir/plugin.downloads. It is written even when empty,
		// so no downloads from an earlier test remain.
		File file = new File(pluginDir.getParentFile(), pluginDir.getName() + ".downloads");
		Files.write(file.toPath(), downloads.getBytes());
		// The directory or jar Main was loaded from, so the launcher loads the plug-in's classes
		// from there.
		File classes = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		return Launcher.load(classes, pluginDir, file);
	}

	/** Writes the bundled settings, with the keys and values given, to the plug-in directory. */
	public static void settings(File pluginDir, String... keysAndValues) throws Exception {
		// Created here because settings runs before start has made the directory.
		pluginDir.mkdirs();
		Properties props = new Properties();
		try (InputStream in = Main.class.getResourceAsStream("/dasu.properties.default")) {
			props.load(in);
		}
		// Reads the arguments as key, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		// The file name ends with the domain name of a fresh Main, the same file the plug-in reads
		// on start.
		try (OutputStream out = new FileOutputStream(new File(pluginDir, "dasu.properties." + new Main().getDomainName()))) {
			props.store(out, null);
		}
	}

	private Properties saved(File pluginDir) throws Exception {
		// Exactly one properties file must exist; a second one would make it unclear which is
		// read, so the count is asserted.
		File[] files = pluginDir.listFiles((d, name) -> name.startsWith("dasu.properties"));
		assertEquals(1, files.length);
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(files[0])) {
			props.load(in);
		}
		return props;
	}

	@Test
	void startShowsViewSettingsAndLog() throws Exception {
		Launcher launcher = start(new File(dir, "plugin"), "download|a.iso|downloading|0:1000:100:1:2\n");
		launcher.openWindow();
		launcher.runFor(1500);
		assertTrue(launcher.getViews().get(0).listener instanceof DasuView);
		for (String key : new String[] { DETECTION, "dasu.config.enable.report", POPUPS }) {
			assertNotNull(launcher.getParameter(key), key);
		}
		// The first configuration model must list the privacy note key and a String[] entry whose
		// first element is aqualab.teamSig.
		Object[] items = launcher.getHost().getUI().configModels.get(0).items.toArray();
		assertTrue(Arrays.asList(items).contains("dasu.config.privacynote"));
		assertTrue(Arrays.stream(items).anyMatch(i -> i instanceof String[] && ((String[]) i)[0].equals("aqualab.teamSig")));
		assertTrue(launcher.getLogText().contains("Initializing Dasu version 1.0"));
		launcher.close();
	}

	@Test
	void settingsAreSavedAndReadBackOnRestart() throws Exception {
		File pluginDir = new File(dir, "plugin");
		Launcher launcher = start(pluginDir, "");
		// The first start creates a UUID and writes it to the settings file.
		String uuid = saved(pluginDir).getProperty("dasu.uuid");
		assertNotNull(uuid);
		boolean popups = DasuConfiguration.getInstance().isEnablePopups();
		launcher.click(POPUPS);
		assertEquals(!popups, DasuConfiguration.getInstance().isEnablePopups());
		assertEquals(Boolean.toString(!popups), saved(pluginDir).getProperty("dasu.enablePopups"));
		launcher.close();

		// Resets the in-memory value, so the flipped value seen after the restart can only come
		// from the file.
		DasuConfiguration.getInstance().setEnablePopups(popups);
		launcher = start(pluginDir, "");
		assertEquals(!popups, DasuConfiguration.getInstance().isEnablePopups());
		assertEquals(!popups, launcher.getParameter(POPUPS).getValue(), "the box as it was before the restart");
		assertEquals(uuid, DasuConfiguration.getInstance().getUUID());
		// Flips the box back before closing.
		launcher.click(POPUPS);
		launcher.close();
	}

	@Test
	void runExperimentsSettingIsReadAndKept() throws Exception {
		File pluginDir = new File(dir, "plugin");
		settings(pluginDir, "dasu.runExperiments", "true");
		Launcher launcher = start(pluginDir, "");
		try {
			assertTrue(DasuConfiguration.getInstance().isRunExperiments());
			assertEquals("true", saved(pluginDir).getProperty("dasu.runExperiments"));
		} finally {
			launcher.close();
			// The configuration singleton outlives this test, so the flag is cleared for the tests
			// that follow.
			DasuConfiguration.getInstance().setRunExperiments(false);
		}
	}

	@Test
	void changedTriggerIsSaved() throws Exception {
		File pluginDir = new File(dir, "plugin");
		Launcher launcher = start(pluginDir, "");
		int trigger = DasuConfiguration.getInstance().getPctDiffTrigger();
		try {
			// Set on the configuration directly; the two clicks leave popups as they were but
			// cause a save, which must carry the new trigger.
			DasuConfiguration.getInstance().setPctDiffTrigger(trigger + 15);
			launcher.click(POPUPS);
			launcher.click(POPUPS);
			assertEquals("" + (trigger + 15), saved(pluginDir).getProperty("dasu.pctDiffTrigger"));
		} finally {
			launcher.close();
			DasuConfiguration.getInstance().setPctDiffTrigger(trigger);
		}
	}

	@Test
	void detectionSwitchStopsAndStartsTheManager() throws Exception {
		Launcher launcher = start(new File(dir, "plugin"), "");
		if (!launcher.getParameter(DETECTION).getValue()) {
			launcher.click(DETECTION);
		}
		// After the click the manager starts on its own thread, so this waits up to 10 s by
		// sleeping instead of running window events.
		waitFor(() -> DasuManager.isInitialized);
		DasuManager first = DasuManager.getInstance();
		// Switching off must de-initialize the manager and stop stats recording; switching on
		// again must create a new manager instance.
		launcher.click(DETECTION);
		assertFalse(DasuManager.isInitialized);
		assertFalse(DasuConfiguration.getInstance().isRecordStats());
		launcher.click(DETECTION);
		waitFor(() -> DasuManager.isInitialized);
		assertNotSame(first, DasuManager.getInstance());
		launcher.close();
	}

	@Test
	void closingSavesPersistentDataForTheNextStart() throws Exception {
		Launcher launcher = start(new File(dir, "plugin"), "");
		launcher.openWindow();
		// Set just before close, so the file can hold it only if close writes the persistent data.
		DasuManager.getPersistentDataManager().setIspInfo(new Pair<String, Long>("Example ISP", 42L));
		launcher.close();
		assertTrue(new File(dir, "plugin/dasu.persistent").isFile());
		assertEquals("Example ISP", PersistentData.load().getIspInfo().getKey());
	}

	@Test
	void downloadedFileIsWrittenByteForByte() throws Exception {
		File pluginDir = new File(dir, "plugin");
		Launcher launcher = start(pluginDir, "");
		// Holds a zero and the bytes 0x80 and 0xFF, which decoding as UTF-8 text would alter, so
		// only a byte copy passes.
		byte[] data = { 'P', 'K', 0, (byte) 0x80, (byte) 0xC3, (byte) 0xFF };
		// The file is named after the URL's last path part, test.jar, in the plug-in directory.
		new Main().writeAndLoadFile(ResourceDownloaderFactoryImpl.getSingleton().create(new URL("http://localhost:18080/dasu/test.jar")),
				new ByteArrayInputStream(data));
		launcher.close();
		assertArrayEquals(data, Files.readAllBytes(new File(pluginDir, "test.jar").toPath()));
	}

	@Test
	void resultsStillBufferedAreReportedAtUnload() throws Exception {
		File pluginDir = new File(dir, "plugin");
		// no periodic commit before the close
		settings(pluginDir, "dasu.stats.dbUpdate", "3600");
		Launcher launcher = start(pluginDir, "");
		if (!launcher.getParameter(DETECTION).getValue()) {
			launcher.click(DETECTION);
		}
		// nanoTime serves as a time value unique to this run, and the query below matches on it.
		long time = System.nanoTime();
		// Buffered only: with dbUpdate at an hour, just the unload can write this ping to the
		// pings table.
		Statistics.getInstance().addPingResultDasu(MainGeneric.getPublicIpAddress(), "198.51.100.23", 9.5, time, 1, 1);
		launcher.close();
		try (Connection db = DriverManager.getConnection("jdbc:mariadb://localhost:3306/dasu", "dasu", "dasu");
				PreparedStatement query = db.prepareStatement("SELECT COUNT(*) FROM pings WHERE time = ?")) {
			query.setLong(1, time);
			try (ResultSet r = query.executeQuery()) {
				r.next();
				assertEquals(1, r.getInt(1));
			}
		}
	}

	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// At most 100 sleeps of 100 ms; the last check makes a timeout fail the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}
