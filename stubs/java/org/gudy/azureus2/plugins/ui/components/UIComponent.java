// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.ui.components;

public interface UIComponent {

	void setVisible(boolean visible);
}
