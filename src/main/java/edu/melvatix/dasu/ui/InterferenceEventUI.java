package edu.melvatix.dasu.ui;

import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.stats.DownloadStatsDynamic;
import edu.melvatix.dasu.stats.DynamicLocalPeerStat;
import edu.melvatix.dasu.stats.RSTStat;
import edu.melvatix.dasu.stats.RSTSystemStats;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Builds one activity-tab entry: a header text plus description objects (line lists, full-width
 * rows, plots). It is displayed only if no step counted an error.
 */
public class InterferenceEventUI implements Serializable{
	
	private int errors = 0;
	private HVLogEntry interferenceEntry = null;
	private ArrayList<Object> msgList = null;
	private static boolean DEBUG = true;
	
	/**
	 * Initilization of an entry for the activity display
	 * specifying the id of the torrent that is related to the event/message
	 * @param interfEventDesc
	 * @param did
	 */
	public InterferenceEventUI(String interfEventDesc, long did){
		
		this.interferenceEntry = new HVLogEntry();
		msgList = new ArrayList<Object>();
	
		this.interferenceEntry.setDescriptionObjects(msgList);
			
		long time = System.currentTimeMillis();
	
		// An unknown did still builds the entry but counts an error, so drawUI will not display
		// it.
		if(DasuManager.didFactMap.containsKey(did)){
			// For example "Slowed" with download name X becomes "Slowed, (torrent: X)".
			interfEventDesc = interfEventDesc.concat(", (torrent: " + 
											DasuManager.didFactMap.get(did).getDownloadName() + ")");
		
		}else{
			//torrent doesnt exist
			errors++;
			
			if(DEBUG){
				System.out.println("InterferenceEventUI: " + did + " does not exist!"
									+ " size: " + DasuManager.didFactMap.size());
				
			}
				
		}
	
		this.interferenceEntry.setTime(time);
		this.interferenceEntry.setType(interfEventDesc);

	}
	
	/**
	 * Inits the entry for the activity view
	 * @param interfEventDesc
	 */
	
	public InterferenceEventUI(String interfEventDesc){
		
		this.interferenceEntry = new HVLogEntry();
		msgList = new ArrayList<Object>();
	
		this.interferenceEntry.setDescriptionObjects(msgList);
			
		long time = System.currentTimeMillis();
		this.interferenceEntry.setTime(time);
		this.interferenceEntry.setType(interfEventDesc);

	}
	
	public HVLogEntry getHVLogEntry(){
		return this.interferenceEntry;
	}
	
	
	/**
	 * Adds a textbox to the entry description
	 * @param line to be displayed in the textbox
	 */
	public void addDescriptionLine(String line){
		
		// Each call adds a separate textbox holding one line.
		ArrayList<String> description = new ArrayList<String>();
		description.add(line);
		msgList.add(description);
	}
	
	
	
	
	/**
	 * Adds a textbox with several lines
	 * @param list of strings to be displayed in the textbox
	 */
	public void addDescriptionLine(String[] list){
		// Copied into an ArrayList so the box has the same type as the single-line form.
		msgList.add(new ArrayList<String>(Arrays.asList(list)));
	}
	
	/**
	 * Adds a fullscreen textbox to the entry description
	 * @param line to be displayed in the textbox
	 */
	public void addFullScreenDescriptionLine(String line){
		HVRow row = new HVRow(line);
		msgList.add(row);
	}
	
	/**
	 * Adds an HVPlot type 
	 * @param type of the plot (object to retrieve)
	 * @param field of the plot
	 * @param title
	 * @param xLabel
	 * @param yLabel
	 */
	public void addPlot(String type, String field, String title,
			String xLabel, String yLabel){
		// A null plot means no data points or no such field; counting it as an error suppresses
		// the whole entry.
		HVPlot plot = drawPlot(type, field, title, xLabel, yLabel);
		if(plot != null)
			msgList.add(plot);
		else
			errors++;
	}
	
	/**
	 * Specific Plot for a specific did
	 * @param did
	 */
	public void addPlot(String type, Long did, String field, String title,
			String xLabel, String yLabel){
		
		HVPlot plot = drawPlot(type, did, field, title, xLabel, yLabel);
		if(plot != null)
			msgList.add(plot);
		else{
			
			if(DEBUG){
				System.out.println("addPlot: " + did + " does not exist!");
			}
			
			errors++;
			
		}
		
		
	}
	
	/**
	 * Adding an entry to the activity tab
	 */
	public void drawUI(){
		
		// Errors are never reset, so one failed step blocks display even after clearDescription.
		if(errors == 0){
			interferenceEntry.setDescriptionObjects(msgList);
			DasuView.getInstance().addNewInterferenceEntry(interferenceEntry);
		}else{
			System.out.println("InterferenceDrawUI: There has been an error!!");
		}
	}
	
