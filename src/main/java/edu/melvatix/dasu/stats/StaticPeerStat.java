/*
 * Records fixed facts about one peer when it is wrapped: its listen ports and an estimated
 * first-seen time; peerId and peerClient start at -1.
 */
package edu.melvatix.dasu.stats;

import edu.melvatix.dasu.util.Util;

import org.gudy.azureus2.plugins.peers.Peer;

public class StaticPeerStat {

    final Peer peer;
    int peerId;
    long currentLifetime;
    private int tcpPort;
    private int udpPort;
    private boolean sameCluster = false;
    private long firstSeen;
    private long lastTraceroute = -1;
    private int peerClient;
    private boolean done = false;

    public StaticPeerStat(Peer p) {
        peer = p;
        peerClient = -1;
        peerId = -1;
        currentLifetime = p.getStats().getTimeSinceConnectionEstablished();
        // Backdates by connection age: now 10000 minus lifetime 4000 gives 6000.
        firstSeen = Util.currentGMTTime() - currentLifetime;
        tcpPort = p.getTCPListenPort();
        udpPort = p.getUDPListenPort();
    }
}
