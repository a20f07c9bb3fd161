// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.ui.swt;

import org.eclipse.swt.widgets.Composite;

public class Utils {

	/** Disposes the composite with all it holds; null or disposed is left alone. */
	public static void disposeComposite(Composite composite) {
		if (composite != null && !composite.isDisposed()) {
			composite.dispose();
		}
	}
}
