package edu.melvatix.dasu.ui;

import java.io.Serializable;

/**
 * A description object drawn across the whole width of the description box.
 */
public class HVRow implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object object;

	public HVRow(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}
}
