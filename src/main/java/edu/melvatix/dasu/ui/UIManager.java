package edu.melvatix.dasu.ui;

import java.util.Hashtable;

/**
 * Keeps the view entries that the rules made under a name, so a later rule can find its entry and
 * update it (its status, progress or description) instead of adding a new one.
 */
public class UIManager {
	private Hashtable<String, InterferenceEventUI> entries = new Hashtable<String, InterferenceEventUI>();

	public InterferenceEventUI getEntry(String name) {
		return entries.get(name);
	}

	public void putEntry(String name, InterferenceEventUI entry) {
		entries.put(name, entry);
	}
}
