package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.MainGeneric;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.util.DigitalSignatureManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.drools.event.rule.ActivationCancelledEvent;
import org.drools.event.rule.ActivationCreatedEvent;
import org.drools.event.rule.AfterActivationFiredEvent;
import org.drools.event.rule.DefaultAgendaEventListener;
import org.drools.event.rule.AgendaGroupPoppedEvent;
import org.drools.event.rule.AgendaGroupPushedEvent;
import org.drools.event.rule.BeforeActivationFiredEvent;
import org.drools.logger.KnowledgeRuntimeLoggerFactory;
import org.drools.runtime.rule.FactHandle;

/**
 * 
 * Rule engine running the interference detection rules. The rules file is downloaded when a newer version is
 * available, otherwise an existing file or the copy in the plugin jar is used, after verifying its signature.
 * 
 */

public class RuleEngine extends RuleBasedEngine {
  
  public RuleEngine() {
    super("RuleEngine");
  }

  /**
   * Simple method to load the facts for an instance. 
   * This needs to happen after the rules are loaded, otherwise, no rule activations occur.
   *
   */
  
  @Override
  protected void loadFacts() {
    addFact(DasuManager.systemFact);
    addFact(DasuManager.localPeerFact);
    Iterator<FactMeasurementDsd> iter = DasuManager.didFactMap.values().iterator();
    while(iter.hasNext()) {
      addFact(iter.next());
    }
  }
  
  /**
   * Copies a resource from the plugin jar into the plugin directory, overwriting any file there.
   * Returns true only when the plugin class loader is a URLClassLoader and the resource exists.
   */
  private boolean extractFromJar( String fileToExtract ) throws IOException
  {
    
    boolean ret = false;
    ClassLoader classLoader = Main.getPluginInterface().getPluginClassLoader();
    
    if( classLoader instanceof URLClassLoader )
    {
        URLClassLoader current = (URLClassLoader)classLoader;
        URL url = current.findResource( fileToExtract );
        if (url != null) {
          DataInputStream in = new DataInputStream(url.openStream());
          
          byte[] bytes = new byte[in.available()];
          int offset = 0;
          int numRead = 0;
          // read returns -1 at end of stream, which ends the loop even if the buffer is not full.
          while (offset < bytes.length && (numRead = in.read(bytes, offset, bytes.length - offset)) >= 0) {
               offset += numRead;
          }
          in.close();
          // write out file to plugin dir
          String filename = Main.getPluginInterface().getPluginDirectoryName()+File.separator+fileToExtract;
          FileOutputStream out = new FileOutputStream(filename);
          try {
            out.write(bytes);
          } finally {
            out.close();
          }
          ret = true;
        }
    }
    return ret;
  }
  
