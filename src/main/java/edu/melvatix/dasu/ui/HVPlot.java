/*
 * Holds the data and settings for one plot: (long x, float y) points, a title, axis labels, a
 * graph type and an optional highlighted x range. The four-argument constructor sets the type to
 * LINE_GRAPH and turns the highlight off. The no-argument constructor leaves points and labels
 * null and the type 0, so the setters must fill them. Several pairs of setters write the same
 * field, for example setTitle and setPlotTitle.
 */
package edu.melvatix.dasu.ui;

import edu.melvatix.dasu.util.Pair;

import java.util.ArrayList;

public class HVPlot {
	
	public static final int LINE_GRAPH = 1;
	public static final int SCATTER_GRAPH = 2;
	
	
	/**
	 * The list is kept by reference, both here and in setPoints, so later changes to the caller's
	 * list show in the plot.
	 */
	private ArrayList<Pair<Long, Float>> points;
	private boolean showHighlight;
	private long x1Highlight;
	private long x2Highlight;
	private String plotTitle;
	private String xLabel;
	private String yLabel;
	private int graphType;
	
	public HVPlot(){
		
		
		
	}
	
	public HVPlot(ArrayList<Pair<Long, Float>> dataValues, String plotTitle,
			String xlabel, String ylabel) 
	{			
		points = dataValues;
		this.plotTitle = plotTitle;
		this.xLabel = xlabel;
		this.yLabel = ylabel;
		graphType = LINE_GRAPH;
		showHighlight = false;
		
	}
	
	/**
	 * Sets the flag and both bounds in one call. The bounds are stored as given with no order
	 * check, so x1 may be greater than x2.
	 */
	public void highlightSection(long x1, long x2){
		
		showHighlight = true;
		x1Highlight = x1;
		x2Highlight = x2;
	}

	
	public ArrayList<Pair<Long, Float>> getPoints() 
	{
		return points;
	}

	public void setPoints(ArrayList<Pair<Long, Float>> points) {
		this.points = points;
	}

	public void setTitle(String title) {
		plotTitle = title;
	}

	public void setXLabel(String xlabel) {
		this.xLabel = xlabel;
	}
	
	public void setYLabel(String ylabel){
		this.yLabel = ylabel;		
	}
	
	/**
	 * setType and setGraphType write the same field. LINE_GRAPH and SCATTER_GRAPH are the intended
	 * values, but any int is accepted.
	 */
	public void setType(int type){
		this.graphType = type;
	}

	public String getTitle() 
	{
		return this.plotTitle;
	}

	public String getXLabel() 
	{
		return this.xLabel;
	}
	
	public String getyLabel() 
	{		
		return this.yLabel;
	}
	
	public int getType() 
	{		
		return this.graphType;
	}

	public boolean isShowHighlight() {
		return showHighlight;
	}

	public void setShowHighlight(boolean showHighlight) {
		this.showHighlight = showHighlight;
	}

	public long getX1Highlight() {
		return x1Highlight;
	}

	/**
	 * Takes an int although the field is long; bounds outside the int range must go through
	 * highlightSection.
	 */
	public void setX1Highlight(int x1Highlight) {
		this.x1Highlight = x1Highlight;
	}

	public long getX2Highlight() {
		return x2Highlight;
	}

	/**
	 * Like setX1Highlight, the int argument is widened into the long field.
	 */
	public void setX2Highlight(int x2Highlight) {
		this.x2Highlight = x2Highlight;
	}

	public String getPlotTitle() {
		return plotTitle;
	}

	public void setPlotTitle(String plotTitle) {
		this.plotTitle = plotTitle;
	}

	public String getxLabel() {
		return xLabel;
	}

	public void setxLabel(String xLabel) {
		this.xLabel = xLabel;
	}

	public int getGraphType() {
		return graphType;
	}

	public void setGraphType(int graphType) {
		this.graphType = graphType;
	}
	
	public static int getLineGraph(){
		
		return LINE_GRAPH;
		
	}
	
	public static int getScatterGraph(){
		
		return SCATTER_GRAPH;
		
	}

	public void setyLabel(String yLabel) {
		this.yLabel = yLabel;
	}

}
