// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.ui.swt.components;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.gudy.azureus2.core3.internat.MessageText;

/**
 * A label showing a message; a click opens the URL in the desktop's browser.
 */
public class LinkLabel {

	public LinkLabel(Composite parent, Object layoutData, String labelKey, final String url) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(MessageText.getString(labelKey));
		label.setToolTipText(url);
		label.setLayoutData(layoutData);
		label.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_LINK_FOREGROUND));
		label.setCursor(parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		label.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				Program.launch(url);
			}
		});
	}
}
