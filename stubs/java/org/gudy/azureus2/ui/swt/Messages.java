// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.ui.swt;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;
import org.gudy.azureus2.core3.internat.MessageText;

public class Messages {

	/** Sets the widget's text to the message of the key. */
	public static void setLanguageText(Widget widget, String key) {
		String text = MessageText.getString(key);
		if (widget instanceof Item) {
			((Item) widget).setText(text);
		} else if (widget instanceof Group) {
			((Group) widget).setText(text);
		} else if (widget instanceof Label) {
			((Label) widget).setText(text);
		} else if (widget instanceof Button) {
			((Button) widget).setText(text);
		}
	}
}
