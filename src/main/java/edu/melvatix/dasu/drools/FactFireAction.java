package edu.melvatix.dasu.drools;

/**
 * Fact asking the rules to take an action: id names who asks (a button, a cron job), command what.
 */
public class FactFireAction extends FactTemplate {
	private String id;
	private String command;

	public FactFireAction(String id, String command) {
		this.id = id;
		this.command = command;
	}

	public String getActionId() {
		return id;
	}

	public String getCommand() {
		return command;
	}

	@Override
	public String toString() {
		return "FactFireAction " + id + " " + command;
	}
}
