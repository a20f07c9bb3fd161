package edu.melvatix.dasu.timer;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.gudy.azureus2.core3.logging.LogAlert;
import org.gudy.azureus2.core3.logging.Logger;

/**
 * Different messages can be sent from the server to different users
 * This class polls to see if there are new published messages for this users
 * If there are new messages, they are displayed using a pop-up
 * A message can be displayed only once or multiple times.
 */

public class DasuMessageManager implements Runnable
{
	/**
	 * Inner class representing the individual state of a message.
	 */
	public class Message {
	    
	    String text;
	    
	    int timeout;
	    
	    boolean repeatable;
	    
	    String id; 
	    
	    public Message(String id, String text, int timeout,boolean repeatable){
	        
	        this.id = id;
	        this.text = text;
	        this.timeout = timeout;
	        this.repeatable = repeatable;
	        
	    }

	    public boolean isRepeatable() {
	        return repeatable;
	    }    

	    // A message is known by its id, so the buffer holds each id once.
	    @Override
	    public boolean equals(Object o) {
	        return o instanceof Message && id.equals(((Message) o).id);
	    }

	    @Override
	    public int hashCode() {
	        return id.hashCode();
	    }
	}
    //Singleton
    private static DasuMessageManager self = null;
    //Wait x seconds between polls
    private static int pollInterval = DasuConfiguration.getInstance().getMessageManagerInterval();
    
    /**
     * Maps message id to the time it was shown; loaded from persistent data, so logged ids stay
     * suppressed.
     */
    private static LinkedHashMap<String,Long> messageLog = DasuManager.getPersistentDataManager().getMessageLog();
    //Message buffer with new msgs to display
    private static HashSet<Message> messages = new HashSet<Message>();
    
    //Flag indicating if plugin is being stopped
    private Boolean isActive = false; 
    
    public Object halt = new Object();
   
	private boolean terminate = false;
	
    private static boolean DEBUG = false;
	
	private DasuMessageManager(){
		
		isActive = true;
		
	}
	
	/**
	 * Retrieve the class instance
	 * @return DasuMessageManager singleton 
	 */
	public static DasuMessageManager getInstance(){
	    
	    if(self==null)
	        self = new DasuMessageManager();
	    
	    return self;
	    
	}
	
	/**
	 * Add a message to the buffer
	 * @param id
	 * @param msg
	 * @param timeout
	 * @param repeatable
	 */
	public void addMessage(String id,String msg, int timeout,boolean repeatable){
	    
	    // An id already in the log is skipped, so a non-repeatable message is shown once.
	    // Repeatable messages are never logged and are queued again on every poll.
	    synchronized(messageLog){
	        
	        /**
	         * Check if message was already displayed
	         */
	        if(!messageLog.containsKey(id)){
	            
	            // Messages are equal by id, so an id still queued is not queued twice.
	            messages.add(new Message(id,msg,timeout,repeatable));
	            
	            // Wakes the run loop so the message appears without waiting for the poll interval.
	            synchronized(halt){
                    
	                halt.notify();
	                
                }
	           
	        }
	        
	    }

	}
	
	@Override
	public void run() {

	    while(this.isActive){
	        
	        if(DEBUG){
	            
	            System.out.println("DasuMessageManager(): I'm awake!!");
	            
	        }
	        
	        //First check if there are new messages
	        checkMessages();
	        
	        //If there are messages , display them
	        Iterator<Message> iter = messages.iterator();
	        while(iter.hasNext()){
	            
	            Message m = iter.next();
	            // Removed before display, so each queued message is shown at most once.
	            iter.remove();
	            
	            if (DasuConfiguration.getInstance().isEnablePopups()) {
		           
	                //Log
	                Logger.log(new LogAlert(m.repeatable, LogAlert.AT_INFORMATION,
	                        "Dasu Plug-in:\n" + m.text, m.timeout));
	            }
	            // Logged even when popups are disabled, so it will not appear later if popups are
	            // turned on.
	            if(!m.isRepeatable()){
	            	synchronized(messageLog){
	                    messageLog.put(m.id, System.currentTimeMillis());
	                }
	            	// Stops after the first non-repeatable message; the rest stay queued and are
	            	// shown one per pass.
	            	break;
	            }
	        }
	        
	        synchronized(halt){
	            
	            try {
	                if (DEBUG) {
	                    System.out.println("DasuMessageManager(): sleeping for " + pollInterval
                            + " seconds...");
                    }
	                
	                // The interval is in seconds: 30 waits 30000 ms. A stop during the pass skips it.
	                if (!terminate) {
	                    halt.wait(pollInterval * 1000);
	                }
	                
	            } catch (InterruptedException e) {
	            	
	            }
	            
	        }
	        
	        if (terminate) {

                self = null;

                return;
            }
	    }
	    // also when stop() came before the first pass
	    self = null;
	}
	
	/**
	 * This method checks to see if there is a new message for this user
	 */
	public void checkMessages(){ 
	    
	     // 1. Choose a Dasu server at random.
        String url = DasuManager.getInstance().getNewRandomDasuUrl();
        
        // 2. Append the correct file to the URL.
        url += "/dasu/description/message-list.dat";
        
            // 3. Download it.
        Properties props = Main.downloadFromURL(url, 2000);
        
        // null means the download failed; nothing is queued this pass.
        if (props != null) {
            
            String id;
            String msg;
            // Every downloaded message gets timeout 0 and is non-repeatable.
            int timeout = 0;
            boolean repeatable = false;
            
            // A non-String key or value ends processing of the remaining entries for this poll.
            try {
                
                //Go through the properties file, sending one message at a time
                Iterator<Map.Entry<Object,Object>> iter = props.entrySet().iterator();
                
                while(iter.hasNext()){
                    
                    Map.Entry<Object,Object> ent = iter.next();
                    
                    id = (String)ent.getKey();
                    msg = (String)ent.getValue();
                    
                    /**
                     * Currently, all messages have the same properties so this is kind of useless
                     * is this is the case, maybe we should set these parameters as properties in the message list
                     * like id,msg,timeout,repeatable,etc.	
                     */
                    
                    this.addMessage(id, msg, timeout, repeatable);
                    
                    if (DEBUG) {
                        System.out.println("***New Message(): " + id + " msg: \"" + msg + "\" timeout: "
                                + timeout + " repeat?: " + repeatable);
                    }
                    
                }

            } catch (Exception e) {
                if (DEBUG)               
                    System.out.println("DEBUG: " + e.getMessage());
                
            }
        }
	}
	
	/**
	 * Stop thread execution
	 */
	public void stop(){
	    
	    //Call stop
        this.isActive = false;
        
        // terminate is set under the halt lock so the waiting run loop sees it once notified.
        synchronized (this.halt) {
            this.terminate = true;
            this.halt.notify();
        }
   
	}
}
