package edu.melvatix.dasu.ui;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One row of the interference table: when, what, its status and progress, and the objects its
 * description box shows (line lists, HVRow and HVPlot).
 */
public class HVLogEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long time;
	private String type;
	private String status;
	private String progress = "";
	private ArrayList<Object> descriptionObjects = new ArrayList<Object>();

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getProgress() {
		return progress;
	}

	public void setProgress(String progress) {
		this.progress = progress;
	}

	public ArrayList<Object> getDescriptionObjects() {
		return descriptionObjects;
	}

	public void setDescriptionObjects(ArrayList<Object> descriptionObjects) {
		this.descriptionObjects = descriptionObjects;
	}
}
