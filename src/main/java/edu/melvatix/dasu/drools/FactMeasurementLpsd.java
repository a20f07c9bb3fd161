/*
 * Holds the latest DynamicLocalPeerStat sample's scalar values in its own fields, together with
 * window statistics over every entry in the inherited entryList. The constructor and updateAll
 * copy one sample's values across. updateDynamic then derives the mean and population standard
 * deviation of upload rate, download rate, both maximum rates, connected seeds and connected
 * leechers. Getters expose the copies and the statistics, and each setter reports its single
 * change through the inherited pcs with the old and new value. updateDynamicByReflection computes
 * the same statistics but reads the six values by field name. The statistics change only when one
 * of those two methods runs, or through their setters.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.stats.DynamicLocalPeerStat;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Until a sample is copied in, time and the four rates stay at -1, the torrent and connection
 * counts at 0, autoSpeed at false, and all twelve statistics at 0.
 */
public class FactMeasurementLpsd extends FactMeasurement<DynamicLocalPeerStat>{
	// drools data points copied from DynamicLocalPeerStat
	// time recorded
	private long timeRecorded = -1L;
	// upload rate
	private int uploadRate = -1;
	// download rate
	private int downloadRate = -1;
	// max upload rate set in dasu
	private int maxUploadRate = -1;
	// max download rate set in dasu
	private int maxDownloadRate = -1;
	// automatic speed setting
	private boolean autoSpeed = false;
	// number of torrents
	private int numTorrents = 0;
	// number of leeching torrents
	private int numLeechingTorrents = 0;
	// number of seeding torrents
	private int numSeedingTorrents = 0;
	//	number of connected seeds
	public int numConnectedSeeds = 0;
	//	number of connected leechers
	public int numConnectedLeechers = 0;
	
	// average values from the sliding collection
	private Float averageUpload = 0F;
	/**
	 * The averages and deviations are boxed Float, so their getters return objects; the setters
	 * take primitive float and box it on assignment.
	 */
	private Float averageDownload = 0F;
	private Float averageMaxUpload = 0F;
	private Float averageMaxDownload = 0F;
	private Float averageNumConnectedSeeds = 0F;
	private Float averageNumConnectedLeechers = 0F;
	
	// STDEV of values from the sliding collection
	private Float stdevUpload = 0F;
	private Float stdevDownload = 0F;
	private Float stdevMaxUpload = 0F;
	private Float stdevMaxDownload = 0F;
	private Float stdevNumConnectedSeeds = 0F;
	private Float stdevNumConnectedLeechers = 0F;
	
	/**
	 * Copies no sample and adds no entry here, so every field keeps its declared default until
	 * updateAll or the setters run.
	 */
	public FactMeasurementLpsd(){
	}
	
	/**
	 * Copies the sample's scalars and then passes it to addEntry. updateDynamic is not called
	 * here, so the averages and deviations stay 0 until the first updateAll.
	 */
	public FactMeasurementLpsd(DynamicLocalPeerStat lpsd){
		this.timeRecorded = lpsd.timeRecorded;
		this.uploadRate = lpsd.uploadRate;
		this.downloadRate = lpsd.downloadRate;
		this.maxUploadRate = lpsd.maxUploadRate;
		this.maxDownloadRate = lpsd.maxDownloadRate;
		this.autoSpeed = lpsd.autoSpeed;
		this.numTorrents = lpsd.numTorrents;
		this.numLeechingTorrents = lpsd.numLeechingTorrents;
		this.numSeedingTorrents = lpsd.numSeedingTorrents;
		this.numConnectedSeeds = lpsd.numConnectedSeeds;
		this.numConnectedLeechers = lpsd.numConnectedLeechers;
		addEntry(lpsd);
	}
	
