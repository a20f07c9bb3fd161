// Stand-in host: fetches torrent files over HTTP and reads their name and size.
package org.gudy.azureus2.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.gudy.azureus2.plugins.torrent.Torrent;
import org.gudy.azureus2.plugins.torrent.TorrentDownloader;
import org.gudy.azureus2.plugins.torrent.TorrentException;
import org.gudy.azureus2.plugins.torrent.TorrentManager;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloaderFactory;
import org.gudy.azureus2.pluginsimpl.local.utils.resourcedownloader.ResourceDownloaderFactoryImpl;

/**
 * Fetches a torrent through the ResourceDownloader with a 30-second timeout but keeps only the
 * info name and a size: the single-file length, else the sum of the lengths listed under files.
 * Byte strings are read as ISO-8859-1 so that each byte maps to one char, and the name's bytes are
 * then decoded as UTF-8.
 */
public class HostTorrents implements TorrentManager {

	private static final int TIMEOUT_MILLIS = 30000;

	public TorrentDownloader getURLDownloader(final URL url) {
		return () -> {
			ResourceDownloaderFactory factory = ResourceDownloaderFactoryImpl.getSingleton();
			try (InputStream in = factory.getTimeoutDownloader(factory.create(url), TIMEOUT_MILLIS).download()) {
				return read(in.readAllBytes());
			} catch (TorrentException e) {
				throw e;
			} catch (Exception e) {
				throw new TorrentException("cannot read a torrent from " + url, e);
			}
		};
	}

	/** The name and size in the info dictionary of a bencoded torrent file. */
	static Torrent read(byte[] data) throws TorrentException {
		int[] pos = { 0 };
		Object root = decode(data, pos);
		Object info = root instanceof Map ? ((Map<?, ?>) root).get("info") : null;
		Object name = info instanceof Map ? ((Map<?, ?>) info).get("name") : null;
		if (!(name instanceof String)) {
			throw new TorrentException("no info name in the torrent file");
		}
		long size = 0;
		Object length = ((Map<?, ?>) info).get("length");
		if (length instanceof Long) {
			size = (Long) length;
		} else if (((Map<?, ?>) info).get("files") instanceof List) {
			for (Object file : (List<?>) ((Map<?, ?>) info).get("files")) {
				Object l = file instanceof Map ? ((Map<?, ?>) file).get("length") : null;
				size += l instanceof Long ? (Long) l : 0;
			}
		}
		final String torrentName = new String(((String) name).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		final long torrentSize = size;
		return new Torrent() {
			public String getName() {
				return torrentName;
			}

			public long getSize() {
				return torrentSize;
			}
		};
	}

	/** One bencoded value: a Map, a List, a Long or a String (bytes as ISO-8859-1). */
	private static Object decode(byte[] d, int[] pos) throws TorrentException {
		try {
			char c = (char) d[pos[0]];
			if (c == 'd' || c == 'l') {
				pos[0]++;
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				List<Object> list = new ArrayList<Object>();
				while (d[pos[0]] != 'e') {
					if (c == 'd') {
						map.put((String) decode(d, pos), decode(d, pos));
					} else {
						list.add(decode(d, pos));
					}
				}
				pos[0]++;
				return c == 'd' ? map : list;
			}
			if (c == 'i') {
				int end = indexOf(d, 'e', pos[0]);
				long value = Long.parseLong(new String(d, pos[0] + 1, end - pos[0] - 1, StandardCharsets.US_ASCII));
				pos[0] = end + 1;
				return value;
			}
			int colon = indexOf(d, ':', pos[0]);
			int length = Integer.parseInt(new String(d, pos[0], colon - pos[0], StandardCharsets.US_ASCII));
			pos[0] = colon + 1 + length;
			if (pos[0] > d.length) {
				throw new IOException("string past the end");
			}
			return new String(d, colon + 1, length, StandardCharsets.ISO_8859_1);
		} catch (IOException | RuntimeException e) {
			throw new TorrentException("not a bencoded torrent file", e);
		}
	}

	private static int indexOf(byte[] d, char c, int from) throws IOException {
		for (int i = from; i < d.length; i++) {
			if (d[i] == c) {
				return i;
			}
		}
		throw new IOException("no '" + c + "' after " + from);
	}
}
