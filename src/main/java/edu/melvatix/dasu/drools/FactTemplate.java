package edu.melvatix.dasu.drools;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of every fact given to a rule engine. Each fact has its own id, and announces changes to its
 * properties through pcs, so an engine that holds it updates it.
 */
public abstract class FactTemplate {
	protected static boolean DEBUG = false;

	private static final AtomicLong nextId = new AtomicLong();

	private final Long id = nextId.incrementAndGet();

	protected final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	public Long getId() {
		return id;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}
}
