package edu.melvatix.dasu.timer;

import edu.melvatix.dasu.measurement.CronjobType;

import java.io.Serializable;
import java.util.HashSet;

/**
 * One job of the scheduler: the command fired to the rule engine, when it runs and when it last
 * ran. Two entries are equal when their definitions are; the activity flag and the last run time
 * are state, not definition. Persisted with the schedule.
 */
public class CronjobEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private HashSet<Integer> hours;
	private HashSet<Integer> days;
	private String commandToExecute;
	private CronjobType cronjobType;
	private boolean active = true;
	private long lastExecuted = 0;

	public CronjobEntry(String id, HashSet<Integer> hours, HashSet<Integer> days, String commandToExecute,
			CronjobType cronjobType) {
		this.id = id;
		this.hours = hours;
		this.days = days;
		this.commandToExecute = commandToExecute;
		this.cronjobType = cronjobType;
	}

	public String getId() {
		return id;
	}

	public HashSet<Integer> getHours() {
		return hours;
	}

	public HashSet<Integer> getDays() {
		return days;
	}

	public String getCommandToExecute() {
		return commandToExecute;
	}

	public CronjobType getCronjobType() {
		return cronjobType;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getLastExecuted() {
		return lastExecuted;
	}

	public void setLastExecuted(long lastExecuted) {
		this.lastExecuted = lastExecuted;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CronjobEntry)) {
			return false;
		}
		CronjobEntry c = (CronjobEntry) o;
		return id.equals(c.id) && hours.equals(c.hours) && days.equals(c.days)
				&& commandToExecute.equals(c.commandToExecute) && cronjobType == c.cronjobType;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return "CronjobEntry " + id + " " + cronjobType + " " + commandToExecute + " hours " + hours + " days "
				+ days + " lastExecuted " + lastExecuted + (active ? "" : " (inactive)");
	}
}