	@Override
	public void updateAll(DynamicLocalPeerStat lpsd){
		this.timeRecorded = lpsd.timeRecorded;
		this.uploadRate = lpsd.uploadRate;
		this.downloadRate = lpsd.downloadRate;
		this.maxUploadRate = lpsd.maxUploadRate;
		this.maxDownloadRate = lpsd.maxDownloadRate;
		this.autoSpeed = lpsd.autoSpeed;
		this.numTorrents = lpsd.numTorrents;
		this.numLeechingTorrents = lpsd.numLeechingTorrents;
		this.numSeedingTorrents = lpsd.numSeedingTorrents;
		this.numConnectedSeeds = lpsd.numConnectedSeeds;
		this.numConnectedLeechers = lpsd.numConnectedLeechers;
		updateDynamic();
		// Runs after updateDynamic, so the averages it prints are the freshly computed ones; it
		// prints every entry in the window followed by the download and upload averages.
		if (DEBUG) {
			System.out.println("\nFactMeasurementLpsd");
			for (int i=0;i<entryList.size();i++)
				System.out.println(entryList.get(i).timeRecorded + " downloadRate " + entryList.get(i).downloadRate 
						+" uploadRate: " + entryList.get(i).uploadRate +" maxUploadRate: " + entryList.get(i).maxUploadRate
						+" maxDownloadRate: " + entryList.get(i).maxDownloadRate + " numTorrents: " + entryList.get(i).numTorrents
						+ " numLeechingTorrents: " + entryList.get(i).numLeechingTorrents + " numSeedingTorrents: " + entryList.get(i).numSeedingTorrents
						+ " numConnectedSeeds: " + entryList.get(i).numConnectedSeeds + " numConnectedLeechers: " + entryList.get(i).numConnectedLeechers);
			System.out.println("avgDownloadRate: "+ averageDownload + " avgUploadRate: " + averageUpload);
			System.out.println();
			}
	}
	
	
	public long getTimeRecorded() {
		return timeRecorded;
	}

	public int getUploadRate() {
		return uploadRate;
	}

	public int getDownloadRate() {
		return downloadRate;
	}
	
	public int getMaxUploadRate() {
		return maxUploadRate;
	}
	
	public int getMaxDownloadRate() {
		return maxDownloadRate;
	}
	
	public boolean isAutoSpeed(){
		return autoSpeed;
	}
	
	public int getNumTorrents(){
		return numTorrents;
	}
	
	public int getNumLeechingTorrents(){
		return numLeechingTorrents;
	}
	
	public int getNumSeedingTorrents(){
		return numSeedingTorrents;
	}
	
	public int getNumConnectedSeeds(){
		return numConnectedSeeds;
	}
	
	public int getNumConnectedLeechers(){
		return numConnectedLeechers;
	}

	public Float getAverageUpload() {
		return averageUpload;
	}

	public Float getAverageDownload() {
		return averageDownload;
	}

	public Float getAverageMaxUpload() {
		return averageMaxUpload;
	}

	public Float getAverageMaxDownload() {
		return averageMaxDownload;
	}

	public Float getAverageNumConnectedSeeds() {
		return averageNumConnectedSeeds;
	}

	public Float getAverageNumConnectedLeechers() {
		return averageNumConnectedLeechers;
	}

	public Float getStdevUpload() {
		return stdevUpload;
	}

	public Float getStdevDownload() {
		return stdevDownload;
	}

	public Float getStdevMaxUpload() {
		return stdevMaxUpload;
	}

	public Float getStdevMaxDownload() {
		return stdevMaxDownload;
	}

	public Float getStdevNumConnectedSeeds() {
		return stdevNumConnectedSeeds;
	}

	public Float getStdevNumConnectedLeechers() {
		return stdevNumConnectedLeechers;
	}

	/**
	 * Every setter below saves the old value before assigning, because firePropertyChange needs
	 * both the previous and the new value. Assigning first would send the new value twice. Here
	 * the old long is boxed to Long for that call.
	 */
	public void setTimeRecorded(long timeRecorded) {
		Long temp = this.timeRecorded;
		this.timeRecorded = timeRecorded;
		pcs.firePropertyChange("timeRecorded", temp, timeRecorded);
	}

	public void setUploadRate(int uploadRate) {
		int temp = this.uploadRate;
		this.uploadRate = uploadRate;
		pcs.firePropertyChange("uploadRate", temp, uploadRate);
	}

	public void setDownloadRate(int downloadRate) {
		int temp = this.downloadRate;
		this.downloadRate = downloadRate;
		pcs.firePropertyChange("downloadRate", temp, downloadRate);
	}
	
	public void setMaxUploadRate(int maxUploadRate) {
		int temp = this.maxUploadRate;
		this.maxUploadRate = maxUploadRate;
		pcs.firePropertyChange("maxUploadRate", temp, maxUploadRate);
	}
	
	public void setMaxDownloadRate(int maxDownloadRate) {
		int temp = this.maxDownloadRate;
		this.maxDownloadRate = maxDownloadRate;
		pcs.firePropertyChange("maxDownloadRate", temp, maxDownloadRate);
	}
	
