/*
 * Builds a snapshot of the local client as a whole at construction: send and receive rates from
 * the download manager, speed limits and auto-speed state from configuration, and torrent counts
 * by state plus connected seed and leecher totals summed over every download. Counters such as
 * rst, passiveOpens and failedConns are not filled here and stay 0 unless set afterwards.
 */
package edu.melvatix.dasu.stats;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.util.Util;

import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadManager;

/**
 * Holds dynamic stats for the local user: transfer rates, rate limits,
 * auto speed setting and torrent and connected peer counts.
 */
public class DynamicLocalPeerStat {

    public long timeRecorded = Util.currentGMTTime();
    public int uploadRate;
    public int downloadRate;
    public int maxUploadRate;
    public int maxDownloadRate;
    public boolean autoSpeed;
    public int rst;
    public int numConnections;
    public int passiveOpens;
    public int activeOpens;
    public int failedConns;
    public int numTorrents = 0;
    public int numLeechingTorrents = 0;
    public int numSeedingTorrents = 0;
    
    public int numConnectedSeeds = 0;
    public int numConnectedLeechers = 0;

    public DynamicLocalPeerStat() {
        DownloadManager dm = Main.getPluginInterface().getDownloadManager();
        this.downloadRate = dm.getStats().getDataReceiveRate();
        this.uploadRate = dm.getStats().getDataSendRate();


        this.maxDownloadRate = COConfigurationManager.getIntParameter("Max Download Speed KBs");
        this.maxUploadRate = COConfigurationManager.getIntParameter("Max Upload Speed KBs");
        autoSpeed = checkAutoSpeed();

        // Counts downloads in every state, so it can exceed seeding plus leeching; for example 5
        // torrents with 2 seeding, 1 downloading and 2 in other states.
        this.numTorrents = dm.getDownloads().length;
        
        this.numConnectedSeeds = 0;
        this.numConnectedLeechers = 0;
        
        for (Download d : dm.getDownloads()) {
            if (d.getState() == Download.ST_SEEDING) 
                numSeedingTorrents++;
            if (d.getState() == Download.ST_DOWNLOADING)
                numLeechingTorrents++;
            // Downloads without a peer manager add nothing to the connected totals.
            if (d.getPeerManager() != null) {
                this.numConnectedSeeds += d.getPeerManager().getStats().getConnectedSeeds();
                this.numConnectedLeechers += d.getPeerManager().getStats().getConnectedLeechers();
            }
        }
    }

    /**
     * Returns true when the general auto upload key is on, or when the manager is seeding only and
     * the seeding key is on; otherwise the fallback rechecks the general key, already known to be
     * false, and returns false.
     */
    private boolean checkAutoSpeed() {
        String config = "";
        if(COConfigurationManager.getBooleanParameter("Auto Upload Speed Enabled"))
            config = "Auto Upload Speed Enabled";
        else if(Main.getPluginInterface().getDownloadManager().isSeedingOnly())
            config="Auto Upload Speed Seeding Enabled";
        else
            config="Auto Upload Speed Enabled";
        
        if(COConfigurationManager.getBooleanParameter(config))
            return true;
        else 
            return false;
    }
}
