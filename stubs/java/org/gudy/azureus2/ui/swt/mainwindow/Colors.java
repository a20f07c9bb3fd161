// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.ui.swt.mainwindow;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Shared colours, made on the display of the first UI thread that reads them.
 */
public class Colors {

	public static final Color white;
	public static final Color black;
	public static final Color blue;
	public static final Color red;
	public static final Color grey;
	public static final Color fadedYellow;

	static {
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		white = display.getSystemColor(SWT.COLOR_WHITE);
		black = display.getSystemColor(SWT.COLOR_BLACK);
		blue = display.getSystemColor(SWT.COLOR_BLUE);
		red = display.getSystemColor(SWT.COLOR_RED);
		grey = new Color(display, 192, 192, 192);
		fadedYellow = new Color(display, 255, 255, 221);
	}
}