	public void setAutoSpeed(boolean autoSpeed){
		boolean temp = this.autoSpeed;
		this.autoSpeed = autoSpeed;
		pcs.firePropertyChange("autoSpeed", temp, autoSpeed);
	}
	
	public void setNumTorrents(int numTorrents) {
		int temp = this.numTorrents;
		this.numTorrents = numTorrents;
		pcs.firePropertyChange("numTorrents", temp, numTorrents);
	}
	
	public void setNumLeechingTorrents(int numLeechingTorrents) {
		int temp = this.numLeechingTorrents;
		this.numLeechingTorrents = numLeechingTorrents;
		pcs.firePropertyChange("numLeechingTorrents", temp, numLeechingTorrents);
	}
	
	public void setNumSeedingTorrents(int numSeedingTorrents) {
		int temp = this.numSeedingTorrents;
		this.numSeedingTorrents = numSeedingTorrents;
		pcs.firePropertyChange("numSeedingTorrents", temp, numSeedingTorrents);
	}
	
	public void setNumConnectedSeeds(int numConnectedSeeds) {
		int temp = this.numConnectedSeeds;
		this.numConnectedSeeds = numConnectedSeeds;
		pcs.firePropertyChange("numConnectedSeeds", temp, numConnectedSeeds);
	}
	
	public void setNumConnectedLeechers(int numConnectedLeechers) {
		int temp = this.numConnectedLeechers;
		this.numConnectedLeechers = numConnectedLeechers;
		pcs.firePropertyChange("numConnectedLeechers", temp, numConnectedLeechers);
	}

	/**
	 * The average and deviation setters are the only path that reports a change to these
	 * statistics; updateDynamic and updateDynamicByReflection write the fields directly and report
	 * nothing.
	 */
	public void setAverageUpload(float averageUpload) {
		Float temp = this.averageUpload;
		this.averageUpload = averageUpload;
		pcs.firePropertyChange("averageUpload", temp, averageUpload);
	}

	public void setAverageDownload(float averageDownload) {
		Float temp = this.averageDownload;
		this.averageDownload = averageDownload;
		pcs.firePropertyChange("averageDownload", temp, averageDownload);
	}

	public void setAverageMaxUpload(float averageMaxUpload) {
		Float temp = this.averageMaxUpload;
		this.averageMaxUpload = averageMaxUpload;
		pcs.firePropertyChange("averageMaxUpload", temp, averageMaxUpload);
	}

	public void setAverageMaxDownload(float averageMaxDownload) {
		Float temp = this.averageMaxDownload;
		this.averageMaxDownload = averageMaxDownload;
		pcs.firePropertyChange("averageMaxDownload", temp, averageMaxDownload);
	}

	public void setAverageNumConnectedSeeds(float averageNumConnectedSeeds) {
		Float temp = this.averageNumConnectedSeeds;
		this.averageNumConnectedSeeds = averageNumConnectedSeeds;
		pcs.firePropertyChange("averageNumConnectedSeeds", temp, averageNumConnectedSeeds);
	}

	public void setAverageNumConnectedLeechers(float averageNumConnectedLeechers) {
		Float temp = this.averageNumConnectedLeechers;
		this.averageNumConnectedLeechers = averageNumConnectedLeechers;
		pcs.firePropertyChange("averageNumConnectedLeechers", temp, averageNumConnectedLeechers);
	}

	public void setStdevUpload(float stdevUpload) {
		Float temp = this.stdevUpload;
		this.stdevUpload = stdevUpload;
		pcs.firePropertyChange("stdevUpload", temp, stdevUpload);
	}

	public void setStdevDownload(float stdevDownload) {
		Float temp = this.stdevDownload;
		this.stdevDownload = stdevDownload;
		pcs.firePropertyChange("stdevDownload", temp, stdevDownload);
	}

	public void setStdevMaxUpload(float stdevMaxUpload) {
		Float temp = this.stdevMaxUpload;
		this.stdevMaxUpload = stdevMaxUpload;
		pcs.firePropertyChange("stdevMaxUpload", temp, stdevMaxUpload);
	}

	public void setStdevMaxDownload(float stdevMaxDownload) {
		Float temp = this.stdevMaxDownload;
		this.stdevMaxDownload = stdevMaxDownload;
		pcs.firePropertyChange("stdevMaxDownload", temp, stdevMaxDownload);
	}

