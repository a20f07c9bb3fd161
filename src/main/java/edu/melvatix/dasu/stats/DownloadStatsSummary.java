/*
 * Captures one download's cumulative times, rate limits, transfer totals, size and queue index
 * once, at construction. The download, downloadId, pieceSize, dynamicStats and dlist fields are
 * not set by the constructor and stay null or 0 until a caller assigns them.
 */
package edu.melvatix.dasu.stats;

import java.util.ArrayList;

import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadListener;

/*
 * Holds summary information about a download; the values are only
 * filled in while the download is seeding or downloading.
 */
public class DownloadStatsSummary {

    public Download download;
    public long downloadingTime;
    public long seedingTime;
    public int maxDownloadRateLimit;
    public int maxUploadLimit;
    public ArrayList<DownloadStatsDynamic> dynamicStats;
    public long totalUploaded;
    public long totalDownloaded;
    public long size;
    public int downloadId;
    public int priority;

    public long pieceSize;
    public DownloadListener dlist;

    public DownloadStatsSummary(Download download) {

        int state = download.getState();

        // In any other state the constructor assigns nothing, so every numeric field stays 0.
        if (state == Download.ST_SEEDING || state == Download.ST_DOWNLOADING) {
            this.downloadingTime = download.getStats().getSecondsDownloading();
            this.seedingTime = download.getStats().getSecondsOnlySeeding();
            // The two limits come from calls reporting KB per second and bytes per second
            // respectively, so the fields hold different units.
            this.maxDownloadRateLimit = download.getMaximumDownloadKBPerSecond();
            this.maxUploadLimit = download.getUploadRateLimitBytesPerSecond();
            this.totalUploaded = download.getStats().getUploaded();
            this.totalDownloaded = download.getStats().getDownloaded();
            this.size = download.getTorrent().getSize();

            this.priority = download.getIndex();

        }
    }
}
