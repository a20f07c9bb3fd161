/*
 * Takes a point-in-time snapshot of one download's transfer, swarm and peer figures, read from the
 * client's plugin Download object when constructed. The no-argument constructor only stamps the
 * time and leaves every other field at its default for later filling. contains reports whether a
 * name is one of the numeric field names this class lists, so callers can check a column or key
 * against it.
 */
package edu.melvatix.dasu.stats;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.util.Util;

import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.peers.PeerManager;

public class DownloadStatsDynamic {    
    public long downloadId;
    public long timeRecorded;
    public int numPeers;
    public float availability;
    public int completed;
    public int discarded;
    public int downloadRate;
    public int shareRatio;
    public int uploadRate;
    public int numKnownNonSeeds;
    public int numKnownSeeds;
    /**
     * -1 stays until the constructor reads the last scrape result, which tells an unfilled total
     * apart from a real zero.
     */
    public int totalNumKnownNonSeeds = -1;
    public int totalNumKnownSeeds = -1;
    public int state;
    public int priority;
    public long downloaded;
    public long uploaded;
    public int position;    
    /**
     * -1 in both constructors.
     */
    public int numOnoPeers = -1;
    public long hashFails = 0;
    public int numRst = 0;
    
    public String downloadName = null;
    
    public int connectedSeeds = 0;
    public int connectedLeechers = 0;
    public int numPendingPeers = 0;
    
    public DownloadStatsDynamic(){
        timeRecorded = Util.currentGMTTime();
    }

    /**
     * Reads each value straight from the download's stats and its last announce and scrape
     * results; numRst is passed in by the caller rather than read from the download.
     */
    public DownloadStatsDynamic(Download download, int numRst){
        this.downloadId = getId(download);
        timeRecorded = Util.currentGMTTime();
        availability = download.getStats().getAvailability();
        completed = download.getStats().getCompleted();
        // Long counters and rates are narrowed to int here, so values beyond Integer.MAX_VALUE
        // wrap.
        discarded = (int)download.getStats().getDiscarded();
        hashFails = download.getStats().getHashFails();
        downloadRate = (int)download.getStats().getDownloadAverage();
        shareRatio = download.getStats().getShareRatio();
        uploadRate = (int)download.getStats().getUploadAverage();
        numKnownNonSeeds = download.getLastAnnounceResult().getNonSeedCount();        
        numKnownSeeds  = download.getLastAnnounceResult().getSeedCount();
        totalNumKnownNonSeeds = download.getLastScrapeResult().getNonSeedCount();
        totalNumKnownSeeds = download.getLastScrapeResult().getSeedCount();
        state = download.getState();
        priority = download.getIndex();
        position = download.getPosition();
        downloaded = download.getStats().getDownloaded();
        uploaded = download.getStats().getUploaded();
        downloadName = download.getName();
        
        // Peer counts are read only while a peer manager exists; otherwise numPeers and the
        // connection counts stay 0.
        PeerManager pm = download.getPeerManager();
        if(pm != null ){
            this.numPeers = pm.getPeers().length;            
            this.numOnoPeers = -1;
            this.connectedSeeds = download.getPeerManager().getStats().getConnectedSeeds();
            this.connectedLeechers = download.getPeerManager().getStats().getConnectedLeechers();
            this.numPendingPeers = pm.getPendingPeers().length;
        }            
        this.numRst = numRst;
    }
    
    private int getId(Download d){
        return Main.getId(d);
    }
    
    /**
     * Exact, case-sensitive match against a fixed list of names; downloadName and numRst are not
     * in the list, so they return false.
     */
    public boolean contains(String s){
        if(s.equals("downloadId") || s.equals("timeRecorded") || s.equals("numPeers") ||
                s.equals("availability") || s.equals("completed") || s.equals("discarded") ||
                s.equals("downloadRate") || s.equals("shareRatio") || s.equals("uploadRate") ||
                s.equals("numKnownNonSeeds") || s.equals("numKnownSeeds") ||
                s.equals("totalNumKnownNonSeeds") || s.equals("totalNumKnownSeeds") ||
                s.equals("state") || s.equals("priority") || s.equals("downloaded") ||
                s.equals("uploaded") || s.equals("position") || s.equals("numOnoPeers") ||
                s.equals("hashFails") || s.equals("connectedSeeds") || 
                s.equals("connectedLeechers") || s.equals("numPendingPeers"))
            return true;
        else 
            return false;
    }
}