	public void setStdevNumConnectedSeeds(float stdevNumConnectedSeeds) {
		Float temp = this.stdevNumConnectedSeeds;
		this.stdevNumConnectedSeeds = stdevNumConnectedSeeds;
		pcs.firePropertyChange("stdevNumConnectedSeeds", temp, stdevNumConnectedSeeds);
	}

	public void setStdevNumConnectedLeechers(float stdevNumConnectedLeechers) {
		Float temp = this.stdevNumConnectedLeechers;
		this.stdevNumConnectedLeechers = stdevNumConnectedLeechers;
		pcs.firePropertyChange("stdevNumConnectedLeechers", temp, stdevNumConnectedLeechers);
	}
    
    /**
     * Computes the same means and population deviations as updateDynamic, but reads each value
     * through reflection by the names collected below. It throws the reflection exceptions instead
     * of catching them, so any failure in a lookup or a read reaches the caller before any
     * statistic field is changed.
     */
    public void updateDynamicByReflection() throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
    	// Each name is both a field name looked up on the entry's class and the key used in the
    	// three maps below. The final assignments pick results out by these same strings, so
    	// renaming a field on DynamicLocalPeerStat means changing both places.
    	HashSet<String> slidingWindowVars = new HashSet<String>();
    	HashMap<String, Integer> sumVars = new HashMap<String, Integer>();
    	HashMap<String, Float> averageVars = new HashMap<String, Float>();
    	HashMap<String, Float> sqDevVars = new HashMap<String, Float>();
    	slidingWindowVars.add("uploadRate");
    	slidingWindowVars.add("downloadRate");
    	slidingWindowVars.add("maxUploadRate");
    	slidingWindowVars.add("maxDownloadRate");
    	slidingWindowVars.add("numConnectedSeeds");
    	slidingWindowVars.add("numConnectedLeechers");

        // With an empty window, size is 0, and both the divisions for the mean and those for the
        // deviation produce NaN for every statistic.
        int size = entryList.size();
        int startIndex = 0;
        
        // initialize the averageVars and sqDevVars, sumVars
        for (String varName : slidingWindowVars){
        	sumVars.put(varName, 0);
        	averageVars.put(varName, 0F);
        	sqDevVars.put(varName, 0F);
        }

        // calculate the sum of the variables
        for (int i=startIndex; i<size;i++){
        	DynamicLocalPeerStat lpsd = entryList.get(i);
        	for (String varName : slidingWindowVars){
        		// getField finds only public fields, so each name must be a public field of the
        		// entry's runtime class, or NoSuchFieldException is thrown. getInt also requires a
        		// type that widens to int.
        		Field field = lpsd.getClass().getField(varName);
            	sumVars.put(varName, sumVars.get(varName) + field.getInt(lpsd));
        	}
        }    
        
        // calculate the mean of the variables
        for (String varName : slidingWindowVars){
        	// The sum is cast to float before dividing, so the mean keeps its fraction: a sum of 7
        	// over 2 entries gives 3.5, not 3.
        	averageVars.put(varName, (float)sumVars.get(varName) /size);
        }
        
        // calculate the standard deviation of the variables
        for (int i=startIndex; i<size;i++){
        	DynamicLocalPeerStat lpsd = entryList.get(i);   
        	for (String varName : slidingWindowVars){
        		Field field = lpsd.getClass().getField(varName);
            	sumVars.put(varName, sumVars.get(varName) + field.getInt(lpsd));
            	// Squared deviations can only be summed once every mean is known, which is why a
            	// second pass over the entries is needed.
            	sqDevVars.put(varName, (float) (sqDevVars.get(varName) 
    					+ Math.pow( averageVars.get(varName) - field.getInt(lpsd), 2) ));
        	}
        }    
        
