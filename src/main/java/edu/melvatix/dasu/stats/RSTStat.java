package edu.melvatix.dasu.stats;

import edu.melvatix.dasu.util.Util;

/**
 * Record of RST events seen for a peer of a download.
 */
public class RSTStat implements Cloneable {

    public long timeRecorded;
    public long downloadId;
    public String peerIp;
    /**
     * A record counts one RST unless a count is passed in.
     */
    public int numRst = 1;
    public int type = 0;
    public String bitTorrentClient;
    public int port;
    public String source;
    public boolean isSeed;
    public boolean amSeed;
    public int numSeeds;
    public int numPeers;

    /**
     * Only this constructor stamps the current GMT time; the others take the time from the caller.
     */
    public RSTStat() {
        timeRecorded = Util.currentGMTTime();
    }
    /**
     * Fields not passed keep their defaults: type 0, port 0, flags false, strings null.
     */
    public RSTStat(long downloadId, String peerIp, long timeRecorded, int numRst) {
        this.timeRecorded = timeRecorded;
        this.downloadId = downloadId;
        this.peerIp = peerIp;
        this.numRst = numRst;
        
    }
    public RSTStat(long downloadId, String peerIp, long timeRecorded, int numRst, int type, int port, String bitTorrentClient, String source, boolean isSeed, boolean amSeed, int numSeeds, int numPeers) {
        this.downloadId = downloadId; //id of the torrent
        this.peerIp = peerIp; //ip address of the peer
        this.timeRecorded = timeRecorded; //current time
        this.numRst = numRst; //number of rsts
        this.type = type; //event type
        this.bitTorrentClient = bitTorrentClient; //the client identifier
        this.port = port; //port number
        this.source = source;       //where the data comes from
        this.isSeed = isSeed;           //this is a seed
        this.amSeed = amSeed;           //i am a seed
        this.numSeeds = numSeeds;       //num seeds in swarm
        this.numPeers = numPeers;       //num peers in swarm
    }
    
    /**
     * Shallow copy; every field is a primitive or a String. The null branch cannot run, since the
     * class implements Cloneable.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
