/*
 * Carries the outcome of one NDT probe: client environment strings, transfer rates in each
 * direction, link and TCP measurements, flags named after RFCs, buffer and throughput limits, a
 * failure flag with its message, and a map of further named variables. Every value is a public
 * field, and a getter and setter pair reads and writes that same field, so either route sees one
 * value. The constructor tags the result as ProbeType.NDT through FactProbeResult and stamps its
 * creation time. No setter checks or relates its input; keeping fields such as failed and errorMsg
 * consistent is left to whoever fills the object.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.ProbeType;
import edu.melvatix.dasu.util.Util;

import java.util.HashMap;

public class FactNdtProbeResult extends FactProbeResult{

	/**
	 * These stay null until set.
	 */
	public String osName;
	public String osArch;
	public String osVer;
	public String javaVer;
	public String javaVendor;
	public String server;
	
	/**
	 * Both rates start at -1 and stay there until set, so an unfilled rate is not mistaken for a
	 * measured 0.
	 */
	public double c2sRate = -1;
	public double s2cRate = -1;
	public double mylink; //Result
	public int mismatch; //Result
	public double avgrtt; //Result
	public int packetSize; //Result
	public int PktsRetrans; //Result
	public int DupAcksIn; //Result
	public int SACKsRcvd; //Result
	public int connectionStalledTimes; //Result
	public double connectionIdlePercentage; //Result
	/**
	 * The queueing flags default to false, which reads the same as a probe that found none.
	 */
	public boolean c2sPacketQueuing = false;
	public boolean s2cPacketQueuing = false;
	/**
	 * This starts at -1, but the three limited percentages below start at 0, so for those an unset
	 * value cannot be told apart from a real 0.
	 */
	public double s2cThroughputPacketQueueingDetectedPercentage = -1; //Result
	public double connectionReceiverLimitedPercentage = 0; //Result
	public double connectionSenderLimitedPercentage = 0; //Result
	public double connectionNetworkLimitedPercentage = 0; //Result
	
	/**
	 * Defaults to false until set, like every flag in this group.
	 */
	public boolean RFC2018;
	public boolean RFC896;
	public boolean RFC3168;
	public boolean RFC1323TimeStamping;
	public boolean RFC1323WindowScaling;
	
	/**
	 * The scaling factors start at 0; the remaining numbers in this block default to 0 as well.
	 */
	public int serverScalingFactor = 0;
	public int clientScalingFactor = 0;
	public boolean serverBehindFirewall;
	public boolean clientBehindFirewall;
	public double theoreticalNetworkLimit;
	
	public double serverBuffer;
	public double serverThroughputLimit;
	public double clientBuffer;
	public double clientThroughputLimit;

	/**
	 * Holds the creation time from the constructor, not the time the probe finished, unless
	 * setTime replaces it.
	 */
	public long time;
	/**
	 * failed starts false and errorMsg starts null; nothing here sets one when the other changes.
	 */
	public boolean failed = false;	
	public String errorMsg;
	
	/** This holds all the variables generated from all commands. */
	public HashMap<String, Double> variablesMap = new HashMap<String, Double>();
		
	public FactNdtProbeResult(){
		super(ProbeType.NDT);
		// The time is taken when the object is created, before any result value has been filled
		// in.
		time = Util.currentGMTTime();
	}

	
	
	/**
	 * Getters return the public fields unchanged, so they read the same value as direct field
	 * access.
	 */
	public String getOsName() {
		return osName;
	}

	public String getOsArch() {
		return osArch;
	}

	public String getOsVer() {
		return osVer;
	}

	public String getJavaVer() {
		return javaVer;
	}	
	
	public String getJavaVendor() {
		return javaVendor;
	}

	public String getServer() {
		return server;
	}

	public double getC2sRate() {
		return c2sRate;
	}

	public double getS2cRate() {
		return s2cRate;
	}

	public double getMylink() {
		return mylink;
	}

	public int getMismatch() {
		return mismatch;
	}

	public double getAvgrtt() {
		return avgrtt;
	}
	
	public int getPacketSize() {
		return packetSize;
	}
	
	public int getPktsRetrans() {
		return PktsRetrans;
	}

	public int getDupAcksIn() {
		return DupAcksIn;
	}

	public int getSACKsRcvd() {
		return SACKsRcvd;
	}

	public int getConnectionStalledTimes() {
		return connectionStalledTimes;
	}

	public double getConnectionIdlePercentage() {
		return connectionIdlePercentage;
	}

	public boolean isC2sPacketQueuing() {
		return c2sPacketQueuing;
	}

	public boolean isS2cPacketQueuing() {
		return s2cPacketQueuing;
	}

	public double getS2cThroughputPacketQueueingDetectedPercentage() {
		return s2cThroughputPacketQueueingDetectedPercentage;
	}

	public double getConnectionReceiverLimitedPercentage() {
		return connectionReceiverLimitedPercentage;
	}

	public double getConnectionSenderLimitedPercentage() {
		return connectionSenderLimitedPercentage;
	}

	public double getConnectionNetworkLimitedPercentage() {
		return connectionNetworkLimitedPercentage;
	}

	public boolean isRFC2018() {
		return RFC2018;
	}

	public boolean isRFC896() {
		return RFC896;
	}

	public boolean isRFC3168() {
		return RFC3168;
	}

	public boolean isRFC1323TimeStamping() {
		return RFC1323TimeStamping;
	}

	public boolean isRFC1323WindowScaling() {
		return RFC1323WindowScaling;
	}

	public int getServerScalingFactor() {
		return serverScalingFactor;
	}

	public int getClientScalingFactor() {
		return clientScalingFactor;
	}

	public boolean isServerBehindFirewall() {
		return serverBehindFirewall;
	}

	public boolean isClientBehindFirewall() {
		return clientBehindFirewall;
	}

	public double getTheoreticalNetworkLimit() {
		return theoreticalNetworkLimit;
	}

	public double getServerBuffer() {
		return serverBuffer;
	}

	public double getServerThroughputLimit() {
		return serverThroughputLimit;
	}

	public double getClientBuffer() {
		return clientBuffer;
	}

	public double getClientThroughputLimit() {
		return clientThroughputLimit;
	}
	
	public long getTime() {
		return time;
	}
	
	public boolean isFailed() {
		return failed;
	}
	
	public String getErrorMsg() {
		return errorMsg;
	}
	
	/**
	 * Returns the stored map itself, so changes made through it change this result.
	 */
	public HashMap<String, Double> getVariablesMap() {
		return variablesMap;
	}

	/**
	 * Setters store their argument as given, with no range or null checks.
	 */
	public void setOsName(String osName) {
		this.osName = osName;
	}

	public void setOsArch(String osArch) {
		this.osArch = osArch;
	}
	
	public void setOsVer(String osVer) {
		this.osVer = osVer;
	}

	public void setJavaVer(String javaVer) {
		this.javaVer = javaVer;
	}

	public void setJavaVendor(String javaVendor) {
		this.javaVendor = javaVendor;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setC2sRate(double rate) {
		this.c2sRate = rate;
	}

	public void setS2cRate(double rate) {
		this.s2cRate = rate;
	}

	public void setMylink(double mylink) {
		this.mylink = mylink;
	}

	public void setMismatch(int mismatch) {
		this.mismatch = mismatch;
	}

	public void setAvgrtt(double avgrtt) {
		this.avgrtt = avgrtt;
	}

	public void setPacketSize(int packetSize) {
		this.packetSize = packetSize;
	}

	/**
	 * The field name starts with a capital letter, so the plain assignment reaches it without
	 * this.
	 */
	public void setPktsRetrans(int pktsRetrans) {
		PktsRetrans = pktsRetrans;
	}

	public void setDupAcksIn(int dupAcksIn) {
		DupAcksIn = dupAcksIn;
	}

	public void setSACKsRcvd(int sacksRcvd) {
		SACKsRcvd = sacksRcvd;
	}

	public void setConnectionStalledTimes(int connectionStalledTimes) {
		this.connectionStalledTimes = connectionStalledTimes;
	}

	public void setConnectionIdlePercentage(double connectionIdlePercentage) {
		this.connectionIdlePercentage = connectionIdlePercentage;
	}

	public void setC2sPacketQueuing(boolean packetQueuing) {
		c2sPacketQueuing = packetQueuing;
	}

	public void setS2cPacketQueuing(boolean packetQueuing) {
		s2cPacketQueuing = packetQueuing;
	}

	public void setS2cThroughputPacketQueueingDetectedPercentage(
			double throughputPacketQueueingDetectedPercentage) {
		s2cThroughputPacketQueueingDetectedPercentage = throughputPacketQueueingDetectedPercentage;
	}

	public void setConnectionReceiverLimitedPercentage(
			double connectionReceiverLimitedPercentage) {
		this.connectionReceiverLimitedPercentage = connectionReceiverLimitedPercentage;
	}

	public void setConnectionSenderLimitedPercentage(
			double connectionSenderLimitedPercentage) {
		this.connectionSenderLimitedPercentage = connectionSenderLimitedPercentage;
	}

	public void setConnectionNetworkLimitedPercentage(
			double connectionNetworkLimitedPercentage) {
		this.connectionNetworkLimitedPercentage = connectionNetworkLimitedPercentage;
	}

	public void setRFC2018(boolean rfc2018) {
		RFC2018 = rfc2018;
	}

	public void setRFC896(boolean rfc896) {
		RFC896 = rfc896;
	}

	public void setRFC3168(boolean rfc3168) {
		RFC3168 = rfc3168;
	}

	public void setRFC1323TimeStamping(boolean timeStamping) {
		RFC1323TimeStamping = timeStamping;
	}

	public void setRFC1323WindowScaling(boolean windowScaling) {
		RFC1323WindowScaling = windowScaling;
	}

	public void setServerScalingFactor(int serverScalingFactor) {
		this.serverScalingFactor = serverScalingFactor;
	}

	public void setClientScalingFactor(int clientScalingFactor) {
		this.clientScalingFactor = clientScalingFactor;
	}

	public void setServerBehindFirewall(boolean serverBehindFirewall) {
		this.serverBehindFirewall = serverBehindFirewall;
	}

	public void setClientBehindFirewall(boolean clientBehindFirewall) {
		this.clientBehindFirewall = clientBehindFirewall;
	}

	public void setTheoreticalNetworkLimit(double theoreticalNetworkLimit) {
		this.theoreticalNetworkLimit = theoreticalNetworkLimit;
	}

	public void setServerBuffer(double serverBuffer) {
		this.serverBuffer = serverBuffer;
	}

	public void setServerThroughputLimit(double serverThroughputLimit) {
		this.serverThroughputLimit = serverThroughputLimit;
	}

	public void setClientBuffer(double clientBuffer) {
		this.clientBuffer = clientBuffer;
	}

	public void setClientThroughputLimit(double clientThroughputLimit) {
		this.clientThroughputLimit = clientThroughputLimit;
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	
	public void setFailed(boolean failed) {
		this.failed = failed;
	}
	
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	
	/**
	 * Replaces the reference rather than copying the entries, so later changes to the passed map
	 * show up here; passing null makes getVariablesMap return null.
	 */
	public void setVariablesMap(HashMap<String, Double> variablesMap) {
		this.variablesMap = variablesMap;
	}
	
}
