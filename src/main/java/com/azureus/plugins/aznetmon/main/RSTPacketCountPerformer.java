package com.azureus.plugins.aznetmon.main;

import edu.melvatix.dasu.MainGeneric;
import edu.melvatix.dasu.stats.RSTSystemStats;
import edu.melvatix.dasu.util.PluginInterface;
import edu.melvatix.dasu.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gudy.azureus2.plugins.utils.UTTimer;
import org.gudy.azureus2.plugins.utils.UTTimerEvent;
import org.gudy.azureus2.plugins.utils.UTTimerEventPerformer;

/**
 * The RST monitor: once the timer event starts it, it reads the system TCP counters from
 * `netstat -s -p tcp` every RSTPacketStats.INTERVAL ms and keeps each reading in RSTPacketStats,
 * where DasuManager samples it. platform says whose output netstat prints, "Windows" or "OSX".
 */
public class RSTPacketCountPerformer implements UTTimerEventPerformer {
	public String platform = "Windows";

	/**
	 * Windows prints the TCP MIB counters by name: "Reset Connections = 120".
	 */
	private static final Pattern[] WINDOWS = { windows("Reset Connections"), windows("Current Connections"),
			windows("Passive Opens"), windows("Active Opens"), windows("Failed Connection Attempts") };

	/**
	 * OS X prints the kernel's counters as "N what". A reset is a connection dropped after it was
	 * established (the drops of "N connections closed (including N drops)"), a failed connection
	 * one dropped before ("embryonic"). OS X keeps no count of the open connections, so
	 * numConnections counts the ones established so far.
	 */
	private static final Pattern[] OSX = { osx("\\d+ connections? closed \\(including (\\d+) drops?\\)"),
			osx("(\\d+) connections? established.*"), osx("(\\d+) connection accepts?"),
			osx("(\\d+) connection requests?"), osx("(\\d+) embryonic connections? dropped") };

	private PluginInterface pi;

	private UTTimer timer = null;

	public RSTPacketCountPerformer(PluginInterface pi) {
		this.pi = pi;
	}

	/**
	 * Reads the counters once and asks for the next reading one interval later, until the plug-in
	 * shuts down.
	 */
	public void perform(UTTimerEvent event) {
		try {
			RSTPacketStats.getInstance().addSample(readCounters(platform, netstat()));
			RSTPacketStats.getInstance().setStatus("Reading the TCP counters every "
					+ RSTPacketStats.INTERVAL / 1000 + " s");
		} catch (IOException e) {
			RSTPacketStats.getInstance().setStatus("The TCP counters could not be read: " + e.getMessage());
		}
		if (!MainGeneric.isShuttingDown()) {
			if (timer == null) {
				timer = pi.getUtilities().createTimer("RST Packet Counter", true);
			}
			timer.addEvent(System.currentTimeMillis() + RSTPacketStats.INTERVAL, this);
		}
	}

	/**
	 * The counters in the output of `netstat -s -p tcp` on the given platform, recorded now.
	 * 
	 * @throws IOException when a counter is missing from the output
	 */
	public static RSTSystemStats readCounters(String platform, String output) throws IOException {
		Pattern[] patterns = "OSX".equals(platform) ? OSX : WINDOWS;
		int[] values = new int[patterns.length];
		for (int i = 0; i < patterns.length; i++) {
			Matcher m = patterns[i].matcher(output);
			if (!m.find()) {
				throw new IOException("no " + patterns[i].pattern() + " in the netstat output");
			}
			values[i] = Integer.parseInt(m.group(1));
		}
		RSTSystemStats stats = new RSTSystemStats();
		stats.timeRecorded = Util.currentGMTTime();
		stats.rst = values[0];
		stats.numConnections = values[1];
		stats.passiveOpens = values[2];
		stats.activeOpens = values[3];
		stats.failedConns = values[4];
		return stats;
	}

	/**
	 * Runs `netstat -s -p tcp` and returns what it printed.
	 */
	private static String netstat() throws IOException {
		Process p = new ProcessBuilder("netstat", "-s", "-p", "tcp").redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			if (p.waitFor() != 0) {
				throw new IOException("netstat exited with " + p.exitValue() + ": " + out);
			}
		} catch (InterruptedException e) {
			p.destroy();
			throw new IOException("netstat was interrupted");
		} finally {
			in.close();
		}
		return out.toString();
	}

	private static Pattern windows(String name) {
		return Pattern.compile("^\\s*" + name + "\\s*=\\s*(\\d+)\\s*$", Pattern.MULTILINE);
	}

	private static Pattern osx(String line) {
		return Pattern.compile("^\\s*" + line + "\\s*$", Pattern.MULTILINE);
	}
}
