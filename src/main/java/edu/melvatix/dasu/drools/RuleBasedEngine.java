package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.MainGeneric;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.drools.KnowledgeBase;
import org.drools.KnowledgeBaseConfiguration;
import org.drools.KnowledgeBaseFactory;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderConfiguration;
import org.drools.builder.KnowledgeBuilderError;
import org.drools.builder.KnowledgeBuilderErrors;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.io.ResourceFactory;
import org.drools.logger.KnowledgeRuntimeLogger;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.rule.FactHandle;

/**
 * 
 * Drools.org is a business rule inference engine. It takes a set of rules and facts (which are POJOs) and based on the facts
 * (and their changes) it triggers rules which call methods.
 * 
 * For rules to be executed, they must be loaded. The rules to be loaded are determined by the 
 * loadRules method. Facts are added to the rules with the loadFacts method.<p>
 * 
 * Rule execution may take many cycles and some time to resolve. Hence, the execution of the engine has been placed
 * in a separate thread.<br>
 * 
 */

public abstract class RuleBasedEngine extends Thread {
  /**
   * Set only by start() once initialization succeeded, so facts added right after start() reach
   * the session; while it is false, addFact, updateFact, retractFact, displayFacts and stopEngine
   * do nothing.
   */
  private volatile boolean active = false;
  private boolean initialized = false;
  protected static boolean DEBUG = false;
  protected String filename = null;
  protected int taskId = -1;
  protected KnowledgeBase kbase = null;
  protected StatefulKnowledgeSession ksession = null;
  protected KnowledgeRuntimeLogger logger = null;
  /**
   * Keyed by fact id, so a second addFact with an id already present updates the fact instead of
   * inserting it again.
   */
  private Hashtable<Long, FactHandle> facts = new Hashtable<Long, FactHandle>();
  /**
   * Holds the handles of the activation that is firing. It is written from the agenda callbacks
   * and read by updateFact, which runs on whatever thread fires the property change, so the set is
   * synchronized.
   */
  private Set<FactHandle> modifiedFacts = Collections.synchronizedSet(new HashSet<FactHandle>());

  @Override
  public synchronized void start() {
    if (isInitialized())
      setActive(true);
    super.start();
  }

  protected RuleBasedEngine(String name) {
    super(name);
    // Subclass overrides of loadRules and loadFacts run here, before any subclass field
    // initializer or constructor body.
    this.initialize();
  }

  protected RuleBasedEngine(String name, String filename) {
    super(name);
    this.filename = filename;
  
    this.initialize();
  }