	private HVPlot drawPlot(String type, Long did, String field, String title,
			String xLabel, String yLabel) {

		ArrayList<Pair<Long, Float>> dataValues = new ArrayList<Pair<Long, Float>>();
		try {

			// /////////////// Retrieve value from facts based on type and field
			// to plot///////////////

			if(type.equals("DownloadStatsDynamic") ){
					
					if(DasuManager.didFactMap.containsKey(did)){
						
						
						Iterator iter = DasuManager.didFactMap.get(did)
							.entryLog.iterator();
	
						if (DEBUG)
							System.out.println("didFact plot");
	
						while (iter.hasNext()) {
	
							DownloadStatsDynamic entry = 
										(DownloadStatsDynamic) iter.next();
	
							Long timeRecorded = entry.timeRecorded;
							// getField finds only public fields. The value must be an Integer; any
							// other type throws ClassCastException, which is not caught here.
							float val = ((Integer) entry.getClass()
												.getField(field).get(entry)).floatValue();
							// The x value is shifted by dasuTimeOffset, the same offset the
							// scheduler adds to its clock.
							dataValues.add(new Pair<Long, Float>(timeRecorded
												+ Util.dasuTimeOffset, val));
	
							if (DEBUG)
								System.out.println(timeRecorded + " " + val);
	
						}
					
					}

			 }else if(type.equals("RSTStat")){
				
				
				if(DasuManager.rstFactMap.containsKey(did)){
					
					Iterator iter = DasuManager.rstFactMap.get(did)
						.entryLog.iterator();
	
					if (DEBUG)
						System.out.println("rstFact plot");
	
					while (iter.hasNext()) {
	
						RSTStat entry = (RSTStat) iter.next();
						
						Long timeRecorded = entry.timeRecorded;
	
						float val = ((Integer) entry.getClass().
										getField(field).get(entry)).floatValue();
						dataValues.add(new Pair<Long, Float>(timeRecorded
												+ Util.dasuTimeOffset, val));
		
						if (DEBUG)
							System.out.println(timeRecorded + " " + val);
	
					}
				
				}
				
			}
			
			
		} catch (SecurityException e) {
			
			e.printStackTrace();
			
		} catch (NoSuchFieldException e) {
			
			e.printStackTrace();
			
		} catch (IllegalArgumentException e) {
			
			e.printStackTrace();
			
		} catch (IllegalAccessException e) {
			
			e.printStackTrace();
			
		}

		// An unknown type, unknown did or empty log gives null, which addPlot counts as an error.
		if (dataValues.size()>0) {
			
			HVPlot plot = new HVPlot(dataValues, title, xLabel, yLabel);
			System.out.println(dataValues);
			return plot;
		
		}else{
			
			return null;
	
		}

	}

	private HVPlot drawPlot(String type, String field, String title,
			String xLabel, String yLabel) {

		try {

			Iterator iter = null;
			ArrayList<Pair<Long, Float>> dataValues = new ArrayList<Pair<Long, Float>>();
			
			if (type.equals("RSTSystemStats")) {
				iter = DasuManager.systemFact.entryLog.iterator();
						
				if (DEBUG)
					System.out.println("RSTSystemStats PLOT");
				
				while (iter.hasNext()) {
					
					RSTSystemStats entry = (RSTSystemStats) iter.next();
					Long timeRecorded = entry.timeRecorded;
							
					float val = ((Integer) entry.getClass().
										getField(field).get(entry)).floatValue();
					dataValues.add(new Pair<Long, Float>(timeRecorded
									+ Util.dasuTimeOffset, val));
							
					if (DEBUG)
						System.out.println(timeRecorded + " " + val);
			
				}
						
			} else if (type.equals("DynamicLocalPeerStat")) {
				iter = DasuManager.localPeerFact.entryLog.iterator();

				while (iter.hasNext()) {

					DynamicLocalPeerStat entry = (DynamicLocalPeerStat) iter.next();

					Long timeRecorded = entry.timeRecorded;

					Float val = 0f;

					// Local peer fields may be Integer or Float; any other type throws
					// ClassCastException.
					if (entry.getClass().getField(field).get(entry) instanceof Integer) {

						val = ((Integer) entry.getClass()
								.getField(field).get(entry)).floatValue();
					} else {

						val = (Float) entry.getClass().getField(field).get(entry);

					}

					dataValues.add(new Pair<Long, Float>(timeRecorded
							+ Util.dasuTimeOffset, val));

				}
			}
			
			if(dataValues.size()>0){
				HVPlot plot = new HVPlot(dataValues, title, xLabel, yLabel);
				
				return plot;
				
			}else{
				
				return null;
				
			}
			
		} catch (SecurityException e) {
			
			e.printStackTrace();
			
		} catch (NoSuchFieldException e) {
			
			e.printStackTrace();
			
		} catch (IllegalArgumentException e) {
			
			e.printStackTrace();
			
		} catch (IllegalAccessException e) {
			
			e.printStackTrace();
			
		}

		// After a reflection failure null is returned, which addPlot counts as an error.
		return null;

	}
	
	/**
	 * Cleans entry description 
	 * If re-drawing the entire UI (ex: percentage updated)
	 */
	public void clearDescription(){
		// Empties the entry's description list so it can be rebuilt, for example when a percentage
		// changes.
		this.interferenceEntry.getDescriptionObjects().clear();
	}
	
	/**
	 * Change status of the interference message
	 * @param status of the event
	 */
	public void setStatus(String status){
		interferenceEntry.setStatus(status);
		// Changing the status also moves the entry time to now, as setProgress does.
		this.setTime(System.currentTimeMillis());
	}
	
	public String getStatus(){
		return interferenceEntry.getStatus();
	}
	
	/**
	 * Specify the time the event ocurred
	 * @param time in Long
	 */
	public void setTime(Long time){
		interferenceEntry.setTime(time);
	}
	
	/**
	 * Retrieves the time the event ocurred
	 * @return time in Long
	 */
	public Long getTime(){
		return this.interferenceEntry.getTime();
	}
	
	/**
	 * Sets the progress of the event
	 * @param progress
	 */
	public void setProgress(String progress){
		interferenceEntry.setProgress(progress);
		this.setTime(System.currentTimeMillis());
	}
	
	public String getProgress(){
		return interferenceEntry.getProgress();
	}
}
