/*
 * Keeps a sliding window of per-interval changes in the five connection counters of RSTSystemStats
 * (rst, numConnections, passiveOpens, activeOpens, failedConns), along with their mean and
 * population standard deviation. addEntry turns each cumulative snapshot into a difference against
 * the previous snapshot. updateAll then appends it, copies it into the scalar fields and calls
 * updateDynamic to recompute the statistics over the whole list. The previous snapshot is held in
 * lastMeasurement and advanced after every entry, so snapshots must arrive in time order. The
 * setters report each change through pcs, but the recomputation writes the fields directly.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.stats.RSTSystemStats;

public class FactMeasurementSystem extends FactMeasurement<RSTSystemStats> {

	/**
	 * Starts at -1 and then follows the time of the newest entry; subtraction never touches it, so
	 * it stays the snapshot's own time.
	 */
	public long timeRecorded = -1;

	/**
	 * These start at -1. After construction they hold the latest difference, not the cumulative
	 * total, because updateAll overwrites what the constructor copied in. The first difference is
	 * zero, so all five read 0 right after construction.
	 */
	private int rst = -1;
	private int numConnections = -1;
	private int passiveOpens = -1;
	private int activeOpens = -1;
	private int failedConns = -1;
	
	/**
	 * These stay 0 until updateDynamic runs. Every entry in the list counts towards them,
	 * including the zero difference from the first snapshot.
	 */
	private Float averageRst = 0f;
	private Float averageNumConnections= 0f;
	private Float averagePassiveOpen = 0f;
	private Float averageActiveOpen=0f;
	private Float averageFailedCons=0f;
	
	private Float stdevRst = 0f;
	private Float stdevNumConnections=0f;
	private Float stdevPassiveOpen=0f;
	private Float stdevActiveOpen=0f;
	private Float stdevFailedCons=0f;
	
	/**
	 * Cumulative snapshot from the previous call, used as the baseline for the next difference.
	 * The empty initial object is replaced on the first entry before it is ever subtracted.
	 */
	private RSTSystemStats lastMeasurement = new RSTSystemStats();
	
	public FactMeasurementSystem(RSTSystemStats rststat){
		this.timeRecorded = rststat.timeRecorded;
		this.rst = rststat.rst;
		this.numConnections = rststat.numConnections;
		this.passiveOpens = rststat.passiveOpens;
		this.activeOpens = rststat.activeOpens;	
		this.failedConns = rststat.failedConns;
		
		if(DEBUG){
			System.out.println(rststat.timeRecorded + " " + rststat.numConnections
					+ " " + rststat.passiveOpens + " " + rststat.activeOpens
					+ " " + rststat.failedConns);
		}
		
		// addEntry overwrites rststat's counters with differences, so the caller's object no
		// longer holds cumulative values once construction finishes.
		addEntry(rststat);
	}
	
	
	/**
	 * Stores the change since the previous snapshot, not the snapshot itself. Example: previous
	 * rst 100, new rst 130, stored 30; a following snapshot of 135 stores 5.
	 */
	@Override
	public void addEntry(RSTSystemStats rststat) {
		
		// The clone keeps the cumulative values before rststat is overwritten below; without it
		// the next baseline would be a difference instead of a total.
		RSTSystemStats raw = (RSTSystemStats) rststat.clone();		
		
		final int size = entryList.size();
		
		/** this is the first entry. */
	    if(size == 0){
	    	// With the baseline equal to the snapshot itself, the first stored difference is zero
	    	// in every counter rather than the full total.
	    	lastMeasurement = raw;
	    }
	 
	    /** If the window is full, pop out the first element in the list to save space. */
	    if (size == maxNumEntries){
	        // Dropping the oldest entry before updateAll appends keeps the list at maxNumEntries
	        // once full; windowFull is never cleared here.
	        entryList.removeFirst();
	        windowFull = true;
	    }
	    
	    /** Store the difference to the previous measurement. */
	    RSTSystemStats newEntry = rststat;
	    
	    
	    // newEntry is the same object as rststat, so these assignments read each cumulative value
	    // before replacing it with the difference.
	    newEntry.rst = rststat.rst - lastMeasurement.rst;
	    newEntry.numConnections 
	    	= rststat.numConnections - lastMeasurement.numConnections;
	    newEntry.passiveOpens 
	    	= rststat.passiveOpens -lastMeasurement.passiveOpens;
	    newEntry.activeOpens 
	    	= rststat.activeOpens - lastMeasurement.activeOpens;
	    newEntry.failedConns = rststat.failedConns -lastMeasurement.failedConns;
	    
	    /** Update all the variables; updateAll appends the entry. */
	    updateAll(newEntry);
	    
	    // The baseline must advance only after the differences are taken; moving this earlier
	    // would make every difference zero.
	    lastMeasurement = raw;
	    
	    updateTimeStamp();

	}
	
	
	/**
	 * Appends the entry, copies its values into the counter fields and recomputes the statistics
	 * over the whole list. addEntry has already dropped the oldest entry of a full window; here it
	 * is dropped once the list holds three times maxNumEntries.
	 */
	@Override 
	public void updateAll(RSTSystemStats rststat){
	
		if(entryList.size() == maxNumEntries * 3){
			entryList.removeFirst();
		}
		
		// The append must come before updateDynamic so the new entry takes part in the statistics.
		entryList.add(rststat);
		this.timeRecorded = rststat.timeRecorded;
		this.rst = rststat.rst;
	    this.numConnections = rststat.numConnections;
	    this.passiveOpens = rststat.passiveOpens;
	    this.activeOpens = rststat.activeOpens;
	    this.failedConns = rststat.failedConns;
	    
	    // Recomputes over the full list each time, so cost grows with the list length rather than
	    // being updated incrementally.
	    updateDynamic();
	    
	    if(DEBUG){
	    	System.out.println("\nFactMeasurementSystem");
		    
		    for(int i=0; i< entryList.size(); i++){
		    	System.out.println(entryList.get(i).timeRecorded + " RST " + entryList.get(i).rst
					    	+ " numConnections: " + entryList.get(i).numConnections
							+ " passiveOpens: " + entryList.get(i).passiveOpens
							+ " activeOpens: " + entryList.get(i).activeOpens); 
		    }
		    System.out.println("avgRST: " + averageRst + " avgNunConn: " + averageNumConnections
					+ " avgPassiveOpens: " + averagePassiveOpen + " avgActiveOpens: " + averageActiveOpen);
		    System.out.println();
	    }
	}
	
	public long getTimeRecorded() {
		return timeRecorded;
	}


	public int getRst() {
		return rst;
	}

	public int getNumConnections() {
		return numConnections;
	}

	public int getPassiveOpens() {
		return passiveOpens;
	}


	public int getActiveOpens() {
		return activeOpens;
	}

	public int getFailedConns() {
		return failedConns;
	}

		
	
	public Float getAverageRst() {
		return averageRst;
	}

	public Float getAverageNumConnections() {
		return averageNumConnections;
	}

	public Float getAveragePassiveOpen() {
		return averagePassiveOpen;
	}

	public Float getAverageActiveOpen() {
		return averageActiveOpen;
	}

	public Float getStdevRst() {
		return stdevRst;
	}

	public Float getStdevNumConnections() {
		return stdevNumConnections;
	}

	public Float getStdevPassiveOpen() {
		return stdevPassiveOpen;
	}

	public Float getStdevActiveOpen() {
		return stdevActiveOpen;
	}


	public Float getStdevFailedCons() {
		return stdevFailedCons;
	}


	public Float getAverageFailedCons() {
		return averageFailedCons;
	}
	

	/**
	 * The Long argument is unboxed into the primitive field, so null throws NullPointerException
	 * before any change is reported.
	 */
	public void setTimeRecorded(Long timeRecorded) {
		Long temp = this.timeRecorded;
		this.timeRecorded = timeRecorded;
		pcs.firePropertyChange("timeRecorded", temp, timeRecorded);
	}


	/**
	 * As with the other Integer setters, a null argument fails on unboxing; otherwise the old and
	 * new values are both passed to pcs under the field's name.
	 */
	public void setRst(Integer rst) {
		Integer temp = this.rst;
		this.rst = rst;
		pcs.firePropertyChange("rst", temp, rst);

	}

	public void setNumConnections(Integer numConnections) {
		Integer temp = this.numConnections;
		this.numConnections = numConnections;
		pcs.firePropertyChange("numConnections", temp, numConnections);
	}
	
	public void setPassiveOpens(Integer passiveOpens) {
		Integer temp = this.passiveOpens;
		this.passiveOpens = passiveOpens;
		pcs.firePropertyChange("passiveOpens", temp, passiveOpens);
	}
	

	public void setActiveOpens(Integer activeOpens) {
		Integer temp = this.activeOpens;
		this.activeOpens = activeOpens;
		pcs.firePropertyChange("activeOpens", temp, activeOpens);
	}


	public void setFailedConns(Integer failedConns) {
		Integer temp = this.failedConns;
		this.failedConns = failedConns;
		pcs.firePropertyChange("failedConns", temp, failedConns);
	}

	/**
	 * The float setters box the old and new values for pcs. Only these setters report statistic
	 * changes; updateDynamic assigns the same fields without going through them.
	 */
	public void setAverageRst(float f) {
		Float temp = this.averageRst;
		this.averageRst = f;
		pcs.firePropertyChange("averageRst", temp, f);
	}

	public void setAverageNumConnections(float f) {
		Float temp = this.averageNumConnections;
		this.averageNumConnections = f;
		pcs.firePropertyChange("averageNumConnections", temp, f);
	}

	public void setAveragePassiveOpen(float f) {
		Float temp = this.averagePassiveOpen;
		this.averagePassiveOpen = f;
		pcs.firePropertyChange("averagePassiveOpen", temp, f);
	}

	public void setAverageActiveOpen(float f) {
		Float temp = this.averageActiveOpen;
		this.averageActiveOpen = f;
		pcs.firePropertyChange("averageActiveOpen", temp, f);
	}


	public void setAverageFailedCons(float f) {
		Float temp =  this.averageFailedCons;
		this.averageFailedCons = f;
		pcs.firePropertyChange("averageFailedCons", temp, f);
	}


	public void setStdevRst(float f) {
		Float temp = this.stdevRst;
		this.stdevRst = f;
		pcs.firePropertyChange("stdevRst", temp, f);

	}

	public void setStdevNumConnections(float f) {
		Float temp = this.stdevNumConnections;
		this.stdevNumConnections = f;
		pcs.firePropertyChange("stdevNumConnections", temp, f);

	}


	public void setStdevPassiveOpen(float f) {
		Float temp = this.stdevPassiveOpen;
		this.stdevPassiveOpen = f;
		pcs.firePropertyChange("stdevPassiveOpen", temp, f);
	}

	public void setStdevActiveOpen(float f) {
		Float temp = this.stdevActiveOpen;
		this.stdevActiveOpen = f;
		pcs.firePropertyChange("stdevActiveOpen", temp, f);
	}


	public void setStdevFailedCons(float f) {
		Float temp = this.stdevFailedCons;
		this.stdevFailedCons = f;
		pcs.firePropertyChange("stdevFailedCons", temp, f);
	}

	/**
	 * Makes two passes over entryList: first the sums for the means, then the squared deviations
	 * from those means, divided by size (population form, not size − 1). Example: rst differences
	 * 2, 4, 6 give mean 4, squared deviations 4 + 0 + 4 = 8, 8 / 3 ≈ 2.667, stdev ≈ 1.633. It is
	 * called only after an append, so size is at least 1; on an empty list the divisions would
	 * yield NaN.
	 */
	public void updateDynamic(){
		
		int size= entryList.size();
		int startIndex = 0;
		
		// Sums are int, so they wrap past Integer.MAX_VALUE.
		int sumRst = 0;
		int sumNumConnections = 0;
		int sumPassiveOpen = 0;
		int sumActiveOpen = 0;
		int sumFailedCons=0;
		for(int i= startIndex ; i< size; i++){
			RSTSystemStats rststat = entryList.get(i);
		
			sumRst += rststat.rst;
			sumNumConnections += rststat.numConnections;
			sumPassiveOpen += rststat.passiveOpens;
			sumActiveOpen += rststat.activeOpens;	
			sumFailedCons += rststat.failedConns;
		}
		
		// These locals shadow the fields and feed the second pass; the fields still hold the
		// previous results until the end of the method.
		float averageRst = (float) sumRst/size;
		float averageNumConnections= (float) sumNumConnections/size;
		float averagePassiveOpen = (float) sumPassiveOpen/size;
		float averageActiveOpen=(float) sumActiveOpen/size;
		float averageFailedCons=(float) sumFailedCons/size;
		
		float sqDevSumRst = 0;
		float sqDevSumNumConnections = 0;
		float sqDevSumPassiveOpen = 0;
		float sqDevSumActiveOpen = 0;
		float sqDevSumFailedCons = 0;
		
		for(int i= startIndex ; i< size; i++){
			RSTSystemStats rststat = entryList.get(i);
			
			sqDevSumRst += Math.pow((averageRst - rststat.rst), 2);
			sqDevSumNumConnections += Math.pow( 
					(averageNumConnections - rststat.numConnections), 2);
			sqDevSumPassiveOpen += Math.pow((averagePassiveOpen - rststat.passiveOpens), 2);
			sqDevSumActiveOpen += Math.pow( (averageActiveOpen - rststat.activeOpens), 2);	
			sqDevSumFailedCons += Math.pow( (averageFailedCons - rststat.failedConns), 2);
		}
		
		// Each standard deviation is computed in float and cast back after Math.sqrt, which works
		// in double.
		this.stdevRst = (float) Math.sqrt( sqDevSumRst/size);
		this.stdevNumConnections = (float) Math.sqrt( sqDevSumNumConnections/size);
		this.stdevPassiveOpen = (float) Math.sqrt( sqDevSumPassiveOpen/size);
		this.stdevActiveOpen = (float) Math.sqrt( sqDevSumActiveOpen/size);
		this.stdevFailedCons = (float) Math.sqrt( sqDevSumFailedCons/size);
	
		
		// Assigned directly, so no property change is fired for the new averages.
		this.averageRst = (float) sumRst/size;
		this.averageNumConnections = (float) sumNumConnections/size;
		this.averagePassiveOpen = (float) sumPassiveOpen/size;
		this.averageActiveOpen = (float) sumActiveOpen/size;
		this.averageFailedCons=(float) sumFailedCons/size;
	}

}
