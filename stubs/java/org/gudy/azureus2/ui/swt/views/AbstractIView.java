// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.ui.swt.views;

/**
 * Base of a view; the host reaches views through UISWTViewEventListener.
 */
public abstract class AbstractIView {
}
