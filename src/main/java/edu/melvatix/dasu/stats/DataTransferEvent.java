package edu.melvatix.dasu.stats;

/**
 * One data transfer waiting in Statistics to be committed. source, dest and current are local
 * indices into Statistics' peer map, not addresses.
 */
public class DataTransferEvent {
	public long time;
	public int experimentId;
	public int type;
	public long size;
	public int source;
	public int dest;
	public int current;
	public int raceResultPrimary;
	public int raceResultSecondary;
}
