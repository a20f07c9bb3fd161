/*
 * Hooks Dasu into the Vuze client as an unloadable plug-in and tracks each download's state.
 * initialize wraps the client interface in pi_az and registers listeners for downloads, the RST
 * packet monitor, config toggles, the SWT view and the log view. It then defers the real startup
 * to the initializationComplete callback. That callback fetches a time offset, builds the list of
 * properties locations, calls loadProperties, may start DasuManager and StatManager, and only then
 * sets initialized. unload does nothing until that flag is set, then removes the same listeners
 * and destroys the timers and models.
 */
package edu.melvatix.dasu;

import com.azureus.plugins.aznetmon.main.RSTPacketCountPerformer;
import com.azureus.plugins.aznetmon.main.RSTPacketStats;

import edu.melvatix.dasu.download.DownloadObserver;
import edu.melvatix.dasu.stats.StatManager;
import edu.melvatix.dasu.time.SntpClient;
import edu.melvatix.dasu.ui.DasuView;
import edu.melvatix.dasu.util.AzPluginInterface;
import edu.melvatix.dasu.util.PluginInterface;
import edu.melvatix.dasu.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import org.gudy.azureus2.core3.logging.LogAlert;
import org.gudy.azureus2.core3.logging.Logger;
import org.gudy.azureus2.core3.util.Debug;
import org.gudy.azureus2.plugins.PluginException;
import org.gudy.azureus2.plugins.PluginListener;
import org.gudy.azureus2.plugins.UnloadablePlugin;
import org.gudy.azureus2.plugins.clientid.ClientIDManager;
import org.gudy.azureus2.plugins.config.ConfigParameter;
import org.gudy.azureus2.plugins.config.ConfigParameterListener;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadListener;
import org.gudy.azureus2.plugins.download.DownloadManager;
import org.gudy.azureus2.plugins.download.DownloadManagerListener;
import org.gudy.azureus2.plugins.logging.LoggerChannel;
import org.gudy.azureus2.plugins.logging.LoggerChannelListener;
import org.gudy.azureus2.plugins.ui.UIInstance;
import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.ui.UIManagerListener;
import org.gudy.azureus2.plugins.ui.config.BooleanParameter;
import org.gudy.azureus2.plugins.ui.model.BasicPluginConfigModel;
import org.gudy.azureus2.plugins.ui.model.BasicPluginViewModel;
import org.gudy.azureus2.plugins.utils.UTTimer;
import org.gudy.azureus2.plugins.utils.Utilities;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloader;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloaderException;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloaderFactory;
import org.gudy.azureus2.pluginsimpl.local.utils.resourcedownloader.ResourceDownloaderFactoryImpl;
import org.gudy.azureus2.ui.swt.plugins.UISWTInstance;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEventListener;

/**
 * Entry point of Dasu for Vuze. This does basic initialization and loads the
 * properties file before starting.
 */
public class Main extends MainGeneric implements UnloadablePlugin, DownloadListener {
    
    /**
     * Static and set only by UIAttached; UIDetached clears it, so unload removes the Dasu view
     * only while an SWT UI is still attached.
     */
    private static UISWTInstance swtInstance = null;
    private UISWTViewEventListener myView = null;

    /**
     * Assigned once in initialize; isRunning and getPluginInterface read it, so both report the
     * plug-in as running from that point on.
     */
    private static PluginInterface pi_az = null;
    
    private DownloadManager dm;
    private ClientIDManager cidm;
    Utilities ut;
    private BasicPluginViewModel model;
    private static LoggerChannel log;
    /**
     * Collects a file URL for each resource that writeAndLoadFile copied to disk without an
     * IOException.
     */
    private ArrayList<URL> urls = new ArrayList<URL>();
    private UTTimer torrentCheckTimer;

    private UIManagerListener uiListener;
    private BasicPluginConfigModel config_model;
    private LoggerChannelListener logListener;
    private DownloadManagerListener dldListener;
    private PluginListener pluginListener;
    private PluginListener initializationCompleteListener;

    private BooleanParameter enableStatsParam;
    private BooleanParameter enableDasuParam;
    private BooleanParameter enablePopupsParam;
    /**
     * Set true only as the last step of initializationComplete and reset by unload, so teardown
     * runs at most once for each completed startup.
     */
    private boolean initialized = false;
    /**
     * Shared by downloadFromURL, which is static and so cannot use instance state.
     */
    private static ResourceDownloaderFactory rd_factory = ResourceDownloaderFactoryImpl.getSingleton();
    /**
     * Holds one observer for each download last seen downloading or seeding; stateChanged and
     * initialize add entries and stateChanged removes them.
     */
    private HashMap<Download, DownloadObserver> dlObservers = new HashMap<Download, DownloadObserver>();
	