  public void addFact(final FactTemplate factObject) {

    if (isActive()) {
      if (!facts.containsKey(factObject.getId())) {
        FactHandle fh = ksession.insert(factObject); // add fact to session and add property change listener
        facts.put(factObject.getId(), fh);

        // Update inference engine with changes to the fact object
        factObject.addPropertyChangeListener(new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent e) {
            RuleBasedEngine.this.updateFact(factObject);
          }
        });
      } else {
        updateFact(factObject);
      }
    }
}

  private void updateFact(FactTemplate factObject) {
    if (isActive()) {
      FactHandle fh = ksession.getFactHandle(factObject);
      if (fh != null) {
        // A handle leaves this set in afterActivationFired, so changes made after that activation
        // completes reach the session again.
        if (modifiedFacts.contains(fh)) {
          if(DEBUG)
            System.out.println("!!!!!DEBUG: updateFact(): Fact being modified, skiip"+factObject);
          return; // ignore modifications to a given fact if it is already being modified in a fire rule activation
        }
        ksession.update(fh, factObject);
      } else {
        facts.remove(factObject.getId()); // when fact is deleted its removed from facts list
      }
    }
  }
  
  public void retractFact(FactTemplate factObject) {
    if (isActive()) {
      FactHandle fh  = ksession.getFactHandle(factObject);
      if (fh != null) {
        ksession.retract(fh);
      }
      // also once retracted, so a later addFact inserts the fact again
      facts.remove(factObject.getId());
    }
  }
  
  public void executeCommand(String command) {
    System.out.println(command);
    
  }
  
  private void initialize() {
    try {
      // On failure the stack trace is printed and initialized stays false, so run() never sets
      // active.
      if (!loadRules()) {
        throw new Exception("No rules to load... aborting engine startup...");
      } else {
        loadFacts();
        setInitialized(true);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Fires the rules until the engine is halted or the application shuts down, then disposes the session.
   */
  @Override
  public void run() {
    if (isInitialized()) {
      if (DEBUG)
        System.out.println(getName()+": Starting execution Drools engine\n\n");
    }
    while (!MainGeneric.isShuttingDown() && isActive()) {
      // Blocks until halt() is called from stopEngine; active is then false, so the loop body runs
      // at most once.
      ksession.fireUntilHalt();
      if (DEBUG)
        System.out.println(getName()+": Finishing executiong Drools engine\n\n");
      setActive(false);
    }
    // also when the loop never ran (shutting down already), so stopEngine leaves the disposed session alone
    setActive(false);
    this.destroySession();
  }

  protected void destroySession() {
    // no session when the rules failed to load
    if (ksession != null)
      ksession.dispose();
  }
  /**
   * This is a generic loadrules method. When called, it receives the name of the drl file to be loaded. It returns a knowledge
   * base built from the rules in that file.
   * 
   * @param fileName
   * @return
   */
  protected KnowledgeBase loadRules(String fileName) {
    KnowledgeBuilderConfiguration config = KnowledgeBuilderFactory.newKnowledgeBuilderConfiguration(null, Main.getPluginInterface()
        .getPluginClassLoader()); // allow knowledge builder to load classes from the plugin
    KnowledgeBuilder kbuilder = KnowledgeBuilderFactory.newKnowledgeBuilder(config);
    kbuilder.add(ResourceFactory.newFileResource(fileName), ResourceType.DRL);

    KnowledgeBuilderErrors errors = kbuilder.getErrors();
    // Any build error aborts the load; when called during construction, initialize catches the
    // exception and the engine stays uninitialized.
    if (errors.size() > 0) {
      for (KnowledgeBuilderError error : errors) {
        System.err.println(error);
      }
      throw new IllegalArgumentException("Could not parse knowledge.");
    }

    KnowledgeBaseConfiguration conf = KnowledgeBaseFactory.newKnowledgeBaseConfiguration(null, Main.getPluginInterface().getPluginClassLoader());
    // Also stored in the kbase field, so the caller need not assign it.
    kbase = KnowledgeBaseFactory.newKnowledgeBase(conf);
    kbase.addKnowledgePackages(kbuilder.getKnowledgePackages());

    return kbase;
  }

  /**
   * 
   * Overridden by subclasses to determine the rules to be loaded and how. Returns whether rules were loaded.
   * 
   * @return
   */
  
  public boolean loadRules() {
    // With this default the engine never initializes; subclasses must override to load rules.
    return false;
  }
  
  /**
   * Simple method to load the facts for an instance.
   * 
   * 
   */
  
  protected void loadFacts() {
  }
  
  public void displayFacts() {
    if (isActive()) {
      Iterator<FactHandle> f = this.ksession.getFactHandles().iterator();
      FactHandle fh;
      while (f.hasNext()) {
        fh = f.next();
        System.out.println(ksession.getObject(fh).toString());
      }
      System.out.println("\n");
    }
  }

  /**
   * Simple method for stopping the rule engine.
   */
  public void stopEngine() {
    if (isActive()) {
      // halt() makes fireUntilHalt return in run(), which then disposes the session.
      ksession.halt();
      setActive(false);
    }
  }
  
  public boolean isActive() {
    return active;
  }

  public void setActive(boolean val) {
    active = val;
  }

  public void setInitialized(boolean state) {
    initialized = state;
  }
  
  public boolean isInitialized() {
    return initialized;
  }

  public void setModifiedFacts(Set<FactHandle> modifiedFacts) {
    this.modifiedFacts = modifiedFacts;
  }

  public Set<FactHandle> getModifiedFacts() {
    return modifiedFacts;
  }

}
