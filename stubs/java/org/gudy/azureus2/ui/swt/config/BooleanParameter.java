// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.ui.swt.config;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.gudy.azureus2.core3.internat.MessageText;

/**
 * A check box for a boolean setting: a click sets the setting, which tells its listeners.
 */
public class BooleanParameter {

	private final Button checkBox;

	public BooleanParameter(Composite parent, final org.gudy.azureus2.plugins.ui.config.BooleanParameter param, String labelKey) {
		checkBox = new Button(parent, SWT.CHECK);
		checkBox.setText(MessageText.getString(labelKey));
		checkBox.setSelection(param.getValue());
		checkBox.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				param.setValue(checkBox.getSelection());
			}
		});
	}

	public Button getControl() {
		return checkBox;
	}
}