	// set once the client has finished initializing
	private static boolean canCheckPlugins = false;
    protected static RSTPacketCountPerformer perf;
    private UTTimer utTimer;
    
    /**
     * Order matters: loadProperties reads only the first location whose file exists, so the
     * plug-in folder takes precedence over the home folder.
     */
    static private ArrayList<String> propertiesLocations = new ArrayList<String>();

    private static Main self;
    
    public void initialize(org.gudy.azureus2.plugins.PluginInterface pluginInterface) throws PluginException {
        startUp();
        setType("Azureus");
        // The rest of the plug-in works through the project's PluginInterface, so the client's
        // interface is wrapped before anything else uses pi_az.
        pi_az = new AzPluginInterface();
        ((AzPluginInterface)pi_az).setPluginInterface(pluginInterface);
        
        cidm = pi_az.getClientIDManager();
        ut = pi_az.getUtilities();

        log = pi_az.getLogger().getChannel("Dasu");
        
        //register download listeners first
        dldListener = new DownloadManagerListener() {
            public void downloadAdded(Download download) {
                // Attaching Main here means that later state changes of a new download reach
                // stateChanged, which creates its observer.
                download.addListener(Main.this);
            }
            public void downloadRemoved(Download download) {
                download.removeListener(Main.this);
            }
        };
        // The listener is registered before the scan below, so downloads added after this point
        // are still picked up.
        pi_az.getDownloadManager().addListener(dldListener);
        
        //check for currently existing downloads since we just attached our listener
        dm = pi_az.getDownloadManager();
        if(dm != null) {
            for(Download download : dm.getDownloads()) {
                // Inactive downloads get the state listener and wait for stateChanged; downloads
                // already downloading or seeding get an observer right away, and containsKey stops
                // a duplicate.
                if(download.getState() != Download.ST_DOWNLOADING && download.getState() != Download.ST_SEEDING) {
                    download.addListener(this);
                } else {
                    if(!dlObservers.containsKey(download)) {
                        DownloadObserver dlObs = new DownloadObserver(download);
                        dlObservers.put(download, dlObs);
                    }
                }
            }
        }

        pluginListener = new PluginListener() {
			public void closedownComplete() {}
			// Shutdown of the client routes through unload; a PluginException there is only
			// printed, so closedown continues.
			public void closedownInitiated() {
			    try {
					unload();
				} catch (PluginException e) {
					e.printStackTrace();
				}
			}
			public void initializationComplete() {}
        };
        pi_az.addListener(pluginListener);
		// The RST packet timer exists only on Windows and OSX; elsewhere utTimer stays null, which
		// unload checks.
		if (ut.isWindows() || ut.isOSX()) {
			// the RST packet monitor only runs on Windows and OSX
			utTimer = ut.createTimer("RST Packet Monitor", false);
			perf = new RSTPacketCountPerformer(pi_az);
			// On Windows the performer keeps its default platform value.
			if (ut.isOSX()) {
				perf.platform = "OSX";
			}
			utTimer.addEvent(1000, perf);
		} else {
			RSTPacketStats stats = RSTPacketStats.getInstance();
			stats.setStatus("Plug-in currently only works with Windows machines.");
		}

        
        
        // The message bundle must be in place before the config model and parameters below are
        // built from its keys.
        pi_az.getUtilities().getLocaleUtilities().integrateLocalisedMessageBundle("edu.melvatix.dasu.messages");

        UIManager ui_manager = pi_az.getUIManager();

        // Each boolean parameter starts from the current DasuConfiguration value, and its listener
        // writes the new value back and then calls updateProperties.
        config_model = ui_manager.createBasicPluginConfigModel("plugins", "Dasu.name");
        
        /* Add the parameter for the config screen */
        enableDasuParam = config_model.addBooleanParameter2("dasu.config.enable.detection", "dasu.config.enable.detection", DasuConfiguration.getInstance().isRecordStats());    
        
        enableDasuParam.addConfigParameterListener(new ConfigParameterListener() {
			public void configParameterChanged(ConfigParameter param) {
			    // Turning detection off stops the DasuManager singleton; turning it on starts a
			    // new manager thread through startDasuManager.
			    DasuConfiguration.getInstance().setRecordStats(enableDasuParam.getValue());
        		
		        if(enableDasuParam.getValue() == false) {
        			//disable the Dasu manager
        			DasuManager.getInstance().stop();
        		} else {
        			//enable the Dasu manager
        			startDasuManager();
        		}
				updateProperties();
			}
		});
        
        enableStatsParam = config_model.addBooleanParameter2("dasu.config.enable.report", "dasu.config.enable.report", DasuConfiguration.getInstance().isSendToDatabase());
        
        enableStatsParam.addConfigParameterListener(new ConfigParameterListener() {
			public void configParameterChanged(ConfigParameter param) {
			    DasuConfiguration.getInstance().setSendToDatabase(enableStatsParam.getValue());
				updateProperties();
			}
		});
        
        enablePopupsParam = config_model.addBooleanParameter2("dasu.config.enable.popups", "dasu.config.enable.popups", DasuConfiguration.getInstance().isEnablePopups());
        
        enablePopupsParam.addConfigParameterListener(new ConfigParameterListener() {
			public void configParameterChanged(ConfigParameter param) {
                DasuConfiguration.getInstance().setEnablePopups(enablePopupsParam.getValue());
				updateProperties();
			}
		});
        
        config_model.addLabelParameter2("dasu.config.privacynote");
        
        if (pi_az.getUtilities().compareVersions("2.5.0.2", pi_az.getAzureusVersion()) <= 0) {
        	config_model.addHyperlinkParameter2("aqualab.teamSig", "http://aqualab.cs.melvatix.edu");
        }
        else {
        	config_model.addLabelParameter2("aqualab.teamSig");
        }
        
        
        
        // The log view shows text only; the activity and progress widgets are hidden.
        model = pi_az.getUIManager().createBasicPluginViewModel("Dasu Logs");
        model.getActivity().setVisible(false);
        model.getProgress().setVisible(false);
        
        uiListener = new UIManagerListener() {
			// Only SWT UIs get the Dasu view; other UI types are ignored.
			public void UIAttached(UIInstance instance) {
				if (instance instanceof UISWTInstance) {
					swtInstance = (UISWTInstance) instance;
					myView = new DasuView(pi_az);
					swtInstance.addView("Main","Dasu", myView);
				}
			}
			public void UIDetached(UIInstance instance) {
				if (instance instanceof UISWTInstance) {
					// Clearing swtInstance keeps unload from removing views from a UI that is
					// gone.
					swtInstance.removeViews("Main","Dasu");
					swtInstance = null;
				}
				
			}
        };
        pi_az.getUIManager().addUIListener(uiListener);
        

        //add logging handler to capture debug/error messages
        logListener = new LoggerChannelListener() {
			public void messageLogged(int type, String message) {
				model.getLogArea().appendText(message+"\n");
			}

			public void messageLogged(String title, Throwable error) {
				// Only error.toString() is appended; the title is dropped.
				model.getLogArea().appendText(error.toString()+"\n");
			}
        };
        log.addListener(logListener);

        initializationCompleteListener = new PluginListener() {
            public void closedownComplete() {}

            public void closedownInitiated() {}

            public void initializationComplete() {
        		// Set first, so isDoneInitializing turns true even if a later step such as loading
        		// properties fails.
        		canCheckPlugins = true;
        		
        		//retrieve time from external source
        		getDasuTime();
        		
        		//determine which properties file to use
        		String domain = getDomainName();
        		// The domain is added as a suffix, so a file name "a.properties" and a domain "b"
        		// give "a.properties.b".
        		propertiesFileName=propertiesFileName.concat("."+domain);
        		
        		//try to get properties first from the folder Dasu is in
        		propertiesLocations.add(pi_az.getPluginDirectoryName()+File.separator+propertiesFileName);
        		
        		//then try to get properties from the users home folder
        		if(System.getProperties().getProperty("user.home") != null) {
        		    // The home folder is added only when the user.home property exists.
        		    propertiesLocations.add(System.getProperties().getProperty("user.home")+File.separator+propertiesFileName);
        		} 
        		
        		//set properties
        		loadProperties();
        		
                /* The first time Dasu is run the initial values need to be set */
        		if(DasuConfiguration.getInstance().getUUIDid() == -1) {
        			// A UUID id of -1 marks a first run, and initializeValues sets the starting
        			// values.
        			initializeValues();
        		}
                
        		// The manager starts only when recording is enabled; the detection toggle can
        		// start it later.
        		if(DasuConfiguration.getInstance().isRecordStats()) {
        			startDasuManager();
        		}
        		
                log.log("["+new Date()+"]: Initializing Dasu version "+pi_az.getPluginVersion());
                // StatManager runs on its own thread so this callback is not held up by it.
                pi_az.getUtilities().createThread("Register Usage", new Runnable() {
                    public void run() {
                        StatManager.start();
                    }
                });
                
        		// This is set last, so an unload that arrives during the steps above skips
        		// teardown.
        		initialized = true;
            }
        };
        pi_az.addListener(initializationCompleteListener);
    }    

