// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.pluginsimpl.local.utils.resourcedownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloader;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloaderException;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloaderFactory;

/**
 * Downloads over java.net (HTTP, HTTPS and any scheme it knows).
 */
public class ResourceDownloaderFactoryImpl implements ResourceDownloaderFactory {

	private static final ResourceDownloaderFactoryImpl SINGLETON = new ResourceDownloaderFactoryImpl();

	public static ResourceDownloaderFactory getSingleton() {
		return SINGLETON;
	}

	public ResourceDownloader create(URL url) {
		return new URLDownloader(url, 60000);
	}

	public ResourceDownloader getTimeoutDownloader(ResourceDownloader downloader, int timeoutMillis) {
		// Only a downloader made by this stub's create is accepted, since the cast needs its URL,
		// and the download starts over with the new timeout; the host client's factory instead
		// wraps any downloader in one that gives up after the timeout.
		return new URLDownloader(((URLDownloader) downloader).url, timeoutMillis);
	}

	/**
	 * Reads the whole body into memory within the timeout.
	 */
	private static class URLDownloader implements ResourceDownloader {
		final URL url;
		final int timeout;
		private volatile URLConnection connection;

		URLDownloader(URL url, int timeout) {
			this.url = url;
			this.timeout = timeout;
		}

		public String getName() {
			return url.toString();
		}

		public InputStream download() throws ResourceDownloaderException {
			long deadline = System.currentTimeMillis() + timeout;
			try {
				connection = url.openConnection();
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);
				if (connection instanceof HttpURLConnection) {
					int code = ((HttpURLConnection) connection).getResponseCode();
					if (code != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + code + " from " + url);
					}
				}
				try (InputStream in = connection.getInputStream()) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
						if (System.currentTimeMillis() > deadline) {
							throw new IOException("timed out after " + timeout + " ms: " + url);
						}
					}
					return new ByteArrayInputStream(out.toByteArray());
				}
			} catch (IOException | RuntimeException e) {
				throw new ResourceDownloaderException("download of " + url + " failed", e);
			} finally {
				cancel();
			}
		}

		public void cancel() {
			URLConnection c = connection;
			if (c instanceof HttpURLConnection) {
				((HttpURLConnection) c).disconnect();
			}
		}
	}
}
