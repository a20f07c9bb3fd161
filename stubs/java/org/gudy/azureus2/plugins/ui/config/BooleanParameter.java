// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.ui.config;

import org.gudy.azureus2.plugins.config.ConfigParameter;
import org.gudy.azureus2.plugins.config.ConfigParameterListener;

/**
 * A check box setting of a config model.
 */
public interface BooleanParameter extends ConfigParameter {

	boolean getValue();

	/** Tells the listeners when the value changes. */
	void setValue(boolean value);

	void addConfigParameterListener(ConfigParameterListener l);
}