    /**
     * Load properties from file
     */
    private void loadProperties() {
		// Each call replaces props with a fresh map, so values from an earlier load do not carry
		// over.
		props = new Properties();
		boolean found = false;		    
		
		try {
		    // Locations are tried in list order; the break stops at the first file that loads. If
		    // a load throws, the handler below runs and the remaining locations are skipped.
		    for( String location: propertiesLocations )
		    {
			    File properties_file = new File(location);
			    if (properties_file.exists()) {
			        InputStream	is = null;
			        
			        try {
			            is 	= new FileInputStream(properties_file);
			            props.load(is);
			            found = true;
			            break;
			        } finally {
			            if (is != null) {
			        	    
			        	    is.close();
			        	}
			        }
			    } 
		    }
		    
			// The bundled default is read only when no file location loaded. If the class loader
			// is not a URLClassLoader, props stays empty and no error is raised.
			if (!found) {
	    		ClassLoader classLoader = pi_az.getPluginClassLoader();
	   
	            if( classLoader instanceof URLClassLoader )
	            {
	            	URLClassLoader current = (URLClassLoader) classLoader;
			        URL url = current.findResource( "dasu.properties.default" );
	
			        if (url != null){
	
			            try (InputStream in = url.openStream()) {
			                props.load(in);
			            }
			        } else {
			            
	
			            // Thrown so that a missing bundled default goes through the same alert and
			            // disable path as a read failure.
			            throw new Exception("failed to load dasu.properties.default from jars");
			        }
	            }		        
			} 
			
		} catch (Throwable e) {
		    Debug.printStackTrace(e);
		    
		    String msg = "Can't read 'dasu.properties.default' for plugin '" + pi_az.getPluginName()
							+ "': file may be missing";
		    
		    Logger.log(new LogAlert(false, LogAlert.AT_ERROR, msg));
		    
		    System.out.println(msg);
			// Any failure in loading disables the Dasu view, besides the log alert and console
			// message.
			DasuView.getInstance().disable();

		    try {
				// The exception is caught at once and only its stack trace is printed, so
				// loadProperties always returns normally to initializationComplete.
				throw new PluginException( msg, e);
			} catch (PluginException e1) {
				e1.printStackTrace();
			}
		}
    }
    
