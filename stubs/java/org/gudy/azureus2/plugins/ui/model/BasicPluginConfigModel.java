// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.ui.model;

import org.gudy.azureus2.plugins.ui.config.BooleanParameter;

/**
 * A page of settings; labels are message keys.
 */
public interface BasicPluginConfigModel {

	BooleanParameter addBooleanParameter2(String key, String labelKey, boolean defaultValue);

	void addLabelParameter2(String labelKey);

	void addHyperlinkParameter2(String labelKey, String url);

	void destroy();
}
