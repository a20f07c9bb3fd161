package edu.melvatix.dasu.timer;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.drools.FactFireAction;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.measurement.CronjobType;
import edu.melvatix.dasu.measurement.SourceType;
import edu.melvatix.dasu.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This class manages the "cron" of do not interfere.
 * The cron type jobs are executed by this class based on each cron job's
 * configuration. The execution of a specific command triggers firing a 
 * fact to the Rule Engine which takes the corresponding action and inference
 * rules.
 */

public class DasuCronScheduler implements Runnable {

	/**
	 * Cleared when the run loop ends after stop(), so a later getInstance() builds a fresh
	 * scheduler.
	 */
	private static DasuCronScheduler self = null; //singleton

	/**
	 * Current rule engine timer granularity
	 */
	private static int schedulerInterval = DasuConfiguration.getInstance()
			.getSchedulerInterval();

    /**
     * Memory holding any of the commands that must be executed.
     * Since the cron job is persistent, this also loaded
     */
    private static Hashtable<String, CronjobEntry> schedule = 
    												DasuManager.
    											getPersistentDataManager().
                                                getCronjobSchedule();

    /**
     * Flag if the plugin is stopping and we need to kill this thread.
     */
    private Boolean isActive = false;
    
    /**
     * Monitor the run loop sleeps on between passes; stop() notifies it so the thread wakes
     * without waiting out the whole interval.
     */
    public Object halt = new Object();
    
	private boolean terminate = false;
    
    private static boolean DEBUG = false;

    /**
     *  Private Constructor
     *  Singleton
     */
    private DasuCronScheduler() {
        isActive = true;
    }

    /**
     * Return instance of the runnable
     * @return DasuCronScheduler instance
     */
    public static DasuCronScheduler getInstance() {
        if (self == null) {
            self = new DasuCronScheduler();
        }
        return self;
    }

    /**
     * Set all schedule entries to inactive (need to be refreshed)
     */
    private void initialize() {
        // Entries loaded from persistent data start inactive and are launched only after
        // registerCronJob re-activates them.
        if (schedule != null) {
        	
            Iterator<Map.Entry<String, CronjobEntry>> iter = schedule.entrySet().iterator();
            
            while (iter.hasNext()) {
            	
                Map.Entry<String, CronjobEntry> ent = iter.next();
                ent.getValue().setActive(false);
            }
        }
    }

    /**
     * Registers a cron job. A known job equal to the stored one is
     * re-activated, otherwise the stored entry is replaced.
     * @param cronJob
     */
    public void registerCronJob(CronjobEntry cronJob){
    	
    	//Already known cronjob
    	if(schedule.containsKey(cronJob.getId())){
    		//Retrieve if it is the SAME object, if it is, set it as active
    		if(schedule.get(cronJob.getId()).equals(cronJob)){
    			
    			// Keeps the stored object, with its recorded last-execution time, instead of the
    			// caller's equal copy.
    			CronjobEntry cEntry = schedule.get(cronJob.getId());
    			cEntry.setActive(true);
    			schedule.put(cEntry.getId(), cEntry);
    			
    		}else{
    			//Replace entry
    			schedule.put(cronJob.getId(), cronJob);
    		}
    		
    	}else{
    		//Fresh new entry
    		schedule.put(cronJob.getId(), cronJob);
    		
    	}
    }
    
    /**
     * Calculate the time in between two dates in the given units
     * @param a
     * @param b
     * @param units
     * @return
     */
    private long getDifference(Calendar a, Calendar b, TimeUnit units) {
        // TimeUnit.convert truncates toward zero: 59 minutes apart gives 0 HOURS, so the hourly
        // check needs a full 60 minutes. The result is negative if the last execution is later
        // than now.
        return units.convert(b.getTimeInMillis() - a.getTimeInMillis(),
                TimeUnit.MILLISECONDS);
    }
    