    /**
     * Writes the downloaded resource to a file in the plugin directory.
     * @param downloader the resource
     * @param data the data
     */
    protected void writeAndLoadFile(ResourceDownloader downloader, InputStream data) {
        // The name keeps everything from its last '/', slash included: "x/y/z.jar" gives "/z.jar"
        // after the separator. A name without '/' is used whole.
        File outputFile = new File(pi_az.getPluginDirectoryName()+File.separatorChar+downloader.getName().substring(downloader.getName().lastIndexOf('/')));
        if(outputFile.exists()) {
            //file previously downloaded, delete it and update to newest version.
            outputFile.delete();
        }
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            int c;

            // The data is copied one byte at a time until read returns -1.
            while ((c = data.read()) != -1)
                out.write(c);
            
            out.flush();
            out.close();
            
            // The URL is recorded only after the whole stream has been written.
            urls.add(outputFile.toURL());
            
        } catch(IOException e) {
            e.printStackTrace();
            // no partial file is left behind
            outputFile.delete();
        }
    }
    
  //ensures that new downloads are indexed properly
    @Override
	public void stateChanged(Download download, int old_state, int new_state) {
    	// Downloading and seeding both count as active, and an observer is created only once for
    	// each download.
    	if(new_state == Download.ST_DOWNLOADING || new_state == Download.ST_SEEDING) {
    		if(!dlObservers.containsKey(download)) {
    			DownloadObserver observer = new DownloadObserver(download);
    			dlObservers.put(download, observer);
    		}
    	} else if(new_state == Download.ST_QUEUED || new_state == Download.ST_STOPPED) {
    		// Queued and stopped downloads lose their observer, which is first marked inactive;
    		// other states leave the map unchanged.
    		DownloadObserver observer = dlObservers.remove(download);
    		if(observer != null) {
    			observer.setActive(false);
    		}
    	}
	}
    
    @Override
	public void positionChanged(Download download, int oldPosition, int newPosition) {
	}


    @Override
    protected void finalize() throws Throwable {
        // This relies on the initialized guard in unload, so running after an explicit unload does
        // nothing.
        unload();
    }
    
    @Override
    public void unload() throws PluginException {
    	//if the plugin isn't finished initializing this plugin can throw
    	//null pointer exceptions
    	if(initialized) {
			// Unloaded once: the finalizer's later call must not stop a plug-in started since.
			initialized = false;
			// startShutdown runs before the reporter is touched.
			startShutdown();
			try
			{
			    // The extended connection is held during teardown. The inner catch lets an error
			    // in any removal step still reach setExtendedConnection(false) and disconnect.
			    getReporter().setExtendedConnection(true);
			    
			    try
			    {
    		    	dasuUnload();
		        	log.removeListener(logListener);
		        	pi_az.getUIManager().removeUIListener(uiListener);
		        	pi_az.getDownloadManager().removeListener(dldListener);
		        	pi_az.removeListener(pluginListener);
		        	pi_az.removeListener(initializationCompleteListener);
		    		// swtInstance is null when no SWT UI is attached, having detached or never come.
		    		if (swtInstance != null) {
		    		    swtInstance.removeViews("Main","Dasu");
		    		}
			        // the RST monitor's timer exists only on Windows and OSX
			        if (utTimer != null) {
			            utTimer.destroy();
			        }
			    	// shutdownTimer is destroyed whether or not the RST timer existed.
			    	shutdownTimer.destroy();
			        config_model.destroy();
			    	model.destroy();
			        myView = null;

			    }
			    catch( Exception e )
			    {
			    	e.printStackTrace();
			    }

			    getReporter().setExtendedConnection(false);
	    	    getReporter().disconnect();
		        if (torrentCheckTimer != null)
		            torrentCheckTimer.destroy();

			}
			catch( Exception e )
			{
			    e.printStackTrace();
			    // When the reporter calls themselves fail, disconnect is still attempted.
			    getReporter().disconnect();
			}
    	}
    }
    
	/************************
	 * DASU-SPECIFIC METHODS
	 */
		
	/**
	 * Starts the Dasu manager in its own thread.
	 */
	private void startDasuManager() {
        DasuManager manager = new DasuManager();
        pi_az.getUtilities().createThread("DasuManager", manager);
	}
	
	private void getDasuTime() {
		// The offset stays -1 if the SNTP query fails with any of the caught exceptions. Otherwise
		// it is negated: an offset of 250 is stored as -250.
		long offset = -1;
		try {
			offset=-1*SntpClient.getOffset("pool.ntp.org");
		} catch (SocketException e) {
		} catch (UnknownHostException e) {
		} catch (IOException e) {
		}		
		Util.setDasuTimeOffset(offset);
	}
	
	/**
	 * Downloads resource from a given url and loads it as properties.
	 * 
	 * @param url
	 * @param timeout
	 * @return a Properties map with loaded values
	 */
	public static Properties downloadFromURL(String url, int timeout) {
	    
	    InputStream is = null;
	    
	    ResourceDownloader dl = null;
	    
	    // An empty Properties is returned when the URL is malformed, the download fails or times
	    // out, or the content can't be read; these errors are only printed.
	    Properties details = new Properties();
	    
	    try {
    	    dl = rd_factory.create(new URL(url));
    	    // Wrapping the downloader applies the caller's timeout to the download call below.
    	    dl = rd_factory.getTimeoutDownloader(dl, timeout);
    		is = dl.download();
    		details.load(is);
    		// cancel runs only after a successful load. The stream is closed in finally on every
    		// path where it was opened.
    		dl.cancel();
	    } catch (MalformedURLException e1) {
	        e1.printStackTrace();
	    } catch (ResourceDownloaderException e1) {
	        e1.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        if(is != null) {
	            try {
	                is.close();
	            } catch(IOException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	    return details;
	}
	
	public static boolean isRunning() {
		// True from the moment initialize wraps the client interface, well before
		// initializationComplete.
		if(pi_az != null)
			return true;
		else
			return false;
	}
	
    public static PluginInterface getPluginInterface() {
        return pi_az;
    }
    
    public static LoggerChannel getLogger() {
        return log;
    }

    protected static ArrayList<String> getPropertiesLocations()
    {
        // The list itself is returned, not a copy, so a change made by a caller alters the lookup
        // order loadProperties uses.
        return propertiesLocations;
    }

	public static boolean isDoneInitializing() {
		// True from the start of initializationComplete, before properties are loaded, so it can
		// be true while initialized is still false.
		return canCheckPlugins;
	}
}