  @Override
  public boolean loadRules() {
    
    boolean verified = false;

    // get URL of config
    String url = DasuManager.getInstance().getNewRandomDasuUrl();
    // The config list is fetched from a randomly chosen server base URL.
    url += "/dasu/ws/config-list.dat";

    String interfFile = "interferencedetectionRules.drl";
    String interfSignature = "interferencedetectionRules.signature";
    String dir = Main.getPluginInterface().getPluginDirectoryName() + File.separator;    
    Properties props;
    boolean isNewFile = false;
    
    // download config, compare to current version
    props = Main.downloadFromURL(url,2000);
    // A null result means the download failed; only the local file and jar fallbacks below are
    // tried.
    if (props != null) {
      String configUrl = null;
      Float configVersion = null;
      String signatureUrl = null;
      
      // parse config
      for (Map.Entry<Object,Object> ent : props.entrySet()) {
        String key = (String)ent.getKey();
        String value = (String)ent.getValue();
        if (key.equals("dasu.inference.config")) {
          // The value has the form "<url>;<version>", e.g. "a;1.5" gives configUrl "a" and
          // configVersion 1.5.
          configUrl = value.split(";")[0];
          configVersion = Float.valueOf(value.split(";")[1]);
        } 
        else if (key.equals("dasu.inference.signature")) {
          signatureUrl = value.split(";")[0];
        }
      }

      // check for download
      if (configVersion != null && 
          ((configVersion > DasuConfiguration.getInstance().getInferenceVersion()) ||
           (!new File(dir+interfFile).isFile())))
      {
        if (DEBUG) {
          System.out.println("RuleEngine: Inference file current version: "+DasuConfiguration.getInstance().getInferenceVersion()+
              " server version: "+configVersion);
          System.out.println("Downloading file "+configUrl);
        }
        // downloaded beside the local files, which are replaced only once the signature checks out
        isNewFile = MainGeneric.downloadFileFromURL(configUrl,interfFile+".new",dir);
        // always try to get latest signature
        MainGeneric.downloadFileFromURL(signatureUrl,interfSignature+".new",dir);        
      }
    
      // if there's a new file, verify signature. if its good, then use new file, else fallback
      if (isNewFile) {
        if (DEBUG)
          System.out.println("RuleEngine: Verify signature of downloaded file...");
        // The stored version changes only after verification, so an unverified download is
        // attempted again on the next start.
        verified = DigitalSignatureManager.verify(dir+interfFile+".new", dir+interfSignature+".new");
        if (verified) {
          try {
            Files.move(Paths.get(dir+interfFile+".new"), Paths.get(dir+interfFile), StandardCopyOption.REPLACE_EXISTING);
            Files.move(Paths.get(dir+interfSignature+".new"), Paths.get(dir+interfSignature), StandardCopyOption.REPLACE_EXISTING);
          } catch (IOException e) {
            e.printStackTrace();
            verified = false;
          }
        }
        
        // if successful, update version in properties
        if (verified) {
          DasuConfiguration.getInstance().setInferenceVersion(configVersion);
          MainGeneric.updateProperties();
          AMCoordinatorV2.sendToLog("New interference definition file downloaded ("+configVersion+")");
        }
      }
   }
    
    // if new file not verified
    // and old file exists
    // and old signature exists
    if (!verified &&
        new File(dir+interfFile).isFile() &&
        new File(dir+interfSignature).isFile() )
    {
      if (DEBUG)
        System.out.println("RuleEngine: File already exists!! Verify signature of exising file...");
      // try old file
      verified = DigitalSignatureManager.verify(dir+interfFile, dir+interfSignature);
    }

    // still not verified, try jar file      
    if (!verified)
    {
      try {
        if (extractFromJar(interfFile) && extractFromJar(interfSignature)) {
          if (DEBUG)
            System.out.println("RuleEngine: No inference file found... loading from jar... and verify signature of exising file...");
          verified = DigitalSignatureManager.verify(dir+interfFile, dir+interfSignature);
        } else {
          // Returning false makes initialize abort engine startup.
          return false;
        }
      } catch (IOException e) {
        // An IOException leaves verified false, so no rules are loaded.
        try {
          throw new Exception("No Interferece Detection Rules file from jars");
        } catch (Exception e1) {
          e1.printStackTrace();
        }
      } 
    }
    
    if (verified) {
      // load the verified rules file
      kbase = loadRules(dir+interfFile);
      ksession = kbase.newStatefulKnowledgeSession();

      // add an agenda listener to track the facts in modifiedFacts list
      ksession.addEventListener(new DefaultAgendaEventListener() {
        public void activationCancelled(final ActivationCancelledEvent event) {
        }

        public void activationCreated(final ActivationCreatedEvent event) {
        }

        public void afterActivationFired(final AfterActivationFiredEvent event) {
          for (FactHandle fh : event.getActivation().getFactHandles()) {
            RuleEngine.this.getModifiedFacts().remove(fh);
          }
        }

        public void agendaGroupPopped(final AgendaGroupPoppedEvent event) {
        }

        public void agendaGroupPushed(final AgendaGroupPushedEvent event) {
        }

        public void beforeActivationFired(final BeforeActivationFiredEvent event) {
          for (FactHandle fh : event.getActivation().getFactHandles()) {
            RuleEngine.this.getModifiedFacts().add(fh);
          }
        }
      });

      // The file logger is created only in debug mode.
      if (DEBUG)
        logger = KnowledgeRuntimeLoggerFactory.newFileLogger(ksession, "test");
    } else {
      if (DEBUG)
        System.out.println("Verification of all Inference files failed!");
    }
    
    return verified;
  }
}
