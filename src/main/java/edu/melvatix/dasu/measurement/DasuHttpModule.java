package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.drools.FactHttpProbeResult;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

/**
 * Downloads a URL and reports how many bytes came, how long it took and how fast. A download that
 * fails reports -1 bytes.
 */
public class DasuHttpModule extends DasuProbeModule {
	private static DasuHttpModule self = null;

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	public Hashtable<Long, FactHttpProbeResult> httpResultTable = new Hashtable<Long, FactHttpProbeResult>();

	private DasuHttpModule() {
		super("DasuHttpModule");
	}

	public static synchronized DasuHttpModule getInstance() {
		if (self == null || self.isStopped()) {
			self = new DasuHttpModule();
		}
		return self;
	}

	/**
	 * Downloads url (the target the coordinator hands over).
	 */
	@Override
	protected void runProbe(String url, int taskId) {
		long time = Util.currentGMTTime();
		long start = System.nanoTime();
		long noBytes = -1;
		try {
			noBytes = download(url);
		} catch (IOException e) {
			AMCoordinatorV2.sendToLog("Download of " + url + " failed: " + e);
		}
		long nanos = System.nanoTime() - start;
		double speed = (noBytes > 0) ? noBytes * 1e9 / nanos : 0;
		FactHttpProbeResult result = new FactHttpProbeResult(url, nanos / 1000000, speed, noBytes, time, taskId);

		Statistics.getInstance().addHttpResultDasu(result);

		// posted last, so the module is idle again when the coordinator wakes
		long key = newKey();
		httpResultTable.put(key, result);
		post(events, key, EventType.HHM_RESULT);
	}

	/**
	 * @return the bytes of the body; an HTTP error status counts as a failure
	 */
	private static long download(String url) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setUseCaches(false);
		if (connection instanceof HttpURLConnection) {
			int status = ((HttpURLConnection) connection).getResponseCode();
			if (status / 100 != 2) {
				throw new IOException("HTTP status " + status);
			}
		}
		long count = 0;
		byte[] buffer = new byte[8192];
		try (InputStream in = connection.getInputStream()) {
			int n;
			while ((n = in.read(buffer)) != -1) {
				count += n;
			}
		}
		return count;
	}
}