    @Override
    public void run() {
    	
    	// Runs once before the loop, so only jobs registered again after startup are considered.
    	initialize();
    	
    	//Keep on running
    	while (isActive) {
            
    		if (DEBUG) {
                System.out.println("DasuCronScheduler(): I'm awake!!");
            }

            //Retrieve the cronjobs, from a copy, as other threads register jobs meanwhile
            for (Map.Entry<String,CronjobEntry> entry : new ArrayList<Map.Entry<String,CronjobEntry>>(schedule.entrySet())) {

            	CronjobEntry job = entry.getValue();

                if (DEBUG) {
                	
                    System.out.println(job.toString());
                }
                
                if (job.isActive()) {
                	
                    boolean launchTest = false;
                    // This offset-adjusted time is also what gets stored as the last-executed
                    // time, so the differences below compare readings of the same clock.
                    long currTime = Util.currentGMTTime() + Util.dasuTimeOffset;
                    Calendar currCal = Calendar.getInstance();
                    Calendar lastCal = Calendar.getInstance();
                    currCal.setTime(new Date(currTime));
                    // A job whose last execution lies more than one period back is launched on the
                    // first pass it is seen.
                    lastCal.setTime(new Date(job.getLastExecuted()));

                    /**
                     * Depending on the frequency of the cronjob we need to check
                     * different conditions to launch the test
                     */

                    switch (job.getCronjobType()) {
                    
	                    case ONCE_PER_HOUR:
	                        
	                        if (getDifference(lastCal, currCal,
	                                                TimeUnit.HOURS) >= 1) {
	                            launchTest = true;
	                        }
	                        break;
	                        
	                    case ONCE_PER_DAY:
	                    	
	                    	if (getDifference(lastCal, currCal,
				                        TimeUnit.DAYS) >= 1) {
				                launchTest = true;
				            }
				            break;
				            
	                    case ONCE_PER_WEEK:
	                        
	                        if (getDifference(lastCal, currCal,
	                                                TimeUnit.DAYS) >= 7) {
	                            launchTest = true;
	                        }
	                        break;
	                        
	                    case ONCE_PER_MONTH:
	                        
	                        // Counts calendar month boundaries, not elapsed time. From month 11 of
	                        // year Y to month 0 of Y+1 gives 1*12 + 0 - 11 = 1 even if only a day
	                        // has passed.
	                        if ((currCal.get(Calendar.YEAR) - lastCal.get(Calendar.YEAR)) * 12
	                                + currCal.get(Calendar.MONTH) - lastCal.get(Calendar.MONTH) >= 1) {
				                launchTest = true;
				            }
				            break;
	                        
	                    case TWICE_PER_HOUR:
	                        
	                        if (getDifference(lastCal, currCal,
	                                                TimeUnit.MINUTES) >= 30) {
	                            launchTest = true;
	                        }
	                        break;
	                        
	                    case TWICE_PER_DAY:
	                        
	                        if (getDifference(lastCal, currCal,
	                                                TimeUnit.HOURS) >= 12) {
	                            launchTest = true;
	                        }
	                        break;
	                        
	                    case TWICE_PER_WEEK:
	                        
	                        // 84 hours is half of a 168-hour week.
	                        if (getDifference(lastCal, currCal, TimeUnit.HOURS) >= 84) {
	                            launchTest = true;
	                        }
	                        break;
	                        
	                    case TWICE_PER_MONTH:
	                        
	                        // Fixed 15 days, independent of month length.
	                        if (getDifference(lastCal, currCal, TimeUnit.DAYS) >= 15) {
	                            launchTest = true;
	                        }
	                        break;
	                        
	                    default:
	                        
	                        // Other types fire in the wall-clock slots listed in getHours() and
	                        // getDays(), read in the JVM default time zone. DAY_OF_WEEK uses
	                        // Calendar numbering, with Sunday as 1. A new hour or weekday, or a
	                        // full day, is required since the last run, so a job fires at most
	                        // once per matching hour.
	                        if (job.getHours().contains(currCal.get(Calendar.HOUR_OF_DAY)) && 
	                        		job.getDays().contains(currCal.get(Calendar.DAY_OF_WEEK)) 
	                        && (currCal.get(Calendar.HOUR_OF_DAY) != lastCal.get(Calendar.HOUR_OF_DAY)
	                                    || currCal.get(Calendar.DAY_OF_WEEK) 
	                                 	!= lastCal.get(Calendar.DAY_OF_WEEK)
	                                    || getDifference(lastCal, currCal, TimeUnit.DAYS) >= 1)) 
	                        	{
	                            launchTest = true;
	                        }
	                        break;
                    }
                    
                    if (launchTest) {
                    	
                    	if(DEBUG){
                    		System.out.println("Launch Cronb Job: " + job.getCommandToExecute());
                    	}
                    	
                        //Update timestamp
                        job.setLastExecuted(currTime);
                        // The job only fires a fact; the rule engine carries out the command.
                        AMCoordinatorV2.
                        assertToEngine(SourceType.RE, new FactFireAction(job.getId(),
                                job.getCommandToExecute()));
                        
                        
                    } else {
                    	
                    	if(DEBUG){
	                        System.out
	                                .println("Job already executed, wait for next occurence "
	                                        + job.getCommandToExecute());
                    	}
                    }
                }
            }

            // wait returns early when stop() notifies, and is skipped when stop() came during the
            // pass. An interrupt is swallowed and the loop carries on.
            synchronized (halt) {

                try {

                    // The interval is in seconds: 60 waits 60000 ms.
                    if (!terminate) {
                        halt.wait(schedulerInterval * 1000);
                    }

                } catch (InterruptedException e) {
                }

            }

            // Checked only after the wait, so a stop during a pass takes effect once that pass has
            // finished.
            if (terminate) {

                self = null;
                return;
            }


        }
        // also when stop() came before the first pass
        self = null;

    }

    /**
     * Kill this thread
     */
    public void stop() {

        // terminate is set under the halt lock so the waiting thread sees it when the notify wakes
        // it.
        isActive = false;

        synchronized (halt) {

        	terminate = true;
            halt.notify();

        }
    }
    
}