        // Dividing by size, not size minus one, gives the population deviation, the same formula
        // as updateDynamic.
        stdevUpload = (float) Math.sqrt(sqDevVars.get("uploadRate") / size);
        stdevDownload = (float) Math.sqrt(sqDevVars.get("downloadRate") / size);
        stdevMaxUpload = (float) Math.sqrt(sqDevVars.get("maxUploadRate") / size);
        stdevMaxDownload = (float) Math.sqrt(sqDevVars.get("maxDownloadRate") / size);
        stdevNumConnectedSeeds = (float) Math.sqrt(sqDevVars.get("numConnectedSeeds") / size);
        stdevNumConnectedLeechers = (float) Math.sqrt(sqDevVars.get("numConnectedLeechers") / size);
        averageUpload = averageVars.get("uploadRate");
        averageDownload = averageVars.get("downloadRate");
        averageMaxUpload = averageVars.get("maxUploadRate");
        averageMaxDownload = averageVars.get("maxDownloadRate");
        averageNumConnectedSeeds = averageVars.get("numConnectedSeeds");
        averageNumConnectedLeechers = averageVars.get("numConnectedLeechers");       
        
    }   
    
    /**
     * Recomputes all six means and deviations from scratch over every entry in entryList on each
     * call. It reads the fields directly and makes two passes: one to sum the values and one to
     * sum the squared distances from the mean.
     */
    public void updateDynamic(){
        int size = entryList.size();
        int startIndex = 0;
        int upload = 0;
        int download = 0;
        int maxUpload = 0;
        int maxDownload = 0;
        int numConnectedSeeds = 0;
        int numConnectedLeechers = 0;
    	
        
        // The sums are plain int totals over the whole window, starting at index 0, so every entry
        // currently held is weighted equally.
        for (int i=startIndex; i<size;i++){
        	DynamicLocalPeerStat lpsd = entryList.get(i);
        	upload += lpsd.uploadRate;
        	download += lpsd.downloadRate;
        	maxUpload += lpsd.maxUploadRate;
        	maxDownload += lpsd.maxDownloadRate;
        	numConnectedSeeds += lpsd.numConnectedSeeds;
        	numConnectedLeechers += lpsd.numConnectedLeechers;
        }        
        // The float cast happens before the division; without it, integer division would drop the
        // fraction of each mean.
        float averageUpload = (float)upload / size;
        float averageDownload = (float)download / size;   
        float averageMaxUpload = (float)maxUpload / size;
        float averageMaxDownload = (float)maxDownload / size; 
        float averageNumConnectedSeeds = (float)numConnectedSeeds / size;
        float averageNumConnectedLeechers = (float)numConnectedLeechers / size;
        
        float sqDevUpload = 0;
        float sqDevDownload = 0;
        float sqDevMaxUpload = 0;
        float sqDevMaxDownload = 0; 
        float sqDevNumConnectedSeeds = 0;
        float sqDevNumConnectedLeechers = 0;
        
        // Example with upload rates 10, 20 and 30: the mean is 20, the squared deviations are 100,
        // 0 and 100, and their sum is 200.
        for (int i=startIndex; i<size;i++){
        	DynamicLocalPeerStat lpsd = entryList.get(i);   
        	sqDevUpload += Math.pow( averageUpload - lpsd.uploadRate, 2);
        	sqDevDownload += Math.pow( averageDownload - lpsd.downloadRate, 2);
        	sqDevMaxUpload += Math.pow( averageMaxUpload - lpsd.maxUploadRate, 2);
        	sqDevMaxDownload += Math.pow( averageMaxDownload - lpsd.maxDownloadRate, 2);
        	sqDevNumConnectedSeeds += Math.pow( averageNumConnectedSeeds - lpsd.numConnectedSeeds, 2);
        	sqDevNumConnectedLeechers += Math.pow( averageNumConnectedLeechers - lpsd.numConnectedLeechers, 2);
        }
        
        // Continuing that example, 200 divided by 3 is about 66.67, and its square root gives
        // stdevUpload of about 8.165.
        stdevUpload = (float) Math.sqrt(sqDevUpload / size);
        stdevDownload = (float) Math.sqrt(sqDevDownload / size);
        stdevMaxUpload = (float) Math.sqrt(sqDevMaxUpload / size);
        stdevMaxDownload = (float) Math.sqrt(sqDevMaxDownload / size);
        stdevNumConnectedSeeds = (float) Math.sqrt(sqDevNumConnectedSeeds / size);
        stdevNumConnectedLeechers = (float) Math.sqrt(sqDevNumConnectedLeechers / size);
        // The local averages have the same names as the fields, so this. is needed to store them.
        // These direct writes, like the deviation writes above, report no property change to pcs.
        this.averageUpload = averageUpload;
        this.averageDownload = averageDownload;
        this.averageMaxUpload = averageMaxUpload;
        this.averageMaxDownload = averageMaxDownload;
        this.averageNumConnectedSeeds = averageNumConnectedSeeds;
        this.averageNumConnectedLeechers = averageNumConnectedLeechers;
        
    }
	
} // end of class FactMeasurementLpsd
